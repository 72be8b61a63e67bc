/*
 * Base for screens drawn on a fixed virtual canvas. Subclasses give the canvas size and draw in
 * canvas coordinates. On each frame the final render method recomputes a scale that fits the
 * canvas into 80% of the screen, centres it, and converts the mouse position into canvas space. It
 * then pushes a pose scaled and translated to that placement, calls renderConsole, and pops the
 * pose again.
 */
package net.dorvavan.ffbox.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class FixedCanvasScreen extends Screen {
    /**
     * Recomputed on every render from the current screen size, so resizing needs no extra
     * handling.
     */
    private float scale = 1.0F;
    private float originX = 0.0F;
    private float originY = 0.0F;

    protected FixedCanvasScreen(Component title) {
        super(title);
    }

    protected abstract int virtualW();

    protected abstract int virtualH();

    protected abstract void renderConsole(GuiGraphics graphics, float mouseX,
            float mouseY, float partialTick);

    @Override
    public final void m_88315_(GuiGraphics graphics, int mouseX, int mouseY,
            float partialTick) {
        m_280273_(graphics);
        int vw = virtualW();
        int vh = virtualH();
        // Fit the virtual canvas at 80% of the screen, centred, and map the mouse into canvas space.
        scale = Math.min((float) f_96543_ / vw, (float) f_96544_ / vh) * 0.8F;
        originX = (f_96543_ - scale * vw) / 2.0F;
        originY = (f_96544_ - scale * vh) / 2.0F;
        float mx = (mouseX - originX) / scale;
        float my = (mouseY - originY) / scale;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(originX, originY, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        renderConsole(graphics, mx, my, partialTick);
        // Pops the pose pushed above, so the subclass's transform does not leak into later
        // drawing.
        graphics.m_280168_().m_85849_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
