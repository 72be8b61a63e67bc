// Stand-in for Minecraft's Screen (not the real class): a full-window screen that takes the mouse and keyboard.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    /** title */
    protected final Component f_96539_;
    /** minecraft */
    protected Minecraft f_96541_;
    /** font */
    protected Font f_96547_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** getTitle */
    public Component m_96636_() { return f_96539_; }

    /** init(minecraft, width, height) */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_7856_();
    }

    /** init */
    protected void m_7856_() {
    }

    /** tick */
    public void m_86600_() {
    }

    /** render */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** mouseClicked */
    public boolean m_6375_(double mouseX, double mouseY, int button) { return false; }

    /** mouseScrolled */
    public boolean m_6050_(double mouseX, double mouseY, double delta) { return false; }

    /** keyPressed: Escape closes a screen that allows it */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && m_6913_()) {
            m_7379_();
            return true;
        }
        return false;
    }

    /** shouldCloseOnEsc */
    public boolean m_6913_() { return true; }

    /** isPauseScreen */
    public boolean m_7043_() { return true; }

    /** onClose */
    public void m_7379_() { f_96541_.m_91152_(null); }

    /** removed */
    public void m_7861_() {
    }
}
