// Stand-in for Minecraft's Style (not the real class): the formats applied to a component.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public final class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(EnumSet.noneOf(ChatFormatting.class), null);
    private final Set<ChatFormatting> formats;
    private final ChatFormatting color;

    private Style(Set<ChatFormatting> formats, ChatFormatting color) {
        this.formats = formats;
        this.color = color;
    }

    /** applyFormat: a colour replaces the colour, a style is added, RESET clears */
    public Style m_131157_(ChatFormatting format) {
        if (format == ChatFormatting.RESET) return f_131099_;
        if (format.m_126664_()) return new Style(formats, format);
        Set<ChatFormatting> next = EnumSet.noneOf(ChatFormatting.class);
        next.addAll(formats);
        next.add(format);
        return new Style(next, color);
    }

}
