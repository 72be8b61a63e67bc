/*
 * Offsets pitch, yaw and roll on each camera-angle event. When planetary strike state is active it
 * shakes from that state; otherwise it shakes from the orbit state. Intensity combines phase,
 * distance and the orbit event impulse, then is scaled by SHAKE_MULTIPLIER. The offsets are sine
 * waves of world time plus partial tick at different frequencies, so the three axes drift out of
 * step.
 */
package net.dorvavan.ffbox.client;

import net.dorvavan.ffbox.common.nemesis.NemesisOrbitPhase;
import net.dorvavan.ffbox.common.nemesis.NemesisPlanetaryPhase;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Camera shake for the local player, driven by the client-side Nemesis orbit and planetary strike state.
 */
@Mod.EventBusSubscriber(modid = "ffbox", value = Dist.CLIENT)
public final class NemesisCameraEffects {
    /** Client-side multiplier applied to all Nemesis camera shake; zero or less disables it. */
    public static float SHAKE_MULTIPLIER = 1.0F;

    private NemesisCameraEffects() {}

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        // Returns before touching the client instance when shake is disabled or neither state has
        // anything to show.
        if (SHAKE_MULTIPLIER <= 0.0F || (!NemesisOrbitClientState.hasVisibleState() && !NemesisPlanetaryClientState.active())) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91073_ == null) {
            return;
        }

        float partialTick = (float) event.getPartialTick();
        if (NemesisPlanetaryClientState.active()) {
            // Planetary strike shake, weakened with horizontal distance from the beam target.
            double time = (double) minecraft.f_91073_.m_46467_() + partialTick;
            NemesisPlanetaryPhase planetaryPhase = NemesisPlanetaryClientState.phase();
            float severity = NemesisPlanetaryClientState.severity();
            net.minecraft.world.phys.Vec3 beam = NemesisPlanetaryClientState.beamTarget(partialTick);
            double beamDistance = Math.hypot(player.m_20185_() - beam.f_82479_, player.m_20189_() - beam.f_82481_);
            // The weight is 1 up to 256, 0.04 from 5000 outward, and between those comes from
            // m_144851_ over 256–5000 with ends 1.0 and 0.04.
            float distanceWeight = beamDistance <= 256.0 ? 1.0F
                    : beamDistance >= 5000.0 ? 0.04F : (float) Mth.m_144851_(beamDistance, 256.0, 5000.0, 1.0, 0.04);
            // PURGE at severity 1 within 256 gives 0.105 + 0.038 = 0.143. CHARGE, VENTING and
            // RETURNING floor the weight so distant players still feel them, while PURGE has no
            // floor.
            float intensity = switch (planetaryPhase) {
                case CHARGE -> (0.036F + severity * 0.018F + (float) NemesisPlanetaryClientState.chargeProgress(partialTick)
                        * 0.022F) * Math.max(0.20F, distanceWeight);
                case PURGE -> (0.105F + severity * 0.038F) * distanceWeight;
                case VENTING -> (0.018F + severity * 0.004F) * Math.max(0.16F, distanceWeight);
                case RETURNING -> 0.008F * Math.max(0.12F, distanceWeight);
                case INACTIVE -> 0.0F;
            };
            intensity += NemesisOrbitClientState.eventImpulse(partialTick);
            intensity *= SHAKE_MULTIPLIER;
            float pitch = (float) Math.sin(time * 0.071);
            float yaw = (float) Math.sin(time * 0.043 + 1.4);
            float roll = (float) Math.sin(time * 0.031 + 2.8);
            event.setPitch(event.getPitch() + pitch * intensity * 0.82F);
            event.setYaw(event.getYaw() + yaw * intensity * 0.58F);
            event.setRoll(event.getRoll() + roll * intensity * 1.06F);
            // Returning here keeps the orbit shake from being added on top of the planetary shake.
            return;
        }

        Vec3 eye = player.m_20299_(partialTick);
        double distance = NemesisOrbitClientState.currentDistanceToCamera(eye, partialTick);
        double altitude = NemesisOrbitClientState.currentAltitudeAboveTarget(partialTick);
        // Whichever is nearer, the camera distance or the altitude above the target, drives
        // proximity.
        double relevant = Math.min(distance, altitude);
        float proximity = proximityIntensity(relevant);
        NemesisOrbitPhase currentPhase = NemesisOrbitClientState.currentPhase();
        float phase = phaseMultiplier(currentPhase);
        float impulse = NemesisOrbitClientState.eventImpulse(partialTick);

        double targetDistance = Math.hypot(player.m_20185_() - NemesisOrbitClientState.targetX(),
                player.m_20189_() - NemesisOrbitClientState.targetZ());
        // During INTERDICTION within 896 of the target, tier 4 or higher (or tier 3 within its 768
        // range) sets a minimum intensity. That minimum applies even when proximity × phase is
        // lower.
        float siegeFloor = 0.0F;
        if (currentPhase == NemesisOrbitPhase.INTERDICTION && targetDistance < 896.0) {
            if (NemesisOrbitClientState.doctrineTier() >= 4) {
                siegeFloor = (float) Mth.m_144851_(targetDistance, 896.0, 192.0, 0.34, 1.32);
            } else if (NemesisOrbitClientState.doctrineTier() >= 3) {
                siegeFloor = (float) Mth.m_144851_(targetDistance, 768.0, 192.0, 0.10, 0.48);
            }
        }

        // For example, proximity 1 in LOCK gives 1.0 plus impulse, times the multiplier. Results
        // at or below 0.0001 leave the event unchanged.
        float intensity = Math.max(proximity * phase, siegeFloor) + impulse;
        intensity *= SHAKE_MULTIPLIER;
        if (intensity <= 0.0001F) {
            return;
        }

        double time = (double) minecraft.f_91073_.m_46467_() + partialTick;
        float yaw = (float) Math.sin(time * 0.092);
        float pitch = (float) Math.sin(time * 0.061 + 1.7);
        float roll = (float) Math.sin(time * 0.047 + 3.1);
        // Pitch mixes the 0.092 and 0.047 waves, while yaw follows only the 0.061 wave.
        event.setPitch(event.getPitch() + yaw * intensity * 0.62F + roll * intensity * 0.18F);
        event.setYaw(event.getYaw() + pitch * intensity * 0.42F);
        event.setRoll(event.getRoll() + roll * intensity * 0.78F);
    }

    /**
     * Returns zero at 8000 or beyond, or for non-finite input, and full strength below 2300. In
     * between, m_144851_ maps three bands: 8000–5000 to 0–0.18, 5000–3200 to 0.18–0.52, and
     * 3200–2300 to 0.52–1.0.
     */
    private static float proximityIntensity(double distance) {
        if (!Double.isFinite(distance) || distance >= 8_000.0) {
            return 0.0F;
        }
        if (distance >= 5_000.0) {
            return (float) Mth.m_144851_(distance, 8_000.0, 5_000.0, 0.0, 0.18);
        }
        if (distance >= 3_200.0) {
            return (float) Mth.m_144851_(distance, 5_000.0, 3_200.0, 0.18, 0.52);
        }
        if (distance >= 2_300.0) {
            return (float) Mth.m_144851_(distance, 3_200.0, 2_300.0, 0.52, 1.0);
        }
        return 1.0F;
    }

    /**
     * DORMANT, HOME and AWAKENING give no shake, and INTERDICTION peaks at 1.28. As a switch
     * expression with no default, this must name every NemesisOrbitPhase constant to compile.
     */
    private static float phaseMultiplier(NemesisOrbitPhase phase) {
        return switch (phase) {
            case DORMANT, HOME, AWAKENING -> 0.0F;
            case DEORBIT -> 0.10F;
            case APPROACH -> 0.24F;
            case SECTOR_TRANSFER -> 0.20F;
            case SECTOR_SEARCH -> 0.30F;
            case PING -> 0.38F;
            case SWEEP -> 0.55F;
            case TRACE -> 0.72F;
            case REACQUIRE -> 0.66F;
            case JAMMED -> 0.82F;
            case DECOY_LOCK -> 0.76F;
            case ACQUIRED -> 0.88F;
            case LOCK -> 1.0F;
            case AUTHORIZATION -> 1.16F;
            case INTERDICTION -> 1.28F;
            case RETRACT -> 0.72F;
            case EGRESS -> 0.42F;
            case RETURN -> 0.12F;
        };
    }
}
