/*
 * Covers the client while the player is moved between worlds mid-tower, driven by Transition
 * packets that share one token. Stage 0 builds the screen and starts its sound; stage 1 supplies
 * the destination; stage 2 closes it. The static active field is the shared state that ties the
 * packet handler, the screen-opening hook and the instance together. Per frame the screen sends
 * Ack stage 0 once; per tick it waits until the player has stood at the destination for 8 ticks
 * and then sends Ack stage 1, or gives up after 35 seconds.
 */
package net.dorvavan.ffbox.client;

import java.util.List;
import java.util.UUID;

import net.dorvavan.ffbox.network.TowerNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The cinematic bridge that hides every mid-tower world swap. */
@Mod.EventBusSubscriber(modid = "ffbox", value = Dist.CLIENT)
public final class TowerTransitionScreen extends Screen {
    /**
     * The single live screen; every exit path clears it before calling m_91152_(null), so that
     * m_7861_ sees active != this and stops the sound.
     */
    private static TowerTransitionScreen active;

    private final UUID token;
    private final String hint;
    /**
     * The 35-second timeout in m_86600_ is measured from construction, not from the first tick.
     */
    private final long started = System.nanoTime();
    private int frames;
    private int stableTicks;
    private boolean acknowledged;
    /**
     * Null until a stage 1 packet arrives; m_86600_ does no readiness check before then.
     */
    private TowerNetwork.Transition destination;
    private SimpleSoundInstance sound;

    private TowerTransitionScreen(TowerNetwork.Transition packet) {
        super(Component.m_237119_());
        token = packet.token();
        hint = packet.text();
    }

    public static void accept(TowerNetwork.Transition packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (packet.stage() == 0) {
            // A repeated stage 0 for the same token is ignored, so the screen and its sound are
            // not restarted.
            if (active != null && active.token.equals(packet.token())) return;
            // Replacing active before m_91152_ lets the previous instance's m_7861_ see it is no
            // longer active and stop its own sound.
            active = new TowerTransitionScreen(packet);
            mc.m_91152_(active);
            active.sound = SimpleSoundInstance.m_119755_(
                    SoundEvent.m_262824_(new ResourceLocation("ffbox", "tower.transition")),
                    1.0f, 0.7f);
            mc.m_91106_().m_120367_(active.sound);
        } else if (active != null && active.token.equals(packet.token())) {
            if (packet.stage() == 1) {
                active.destination = packet;
                // Puts this screen back if some other screen replaced it in the meantime.
                if (mc.f_91080_ != active) mc.m_91152_(active);
            } else if (packet.stage() == 2) {
                active = null;
                mc.m_91152_(null);
            }
        }
    }

    @SubscribeEvent
    public static void opening(ScreenEvent.Opening event) {
        if (active != null && event.getNewScreen() instanceof ReceivingLevelScreen) {
            // Swaps the ReceivingLevelScreen for the transition screen whenever one is active, so
            // the same screen stays up.
            event.setNewScreen(active);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xff000000);
        // Wrap width is half the screen width minus 40, but never below 40; for a width of 854
        // that is 387.
        List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237113_(hint), Math.max(40, f_96543_ / 2 - 40));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(2.0f, 2.0f, 1.0f);
        // Starts half the line count times 10 above height/4, which is the middle of the halved
        // height; 3 lines start 15 above it and take 33 in all at 11 per line.
        int y = f_96544_ / 4 - lines.size() * 5;
        for (FormattedCharSequence line : lines) {
            graphics.m_280649_(f_96547_, line, (f_96543_ / 2 - f_96547_.m_92724_(line)) / 2, y, 0xffffffff, false);
            y += 11;
        }
        graphics.m_280168_().m_85849_();
        // Counts drawn frames and sends Ack stage 0 once, on the second frame; acknowledged keeps
        // it from repeating.
        if (++frames >= 2 && !acknowledged) {
            acknowledged = true;
            TowerNetwork.CHANNEL.sendToServer(new TowerNetwork.Ack(token, 0));
        }
    }

    @Override
    public void m_86600_() {
        if (f_96541_ == null) return;
        // Closes without an Ack when m_91403_() is null or more than 35 seconds have passed.
        if (f_96541_.m_91403_() == null || System.nanoTime() - started > 35_000_000_000L) {
            active = null;
            f_96541_.m_91152_(null);
            return;
        }
        if (f_96541_.f_91074_ == null || f_96541_.f_91073_ == null || destination == null) return;
        boolean ready = f_96541_.f_91073_.m_46472_().m_135782_().toString().equals(destination.dimension())
                && f_96541_.f_91074_.m_20183_().m_123331_(destination.arrival()) < 9.0d
                && f_96541_.f_91073_.m_46805_(destination.arrival());
        // Any tick that is not ready sets the count back to 0, so 8 ready ticks must come in a
        // row.
        stableTicks = ready ? stableTicks + 1 : 0;
        if (stableTicks >= 8) {
            TowerNetwork.CHANNEL.sendToServer(new TowerNetwork.Ack(token, 1));
            active = null;
            f_96541_.m_91152_(null);
        }
    }

    @Override public void m_7861_() {
        // Stops the sound only once this screen is no longer the active one, so being set aside
        // and shown again keeps it playing.
        if (active != this && f_96541_ != null && sound != null) {
            f_96541_.m_91106_().m_120399_(sound);
        }
    }
    @Override public boolean m_7043_() { return false; }
    @Override public boolean m_6913_() { return false; }
}
