// Stand-in for Minecraft's Font (not the real class): text widths (6 pixels a character) and word wrapping.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;

    /** lineHeight */
    public final int f_92714_ = 9;

    /** width of a string */
    public int m_92895_(String text) { return text == null ? 0 : text.length() * CHAR_WIDTH; }

    /** width of a text */
    public int m_92852_(FormattedText text) { return m_92895_(text.getString()); }

    /** width of a wrapped line */
    public int m_92724_(FormattedCharSequence text) { return m_92895_(text.text()); }

    /** plainSubstrByWidth: the longest start of the text that fits */
    public String m_92834_(String text, int maxWidth) {
        return text.substring(0, Math.max(0, Math.min(text.length(), maxWidth / CHAR_WIDTH)));
    }

    /** split: wraps text at spaces into lines that fit the width (a word longer than a line is cut) */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                while (word.length() > perLine) {
                    if (line.length() > 0) {
                        add(lines, line.toString());
                        line.setLength(0);
                    }
                    add(lines, word.substring(0, perLine));
                    word = word.substring(perLine);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                    add(lines, line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            add(lines, line.toString());
        }
        return lines;
    }

    private static void add(List<FormattedCharSequence> lines, String text) {
        lines.add(() -> text);
    }
}
