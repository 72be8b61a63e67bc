/*
 * Tints the screen and draws edge bars while the local player has the LAST_STAND effect. It hooks
 * the post stage of the vignette overlay, so it draws once per frame after that layer.
 */
package net.dorvavan.ffbox.client;

import net.dorvavan.ffbox.common.FFContent;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ffbox", value = Dist.CLIENT)
public final class LastStandOverlay {
    private LastStandOverlay() {}

    @SubscribeEvent
    public static void renderOverlay(RenderGuiOverlayEvent.Post event) {
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.VIGNETTE.id())) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }

        MobEffectInstance effect = minecraft.f_91074_.m_21124_(FFContent.LAST_STAND.get());
        if (effect == null) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        // The pulse runs from −1 to 1 with the player's tick count plus partial tick, so alpha
        // swings between 26 and 46 and is shifted into the colour's top byte.
        float pulse = (float) Math.sin((minecraft.f_91074_.f_19797_ + event.getPartialTick()) * 0.22F);
        int alpha = 36 + (int) (pulse * 10.0F);
        int vignette = (Math.max(18, alpha) << 24) | 0x3C0005;
        int edge = 0x6E9C1018;

        graphics.m_280509_(0, 0, width, height, vignette);
        graphics.m_280509_(0, 0, width, 4, edge);
        graphics.m_280509_(0, height - 4, width, height, edge);
        graphics.m_280509_(0, 0, 4, height, edge);
        graphics.m_280509_(width - 4, 0, width, height, edge);

        // Once m_19557_ of the effect is below 80, two thin warning bars are added near the top
        // and bottom.
        if (effect.m_19557_() < 80) {
            int warning = 0x82FFFFFF;
            graphics.m_280509_(8, 8, width - 8, 10, warning);
            graphics.m_280509_(8, height - 10, width - 8, height - 8, warning);
        }
    }
}
