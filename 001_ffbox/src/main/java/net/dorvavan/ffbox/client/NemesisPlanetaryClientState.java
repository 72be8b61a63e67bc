package net.dorvavan.ffbox.client;

import net.dorvavan.ffbox.common.nemesis.NemesisPlanetaryPhase;
import net.dorvavan.ffbox.common.nemesis.NemesisPresentationMath;
import net.dorvavan.ffbox.network.NemesisPlanetaryStatePacket;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Client copy of the planetary annihilation state, fed by NemesisPlanetaryStatePacket. The server
 * sends it only to overworld players (again on each arrival there), so the copy counts only in the
 * level it was received in.
 */
public final class NemesisPlanetaryClientState {
    /** The station hangs this high above the beam point, this far back along the heading. */
    private static final double STATION_ALTITUDE = 1200.0D;
    private static final double STATION_BACKOFF = 360.0D;
    /** The beam takes this long to reach full strength, and to die away before PURGE ends. */
    private static final double BEAM_RAMP_TICKS = 40.0D;
    /** The ignition whiteout fades to the beam's steady glow over this many ticks. */
    private static final double WHITEOUT_FLASH_TICKS = 60.0D;

    private static NemesisPlanetaryStatePacket state = NemesisPlanetaryStatePacket.inactive(0L, 0L);
    private static ClientLevel stateLevel;

    private NemesisPlanetaryClientState() {
    }

    public static void accept(NemesisPlanetaryStatePacket packet) {
        state = packet;
        stateLevel = Minecraft.m_91087_().f_91073_;
    }

    /** An active event in a running phase, received in the level the player is in. */
    public static boolean active() {
        return state.active() && state.phase() != NemesisPlanetaryPhase.INACTIVE
                && stateLevel != null && stateLevel == Minecraft.m_91087_().f_91073_;
    }

    public static NemesisPlanetaryPhase phase() {
        return state.phase();
    }

    public static int severity() {
        return state.severity();
    }

    public static long eventId() {
        return state.eventId();
    }

    /** The beam is on through PURGE, as on the server (BEAM ONLINE when PURGE begins). */
    public static boolean beamVisible() {
        return state.phase() == NemesisPlanetaryPhase.PURGE;
    }

    /**
     * 0 outside PURGE; in PURGE it rises over the first 40 ticks to 1 + 0.2 per severity (1.6 at
     * severity 3), flickers by 6%, and dies away over the last 40 ticks before the purge ends.
     */
    public static float beamIntensity(float partialTick) {
        if (!beamVisible()) return 0.0F;
        double age = ageTicks(partialTick);
        double rise = NemesisPresentationMath.smootherStep(Mth.m_14008_(age / BEAM_RAMP_TICKS, 0.0D, 1.0D));
        double fall = Mth.m_14008_((state.purgeEndTime() - time(partialTick)) / BEAM_RAMP_TICKS, 0.0D, 1.0D);
        double flicker = 0.94D + 0.06D * Math.sin(age * 0.21D);
        return (float) ((1.0D + 0.2D * state.severity()) * rise * fall * flicker);
    }

    /**
     * The glow of the charging core and the beam's whiteout, 0..1: it builds to 0.6 through CHARGE,
     * flashes to 1 as the beam ignites and settles over 60 ticks to 0.5 + 0.1 per severity while
     * the beam burns; 0 once the purge is over.
     */
    public static float whiteoutIntensity(float partialTick) {
        if (state.phase() == NemesisPlanetaryPhase.CHARGE) return (float) (0.6D * chargeProgress(partialTick));
        if (!beamVisible()) return 0.0F;
        double steady = Math.min(0.8D, 0.5D + 0.1D * state.severity());
        double flash = Mth.m_14008_(1.0D - ageTicks(partialTick) / WHITEOUT_FLASH_TICKS, 0.0D, 1.0D);
        return (float) (steady + (1.0D - steady) * flash);
    }

    /** Ticks since the current phase began, never negative. */
    public static double ageTicks(float partialTick) {
        return Math.max(0.0D, time(partialTick) - state.phaseStartTime());
    }

    /** 0..1 from the event start to the end of CHARGE. */
    public static double chargeProgress(float partialTick) {
        long span = state.chargeEndTime() - state.startGameTime();
        return span <= 0L ? 1.0D : Mth.m_14008_((time(partialTick) - state.startGameTime()) / span, 0.0D, 1.0D);
    }

    /**
     * Where the beam strikes, as the server's currentPoint: the vent point while VENTING or
     * RETURNING, otherwise along the current leg, held at its end once it has run out.
     */
    public static Vec3 beamTarget(float partialTick) {
        if (state.phase() == NemesisPlanetaryPhase.VENTING || state.phase() == NemesisPlanetaryPhase.RETURNING) {
            return new Vec3(state.ventX(), state.ventY(), state.ventZ());
        }
        double t = Mth.m_14008_((time(partialTick) - state.segmentStartTime()) / Math.max(1, state.segmentDuration()), 0.0D, 1.0D);
        return new Vec3(
                Mth.m_14139_(t, state.segmentStartX(), state.segmentEndX()),
                Mth.m_14139_(t, state.segmentStartY(), state.segmentEndY()),
                Mth.m_14139_(t, state.segmentStartZ(), state.segmentEndZ()));
    }

    /**
     * The station above and behind the beam point (immobile over the vent while VENTING); while
     * RETURNING it eases from there to the home position over the return time.
     */
    public static Vec3 stationPosition(float partialTick) {
        if (state.phase() == NemesisPlanetaryPhase.INACTIVE) return NemesisPresentationMath.homePosition();
        Vec3 beam = beamTarget(partialTick);
        Vec3 hover = beam.m_82520_(-state.headingX() * STATION_BACKOFF, STATION_ALTITUDE, -state.headingZ() * STATION_BACKOFF);
        if (state.phase() != NemesisPlanetaryPhase.RETURNING) return hover;
        double span = Math.max(1L, state.returnEndTime() - state.phaseStartTime());
        return hover.m_165921_(NemesisPresentationMath.homePosition(), NemesisPresentationMath.smootherStep(ageTicks(partialTick) / span));
    }

    private static double time(float partialTick) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0.0D : level.m_46467_() + (double) partialTick;
    }
}
