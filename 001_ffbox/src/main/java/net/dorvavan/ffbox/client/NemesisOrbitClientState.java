/*
 * Keeps the latest Nemesis orbit state packet and a short queue of visual events in static fields,
 * and turns them into per-frame render values. setState and set replace the cached packet;
 * setState drops stale sequences and clears per-world data when the level object changes.
 * addVisualEvent appends to a bounded deque that eventImpulse and recentVisualEvents read.
 * Renderers call the position methods with a partialTick, and station and lock points are eased
 * toward their goals by exponential smoothing whose timestamps live in shared fields, so these
 * calls also advance that state. Beam and spotlight targets come from NemesisPresentationMath, are
 * then pulled toward decoys and finally wobbled by jammer strength.
 */
package net.dorvavan.ffbox.client;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.dorvavan.ffbox.common.nemesis.NemesisOrbitPhase;
import net.dorvavan.ffbox.common.nemesis.NemesisPresentationMath;
import net.dorvavan.ffbox.common.nemesis.NemesisSequenceKind;
import net.dorvavan.ffbox.common.nemesis.NemesisVisualEventType;
import net.dorvavan.ffbox.network.NemesisOrbitStatePacket;
import net.dorvavan.ffbox.network.NemesisVisualEventPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Client-side cache of the replicated Nemesis orbit state and its recent visual events.
 */
public final class NemesisOrbitClientState {
    /**
     * Receives one info line for each audited visual event in addVisualEvent.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Marker meaning no player. Methods compare against it before looking a player up, and
     * stationaryPacket puts it in both UUID slots.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    /**
     * Starts as a home packet with sequence 0 so the accessors have data before any server packet
     * arrives. Every assignment in this class stores a non-null packet.
     */
    private static NemesisOrbitStatePacket state = homePacket(0L);
    /**
     * Level object the cached state belongs to. setState compares it by reference to detect a
     * world change.
     */
    private static ClientLevel stateLevel = null;
    /**
     * Eased lock point returned by trackedLockTarget. It is tied to smoothedLockSequence and
     * lastLockTargetUpdateTime and is re-seeded when either no longer matches.
     */
    private static Vec3 smoothedLockTarget = Vec3.f_82478_;
    /**
     * NaN means no smoothing step has run yet, which makes the next trackedLockTarget call snap
     * instead of blend.
     */
    private static double lastLockTargetUpdateTime = Double.NaN;
    private static long smoothedLockSequence = Long.MIN_VALUE;
    /**
     * Eased station position. If stationPositionSmoothingReady is false or the timestamp is NaN,
     * smoothStationPosition snaps to its desired point on the next call.
     */
    private static Vec3 smoothedStationPosition = Vec3.f_82478_;
    private static double lastStationPositionUpdateTime = Double.NaN;
    private static boolean stationPositionSmoothingReady = false;

    /**
     * Latest event values, kept apart from the deque so they survive pruning. lastEventClientTick
     * at Integer.MIN_VALUE means no event has arrived yet.
     */
    private static NemesisVisualEventType lastEventType = NemesisVisualEventType.THRUSTER;
    private static int lastEventClientTick = Integer.MIN_VALUE;
    private static float lastEventIntensity = 0.0F;
    private static boolean lastEventHasTarget = false;
    private static Vec3 lastEventTarget = Vec3.f_82478_;
    /**
     * Events in arrival order, at most MAX_RECENT_VISUAL_EVENTS long. pruneVisualEvents removes
     * from the head only and relies on that order.
     */
    private static final ArrayDeque<VisualEventSnapshot> recentEvents = new ArrayDeque<>();
    /**
     * Serial for the next snapshot. It is never reset, not even on a world change, so serials
     * never repeat while the class is loaded.
     */
    private static long nextVisualEventSerial = 1L;
    private static final int MAX_RECENT_VISUAL_EVENTS = 32;

    private NemesisOrbitClientState() {
    }

    /** Sets a stationary manual state from a simple mode index. */
    public static void set(int mode, int ticks, double anchorX, double anchorZ) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Without a level the start time is 0. Math.max(1L, now) below still gives a sequence id
        // of at least 1, so this state outranks the sequence-0 home packet.
        long now = level == null ? 0L : level.m_46467_();
        // The mode first passes through Mth.m_14045_ with bounds 0 and 4. Then 1 and 2 both give
        // PING, 3 gives SWEEP, 4 gives LOCK and 0 gives HOME.
        NemesisOrbitPhase phase = switch (Mth.m_14045_(mode, 0, 4)) {
            case 1, 2 -> NemesisOrbitPhase.PING;
            case 3 -> NemesisOrbitPhase.SWEEP;
            case 4 -> NemesisOrbitPhase.LOCK;
            default -> NemesisOrbitPhase.HOME;
        };
        // HOME uses the fixed home position. Other phases take their anchor from scanAnchor with
        // 64.0, the same value stationaryPacket receives as surfaceY.
        Vec3 anchor = phase == NemesisOrbitPhase.HOME
                ? NemesisPresentationMath.homePosition()
                : NemesisPresentationMath.scanAnchor(anchorX, anchorZ, 64.0D);
        stateLevel = level;
        // Unlike setState, this skips the stale-sequence checks and resets no smoothing. Negative
        // ticks become a duration of 0, which phaseProgress turns into 0 progress.
        state = stationaryPacket(Math.max(1L, now), NemesisSequenceKind.MANUAL, phase, "", anchorX, anchorZ, 64.0D, now, Math.max(0, ticks), anchor);
    }

    public static void setState(NemesisOrbitStatePacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // A null packet falls back to the home state at the current level time and makes the
        // station snap on its next query. The event queue and lock smoothing are left untouched.
        if (packet == null) {
            stateLevel = level;
            state = homePacket(level == null ? 0L : level.m_46467_());
            resetStationPositionSmoothing();
            return;
        }
        // The comparison is by reference, and a null level also counts. On a world change the
        // ordering checks below are skipped, so any packet is accepted.
        boolean changedWorld = level != stateLevel;
        // Within one world, a lower sequence id is stale and dropped, and so is the same id with
        // an earlier phase start. An equal id and start time is accepted. Example: with cached
        // sequence 7 at start 1200, a packet with sequence 7 and start 1180 is ignored, while
        // sequence 8 with start 0 is taken.
        if (!changedWorld && state != null) {
            if (packet.sequenceId() < state.sequenceId()) {
                return;
            }
            if (packet.sequenceId() == state.sequenceId() && packet.phaseStartGameTime() < state.phaseStartGameTime()) {
                return;
            }
        }
        // Computed before state is overwritten, because it compares against the previous packet.
        boolean newSequence = state == null || packet.sequenceId() != state.sequenceId();
        stateLevel = level;
        state = packet;
        // Events and smoothing from the old world refer to positions there, so they are cleared.
        // Lock smoothing is reset for both a world change and a new sequence.
        if (changedWorld) {
            recentEvents.clear();
            lastEventType = NemesisVisualEventType.THRUSTER;
            lastEventClientTick = Integer.MIN_VALUE;
            lastEventIntensity = 0.0F;
            lastEventHasTarget = false;
            lastEventTarget = Vec3.f_82478_;
            resetStationPositionSmoothing();
        }
        if (changedWorld || newSequence) {
            resetLockTargetSmoothing();
        }
    }

    public static void addVisualEvent(NemesisVisualEventPacket packet) {
        if (packet == null) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Event time comes from the local player's f_19797_ counter, not from level time, so all
        // event ages use that counter. Without a player, every event is stamped 0.
        int now = minecraft.f_91074_ == null ? 0 : minecraft.f_91074_.f_19797_;
        lastEventClientTick = now;
        lastEventType = packet.eventType();
        lastEventIntensity = packet.intensity();
        lastEventHasTarget = packet.hasTarget();
        lastEventTarget = packet.hasTarget() ? packet.targetPosition() : Vec3.f_82478_;
        // The snapshot constructor may still normalize intensity and target, while the lastEvent
        // fields keep the raw packet values.
        recentEvents.addLast(new VisualEventSnapshot(nextVisualEventSerial++, lastEventType, now, lastEventIntensity, lastEventHasTarget, lastEventTarget, packet.serverGameTime()));
        // The size cap runs before age pruning, and both remove the oldest entries from the head.
        while (recentEvents.size() > MAX_RECENT_VISUAL_EVENTS) {
            recentEvents.removeFirst();
        }
        // 160 is the same window that eventImpulse and telemetryLine use.
        pruneVisualEvents(now, 160);
        if (isAuditedVisualEvent(lastEventType)) {
            LOGGER.info("[FFBOX_NEMESIS_VISUAL_CLIENT] serial={} type={} intensity={} target={} serverTime={} queue={}",
                    nextVisualEventSerial - 1L,
                    lastEventType.name(),
                    format(lastEventIntensity),
                    lastEventHasTarget ? format(lastEventTarget.f_82479_) + "," + format(lastEventTarget.f_82480_) + "," + format(lastEventTarget.f_82481_) : "none",
                    packet.serverGameTime(),
                    recentEvents.size());
        }
        // The sound controller receives every event, audited or not, with its raw intensity.
        NemesisSoundController.onVisualEvent(lastEventType, lastEventIntensity);
    }

    public static boolean hasVisibleState() {
        // Both the packet's visible flag and a non-DORMANT phase are required.
        return state != null && state.visible() && state.phase() != NemesisOrbitPhase.DORMANT;
    }

    /**
     * The accessors below read straight from the cached packet. Their null branches supply
     * fallbacks: targetX, targetY and targetZ share homePacket's coordinates, and the scan center
     * falls back to the target accessors.
     */
    public static NemesisOrbitPhase currentPhase() {
        return state == null ? NemesisOrbitPhase.DORMANT : state.phase();
    }

    public static NemesisSequenceKind currentSequenceKind() {
        return state == null ? NemesisSequenceKind.NONE : state.sequenceKind();
    }

    public static long sequenceId() {
        return state == null ? 0L : state.sequenceId();
    }

    public static UUID targetUuid() {
        return state == null ? NIL_UUID : state.targetUuid();
    }

    public static String targetName() {
        return state == null ? "" : state.targetName();
    }

    public static double targetX() {
        return state == null ? -23836.0D : state.targetX();
    }

    public static double targetY() {
        return state == null ? 64.0D : state.targetY();
    }

    public static double targetZ() {
        return state == null ? 5011.0D : state.targetZ();
    }

    public static double sampledSurfaceY() {
        return state == null ? 64.0D : state.sampledSurfaceY();
    }

    public static double scanCenterX() {
        return state == null ? targetX() : state.scanCenterX();
    }

    public static double scanCenterZ() {
        return state == null ? targetZ() : state.scanCenterZ();
    }

    public static double scanSurfaceY() {
        return state == null ? sampledSurfaceY() : state.scanSurfaceY();
    }

    public static int sectorIndex() {
        return state == null ? -1 : state.sectorIndex();
    }

    public static int sectorCount() {
        return state == null ? 5 : state.sectorCount();
    }

    public static float contactScore() {
        return state == null ? 0.0F : state.contactScore();
    }

    public static int detectionSerial() {
        return state == null ? 0 : state.detectionSerial();
    }

    public static float coverStrength() {
        return state == null ? 0.0F : state.coverStrength();
    }

    public static Vec3 coverHitPosition() {
        return state == null ? new Vec3(targetX(), targetY(), targetZ()) : state.coverHitPosition();
    }

    public static Vec3 lockFocusPosition() {
        return state == null ? new Vec3(targetX(), targetY(), targetZ()) : state.lockFocusPosition();
    }

    public static boolean coverBlocked() {
        return state != null && state.coverBlocked();
    }

    public static boolean reinforcedCover() {
        return state != null && state.reinforcedCover();
    }

    public static float jammerStrength() {
        return state == null ? 0.0F : state.jammerStrength();
    }

    public static Vec3 jammerPosition() {
        return state == null ? Vec3.f_82478_ : state.jammerPosition();
    }

    public static float decoyStrength() {
        return state == null ? 0.0F : state.decoyStrength();
    }

    public static Vec3 decoyPosition() {
        return state == null ? Vec3.f_82478_ : state.decoyPosition();
    }

    public static int reacquireCycle() {
        return state == null ? 0 : state.reacquireCycle();
    }

    public static boolean interdictionAuthorized() {
        return state != null && state.interdictionAuthorized();
    }

    public static int durationTicks() {
        return state == null ? 0 : state.durationTicks();
    }

    public static int doctrineTier() {
        return state == null ? 0 : state.doctrineTier();
    }

    public static UUID secondaryTargetUuid() {
        return state == null ? NIL_UUID : state.secondaryTargetUuid();
    }

    /**
     * The fallback sits 1.05 above the scan surface, the same offset stationaryPacket passes for
     * this slot.
     */
    public static Vec3 secondaryTargetPosition() {
        return state == null ? new Vec3(scanCenterX(), scanSurfaceY() + 1.05D, scanCenterZ()) : state.secondaryTargetPosition();
    }

    public static boolean detected() {
        return state != null && state.detected();
    }

    public static boolean nonLethal() {
        return state != null && state.nonLethal();
    }

    public static double phaseAgeTicks(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Adding partialTick to level time lets the age advance between ticks. Example: level time
        // 1000, partialTick 0.25 and phase start 990 give 10.25. A phase start in the future
        // yields 0 rather than a negative age.
        return state == null || minecraft.f_91073_ == null
                ? 0.0D
                : Math.max(0.0D, (double) minecraft.f_91073_.m_46467_() + partialTick - state.phaseStartGameTime());
    }

    public static double phaseProgress(float partialTick) {
        int duration = durationTicks();
        // Example: age 30 with duration 60 gives 0.5. Later ages pass through Mth.m_14008_ with
        // bounds 0 and 1, and a duration of 0 or less yields 0.
        return duration <= 0 ? 0.0D : Mth.m_14008_(phaseAgeTicks(partialTick) / duration, 0.0D, 1.0D);
    }

    public static Vec3 stationWorldPosition(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        double gameTime = minecraft.f_91073_ == null ? 0.0D : (double) minecraft.f_91073_.m_46467_() + partialTick;
        // state is read once into a local so the desired point and the phase passed to smoothing
        // come from the same packet.
        NemesisOrbitStatePacket activeState = state;
        Vec3 desired = activeState == null
                ? NemesisPresentationMath.homePosition()
                : activeState.positionAt(gameTime);
        // Each call advances the shared station smoothing, so the result depends on when it was
        // last queried, not only on gameTime.
        return smoothStationPosition(desired, gameTime, activeState == null
                ? NemesisOrbitPhase.DORMANT
                : activeState.phase());
    }

    public static Vec3 stationWorldPosition() {
        // Uses the client's current partial tick, for callers that have no frame value.
        return stationWorldPosition(Minecraft.m_91087_().getPartialTick());
    }

    public static Vec3 searchBeamTargetWorldPosition(int beamIndex, float partialTick) {
        // Uses effectiveScannerPhase, so during RETRACT the beams keep following the pattern they
        // had before.
        Vec3 target = NemesisPresentationMath.searchBeamTargetWorldPosition(
                effectiveScannerPhase(),
                beamIndex,
                sequenceId(),
                phaseAgeTicks(partialTick),
                phaseProgress(partialTick),
                targetX(),
                targetZ(),
                sampledSurfaceY(),
                scanCenterX(),
                scanCenterZ(),
                scanSurfaceY(),
                sectorIndex());
        // While search beams are active and a decoy is present, each beam is drawn toward a point
        // 0.8 above decoyPosition(), with beam 0 pulled hardest. Example with decoyStrength 0.5:
        // pull is 0.46 for beam 0, 0.21 for beam 1 and 0.08 for the rest. target is then combined
        // with that point using weights 1 - pull and pull.
        if (decoyStrength() > 0.01F && usesSearchBeams()) {
            double pull = beamIndex == 0 ? 0.92D : beamIndex == 1 ? 0.42D : 0.16D;
            pull *= (double) decoyStrength();
            Vec3 decoy = decoyPosition();
            target = target.m_82490_(1.0D - pull).m_82549_(new Vec3(decoy.f_82479_, decoy.f_82480_ + 0.8D, decoy.f_82481_).m_82490_(pull));
        }
        // The jammer wobble is applied last, so it also shakes decoy-pulled targets. beamIndex is
        // passed so each beam gets its own wobble.
        return NemesisPresentationMath.applyJammerWobble(target, beamIndex, phaseAgeTicks(partialTick), jammerStrength());
    }

    public static int activeSearchBeamCount(float partialTick) {
        // An undetected RETRACT after the last sector keeps three beams. Example: with sectorCount
        // 5 and sectorIndex 4 this returns 3 without consulting NemesisPresentationMath.
        if (currentPhase() == NemesisOrbitPhase.RETRACT && !detected() && sectorIndex() >= sectorCount() - 1) {
            return 3;
        }
        return NemesisPresentationMath.activeSearchBeamCount(effectiveScannerPhase(), phaseAgeTicks(partialTick), sectorIndex(), sectorCount());
    }

    public static Vec3 mainScanTargetWorldPosition(float partialTick) {
        NemesisOrbitPhase phase = effectiveScannerPhase();
        Vec3 target;
        // DECOY_LOCK aims the main beam 0.8 above the decoy. Other locking phases use the smoothed
        // player lock point, and the remaining phases use the scan pattern.
        if (phase == NemesisOrbitPhase.DECOY_LOCK) {
            Vec3 decoy = decoyPosition();
            target = new Vec3(decoy.f_82479_, decoy.f_82480_ + 0.8D, decoy.f_82481_);
        } else if (phase.locking()) {
            target = trackedLockTarget(partialTick);
        } else {
            target = NemesisPresentationMath.mainScanTargetWorldPosition(
                    phase,
                    sequenceId(),
                    phaseAgeTicks(partialTick),
                    targetX(),
                    targetZ(),
                    sampledSurfaceY(),
                    scanCenterX(),
                    scanCenterZ(),
                    scanSurfaceY(),
                    sectorIndex());
            // The main beam takes a weaker decoy pull than the search beams, 0.28 times strength.
            // Example: strength 1 gives 0.28.
            if (decoyStrength() > 0.01F && usesSearchBeams()) {
                double pull = decoyStrength() * 0.28D;
                Vec3 decoy = decoyPosition();
                target = target.m_82490_(1.0D - pull).m_82549_(new Vec3(decoy.f_82479_, decoy.f_82480_ + 0.8D, decoy.f_82481_).m_82490_(pull));
            }
        }
        // Index 7 gives the main beam its own wobble, separate from the search beam indices and
        // from the spotlights, which start at 12.
        return NemesisPresentationMath.applyJammerWobble(target, 7, phaseAgeTicks(partialTick), jammerStrength());
    }

    public static boolean usesSecondaryMainBeam() {
        // Needs doctrine tier 3 or more, a visible state, a secondary UUID other than NIL_UUID,
        // and one of the six search-style phases. Lock phases never qualify.
        if (doctrineTier() < 3 || !hasVisibleState() || NIL_UUID.equals(secondaryTargetUuid())) {
            return false;
        }
        NemesisOrbitPhase phase = currentPhase();
        return phase == NemesisOrbitPhase.SECTOR_SEARCH
                || phase == NemesisOrbitPhase.PING
                || phase == NemesisOrbitPhase.SWEEP
                || phase == NemesisOrbitPhase.TRACE
                || phase == NemesisOrbitPhase.REACQUIRE
                || phase == NemesisOrbitPhase.JAMMED;
    }

    public static Vec3 secondaryMainTargetWorldPosition(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        UUID secondaryUuid = secondaryTargetUuid();
        // A secondary player found in the client level is followed directly. Its coordinates are
        // interpolated with partialTick through Mth.m_14139_, raised by 0.55 of m_20206_, and then
        // clipped against blocks.
        if (level != null && !NIL_UUID.equals(secondaryUuid)) {
            Player tracked = level.m_46003_(secondaryUuid);
            if (tracked != null) {
                Vec3 desired = new Vec3(
                        Mth.m_14139_(partialTick, tracked.f_19790_, tracked.m_20185_()),
                        Mth.m_14139_(partialTick, tracked.f_19791_, tracked.m_20186_()) + tracked.m_20206_() * 0.55D,
                        Mth.m_14139_(partialTick, tracked.f_19792_, tracked.m_20189_()));
                return clipVisualTarget(desired, partialTick);
            }
        }
        // Otherwise a synthetic point is built around secondaryTargetPosition(). The angle depends
        // only on sequenceId, so it stays the same for the whole sequence.
        Vec3 center = secondaryTargetPosition();
        Vec3 primary = mainScanTargetWorldPosition(partialTick);
        double age = phaseAgeTicks(partialTick);
        double angle = NemesisPresentationMath.stableAngle(sequenceId() ^ 0x5EC0D4A7L);
        Vec3 direction = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
        Vec3 lateral = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
        // travel follows triangleWave of age plus 74. The period is 360 in locking phases and 440
        // otherwise.
        double travel = triangleWave(age + 74.0D, currentPhase().locking() ? 360.0D : 440.0D);
        double span = doctrineTier() >= 4 ? 260.0D : 185.0D;
        // REACQUIRE and JAMMED sweep wide: the lateral offset is travel times span (185, or 260 at
        // tier 4 and up), plus a fixed 92 along direction. Example: travel 0.5 at tier 3 gives a
        // lateral offset of 92.5.
        if (currentPhase() == NemesisOrbitPhase.REACQUIRE || currentPhase() == NemesisOrbitPhase.JAMMED) {
            return center.m_82549_(lateral.m_82490_(travel * span)).m_82549_(direction.m_82490_(92.0D));
        }
        // Locking phases keep the secondary point close: 52 times travel sideways and 58 along
        // direction.
        if (currentPhase().locking()) {
            return center.m_82549_(lateral.m_82490_(travel * 52.0D)).m_82549_(direction.m_82490_(58.0D));
        }
        // The remaining phases mirror the primary scan point through center, using center scaled
        // by 2 minus primary. The result is then shifted sideways by 130 at tier 4 and up, or by
        // 88 below that.
        Vec3 mirrored = center.m_82490_(2.0D).m_82546_(primary);
        return mirrored.m_82549_(lateral.m_82490_(doctrineTier() >= 4 ? 130.0D : 88.0D));
    }

    public static Vec3 lockSpotlightTargetWorldPosition(int spotlightIndex, float partialTick) {
        // DECOY_LOCK centers the spotlights on the raw decoy position, without the 0.8 lift the
        // main beam uses. Other phases use the smoothed lock target.
        boolean decoyLock = currentPhase() == NemesisOrbitPhase.DECOY_LOCK;
        Vec3 center = decoyLock ? decoyPosition() : trackedLockTarget(partialTick);
        Vec3 target = NemesisPresentationMath.lockSpotlightTargetWorldPosition(
                spotlightIndex,
                effectiveScannerPhase(),
                sequenceId(),
                phaseAgeTicks(partialTick),
                phaseProgress(partialTick),
                center.f_82479_,
                center.f_82481_,
                center.f_82480_);
        return NemesisPresentationMath.applyJammerWobble(target, spotlightIndex + 12, phaseAgeTicks(partialTick), jammerStrength());
    }

    public static Vec3 scanTargetWorldPosition(float partialTick) {
        // Returns exactly mainScanTargetWorldPosition.
        return mainScanTargetWorldPosition(partialTick);
    }

    private static Vec3 trackedLockTarget(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        double now = minecraft.f_91073_ == null ? 0.0D : (double) minecraft.f_91073_.m_46467_() + partialTick;
        Vec3 desired = resolveInterpolatedLockTarget(partialTick);
        // If the resolved point is not finite, the cover hit point raised 0.055 is used when cover
        // blocks with strength above 0.08. Otherwise the packet's target coordinates are used.
        if (!isFinite(desired)) {
            desired = coverBlocked() && coverStrength() > 0.08F
                    ? coverHitPosition().m_82520_(0.0D, 0.055D, 0.0D)
                    : new Vec3(targetX(), targetY(), targetZ());
        }
        // Snaps instead of blending when the sequence changed, when no update time is recorded
        // (NaN after resetLockTargetSmoothing), or when the stored point is not finite. A new
        // sequence therefore never glides over from the old target.
        if (smoothedLockSequence != sequenceId()
                || !Double.isFinite(lastLockTargetUpdateTime)
                || !isFinite(smoothedLockTarget)) {
            smoothedLockTarget = desired;
            smoothedLockSequence = sequenceId();
            lastLockTargetUpdateTime = now;
            return smoothedLockTarget;
        }

        // elapsed passes through Mth.m_14008_ with bounds 0 and 3, so a long pause blends at most
        // three units' worth.
        double elapsed = Mth.m_14008_(now - lastLockTargetUpdateTime, 0.0D, 3.0D);
        // Skipping near-zero elapsed means repeated calls at the same time return the same point
        // without touching the timestamp.
        if (elapsed > 0.00001D) {
            // alpha = 1 - retention^elapsed does not depend on frame rate: for a fixed desired
            // point, two half steps equal one full step. Example with elapsed 1: alpha is 0.96
            // normally and 0.88 in ACQUIRED, so ACQUIRED trails the player more.
            double retention = currentPhase() == NemesisOrbitPhase.ACQUIRED ? 0.12D : 0.04D;
            double alpha = 1.0D - Math.pow(retention, elapsed);
            Vec3 candidate = smoothedLockTarget.m_165921_(desired, Mth.m_14008_(alpha, 0.0D, 1.0D));
            Vec3 movement = candidate.m_82546_(smoothedLockTarget);
            // maxStep allows 96 per elapsed unit. Example: elapsed 0.5 allows 48, and a longer
            // movement is rebuilt at maxStep length from the old point.
            double maxStep = 96.0D * elapsed;
            if (movement.m_82556_() > maxStep * maxStep && movement.m_82556_() > 1.0e-8D) {
                candidate = smoothedLockTarget.m_82549_(movement.m_82541_().m_82490_(maxStep));
            }
            smoothedLockTarget = candidate;
            lastLockTargetUpdateTime = now;
        }
        return smoothedLockTarget;
    }

    private static Vec3 resolveInterpolatedLockTarget(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Without a level, or without a matching player in it, the packet's lock focus is used. A
        // NIL_UUID target skips the lookup.
        if (level == null) {
            return lockFocusPosition();
        }
        Player tracked = NIL_UUID.equals(targetUuid()) ? null : level.m_46003_(targetUuid());
        if (tracked == null) {
            return lockFocusPosition();
        }
        Vec3 desired = new Vec3(
                Mth.m_14139_(partialTick, tracked.f_19790_, tracked.m_20185_()),
                Mth.m_14139_(partialTick, tracked.f_19791_, tracked.m_20186_()) + tracked.m_20206_() * 0.55D,
                Mth.m_14139_(partialTick, tracked.f_19792_, tracked.m_20189_()));
        // Player points are clipped so the beam ends at the first block between the station and
        // the player.
        return clipVisualTarget(desired, partialTick);
    }

    /** Client-only presentation clamp; server truth remains unchanged. */
    private static Vec3 clipVisualTarget(Vec3 desired, float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Calls stationWorldPosition, which updates station smoothing. With the same partialTick
        // in one frame its elapsed is 0, so repeated calls do not move the station.
        Vec3 source = stationWorldPosition(partialTick);
        // If the level or the local player (the ClipContext entity) is missing, or either end is
        // not finite, the point is returned unclipped.
        if (level == null || minecraft.f_91074_ == null || !isFinite(source) || !isFinite(desired)) {
            return desired;
        }

        // Start the ray no higher than a little above the build limit.
        double capY = level.m_151558_() + 20.0D;
        Vec3 rayStart = source;
        // A source above capY is moved down the line toward desired until it reaches capY.
        // Example: desired height 70, source 1000 and capY 340 give a height delta of 930 and t =
        // 270/930 ≈ 0.29. A line with no height change simply lowers the start to capY.
        if (source.f_82480_ > capY) {
            Vec3 delta = source.m_82546_(desired);
            if (Math.abs(delta.f_82480_) <= 1.0e-6D) {
                rayStart = new Vec3(source.f_82479_, capY, source.f_82481_);
            } else {
                double t = (capY - desired.f_82480_) / delta.f_82480_;
                rayStart = desired.m_82549_(delta.m_82490_(Mth.m_14008_(t, 0.0D, 1.0D)));
            }
        }

        // The ray tests block collision shapes and ignores fluids.
        BlockHitResult hit = level.m_45547_(new ClipContext(
                rayStart,
                desired,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                minecraft.f_91074_));
        // Any result other than a block hit, including a miss, returns the desired point.
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return desired;
        }
        Direction face = hit.m_82434_();
        Vec3 normal = new Vec3(face.m_122429_(), face.m_122430_(), face.m_122431_());
        // The hit point is pushed 0.04 off the hit face along its normal, so the beam ends just
        // outside the block.
        return hit.m_82450_().m_82549_(normal.m_82490_(0.04D));
    }

    private static double triangleWave(double ageTicks, double periodTicks) {
        // normalized is the fractional position within the period, and a period below 1 counts as
        // 1. raw climbs from -1 at 0 to 1 at 0.5 and back down. smootherStep reshapes its size
        // while copySign keeps its sign. Example with period 440 and age 55: normalized 0.125, raw
        // -0.5, result -smootherStep(0.5).
        double normalized = ageTicks / Math.max(1.0D, periodTicks);
        normalized -= Math.floor(normalized);
        double raw = normalized < 0.5D ? normalized * 4.0D - 1.0D : 3.0D - normalized * 4.0D;
        double magnitude = NemesisPresentationMath.smootherStep(Math.abs(raw));
        return Math.copySign(magnitude, raw);
    }

    private static void resetLockTargetSmoothing() {
        // Seeds the lock point from the packet's lock focus but sets the time to NaN, so the next
        // trackedLockTarget call snaps to the live desired point anyway.
        smoothedLockTarget = state == null ? Vec3.f_82478_ : state.lockFocusPosition();
        smoothedLockSequence = state == null ? Long.MIN_VALUE : state.sequenceId();
        lastLockTargetUpdateTime = Double.NaN;
    }

    private static Vec3 smoothStationPosition(Vec3 desired, double gameTime, NemesisOrbitPhase phase) {
        if (!isFinite(desired)) {
            desired = NemesisPresentationMath.homePosition();
        }
        // Invisible or home-like phases follow the desired point exactly and leave smoothing
        // ready, so leaving home starts blending from the true position.
        if (state == null || !state.visible() || phase.isHomeLike()) {
            smoothedStationPosition = desired;
            lastStationPositionUpdateTime = gameTime;
            stationPositionSmoothingReady = true;
            return desired;
        }
        // The first call after resetStationPositionSmoothing, or after any non-finite value,
        // snaps.
        if (!stationPositionSmoothingReady || !Double.isFinite(lastStationPositionUpdateTime) || !isFinite(smoothedStationPosition)) {
            smoothedStationPosition = desired;
            lastStationPositionUpdateTime = gameTime;
            stationPositionSmoothingReady = true;
            return smoothedStationPosition;
        }

        double elapsed = Mth.m_14008_(gameTime - lastStationPositionUpdateTime, 0.0D, 3.0D);
        if (elapsed > 0.00001D) {
            // Same frame-rate-independent blend as the lock target, with retention 0.36: elapsed 1
            // gives alpha 0.64 and elapsed 0.5 gives 0.4. maxStep allows 1800 per unit, far more
            // than the lock target's 96.
            double alpha = 1.0D - Math.pow(0.36D, elapsed);
            Vec3 candidate = smoothedStationPosition.m_165921_(desired, Mth.m_14008_(alpha, 0.0D, 1.0D));
            Vec3 movement = candidate.m_82546_(smoothedStationPosition);
            double maxStep = 1800.0D * elapsed;
            if (movement.m_82556_() > maxStep * maxStep && movement.m_82556_() > 1.0e-8D) {
                candidate = smoothedStationPosition.m_82549_(movement.m_82541_().m_82490_(maxStep));
            }
            smoothedStationPosition = candidate;
            lastStationPositionUpdateTime = gameTime;
        }
        return smoothedStationPosition;
    }

    private static void resetStationPositionSmoothing() {
        // The seed position is set but ready is false, so smoothStationPosition ignores it and
        // snaps on its next call.
        smoothedStationPosition = state == null ? Vec3.f_82478_ : state.positionAt(state.phaseStartGameTime());
        lastStationPositionUpdateTime = Double.NaN;
        stationPositionSmoothingReady = false;
    }

    private static boolean isFinite(Vec3 value) {
        // null counts as not finite, so callers fall back instead of failing.
        return value != null && Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    private static NemesisOrbitPhase effectiveScannerPhase() {
        // RETRACT has no scan pattern of its own. It reuses LOCK when detected, SECTOR_SEARCH
        // while sectors remain, and SWEEP otherwise. Example with sectorCount 5: sector 3 gives
        // SECTOR_SEARCH, while sector 4 or -1 gives SWEEP.
        if (currentPhase() != NemesisOrbitPhase.RETRACT) {
            return currentPhase();
        }
        if (detected()) {
            return NemesisOrbitPhase.LOCK;
        }
        return sectorIndex() >= 0 && sectorIndex() < sectorCount() - 1
                ? NemesisOrbitPhase.SECTOR_SEARCH
                : NemesisOrbitPhase.SWEEP;
    }

    public static boolean usesSearchBeams() {
        // The detected flag splits RETRACT between the two beam sets, and the phase lists do not
        // overlap, so usesSearchBeams and usesLockSpotlights are never both true. Phases in
        // neither list, such as HOME, show neither kind.
        NemesisOrbitPhase phase = currentPhase();
        return phase == NemesisOrbitPhase.SECTOR_SEARCH
                || phase == NemesisOrbitPhase.PING
                || phase == NemesisOrbitPhase.SWEEP
                || phase == NemesisOrbitPhase.TRACE
                || phase == NemesisOrbitPhase.REACQUIRE
                || phase == NemesisOrbitPhase.JAMMED
                || phase == NemesisOrbitPhase.RETRACT && !detected();
    }

    public static boolean usesLockSpotlights() {
        NemesisOrbitPhase phase = currentPhase();
        return phase == NemesisOrbitPhase.DECOY_LOCK
                || phase == NemesisOrbitPhase.ACQUIRED
                || phase == NemesisOrbitPhase.LOCK
                || phase == NemesisOrbitPhase.AUTHORIZATION
                || phase == NemesisOrbitPhase.INTERDICTION
                || phase == NemesisOrbitPhase.RETRACT && detected();
    }

    public static double beamRetraction(float partialTick) {
        // Rises across RETRACT as smootherStep of phaseProgress. beamIntensity and
        // beamWidthMultiplier multiply by 1 minus this value.
        return currentPhase() == NemesisOrbitPhase.RETRACT
                ? NemesisPresentationMath.smootherStep(phaseProgress(partialTick))
                : 0.0D;
    }

    public static double currentDistanceToCamera(Vec3 cameraPosition, float partialTick) {
        // A null camera yields positive infinity.
        return cameraPosition == null ? Double.POSITIVE_INFINITY : cameraPosition.m_82554_(stationWorldPosition(partialTick));
    }

    public static double currentAltitudeAboveTarget(float partialTick) {
        // Measured from sampledSurfaceY, not from the scan surface, and never negative.
        return Math.max(0.0D, stationWorldPosition(partialTick).f_82480_ - sampledSurfaceY());
    }

    public static boolean isLocalTarget() {
        Minecraft minecraft = Minecraft.m_91087_();
        // False when there is no local player or when the target is NIL_UUID.
        return minecraft.f_91074_ != null
                && !NIL_UUID.equals(targetUuid())
                && targetUuid().equals(minecraft.f_91074_.m_20148_());
    }

    public static double bodyAlpha(float partialTick) {
        if (!hasVisibleState()) {
            return 0.0D;
        }
        double age = phaseAgeTicks(partialTick);
        // fadeIn reaches 1 after 24 ticks of phase age, and only DEORBIT uses it. Example: age 12
        // gives smoothStep(0.5) = 0.5, so DEORBIT alpha is 0.41.
        double fadeIn = smoothStep(Mth.m_14008_(age / 24.0D, 0.0D, 1.0D));
        // While jamming, alpha is scaled between 0.82 and 1.0.
        double jamFlicker = jammerStrength() <= 0.01F ? 1.0D : 0.82D + 0.18D * Math.abs(Math.sin(age * 0.77D));
        // This switch expression has no default, so the compiler requires a case for every phase
        // constant.
        double alpha = switch (currentPhase()) {
            case DORMANT -> 0.0D;
            case HOME -> 0.68D;
            case AWAKENING -> 0.60D + 0.22D * (0.5D + 0.5D * Math.sin(age * 0.13D));
            case DEORBIT -> 0.82D * fadeIn;
            case APPROACH, SECTOR_TRANSFER -> 0.92D;
            case SECTOR_SEARCH, PING -> 0.94D;
            case SWEEP, REACQUIRE, JAMMED -> 0.96D;
            case TRACE, DECOY_LOCK -> 0.98D;
            case ACQUIRED, LOCK, AUTHORIZATION, INTERDICTION -> 1.0D;
            case RETRACT -> 1.0D;
            case EGRESS -> 0.96D;
            // RETURN fades from 0.90 toward the HOME value 0.68 as the phase progresses.
            case RETURN -> lerp(smoothStep(phaseProgress(partialTick)), 0.90D, 0.68D);
        };
        return alpha * jamFlicker;
    }

    public static double bodyScaleMultiplier(float partialTick) {
        // partialTick is not used. Lock phases are scaled slightly larger.
        return switch (currentPhase()) {
            case DORMANT -> 0.0D;
            case LOCK, AUTHORIZATION, INTERDICTION -> 1.04D;
            case DECOY_LOCK, ACQUIRED -> 1.02D;
            default -> 1.0D;
        };
    }

    public static double beamIntensity(float partialTick) {
        double age = phaseAgeTicks(partialTick);
        // pulse swings between 0 and 1. The 12-tick fadeIn applies only to SECTOR_SEARCH, PING and
        // SWEEP.
        double pulse = 0.5D + 0.5D * Math.sin(age * 0.20D);
        double fadeIn = smoothStep(Mth.m_14008_(age / 12.0D, 0.0D, 1.0D));
        // At jammer strength 1, jamLoss removes 42% to 64% of the value. Math.max below stops the
        // result going negative when jamLoss drops under 0. Example: SWEEP with pulse 0.5 and full
        // fadeIn is 0.77 before jamLoss.
        double jamLoss = 1.0D - jammerStrength() * (0.42D + 0.22D * Math.abs(Math.sin(age * 0.91D)));
        double value = switch (currentPhase()) {
            case SECTOR_SEARCH -> (0.42D + pulse * 0.14D) * fadeIn;
            case PING -> (0.58D + pulse * 0.24D) * fadeIn;
            case SWEEP -> (0.68D + pulse * 0.18D) * fadeIn;
            case REACQUIRE -> 0.76D + pulse * 0.16D;
            case JAMMED -> 0.66D + pulse * 0.22D;
            case TRACE -> 0.84D + pulse * 0.12D;
            case DECOY_LOCK -> 0.92D;
            case ACQUIRED -> 0.94D + pulse * 0.06D;
            case LOCK -> 0.97D + pulse * 0.03D;
            case AUTHORIZATION, INTERDICTION -> 1.0D;
            // RETRACT starts from 0.98 if detected or 0.70 otherwise, and falls to 0 as
            // beamRetraction reaches 1.
            case RETRACT -> (detected() ? 0.98D : 0.70D) * (1.0D - beamRetraction(partialTick));
            default -> 0.0D;
        };
        return Math.max(0.0D, value * jamLoss);
    }

    public static double beamWidthMultiplier(float partialTick) {
        return switch (currentPhase()) {
            case SECTOR_SEARCH -> 0.72D;
            case PING -> 0.76D;
            case SWEEP -> 0.82D;
            case TRACE -> 0.74D;
            case REACQUIRE, JAMMED -> 0.70D;
            case DECOY_LOCK, ACQUIRED -> 0.82D;
            case LOCK -> 0.88D;
            case AUTHORIZATION -> 0.96D;
            case INTERDICTION -> 1.02D;
            // RETRACT width shrinks by the same retraction factor as intensity. Phases not listed
            // get width 0.
            case RETRACT -> (detected() ? 0.90D : 0.72D) * (1.0D - beamRetraction(partialTick));
            default -> 0.0D;
        };
    }

    public static float eventImpulse(float partialTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        int now = minecraft.f_91074_ == null ? 0 : minecraft.f_91074_.f_19797_;
        // Pruning first leaves at most 160 ticks of events, and only those aged 0 to 80
        // contribute.
        pruneVisualEvents(now, 160);
        float total = 0.0F;
        for (VisualEventSnapshot event : recentEvents) {
            int age = now - event.clientTick();
            if (age < 0 || age > 80) {
                continue;
            }
            // Exhaustive switch over event types with no default, so every type needs a base
            // weight here.
            float base = switch (event.type()) {
                case TRACE_FOUND, DECOY_LOCK -> 0.030F;
                case LOCK_ACQUIRED, LOCK_CONVERGE -> 0.048F;
                case AUTHORIZATION, DOCTRINE_SHIFT -> 0.055F;
                case SCAN_PULSE, SECTOR_PING, PLANETARY_BEAM -> 0.022F;
                case THRUSTER -> 0.015F;
                case HARDPOINT_CHARGE -> 0.026F;
                case MUZZLE_FLASH, PAYLOAD_LIGHT, POD_LAUNCH -> 0.038F;
                case PAYLOAD_HEAVY, KINETIC_LAUNCH -> 0.070F;
                case ROD_LAUNCH, PLANETARY_SALVO -> 0.095F;
                case PLANETARY_CORE_CHARGE -> 0.090F;
                case TARGET_LOST, JAMMER_HIT -> 0.020F;
            };
            // decay falls to 0 at age 80 and is squared. Example: LOCK_ACQUIRED with intensity 1,
            // age 40 and partialTick 0 gives 0.048 × 0.25 = 0.012.
            float decay = 1.0F - Mth.m_14036_((age + partialTick) / 80.0F, 0.0F, 1.0F);
            total += base * event.intensity() * decay * decay;
        }
        // The sum is capped at 0.26 however many events overlap.
        return Math.min(0.26F, total);
    }

    /** Client-side immutable view of replicated visual events, ordered oldest to newest. */
    public static List<VisualEventSnapshot> recentVisualEvents(int maxAgeTicks) {
        Minecraft minecraft = Minecraft.m_91087_();
        int now = minecraft.f_91074_ == null ? 0 : minecraft.f_91074_.f_19797_;
        // Negative limits become 0, which returns only events stamped with the current counter
        // value.
        int ageLimit = Math.max(0, maxAgeTicks);
        // Pruning with at least 160 keeps the events eventImpulse needs when a short window is
        // requested, while a longer request keeps everything it asks for.
        pruneVisualEvents(now, Math.max(160, ageLimit));
        List<VisualEventSnapshot> result = new ArrayList<>();
        for (VisualEventSnapshot event : recentEvents) {
            int age = now - event.clientTick();
            // Events with a negative age stay in the queue but are not returned.
            if (age >= 0 && age <= ageLimit) {
                result.add(event);
            }
        }
        // List.copyOf returns an unmodifiable copy, so callers cannot change the queue through it.
        return List.copyOf(result);
    }

    public static int visualEventAgeTicks(VisualEventSnapshot event) {
        Minecraft minecraft = Minecraft.m_91087_();
        int now = minecraft.f_91074_ == null ? 0 : minecraft.f_91074_.f_19797_;
        // null maps to Integer.MAX_VALUE, the same no-event value the no-argument overload
        // returns.
        return event == null ? Integer.MAX_VALUE : now - event.clientTick();
    }

    private static boolean isAuditedVisualEvent(NemesisVisualEventType type) {
        // Only these types are logged by addVisualEvent. Other types still reach the queue and the
        // sound controller.
        return type == NemesisVisualEventType.HARDPOINT_CHARGE
                || type == NemesisVisualEventType.MUZZLE_FLASH
                || type == NemesisVisualEventType.PAYLOAD_LIGHT
                || type == NemesisVisualEventType.PAYLOAD_HEAVY
                || type == NemesisVisualEventType.POD_LAUNCH
                || type == NemesisVisualEventType.KINETIC_LAUNCH
                || type == NemesisVisualEventType.ROD_LAUNCH
                || type == NemesisVisualEventType.DOCTRINE_SHIFT
                || type == NemesisVisualEventType.PLANETARY_CORE_CHARGE
                || type == NemesisVisualEventType.PLANETARY_BEAM
                || type == NemesisVisualEventType.PLANETARY_SALVO;
    }

    private static void pruneVisualEvents(int now, int maxAge) {
        // Stops at the first entry that is young enough, relying on arrival order. If the counter
        // went backwards, the head has a negative age and pruning stops, leaving such entries to
        // the 32-entry cap.
        while (!recentEvents.isEmpty()) {
            VisualEventSnapshot first = recentEvents.peekFirst();
            if (first == null || now - first.clientTick() <= maxAge) {
                break;
            }
            recentEvents.removeFirst();
        }
    }

    public static NemesisVisualEventType lastEventType() {
        // This and the next three getters return the latest event even after it has left the
        // deque. lastEventTarget is Vec3.f_82478_ when that event had no target.
        return lastEventType;
    }

    public static float lastEventIntensity() {
        return lastEventIntensity;
    }

    public static boolean lastEventHasTarget() {
        return lastEventHasTarget;
    }

    public static Vec3 lastEventTarget() {
        return lastEventTarget;
    }

    public static int visualEventAgeTicks() {
        Minecraft minecraft = Minecraft.m_91087_();
        int now = minecraft.f_91074_ == null ? 0 : minecraft.f_91074_.f_19797_;
        // Returns Integer.MAX_VALUE until the first event arrives, measured on the same player
        // counter as the deque.
        return lastEventClientTick == Integer.MIN_VALUE ? Integer.MAX_VALUE : now - lastEventClientTick;
    }

    public static String telemetryLine(float partialTick, Vec3 cameraPosition) {
        // Calls the same position methods as rendering, so building this line also advances
        // station and lock smoothing and prunes events.
        Vec3 station = stationWorldPosition(partialTick);
        Vec3 target = mainScanTargetWorldPosition(partialTick);
        // Without a camera, distance and renderSize print as n/a through fmt.
        double actualDistance = cameraPosition == null ? Double.NaN : cameraPosition.m_82554_(station);
        double renderSize = Double.isFinite(actualDistance)
                ? NemesisPresentationMath.apparentBodySize(actualDistance) * bodyScaleMultiplier(partialTick)
                : Double.NaN;
        return "seq=" + sequenceId()
                + " kind=" + currentSequenceKind().name()
                + " phase=" + currentPhase().name()
                + " age=" + fmt(phaseAgeTicks(partialTick)) + "/" + durationTicks()
                + " sector=" + sectorIndex() + "/" + sectorCount()
                + " contact=" + fmt(contactScore())
                + " cover=" + fmt(coverStrength()) + (reinforcedCover() ? "[reinforced]" : "")
                + " coverBlocked=" + coverBlocked()
                + " jam=" + fmt(jammerStrength()) + " decoy=" + fmt(decoyStrength())
                + " reacquire=" + reacquireCycle()
                + " authorized=" + interdictionAuthorized()
                + " doctrine=" + doctrineTier() + " secondary=" + (NIL_UUID.equals(secondaryTargetUuid()) ? "sector" : secondaryTargetUuid())
                + " detectionSerial=" + detectionSerial()
                + " station=" + fmt(station.f_82479_) + "," + fmt(station.f_82480_) + "," + fmt(station.f_82481_)
                + " scan=" + fmt(target.f_82479_) + "," + fmt(target.f_82480_) + "," + fmt(target.f_82481_)
                + " distance=" + fmt(actualDistance)
                + " renderSize=" + fmt(renderSize)
                + " target=" + targetName()
                + " detected=" + detected()
                + " visualQueue=" + recentVisualEvents(160).size()
                + " lastVisual=" + lastEventType.name() + " lastVisualAge=" + visualEventAgeTicks();
    }

    private static NemesisOrbitStatePacket homePacket(long now) {
        // Uses sequence 0 with the given time as phase start. Any later packet in the same world
        // with a positive sequence replaces it, and a null packet in setState restores it.
        Vec3 home = NemesisPresentationMath.homePosition();
        return stationaryPacket(0L, NemesisSequenceKind.NONE, NemesisOrbitPhase.HOME, "", -23836.0D, 5011.0D, 64.0D, now, 0, home);
    }

    private static NemesisOrbitStatePacket stationaryPacket(long sequenceId, NemesisSequenceKind kind, NemesisOrbitPhase phase,
                                                            String targetName, double targetX, double targetZ, double surfaceY,
                                                            long now, int duration, Vec3 position) {
        // Fills the packet with neutral values: zero strengths, NIL_UUID in both UUID slots, and
        // the given position repeated in each group of three coordinates. Its boolean arguments
        // are false except phase != DORMANT and phase.locking(), and sequenceId is passed twice.
        return new NemesisOrbitStatePacket(
                sequenceId,
                kind.ordinal(),
                phase.ordinal(),
                phase != NemesisOrbitPhase.DORMANT,
                NIL_UUID,
                targetName,
                targetX,
                surfaceY + 1.60D,
                targetZ,
                surfaceY,
                targetX,
                targetZ,
                surfaceY,
                4,
                5,
                0.0F,
                0,
                0.0F,
                targetX,
                surfaceY + 1.60D,
                targetZ,
                false,
                false,
                targetX,
                surfaceY + 1.60D,
                targetZ,
                0.0F,
                0.0D,
                0.0D,
                0.0D,
                0.0F,
                0.0D,
                0.0D,
                0.0D,
                0,
                false,
                now,
                duration,
                sequenceId,
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                0,
                NIL_UUID,
                targetX,
                surfaceY + 1.05D,
                targetZ,
                phase.locking(),
                false);
    }

    private static String fmt(double value) {
        // Locale.ROOT keeps the decimal separator the same whatever the system locale. NaN and
        // infinities print as n/a.
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.2f", value) : "n/a";
    }

    private static String format(double value) {
        // Same output as fmt.
        return fmt(value);
    }

    private static double smoothStep(double value) {
        // Cubic 3t² - 2t³ after t passes through Mth.m_14008_ with bounds 0 and 1. Example: 0.25
        // gives 0.15625 and 0.5 gives 0.5.
        double t = Mth.m_14008_(value, 0.0D, 1.0D);
        return t * t * (3.0D - 2.0D * t);
    }

    private static double lerp(double t, double a, double b) {
        // t = 0 gives a and t = 1 gives b. t is not bounded here, so values outside 0..1
        // extrapolate.
        return a + (b - a) * t;
    }

    /** Immutable client-side event record used by visual systems that react to replicated events. */
    public record VisualEventSnapshot(long serial, NemesisVisualEventType type, int clientTick, float intensity,
                                      boolean hasTarget, Vec3 target, long serverGameTime) {
        /**
         * Normalizes the inputs: a null type becomes THRUSTER, a non-finite intensity becomes 1.0,
         * a finite intensity passes through Mth.m_14036_ with bounds 0 and 4, and a null target
         * becomes Vec3.f_82478_.
         */
        public VisualEventSnapshot {
            type = type == null ? NemesisVisualEventType.THRUSTER : type;
            intensity = Float.isFinite(intensity) ? Mth.m_14036_(intensity, 0.0F, 4.0F) : 1.0F;
            target = target == null ? Vec3.f_82478_ : target;
        }
    }
}
