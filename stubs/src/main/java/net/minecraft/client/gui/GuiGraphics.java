// Stand-in for Minecraft's GuiGraphics (not the real class): drawing is discarded, but the strings drawn are kept, with where they landed on screen, and the rectangles filled.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** A string drawn in this frame, at screen coordinates. */
    public record DrawnText(String text, int x, int y) {}

    /** A rectangle filled in this frame, at screen coordinates, with its ARGB colour. */
    public record Fill(int x1, int y1, int x2, int y2, int color) {
        @Override
        public String toString() { return "fill " + x1 + "," + y1 + " " + x2 + "," + y2 + String.format(" #%08X", color); }
    }

    private final PoseStack pose = new PoseStack();
    private final List<DrawnText> drawn = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();

    /** pose */
    public PoseStack m_280168_() { return pose; }

    /** The strings drawn so far. */
    public List<DrawnText> drawn() { return drawn; }

    /** The rectangles filled so far. */
    public List<Fill> fills() { return fills; }

    /** drawString */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text != null && !text.isEmpty()) {
            Vector3f at = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x, y, 0));
            drawn.add(new DrawnText(text, Math.round(at.x()), Math.round(at.y())));
        }
        return x + font.m_92895_(text);
    }

    /** drawString of a text */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    /** drawCenteredString: centred on x, with a shadow */
    public void m_280137_(Font font, String text, int x, int y, int color) {
        m_280056_(font, text, x - font.m_92895_(text) / 2, y, color, true);
    }

    /** renderTooltip: the lines drawn beside the mouse, 10 pixels apart */
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) m_280649_(font, lines.get(i), x + 12, y - 12 + i * 10, 0xFFFFFFFF, true);
    }

    /** renderItem: items are not drawn here */
    public void m_280480_(ItemStack stack, int x, int y) {
    }

    /** drawString of a wrapped line */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.text(), x, y, color, shadow);
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        Vector3f from = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x1, y1, 0));
        Vector3f to = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x2, y2, 0));
        fills.add(new Fill(Math.round(from.x()), Math.round(from.y()), Math.round(to.x()), Math.round(to.y()), color));
    }

    /** fill, by its plain name */
    public void fill(int x1, int y1, int x2, int y2, int color) { m_280509_(x1, y1, x2, y2, color); }

    /** flush */
    public void m_280262_() {
    }

    /** enableScissor */
    public void m_280588_(int x1, int y1, int x2, int y2) {
    }

    /** disableScissor */
    public void m_280618_() {
    }
}
