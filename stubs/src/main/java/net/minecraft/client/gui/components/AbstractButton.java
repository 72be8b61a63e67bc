// Stand-in for Minecraft's AbstractButton (not the real class): a rectangle on a screen that a left click inside presses.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton {
    /** width */
    protected int f_93618_;
    /** height */
    protected int f_93619_;
    private final int x;
    private final int y;
    private final Component message;
    private boolean hovered;

    public AbstractButton(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    /** getX */
    public int m_252754_() { return x; }

    /** getY */
    public int m_252907_() { return y; }

    /** getMessage */
    public Component m_6035_() { return message; }

    /** isHoveredOrFocused: the mouse was over it in the last frame */
    public boolean m_198029_() { return hovered; }

    /** onPress */
    public abstract void m_5691_();

    /** render: notes whether the mouse is over it, then draws it */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        hovered = isMouseOver(mouseX, mouseY);
        m_87963_(graphics, mouseX, mouseY, partialTick);
    }

    /** renderWidget */
    protected abstract void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /** mouseClicked: a left click inside presses it */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        m_5691_();
        return true;
    }

    private boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    /** updateWidgetNarration */
    protected abstract void m_168797_(NarrationElementOutput output);

    /** defaultButtonNarrationText: nothing is narrated here */
    protected void m_168802_(NarrationElementOutput output) {
    }
}
