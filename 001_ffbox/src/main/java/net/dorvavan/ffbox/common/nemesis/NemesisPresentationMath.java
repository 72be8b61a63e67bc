package net.dorvavan.ffbox.common.nemesis;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Pure, deterministic geometry of the Nemesis presentation, shared by server and client: both
 * recompute the same station paths and beam footprints from the sequence id, phase age and the
 * replicated scan context, so the beams a client draws are the beams the server scores contact
 * against.
 */
public final class NemesisPresentationMath {
    /** Parked station: above the platform footprint centre, at HOME_Y. */
    private static final BlockPos HOME_COLUMN = NemesisPlatformDefinition.CANONICAL.footprintCenter();
    private static final Vec3 HOME = new Vec3(HOME_COLUMN.m_123341_(), NemesisOrbitManager.HOME_Y, HOME_COLUMN.m_123343_());
    /** Station heights above the sampled surface while scanning, over a sector and while locked. */
    private static final double SCAN_ALTITUDE = 1400.0D;
    private static final double SECTOR_ALTITUDE = 1700.0D;
    private static final double LOCK_ALTITUDE = 900.0D;
    /** Deorbit ends, and egress heads for, a point this far out and this high above the target. */
    private static final double ENTRY_DISTANCE = 6000.0D;
    private static final double ENTRY_ALTITUDE = 6000.0D;
    /** Distances of the distant sectors 0..3 from the target; the search closes in. Sector 4 is local. */
    private static final double[] SECTOR_RADII = {3600.0D, 2800.0D, 2000.0D, 1200.0D};
    /** SWEEP intercepts: one per 240-tick cycle, a 40-tick warning then a 36-tick window. */
    private static final double INTERCEPT_PERIOD = 240.0D;
    private static final double INTERCEPT_WARNING = 40.0D;
    private static final double INTERCEPT_WINDOW = 36.0D;

    private NemesisPresentationMath() {
    }

    /** A cubic Bézier; a stationary path has four equal points. */
    public record Path(Vec3 start, Vec3 control1, Vec3 control2, Vec3 end) {
        /** The point at t, clamped to 0..1. */
        public Vec3 sample(double t) {
            double u = Mth.m_14008_(t, 0.0D, 1.0D);
            double v = 1.0D - u;
            double a = v * v * v;
            double b = 3.0D * v * v * u;
            double c = 3.0D * v * u * u;
            double d = u * u * u;
            return new Vec3(
                    a * start.f_82479_ + b * control1.f_82479_ + c * control2.f_82479_ + d * end.f_82479_,
                    a * start.f_82480_ + b * control1.f_82480_ + c * control2.f_82480_ + d * end.f_82480_,
                    a * start.f_82481_ + b * control1.f_82481_ + c * control2.f_82481_ + d * end.f_82481_);
        }
    }

    public static Vec3 homePosition() {
        return HOME;
    }

    /** Base ticks divided by the speed (0.25..8), never below 1 so a phase always advances. */
    public static int scaledDuration(int baseTicks, float speed) {
        return Math.max(1, Math.round(baseTicks / Mth.m_14036_(speed, 0.25F, 8.0F)));
    }

    /** 0..1 through the phase; 0 for a phase without a duration, as the client computes it. */
    public static double phaseProgress(long phaseStart, int durationTicks, long now) {
        return durationTicks <= 0 ? 0.0D : Mth.m_14008_((now - phaseStart) / (double) durationTicks, 0.0D, 1.0D);
    }

    public static double smootherStep(double value) {
        double t = Mth.m_14008_(value, 0.0D, 1.0D);
        return t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D);
    }

    /** An angle in [0, 2π) that depends only on the seed. */
    public static double stableAngle(long seed) {
        return unit(seed) * Math.PI * 2.0D;
    }

    // ---- anchors ----

    public static Vec3 scanAnchor(double x, double z, double surfaceY) {
        return new Vec3(x, surfaceY + SCAN_ALTITUDE, z);
    }

    public static Vec3 lockAnchor(double x, double z, double surfaceY) {
        return new Vec3(x, surfaceY + LOCK_ALTITUDE, z);
    }

    /** Sector 4 is centred on the target; sectors 0..3 lie around it at shrinking distances. */
    public static Vec3 sectorCenter(double x, double z, double surfaceY, long seed, int sector) {
        int s = Mth.m_14045_(sector, 0, 4);
        if (s >= 4) return new Vec3(x, surfaceY, z);
        double angle = stableAngle(seed) + s * (Math.PI / 2.0D) + (unit(seed + 31L * s) - 0.5D) * 0.6D;
        return new Vec3(x + Math.cos(angle) * SECTOR_RADII[s], surfaceY, z + Math.sin(angle) * SECTOR_RADII[s]);
    }

    public static Vec3 sectorAnchor(double x, double z, double surfaceY, long seed, int sector) {
        return sectorCenter(x, z, surfaceY, seed, sector).m_82520_(0.0D, SECTOR_ALTITUDE, 0.0D);
    }

    public static Vec3 entryPoint(double x, double z, double surfaceY, long seed) {
        double angle = stableAngle(seed);
        return new Vec3(x + Math.cos(angle) * ENTRY_DISTANCE, surfaceY + ENTRY_ALTITUDE, z + Math.sin(angle) * ENTRY_DISTANCE);
    }

    /** Opposite the entry point, so the station leaves on the far side. */
    public static Vec3 exitPoint(double x, double z, double surfaceY, long seed) {
        double angle = stableAngle(seed) + Math.PI;
        return new Vec3(x + Math.cos(angle) * ENTRY_DISTANCE, surfaceY + ENTRY_ALTITUDE, z + Math.sin(angle) * ENTRY_DISTANCE);
    }

    // ---- paths and their durations ----

    public static Path deorbitPath(Vec3 start, double x, double z, double surfaceY, long seed) {
        return curve(start, entryPoint(x, z, surfaceY, seed), seed, 0.25D, 0.0D);
    }

    public static Path approachPath(Vec3 start, double x, double z, double surfaceY, long seed) {
        return curve(start, scanAnchor(x, z, surfaceY), seed, 0.2D, 0.05D);
    }

    public static Path approachToSectorPath(Vec3 start, double x, double z, double surfaceY, long seed) {
        return curve(start, sectorAnchor(x, z, surfaceY, seed, 0), seed, 0.2D, 0.05D);
    }

    public static Path sectorTransferPath(Vec3 start, double x, double z, double surfaceY, long seed, int sector) {
        return curve(start, sectorAnchor(x, z, surfaceY, seed, sector), seed + sector, 0.15D, 0.1D);
    }

    public static Path egressPath(Vec3 start, double x, double z, double surfaceY, long seed) {
        return curve(start, exitPoint(x, z, surfaceY, seed), seed, 0.25D, 0.1D);
    }

    public static Path returnPath(Vec3 start, long seed) {
        return curve(start, HOME, seed, 0.2D, 0.0D);
    }

    /** A straight, evenly paced move. */
    public static Path settlePath(Vec3 start, Vec3 end) {
        return curve(start, end, 0L, 0.0D, 0.0D);
    }

    /** About 48 blocks a tick, 240..1200 base ticks. */
    public static int deorbitDurationTicks(Vec3 start, Vec3 end, float speed) {
        return scaledDuration(lengthTicks(start, end, 48.0D, 240, 1200), speed);
    }

    /** About 16 blocks a tick, 80..360 base ticks. */
    public static int sectorTransferDurationTicks(Vec3 start, Vec3 end, float speed) {
        return scaledDuration(lengthTicks(start, end, 16.0D, 80, 360), speed);
    }

    public static int returnDurationTicks(Vec3 start, Vec3 end, float speed) {
        return scaledDuration(lengthTicks(start, end, 48.0D, 240, 1200), speed);
    }

    // ---- beams ----

    /** At most 3 search beams: sector searches fan out from 1 to 2 (3 in the local sector). */
    public static int activeSearchBeamCount(NemesisOrbitPhase phase, double age, int sectorIndex, int sectorCount) {
        return switch (phase) {
            case SECTOR_SEARCH -> Math.min(sectorIndex >= sectorCount - 1 ? 3 : 2, 1 + (int) (Math.max(0.0D, age) / 24.0D));
            case PING -> 1;
            case SWEEP, REACQUIRE -> 3;
            case TRACE, JAMMED -> 2;
            default -> 0;
        };
    }

    /**
     * Ground footprint of a search "needle": spirals out over a sector, a widening ring for PING,
     * parallel back-and-forth passes for SWEEP/REACQUIRE/JAMMED, tight circles round the target
     * for TRACE. Other phases point at the scan centre.
     */
    public static Vec3 searchBeamTargetWorldPosition(NemesisOrbitPhase phase, int beam, long sequenceId, double age,
                                                     double progress, double targetX, double targetZ,
                                                     double sampledSurfaceY, double scanCenterX, double scanCenterZ,
                                                     double scanSurfaceY, int sectorIndex) {
        double angle = stableAngle(sequenceId + beam * 0x632BE59BD9B4E019L);
        switch (phase) {
            case SECTOR_SEARCH -> {
                double radius = (sectorIndex >= 4 ? 180.0D : 460.0D) * (0.2D + 0.8D * progress);
                return around(scanCenterX, scanSurfaceY, scanCenterZ, angle + age * (beam % 2 == 0 ? 0.021D : -0.021D), radius);
            }
            case PING -> {
                return around(scanCenterX, scanSurfaceY, scanCenterZ, angle + age * 0.05D, 16.0D + 150.0D * progress);
            }
            case SWEEP, REACQUIRE, JAMMED -> {
                double heading = stableAngle(sequenceId);
                double span = phase == NemesisOrbitPhase.REACQUIRE ? 90.0D + 110.0D * progress : 150.0D;
                double along = triangle(age + beam * 57.0D, 360.0D) * span;
                // The passes run beside the scan centre (-32, 32, 96), never over it.
                double across = (beam - 1) * 64.0D + 32.0D;
                return new Vec3(scanCenterX + Math.cos(heading) * along - Math.sin(heading) * across, scanSurfaceY,
                        scanCenterZ + Math.sin(heading) * along + Math.cos(heading) * across);
            }
            case TRACE -> {
                return around(targetX, sampledSurfaceY, targetZ, angle + age * 0.09D, 22.0D + 8.0D * beam);
            }
            default -> {
                return new Vec3(scanCenterX, scanSurfaceY, scanCenterZ);
            }
        }
    }

    /**
     * Ground footprint of the main beam. PING and SWEEP circle the scan centre at a distance, and
     * in SWEEP each intercept warning swings the beam onto the (frozen) target, held for the
     * window. TRACE and the lock phases hold the target; REACQUIRE spirals out from the last known
     * area.
     */
    public static Vec3 mainScanTargetWorldPosition(NemesisOrbitPhase phase, long sequenceId, double age, double targetX,
                                                   double targetZ, double sampledSurfaceY, double scanCenterX,
                                                   double scanCenterZ, double scanSurfaceY, int sectorIndex) {
        double angle = stableAngle(sequenceId);
        Vec3 target = new Vec3(targetX, sampledSurfaceY, targetZ);
        return switch (phase) {
            case SECTOR_SEARCH -> around(scanCenterX, scanSurfaceY, scanCenterZ, angle + age * 0.012D, sectorIndex >= 4 ? 90.0D : 240.0D);
            case SWEEP -> {
                Vec3 sweep = around(scanCenterX, scanSurfaceY, scanCenterZ, angle + age * 0.026D, 110.0D);
                double p = cyclePosition(age);
                double warning = warningStart(sequenceId, interceptCycle(age));
                if (isInterceptWindow(sequenceId, age)) yield target;
                if (isInterceptWarningWindow(sequenceId, age)) yield sweep.m_165921_(target, smootherStep((p - warning) / INTERCEPT_WARNING));
                yield sweep;
            }
            case PING -> around(scanCenterX, scanSurfaceY, scanCenterZ, angle + age * 0.03D, 70.0D + 110.0D * Math.min(1.0D, Math.max(0.0D, age) / 160.0D));
            case TRACE -> around(targetX, sampledSurfaceY, targetZ, age * 0.11D, 5.0D);
            case REACQUIRE -> around(scanCenterX, scanSurfaceY, scanCenterZ, angle + age * 0.04D, 12.0D + Math.min(Math.max(0.0D, age), 360.0D) * 0.35D);
            case JAMMED -> around(scanCenterX, scanSurfaceY, scanCenterZ, angle + age * 0.07D + Math.sin(age * 0.31D) * 0.9D, 70.0D);
            case DECOY_LOCK, ACQUIRED, LOCK, AUTHORIZATION, INTERDICTION -> target;
            default -> new Vec3(scanCenterX, scanSurfaceY, scanCenterZ);
        };
    }

    /** Sideways shake of a footprint, up to about 39 blocks at full jammer strength. */
    public static Vec3 applyJammerWobble(Vec3 position, int index, double age, float jammer) {
        if (jammer <= 0.0F) return position;
        double amplitude = jammer * 26.0D;
        double dx = Math.sin(age * 0.37D + index * 1.9D) + 0.5D * Math.sin(age * 1.13D + index * 0.7D);
        double dz = Math.cos(age * 0.29D + index * 2.6D) + 0.5D * Math.cos(age * 0.97D + index * 1.3D);
        return position.m_82520_(dx * amplitude, 0.0D, dz * amplitude);
    }

    /**
     * The four spotlights ring the lock centre (given as x, z, y) and close in: from about 34
     * blocks through ACQUIRED to a few blocks in LOCK and AUTHORIZATION/INTERDICTION.
     */
    public static Vec3 lockSpotlightTargetWorldPosition(int index, NemesisOrbitPhase phase, long sequenceId, double age,
                                                        double progress, double centerX, double centerZ, double centerY) {
        double radius = switch (phase) {
            case ACQUIRED -> 4.0D + 30.0D * (1.0D - smootherStep(progress));
            case LOCK -> 4.0D + 1.5D * Math.sin(age * 0.2D);
            case AUTHORIZATION, INTERDICTION -> 2.5D;
            case DECOY_LOCK -> 9.0D;
            default -> 14.0D;
        };
        return around(centerX, centerY, centerZ, stableAngle(sequenceId) + index * (Math.PI / 2.0D) + age * 0.045D, radius);
    }

    // ---- SWEEP intercept timing ----

    public static long interceptCycle(double age) {
        return (long) Math.floor(Math.max(0.0D, age) / INTERCEPT_PERIOD);
    }

    public static boolean isInterceptWarningWindow(long sequenceId, double age) {
        double start = warningStart(sequenceId, interceptCycle(age));
        double p = cyclePosition(age);
        return p >= start && p < start + INTERCEPT_WARNING;
    }

    public static boolean isInterceptWindow(long sequenceId, double age) {
        double start = warningStart(sequenceId, interceptCycle(age)) + INTERCEPT_WARNING;
        double p = cyclePosition(age);
        return p >= start && p < start + INTERCEPT_WINDOW;
    }

    /** The target is held from the warning to the end of the window, so moving away dodges. */
    public static boolean isInterceptTrackingFrozen(long sequenceId, double age) {
        return isInterceptWarningWindow(sequenceId, age) || isInterceptWindow(sequenceId, age);
    }

    // ---- sky presentation ----

    /**
     * The size to draw the station at the sky presentation distance so it covers the angle the
     * 192-block fortress covers at the real distance.
     */
    public static double apparentBodySize(double distance) {
        return NemesisOrbitManager.FORTRESS_DIAMETER_BLOCKS * NemesisOrbitManager.SKY_PRESENTATION_DISTANCE
                / Math.max(1.0D, distance);
    }

    /** The point in the target's direction at the sky presentation distance from the camera. */
    public static Vec3 projectToSky(Vec3 camera, Vec3 target) {
        Vec3 direction = target.m_82546_(camera);
        double length = direction.m_82553_();
        if (!(length > 1.0E-6D)) return camera.m_82520_(0.0D, NemesisOrbitManager.SKY_PRESENTATION_DISTANCE, 0.0D);
        return camera.m_82549_(direction.m_82490_(NemesisOrbitManager.SKY_PRESENTATION_DISTANCE / length));
    }

    // ---- helpers ----

    /**
     * A Bézier from start to end with its controls at the thirds, pushed sideways by bend × length
     * (the side chosen by the seed) and lifted by lift × length.
     */
    private static Path curve(Vec3 start, Vec3 end, long seed, double bend, double lift) {
        Vec3 delta = end.m_82546_(start);
        double length = delta.m_82553_();
        double horizontal = Math.hypot(delta.f_82479_, delta.f_82481_);
        double side = (unit(seed ^ 0x5DEECE66DL) - 0.5D) * 2.0D * bend * length;
        Vec3 offset = horizontal < 1.0E-6D ? Vec3.f_82478_
                : new Vec3(-delta.f_82481_ / horizontal * side, lift * length, delta.f_82479_ / horizontal * side);
        return new Path(start, start.m_82549_(delta.m_82490_(1.0D / 3.0D)).m_82549_(offset),
                start.m_82549_(delta.m_82490_(2.0D / 3.0D)).m_82549_(offset), end);
    }

    private static int lengthTicks(Vec3 start, Vec3 end, double blocksPerTick, int min, int max) {
        return Mth.m_14045_((int) Math.round(start.m_82554_(end) / blocksPerTick), min, max);
    }

    private static Vec3 around(double x, double y, double z, double angle, double radius) {
        return new Vec3(x + Math.cos(angle) * radius, y, z + Math.sin(angle) * radius);
    }

    /** −1 → 1 → −1 over one period. */
    private static double triangle(double age, double period) {
        double t = age / period - Math.floor(age / period);
        return t < 0.5D ? t * 4.0D - 1.0D : 3.0D - t * 4.0D;
    }

    private static double cyclePosition(double age) {
        return Math.max(0.0D, age) - interceptCycle(age) * INTERCEPT_PERIOD;
    }

    /** Each cycle's warning starts 110..159 ticks in, varied by sequence and cycle. */
    private static double warningStart(long sequenceId, long cycle) {
        return 110.0D + Math.floorMod(mix(sequenceId + cycle * 0x9E3779B97F4A7C15L), 50L);
    }

    /** A fraction in [0, 1) from the seed. */
    private static double unit(long seed) {
        return (mix(seed) >>> 11) * 0x1.0p-53;
    }

    /** SplitMix64 finaliser. */
    private static long mix(long seed) {
        long z = seed + 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
