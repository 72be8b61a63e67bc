/*
 * Stores the latest combat Report and Scene from the network together with their System.nanoTime
 * arrival times, and derives client values from them: launch age, an extrapolated track age and a
 * smoothed aim. The freshness windows are 3 s for the report and 1.5 s for the scene. Each client
 * tick eases aim toward the scene's charge. It also starts or stops one looping ChargeSound, which
 * plays while the scene is fresh, charging, not held and PraetorClient.inSky() is true. logout
 * stops the hum and resets all fields.
 */
package net.dorvavan.ffbox.client.praetor;

import net.dorvavan.ffbox.common.praetor.PraetorCombatNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client copy of the Praetor combat report and scene, plus the charge hum. */
@Mod.EventBusSubscriber(modid = "ffbox", value = Dist.CLIENT)
public final class PraetorCombatClient {
    private static PraetorCombatNetwork.Report report = PraetorCombatNetwork.Report.empty();
    private static long received;
    private static PraetorCombatNetwork.Scene scene = PraetorCombatNetwork.Scene.empty();
    private static long sceneReceived;
    /**
     * Aim after the latest tick; previousAim is the value one tick earlier, and aim() interpolates
     * between them by m_91296_().
     */
    private static double aim;
    private static double previousAim;
    private static ChargeSound hum;

    private PraetorCombatClient() {}

    public static PraetorCombatNetwork.Report report() { return report; }

    public static boolean fresh() {
        return received != 0L && System.nanoTime() - received < 3_000_000_000L;
    }

    public static double launchAge() {
        // A negative report launchAge yields -1. Otherwise the launch age is divided by 20 and the
        // seconds since the report arrived are added; 40 plus 0.5 s gives 2.5.
        if (report.launchAge() < 0) return -1;
        double elapsed = Math.max(0, (System.nanoTime() - received) / 1_000_000_000.0);
        return report.launchAge() / 20.0 + elapsed;
    }

    public static void accept(PraetorCombatNetwork.Report value) {
        report = value;
        received = System.nanoTime();
    }

    public static PraetorCombatNetwork.Scene scene() { return scene; }

    public static boolean sceneFresh() {
        return sceneReceived != 0L && System.nanoTime() - sceneReceived < 1_500_000_000L;
    }

    public static double aim() {
        return previousAim + (aim - previousAim)
            * Minecraft.m_91087_().m_91296_();
    }

    /** Extrapolates a track's age since the last scene sample, by at most 0.35 s. */
    public static double flightAge(PraetorCombatNetwork.Track track) {
        Minecraft mc = Minecraft.m_91087_();
        // The prediction is zero while the scene is held or stale, or while m_91104_() is true.
        // The result is capped at (duration + 20) / 20: duration 60 and age 70 with 0.2 s
        // predicted give min(4.0, 3.7) = 3.7.
        double predicted = scene.held() || !sceneFresh() || mc.m_91104_() ? 0.0
            : Math.min(0.35, Math.max(0, (System.nanoTime() - sceneReceived) / 1_000_000_000.0));
        return Math.min((track.duration() + 20) / 20.0,
            track.age() / 20.0 + predicted);
    }

    public static void acceptScene(PraetorCombatNetwork.Scene value) {
        scene = value;
        sceneReceived = System.nanoTime();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // While m_91104_() holds, aim and the hum stay as they are.
        if (mc.m_91104_()) return;
        previousAim = aim;
        double targetAim = sceneFresh() ? scene.charge() : 0.0;
        // Each tick closes 8% of the gap to the target. Going from 0 toward 1, aim reaches 0.08
        // after one tick and about 0.57 after ten; a stale scene makes the target 0, so aim
        // decays.
        aim += (targetAim - aim) * 0.08;
        boolean chargeAudible = sceneFresh() && scene.charging()
            && !scene.held() && PraetorClient.inSky();
        // A hum is created only when none exists and is cleared when charging stops, so this class
        // starts at most one at a time.
        if (chargeAudible && hum == null) {
            hum = new ChargeSound();
            mc.m_91106_().m_120367_(hum);
        }
        if (!chargeAudible && hum != null) {
            mc.m_91106_().m_120399_(hum);
            hum = null;
        }
    }

    /** Looping hum whose volume and pitch follow the charge level. */
    private static final class ChargeSound extends AbstractTickableSoundInstance {
        ChargeSound() {
            super(SoundEvents.f_11737_, SoundSource.AMBIENT,
                RandomSource.m_216327_());
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119582_ = true;
            // NONE attenuation keeps the hum independent of the listener's position.
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            this.f_119573_ = 0.04F;
            this.f_119574_ = 0.30F;
        }

        @Override public void m_7788_() {
            // On a stale, idle or held scene the sound calls m_119609_ without waiting for tick.
            // Otherwise both values rise with charge; at 0.5 they become 0.04 + 0.36·0.25 = 0.13
            // and 0.30 + 0.65·0.5 = 0.625.
            if (!sceneFresh() || !scene.charging() || scene.held()) {
                m_119609_();
                return;
            }
            this.f_119573_ = 0.04F + 0.36F * scene.charge() * scene.charge();
            this.f_119574_ = 0.30F + 0.65F * scene.charge();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        if (hum != null) Minecraft.m_91087_().m_91106_().m_120399_(hum);
        hum = null;
        scene = PraetorCombatNetwork.Scene.empty();
        sceneReceived = 0;
        aim = 0;
        previousAim = 0;
        report = PraetorCombatNetwork.Report.empty();
        received = 0;
    }
}
