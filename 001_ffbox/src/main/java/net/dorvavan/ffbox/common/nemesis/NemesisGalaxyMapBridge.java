/*
 * Once per second, at the end phase of the server tick, takes one state snapshot and republishes
 * three galaxy-map entries from it: the platform status in solar orbit, the orbital phase over
 * Earth, and the planetary strike progress over Earth. Each entry is either published with an
 * 80-tick lifetime or removed outright when its condition no longer holds. The bridge keeps no
 * state between ticks; every decision comes from the snapshot, the Praetor session and the
 * overworld game time.
 */
package net.dorvavan.ffbox.common.nemesis;

import java.util.Locale;

import net.dorvavan.ffbox.common.praetor.PraetorSavedData;
import net.dorvavan.frontierengine.api.GalaxyMapOperations;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Republishes Nemesis state as galaxy-map overlays through FrontierEngine's
 * {@link GalaxyMapOperations}, based on {@link NemesisStateAuthority} snapshots.
 */
public final class NemesisGalaxyMapBridge {
    /**
     * Single instance; the constructor is private and the handler is an instance method, so this
     * object is the one that receives ticks.
     */
    public static final NemesisGalaxyMapBridge INSTANCE = new NemesisGalaxyMapBridge();

    private static final String EARTH = "minecraft:overworld";
    private static final String SOL_ORBIT = "cosmos:solar_system";
    /**
     * Lifetime passed with each publish, equal to four of the 20-tick publishing intervals.
     */
    private static final long TTL_TICKS = 80L;

    private NemesisGalaxyMapBridge() {
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        // Publish once per second.
        if (server.m_129783_().m_46467_() % 20L != 0L) {
            return;
        }
        // One snapshot feeds all three publishers, so they describe the same state.
        NemesisStateSnapshot snapshot = NemesisStateAuthority.snapshot(server);
        publishPlatform(server, snapshot);
        publishOrbitalActivity(server, snapshot);
        publishPlanetaryActivity(server, snapshot);
    }

    /**
     * While a Praetor session has a non-negative elapsed time, the platform entry is removed
     * instead of published. Otherwise the status is chosen in priority order: destroyed (severity
     * 3), control code 2 (1), control code 1 (2), awakened (2), and dormant (0). The progress
     * argument is -1.0.
     */
    private static void publishPlatform(MinecraftServer server, NemesisStateSnapshot snapshot) {
        PraetorSavedData.Session praetor = PraetorSavedData.get(server).session;
        if (praetor != null && praetor.elapsed >= 0L) {
            GalaxyMapOperations.remove(server, "ffbox:nemesis_platform");
            return;
        }
        NemesisStateSnapshot.Platform p = snapshot.platform();
        String status;
        int severity;
        if (p.destroyed()) {
            status = "operation.frontierengine.nemesis.platform.destroyed";
            severity = 3;
        } else if (p.controlCode() == 2) {
            status = "operation.frontierengine.nemesis.platform.seized";
            severity = 1;
        } else if (p.controlCode() == 1) {
            status = "operation.frontierengine.nemesis.platform.warium_controlled";
            severity = 2;
        } else if (snapshot.awakened()) {
            status = "operation.frontierengine.nemesis.platform.online";
            severity = 2;
        } else {
            status = "operation.frontierengine.nemesis.platform.dormant";
            severity = 0;
        }
        GalaxyMapOperations.publish(server, "ffbox:nemesis_platform", SOL_ORBIT,
                "operation.frontierengine.nemesis.platform", status, "platform", severity, -1.0, TTL_TICKS);
    }

    /**
     * Severity is 3 for lock phases, TRACE and REACQUIRE, 2 for other scanning phases, and 1 for
     * everything else. Lock phases use the alert texture hint. The status key is built from the
     * lowercased constant name, so SECTOR_SEARCH becomes phase.sector_search, and renaming a
     * constant changes the key.
     */
    private static void publishOrbitalActivity(MinecraftServer server, NemesisStateSnapshot snapshot) {
        if (!snapshot.awakened()) {
            GalaxyMapOperations.remove(server, "ffbox:nemesis_earth_activity");
            return;
        }
        NemesisOrbitPhase phase = snapshot.orbitPhase();
        int severity;
        if (phase == NemesisOrbitPhase.AUTHORIZATION || phase == NemesisOrbitPhase.INTERDICTION) {
            severity = 3;
        } else if (phase.isLockPhase() || phase == NemesisOrbitPhase.TRACE || phase == NemesisOrbitPhase.REACQUIRE) {
            severity = 3;
        } else if (phase.scanning()) {
            severity = 2;
        } else if (phase.moving()) {
            severity = 1;
        } else {
            severity = 1;
        }
        String textureHint = phase.isLockPhase() ? "alert" : "nemesis";
        String phaseKey = "operation.frontierengine.nemesis.phase." + phase.name().toLowerCase(Locale.ROOT);
        GalaxyMapOperations.publish(server, "ffbox:nemesis_earth_activity", EARTH,
                "operation.frontierengine.nemesis.earth_activity", phaseKey,
                textureHint, severity, snapshot.orbitProgress(), TTL_TICKS);
    }

    private static void publishPlanetaryActivity(MinecraftServer server, NemesisStateSnapshot snapshot) {
        NemesisStateSnapshot.Planetary planetary = snapshot.planetary();
        if (!planetary.active()) {
            GalaxyMapOperations.remove(server, "ffbox:nemesis_planetary_annihilation");
            return;
        }
        long now = server.m_129783_().m_46467_();
        long end = switch (planetary.phase()) {
            case CHARGE -> planetary.chargeEndTime();
            case PURGE -> planetary.purgeEndTime();
            case VENTING -> planetary.ventEndTime();
            case RETURNING -> planetary.returnEndTime();
            default -> now;
        };
        // Progress is the share of the current phase's window that has elapsed, clamped to 0..1: a
        // start of 1000, an end of 1400 and now 1100 give 0.25. Duration is at least 1 to avoid
        // dividing by zero. For phases without an end time, end equals now, so progress reads 1
        // once any tick has passed since the start.
        long duration = Math.max(1L, end - planetary.phaseStartTime());
        double progress = Mth.m_14008_(
                (double) (now - planetary.phaseStartTime()) / (double) duration,
                0.0,
                1.0
        );
        GalaxyMapOperations.publish(server, "ffbox:nemesis_planetary_annihilation", EARTH,
                "operation.frontierengine.nemesis.planetary",
                "operation.frontierengine.nemesis.planetary." + planetary.phase().name().toLowerCase(Locale.ROOT),
                "critical", 3, progress, TTL_TICKS);
    }
}
