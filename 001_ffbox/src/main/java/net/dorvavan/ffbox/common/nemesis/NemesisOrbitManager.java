/*
 * Runs a state machine for an orbital station that wakes, descends toward an overworld player,
 * sweeps for them with scanning beams, builds a contact score, locks on, and then either starts an
 * interdiction through a command bridge or withdraws home. The singleton INSTANCE receives Forge
 * server events. On each END server tick it refreshes target context, updates contact or lock,
 * advances the phase when its duration has run out, schedules automatic sweeps, updates spotlight
 * lighting, retries the bridge, broadcasts a state packet and persists runtime fields. Phase data
 * sits in an immutable PresentationState that is replaced on every change. Other code is signalled
 * through keys in the target player's persistent data.
 */
package net.dorvavan.ffbox.common.nemesis;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.dorvavan.ffbox.network.FFBoxNetwork;
import net.dorvavan.ffbox.network.NemesisOrbitStatePacket;
import net.dorvavan.ffbox.network.NemesisVisualEventPacket;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * The class is final and its constructor is private, so INSTANCE is the only instance. Because it
 * is static, every field outlives a server stop and a later start in the same JVM, which is why
 * onServerStopped and onServerStarted reset fields by hand.
 */
public final class NemesisOrbitManager {
    public static final NemesisOrbitManager INSTANCE = new NemesisOrbitManager();

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * HOME_X and HOME_Z are read from the canonical platform footprint center when the class
     * initializes. They follow NemesisPlatformDefinition.CANONICAL rather than being fixed
     * numbers, while HOME_Y is a fixed altitude.
     */
    public static final double HOME_X = NemesisPlatformDefinition.CANONICAL.footprintCenter().m_123341_();
    public static final double HOME_Y = 24000.0D;
    public static final double HOME_Z = NemesisPlatformDefinition.CANONICAL.footprintCenter().m_123343_();
    public static final double FORTRESS_DIAMETER_BLOCKS = 192.0D;
    /**
     * Set equal to FORTRESS_DIAMETER_BLOCKS, so it is 192 blocks as long as that constant is
     * unchanged.
     */
    public static final double SKY_PRESENTATION_DISTANCE = FORTRESS_DIAMETER_BLOCKS;

    /**
     * Sentinel meaning "no target". The PresentationState constructor substitutes it for a null
     * UUID, and callers compare against it before looking a player up in the player list.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);
    /**
     * Spacing between non-forced broadcasts depends on the phase: 100 ticks while home-like, 4
     * ticks in lock phases and 10 ticks otherwise. Every phase change broadcasts with force=true
     * and so ignores these intervals.
     */
    private static final int ACTIVE_BROADCAST_INTERVAL_TICKS = 10;
    private static final int LOCK_BROADCAST_INTERVAL_TICKS = 4;
    /**
     * During INTERDICTION the bridge command is retried every 20 ticks and gives up after 20
     * attempts. The retries therefore span about 400 ticks inside an interdiction whose base
     * duration is 2200 ticks.
     */
    private static final int BRIDGE_RETRY_INTERVAL_TICKS = 20;
    private static final int BRIDGE_MAX_ATTEMPTS = 20;
    private static final int HOME_BROADCAST_INTERVAL_TICKS = 100;
    /**
     * While searching, if the target is more than 1250 blocks horizontally from the
     * targetX/targetZ held in the state, contact decays by 0.45 per tick instead of being scored.
     */
    private static final double TARGET_REGION_RADIUS = 1250.0D;
    /**
     * Equal to the ceiling that PresentationState applies to contactScore, so forceDetect and
     * forceFullInterdiction start at full contact.
     */
    private static final float INSTANT_LOCK_CONTACT = 40.0F;
    /**
     * In TRACE, contact at or below 4.5 ends the trace and sends the sequence into REACQUIRE with
     * a loss announcement.
     */
    private static final float TRACE_LOST_SCORE = 4.5F;
    /**
     * Normal target re-snapshot spacing. Lock phases use LOCK_BROADCAST_INTERVAL_TICKS (4)
     * instead, and cover is re-evaluated every COUNTERMEASURE_SAMPLE_INTERVAL_TICKS (2).
     */
    private static final int TARGET_REFRESH_INTERVAL_TICKS = 10;
    private static final int COUNTERMEASURE_SAMPLE_INTERVAL_TICKS = 2;
    /**
     * This limit is not measured in literal ticks, because maintainLock adds 1, 3 or 5 per tick.
     * Behind reinforced concrete (+5) the lock breaks after 44 ticks (44 × 5 = 220). Under other
     * strong blocking (+3) it breaks after 74 ticks, since 73 × 3 = 219 is one short.
     */
    private static final int LOCK_LOST_THRESHOLD_TICKS = 220;
    /**
     * After a sweep ends, REACQUIRE runs with reacquireCycle 1 and then 2. When the second window
     * expires without acquisition, the cycle count is no longer below 2 and the search is
     * terminated with an egress.
     */
    private static final int MAX_REACQUIRE_CYCLES = 2;
    /**
     * Jamming at 0.62 or more enters JAMMED, and only jamming below 0.18 leaves it. The gap
     * between the two values stops the phase from flickering around one threshold.
     */
    private static final float JAMMER_PHASE_THRESHOLD = 0.62F;
    /**
     * When decoyContactScore reaches 18 while real contact is still under 11, the station locks
     * onto the decoy instead of the player.
     */
    private static final float DECOY_LOCK_THRESHOLD = 18.0F;
    /**
     * Under an EXTERMINATE doctrine, staying 120 ticks in a designation phase (PING, SWEEP, TRACE,
     * REACQUIRE, JAMMED) turns the search straight into an area siege.
     */
    private static final int EXTERMINATION_AREA_DESIGNATION_TICKS = 120;
    private static final long TICKS_PER_HOUR = 72000L;
    /**
     * The first sweep after awakening waits 216000 ticks. Later sweeps wait 216000 ticks plus a
     * pseudo-random 0 to 72000, so between 216000 and 288000 ticks. When no player is eligible,
     * the check repeats after 400 ticks.
     */
    private static final long AUTOMATIC_SWEEP_INITIAL_DELAY_TICKS = 216000L;
    private static final long AUTOMATIC_SWEEP_MIN_INTERVAL_TICKS = 216000L;
    private static final long AUTOMATIC_SWEEP_INTERVAL_VARIANCE_TICKS = 72000L;
    private static final long AUTOMATIC_SWEEP_RECHECK_TICKS = 400L;
    /**
     * Written as SchemaVersion at the top of the runtime tag by persistRuntime.
     */
    private static final int ORBIT_RUNTIME_SCHEMA_VERSION = 1;

    /**
     * These keys live in the target player's persistent data and carry detection, interdiction,
     * target-loss and bridge-acknowledgement signals to other code. prepareTargetBridge resets the
     * per-sequence subset whenever a new sequence or manual phase begins.
     */
    private static final String NBT_DETECTED_PENDING = "ffbox_nemesis_detected_pending";
    private static final String NBT_DETECTED_SEQUENCE = "ffbox_nemesis_detected_sequence";
    private static final String NBT_DETECTED_KIND = "ffbox_nemesis_detected_kind";
    private static final String NBT_DETECTION_SERIAL = "ffbox_nemesis_detection_serial";
    private static final String NBT_INTERDICTION_AUTHORIZED = "ffbox_nemesis_interdiction_authorized";
    private static final String NBT_INTERDICTION_PENDING = "ffbox_nemesis_interdiction_pending";
    private static final String NBT_INTERDICTION_SEQUENCE = "ffbox_nemesis_interdiction_sequence";
    private static final String NBT_INTERDICTION_SERIAL = "ffbox_nemesis_interdiction_serial";
    private static final String NBT_TARGET_LOST_PENDING = "ffbox_nemesis_target_lost_pending";
    private static final String NBT_TARGET_LOST_SEQUENCE = "ffbox_nemesis_target_lost_sequence";
    private static final String NBT_BRIDGE_ACK = "ffbox_nemesis_bridge_ack";
    private static final String NBT_BRIDGE_ACK_SEQUENCE = "ffbox_nemesis_bridge_ack_sequence";
    private static final String NBT_BRIDGE_LAST_RESULT = "ffbox_nemesis_bridge_last_result";
    private static final String NBT_BRIDGE_LAST_ATTEMPT = "ffbox_nemesis_bridge_last_attempt";
    private static final String NBT_BRIDGE_ATTEMPTS = "ffbox_nemesis_bridge_attempts";
    /**
     * Presentation keys are set only by queueAutomaticPresentation. They flag that an automatic
     * global sweep was started against this player, with its sequence id and kind name.
     */
    private static final String NBT_PRESENTATION_PENDING = "ffbox_nemesis_presentation_pending";
    private static final String NBT_PRESENTATION_SEQUENCE = "ffbox_nemesis_presentation_sequence";
    private static final String NBT_PRESENTATION_KIND = "ffbox_nemesis_presentation_kind";

    /**
     * Every assignment in this class stores a non-null state. A change always builds a new
     * PresentationState, so a reference read earlier keeps the old values.
     */
    private PresentationState state = PresentationState.dormant(0L, 0L, 0);
    /**
     * Taken and incremented for every new sequence and every reset to HOME or DORMANT, so each
     * state a run produces gets a fresh id. onServerStarted lifts it past any restored id.
     */
    private long nextSequenceId = 1L;
    /**
     * Game time of the last broadcast. Long.MIN_VALUE means none yet, which intervalElapsed treats
     * as already due.
     */
    private long lastBroadcast = Long.MIN_VALUE;
    /**
     * Decides what happens when RETRACT ends. SECTOR_TRANSFER together with a pendingSectorIndex
     * of 0 or more flies to that sector; anything else egresses. resetRetractState puts back
     * EGRESS and -1.
     */
    private RetractDestination retractDestination = RetractDestination.EGRESS;
    private int pendingSectorIndex = -1;
    /**
     * Cover and countermeasure samples for the current target, refreshed by updateActiveContext.
     * They are read by contact scoring, lock upkeep, detection records and the outgoing packet.
     */
    private NemesisCoverSystem.CoverResult currentCover = NemesisCoverSystem.CoverResult.open();
    private NemesisCountermeasureRegistry.CountermeasureSample currentCountermeasures =
            NemesisCountermeasureRegistry.CountermeasureSample.none();
    /**
     * A separate score for how convincing a decoy is, kept between 0 and 40. It rises while a
     * decoy is present, falls by 0.30 per tick otherwise, and resets on entering DECOY_LOCK.
     */
    private float decoyContactScore;
    /**
     * Counts REACQUIRE entries since the last acquisition. beginAcquired resets it to 0, and
     * advance compares it with MAX_REACQUIRE_CYCLES.
     */
    private int reacquireCycle;
    /**
     * Accumulated lock-loss pressure while in a lock phase. It rises under blocking, falls by 3
     * per tick when the target is exposed, and triggers REACQUIRE at 220.
     */
    private int lockLostTicks;
    /**
     * Whether the current lock may proceed to INTERDICTION. It is mirrored into
     * NBT_INTERDICTION_AUTHORIZED at the points where it changes, and it is sent in every packet.
     */
    private boolean interdictionAuthorized;
    /**
     * Game times of the last throttled actions. Long.MIN_VALUE means never, which makes the next
     * check fire at once.
     */
    private long lastTargetRefresh = Long.MIN_VALUE;
    private long lastCountermeasureSample = Long.MIN_VALUE;
    private long lastJammerEvent = Long.MIN_VALUE;
    private long lastCoverFeedback = Long.MIN_VALUE;
    /**
     * The point the spotlight and lock effects aim at. It is the cover hit point when cover blocks
     * line of sight, and just above the target's feet otherwise.
     */
    private Vec3 currentLockFocus = Vec3.f_82478_;
    /**
     * Bridge retry bookkeeping for the current interdiction. markInterdictionStarted resets it
     * before the first attempt.
     */
    private long lastBridgeAttempt = Long.MIN_VALUE;
    private int bridgeAttempts;
    private boolean bridgeFailureNotified;
    /**
     * Tracks the intercept cycle currently open during SWEEP, and whether the search gained
     * contact in it. A cycle that closes without contact is reported as dodged.
     */
    private long activeInterceptCycle = Long.MIN_VALUE;
    private boolean interceptContact;
    /**
     * Once true, it stays true until resetTransientRuntime. isExterminationSequence then reports
     * extermination even if the target's doctrine later changes or the target goes offline.
     */
    private boolean sequenceReachedExterminate;
    /**
     * Starts false for each sequence. While false, reaching 11 contact enters TRACE first. Once it
     * is set by an acquisition, a siege or a loss, reaching 11 jumps straight to ACQUIRED.
     */
    private boolean graceConsumed;
    /**
     * One-shot flags so the trace-found, trace-lost, target-lost and authorization cues fire at
     * most once per sequence, or per lock for authorizationCueSent, even if the triggering branch
     * runs again.
     */
    private boolean traceAnnounced;
    private boolean traceLostAnnounced;
    private boolean targetLostAnnounced;
    private boolean authorizationCueSent;
    /**
     * Visual-event counters and last-event details exist only for debug and visualDebug output.
     * resetTransientRuntime does not clear them; only onServerStopped does.
     */
    private long visualEventCount;
    private long visualLaunchEventCount;
    private NemesisVisualEventType lastVisualEventType = NemesisVisualEventType.THRUSTER;
    private Vec3 lastVisualEventTarget = Vec3.f_82478_;
    private float lastVisualEventIntensity;
    private long lastVisualEventGameTime = Long.MIN_VALUE;

    private NemesisOrbitManager() {
    }

    /**
     * If the saved data holds a presentation that loads, it is restored along with the runtime
     * fields. Otherwise a fresh HOME or DORMANT state is created, depending on the awakened flag,
     * and saved at once. resetTransientRuntime runs before restoreRuntime, so an empty runtime tag
     * leaves reset values instead of a previous server's leftovers.
     */
    @SubscribeEvent
    public synchronized void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        long now = gameTime(server);
        NemesisOrbitSavedData saved = NemesisOrbitSavedData.get(server);
        // Light left over from a previous run is recovered and cleared before any new spotlight
        // updates can run.
        NemesisSpotlightLightingManager.INSTANCE.recoverAndClear(server);
        resetTransientRuntime();
        PresentationState restored = saved.hasOrbitRuntime()
                ? PresentationState.load(saved.orbitRuntime().m_128469_("Presentation"))
                : null;
        if (restored != null) {
            this.state = restored;
            restoreRuntime(saved.orbitRuntime());
            // restoreRuntime may set nextSequenceId from the tag. Taking the maximum with restored
            // id + 1 keeps a new sequence from reusing the restored id. Example: restored id 12
            // and a tag value of 9 give 9 from restoreRuntime and then 13 here.
            this.nextSequenceId = Math.max(this.nextSequenceId, restored.sequenceId + 1L);
            LOGGER.info(
                    "Restored Nemesis orbit sequence {} phase {} target {}",
                    restored.sequenceId,
                    restored.phase,
                    restored.targetName.isBlank() ? "none" : restored.targetName
            );
        } else {
            // With nothing to restore, the state is HOME or DORMANT. persistRuntime writes it
            // immediately so the saved data holds a runtime from the first moment.
            this.state = saved.awakened()
                    ? PresentationState.home(now, this.nextSequenceId++, saved.detectionSerial())
                    : PresentationState.dormant(now, this.nextSequenceId++, saved.detectionSerial());
            persistRuntime(saved);
        }
    }

    /**
     * Puts every field back to its starting value, including visual counters and the
     * countermeasure registry. Otherwise the static singleton would carry one world's sequence
     * into the next server started in the same JVM.
     */
    @SubscribeEvent
    public synchronized void onServerStopped(ServerStoppedEvent event) {
        NemesisSpotlightLightingManager.INSTANCE.clear(event.getServer());
        this.state = PresentationState.dormant(0L, 0L, 0);
        this.nextSequenceId = 1L;
        this.visualEventCount = 0L;
        this.visualLaunchEventCount = 0L;
        this.lastVisualEventType = NemesisVisualEventType.THRUSTER;
        this.lastVisualEventTarget = Vec3.f_82478_;
        this.lastVisualEventIntensity = 0.0F;
        this.lastVisualEventGameTime = Long.MIN_VALUE;
        NemesisCountermeasureRegistry.clear();
        resetTransientRuntime();
    }

    /**
     * Only the END phase is handled, so the whole update runs once per server tick. This handler
     * is not synchronized itself, because tick() is.
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) {
            return;
        }
        tick(event.getServer());
    }

    /**
     * The joining overworld player gets the current state packet straight away, instead of waiting
     * up to 100 ticks for the next home broadcast.
     */
    @SubscribeEvent
    public synchronized void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_20194_() == null || !isOverworld(player)) {
            return;
        }
        FFBoxNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet(player.m_20194_()));
    }

    /**
     * Direct start used for commands. It marks the world awakened, ignores any running sequence
     * and the priority rules of requestSequence, and passes force=true so even a dormant station
     * departs from its current position. It returns false only for a missing server or target, a
     * target outside the overworld, or an active planetary annihilation.
     */
    public synchronized boolean startSequence(MinecraftServer server, ServerPlayer target, NemesisSequenceKind kind, float speedMultiplier) {
        if (server == null || target == null || !isOverworld(target)) {
            return false;
        }
        if (NemesisPlanetaryAnnihilationManager.INSTANCE.isActive(server)) {
            return false;
        }
        NemesisOrbitSavedData.get(server).setAwakened(true);
        startSequenceInternal(server, target, kind, speedMultiplier, true);
        return true;
    }

    /**
     * Polite start that respects a running sequence. An AWAKENING is never interrupted, and the
     * same kind against the same target reports success without restarting. A running sequence
     * whose priority is equal to or higher than the request refuses it. Only a lower-priority
     * sequence, or an idle station, lets the new sequence begin at speed 1.
     */
    public synchronized boolean requestSequence(MinecraftServer server, ServerPlayer target, NemesisSequenceKind kind) {
        if (server == null || target == null || !isOverworld(target)) {
            return false;
        }
        if (NemesisPlanetaryAnnihilationManager.INSTANCE.isActive(server)) {
            return false;
        }
        NemesisOrbitSavedData saved = NemesisOrbitSavedData.get(server);
        if (!saved.awakened()) {
            return false;
        }
        // isBusy counts everything except home-like phases and RETURN, so a station already flying
        // home can be redirected without priority checks.
        if (isBusy()) {
            if (this.state.sequenceKind == NemesisSequenceKind.AWAKENING) {
                return false;
            }
            if (this.state.sequenceKind == kind && this.state.targetUuid.equals(target.m_20148_())) {
                return true;
            }
            if (this.state.sequenceKind.priority() >= kind.priority()) {
                return false;
            }
        }
        startSequenceInternal(server, target, kind, 1.0F, false);
        return true;
    }

    /**
     * Puts the station straight into an arbitrary phase for testing, under sequence kind MANUAL.
     * It skips the approach and builds a stationary state at an anchor that manualAnchor picks for
     * that phase. Detection-type phases record a detection and emit lock effects. AUTHORIZATION
     * and INTERDICTION also authorize, and INTERDICTION starts the bridge at once.
     */
    public synchronized boolean startManualPhase(MinecraftServer server, ServerPlayer target, NemesisOrbitPhase phase, int requestedDurationTicks) {
        if (server == null || target == null || !isOverworld(target)) {
            return false;
        }
        if (NemesisPlanetaryAnnihilationManager.INSTANCE.isActive(server)) {
            return false;
        }
        NemesisOrbitSavedData saved = NemesisOrbitSavedData.get(server);
        saved.setAwakened(true);
        // Any manual phase pushes the next automatic sweep back by a full random interval, so a
        // test is not cut short by a scheduled sweep.
        scheduleNextAutomaticSweep(saved, gameTime(server), false);
        long now = gameTime(server);
        TargetSnapshot snapshot = snapshotTarget(target);
        long sequenceId = nextSequenceId++;
        // Sector phases use sector 0 and a sector center. Every other phase uses sector 4, the
        // local sector of 5, centered on the target just above the sampled surface.
        int manualSector = phase == NemesisOrbitPhase.SECTOR_SEARCH || phase == NemesisOrbitPhase.SECTOR_TRANSFER ? 0 : 4;
        Vec3 center = (phase == NemesisOrbitPhase.SECTOR_SEARCH || phase == NemesisOrbitPhase.SECTOR_TRANSFER)
                ? NemesisPresentationMath.sectorCenter(snapshot.x, snapshot.z, snapshot.surfaceY, sequenceId, manualSector)
                : new Vec3(snapshot.x, snapshot.surfaceY + 1.05D, snapshot.z);
        Vec3 anchor = manualAnchor(phase, snapshot, sequenceId, manualSector);
        // A negative request takes the phase's default, and a non-negative one passes through
        // Mth.m_14045_ with bounds 0 and 72000. A duration of 0, which the defaults give for
        // DORMANT, HOME, DEORBIT, SECTOR_TRANSFER and RETURN, makes advance() skip the state, so
        // the phase holds until something else replaces it.
        int duration = requestedDurationTicks >= 0
                ? Mth.m_14045_(requestedDurationTicks, 0, 72000)
                : manualDefaultDuration(phase);
        NemesisSpotlightLightingManager.INSTANCE.clear(server);
        resetTransientRuntime();
        prepareTargetBridge(target, sequenceId);

        // These four phases begin as detected, with contact 27, the same value that promotes TRACE
        // to ACQUIRED. Cover is evaluated only for them; other phases start open.
        boolean detected = phase == NemesisOrbitPhase.ACQUIRED
                || phase == NemesisOrbitPhase.LOCK
                || phase == NemesisOrbitPhase.AUTHORIZATION
                || phase == NemesisOrbitPhase.INTERDICTION;
        float contact = detected ? 27.0F : 0.0F;
        this.currentCover = detected ? NemesisCoverSystem.evaluate(target.m_284548_(), target, anchor) : NemesisCoverSystem.CoverResult.open();
        this.currentLockFocus = this.currentCover.blocksLineOfSight()
                ? this.currentCover.hitLocation()
                : new Vec3(target.m_20185_(), target.m_20186_() + 0.12D, target.m_20189_());
        // nonLethal is set when manualSector < 4, so only the sector phases are non-lethal.
        // updateContactAndLock returns early for non-lethal states, which means those phases never
        // gain contact.
        this.state = PresentationState.stationary(sequenceId, NemesisSequenceKind.MANUAL, phase, snapshot, anchor,
                center.f_82479_, center.f_82481_, snapshot.surfaceY, manualSector, 5, contact, saved.detectionSerial(),
                now, duration, sequenceId, detected, manualSector < 4, 1.0F);
        if (detected) {
            // recordDetection bumps the saved serial and writes detection keys. Its serial is then
            // copied into the state that was built with the old one.
            int serial = recordDetection(server);
            this.state = this.state.withDetectionSerial(serial);
            sendVisualEvent(server, NemesisVisualEventType.LOCK_ACQUIRED, 1.0F, this.currentLockFocus);
            sendVisualEvent(server, NemesisVisualEventType.LOCK_CONVERGE, 1.0F, this.currentLockFocus);
        } else if (phase.rendersScanner()) {
            sendVisualEvent(server, NemesisVisualEventType.SCAN_PULSE, 0.65F);
        }
        // Authorization is set after recordDetection, because recordDetection writes
        // NBT_INTERDICTION_AUTHORIZED as false.
        if (phase == NemesisOrbitPhase.AUTHORIZATION || phase == NemesisOrbitPhase.INTERDICTION) {
            this.interdictionAuthorized = true;
            target.getPersistentData().m_128379_(NBT_INTERDICTION_AUTHORIZED, true);
            sendVisualEvent(server, NemesisVisualEventType.AUTHORIZATION, 1.0F, this.currentLockFocus);
        }
        if (phase == NemesisOrbitPhase.INTERDICTION) {
            markInterdictionStarted(server);
        }
        updateSpotlightLighting(server, now);
        broadcast(server, true);
        return true;
    }

    /**
     * Only works against the current target during a search phase of a lethal sequence. It jumps
     * contact to 40 and enters ACQUIRED, and the normal ACQUIRED → LOCK → INTERDICTION path
     * follows from there.
     */
    public synchronized boolean forceDetect(MinecraftServer server, ServerPlayer target) {
        if (server == null || target == null || this.state == null || !this.state.targetUuid.equals(target.m_20148_())) {
            return false;
        }
        if (NemesisPlanetaryAnnihilationManager.INSTANCE.isActive(server)) {
            return false;
        }
        if (!this.state.phase.isSearchPhase() || this.state.nonLethal) {
            return false;
        }
        this.state = this.state.withContact(INSTANT_LOCK_CONTACT);
        beginAcquired(server, gameTime(server));
        return true;
    }

    /**
     * Skips the whole approach. A detected ACQUIRED state is built so recordDetection has a target
     * and kind to write, then it is immediately rebuilt as INTERDICTION with an unscaled 2200-tick
     * duration. The authorized key is written after recordDetection, because that call clears it.
     * markInterdictionStarted then makes the first bridge attempt.
     */
    public synchronized boolean forceFullInterdiction(MinecraftServer server, ServerPlayer target) {
        if (server == null || target == null || !isOverworld(target)) {
            return false;
        }
        if (NemesisPlanetaryAnnihilationManager.INSTANCE.isActive(server)) {
            return false;
        }
        NemesisOrbitSavedData saved = NemesisOrbitSavedData.get(server);
        saved.setAwakened(true);
        scheduleNextAutomaticSweep(saved, gameTime(server), false);
        NemesisSpotlightLightingManager.INSTANCE.clear(server);
        long now = gameTime(server);
        TargetSnapshot snapshot = snapshotTarget(target);
        long sequenceId = nextSequenceId++;
        resetTransientRuntime();
        prepareTargetBridge(target, sequenceId);
        Vec3 anchor = NemesisPresentationMath.lockAnchor(snapshot.x, snapshot.z, snapshot.surfaceY);
        // Countermeasures are sampled here once, because no tick has yet run updateActiveContext
        // for this target.
        this.currentCountermeasures = NemesisCountermeasureRegistry.sample(
                target.m_284548_(), new Vec3(target.m_20185_(), target.m_20188_(), target.m_20189_()));
        this.currentCover = NemesisCoverSystem.evaluate(target.m_284548_(), target, anchor);
        this.currentLockFocus = this.currentCover.blocksLineOfSight()
                ? this.currentCover.hitLocation()
                : new Vec3(target.m_20185_(), target.m_20186_() + 0.12D, target.m_20189_());
        this.state = PresentationState.stationary(sequenceId, NemesisSequenceKind.INTERDICTION, NemesisOrbitPhase.ACQUIRED,
                snapshot, anchor, snapshot.x, snapshot.z, snapshot.surfaceY, 4, 5, INSTANT_LOCK_CONTACT,
                saved.detectionSerial(), now, 1, sequenceId, true, false, 1.0F);
        int serial = recordDetection(server);
        this.state = this.state.withDetectionSerial(serial)
                .withStationary(NemesisOrbitPhase.INTERDICTION, anchor, now, 2200, true);
        this.interdictionAuthorized = true;
        target.getPersistentData().m_128379_(NBT_INTERDICTION_AUTHORIZED, true);
        sendVisualEvent(server, NemesisVisualEventType.LOCK_ACQUIRED, 1.0F, this.currentLockFocus);
        sendVisualEvent(server, NemesisVisualEventType.LOCK_CONVERGE, 1.0F, this.currentLockFocus);
        sendVisualEvent(server, NemesisVisualEventType.AUTHORIZATION, 1.0F, this.currentLockFocus);
        markInterdictionStarted(server);
        updateSpotlightLighting(server, now);
        broadcast(server, true);
        return true;
    }

    /**
     * A null target releases whatever is running; a non-null target must match the current one.
     * HOME, DORMANT and RETURN refuse, because the station is already home or on its way there.
     */
    public synchronized boolean releaseTarget(MinecraftServer server, ServerPlayer target) {
        if (server == null || this.state == null) {
            return false;
        }
        if (target != null && !this.state.targetUuid.equals(target.m_20148_())) {
            return false;
        }
        if (this.state.phase == NemesisOrbitPhase.HOME
                || this.state.phase == NemesisOrbitPhase.DORMANT
                || this.state.phase == NemesisOrbitPhase.RETURN) {
            return false;
        }
        beginEgressOrReturn(server, gameTime(server));
        return true;
    }

    /**
     * A home-like state resets at once through hardClear. Any other state withdraws through
     * beginEgressOrReturn, so clients see the station leave.
     */
    public synchronized void clearSmooth(MinecraftServer server) {
        if (server == null) {
            return;
        }
        if (this.state == null || this.state.phase.isHomeLike()) {
            hardClear(server);
            return;
        }
        beginEgressOrReturn(server, gameTime(server));
    }

    /**
     * Immediate reset with no departure animation. The new state is HOME when the world is
     * awakened and DORMANT otherwise, keeping the saved detection serial. A null server gives
     * DORMANT with serial 0.
     */
    public synchronized void hardClear(MinecraftServer server) {
        NemesisSpotlightLightingManager.INSTANCE.clear(server);
        long now = gameTime(server);
        NemesisOrbitSavedData saved = server == null ? null : NemesisOrbitSavedData.get(server);
        boolean awakened = saved != null && saved.awakened();
        int serial = saved == null ? 0 : saved.detectionSerial();
        this.state = awakened
                ? PresentationState.home(now, this.nextSequenceId++, serial)
                : PresentationState.dormant(now, this.nextSequenceId++, serial);
        resetTransientRuntime();
        broadcast(server, true);
    }

    /**
     * Returns the world to its pre-awakening condition. Uptime restarts at 0, so the automatic
     * awakening countdown in tick() starts over. The sweep time 0 means unscheduled, which
     * updateAutomaticSequence replaces with a full interval once awakened again.
     */
    public synchronized void resetAwakening(MinecraftServer server) {
        if (server == null) {
            return;
        }
        NemesisSpotlightLightingManager.INSTANCE.clear(server);
        NemesisOrbitSavedData saved = NemesisOrbitSavedData.get(server);
        saved.setUptimeTicks(0L);
        saved.setAwakened(false);
        saved.setNextAutomaticSweepGameTime(0L);
        this.state = PresentationState.dormant(gameTime(server), this.nextSequenceId++, saved.detectionSerial());
        resetTransientRuntime();
        broadcast(server, true);
    }

    /**
     * Negative values are stored as 0.
     */
    public synchronized void setUptimeTicks(MinecraftServer server, long ticks) {
        if (server == null) {
            return;
        }
        NemesisOrbitSavedData.get(server).setUptimeTicks(Math.max(0L, ticks));
    }

    public synchronized boolean isAwakened(MinecraftServer server) {
        return server != null && NemesisOrbitSavedData.get(server).awakened();
    }

    /**
     * progress is the fraction of the current phase elapsed, held between 0 and 1 by Mth.m_14036_.
     * It is -1 when the phase has no duration. Example: phase start 100, duration 200, now 150
     * gives 50 / 200 = 0.25.
     */
    public synchronized CampaignMapState campaignMapState(MinecraftServer server) {
        long now = gameTime(server);
        PresentationState current = this.state;
        boolean awakened = server != null && NemesisOrbitSavedData.get(server).awakened();
        if (current == null) {
            return new CampaignMapState(awakened, awakened ? NemesisOrbitPhase.HOME : NemesisOrbitPhase.DORMANT,
                    NemesisSequenceKind.NONE, "", -1.0F, false, false, -1, 0);
        }
        float progress = current.durationTicks > 0
                ? Mth.m_14036_((float) (now - current.phaseStartGameTime) / (float) current.durationTicks, 0.0F, 1.0F)
                : -1.0F;
        return new CampaignMapState(awakened, current.phase, current.sequenceKind, current.targetName, progress,
                current.visible, current.detected, current.sectorIndex, current.sectorCount);
    }

    /**
     * Starts the awakening sequence like startSequence with kind AWAKENING and force=true, but
     * returns nothing.
     */
    public synchronized void awakenNow(MinecraftServer server, ServerPlayer target, float speedMultiplier) {
        if (server == null || target == null) {
            return;
        }
        if (NemesisPlanetaryAnnihilationManager.INSTANCE.isActive(server)) {
            return;
        }
        NemesisOrbitSavedData.get(server).setAwakened(true);
        startSequenceInternal(server, target, NemesisSequenceKind.AWAKENING, speedMultiplier, true);
    }

    /**
     * True only while this player is the current target and the phase is exactly ACQUIRED or LOCK.
     */
    public synchronized boolean isAcquiredOrLockedTarget(ServerPlayer target) {
        return target != null && this.state != null && this.state.targetUuid.equals(target.m_20148_())
                && (this.state.phase == NemesisOrbitPhase.ACQUIRED || this.state.phase == NemesisOrbitPhase.LOCK);
    }

    /**
     * Reads the detection serial last written for this player by recordDetection; negative stored
     * values are reported as 0.
     */
    public synchronized int contactSerialFor(ServerPlayer target) {
        return target == null ? 0 : Math.max(0, target.getPersistentData().m_128451_(NBT_DETECTION_SERIAL));
    }

    /**
     * Passing a null position selects the packet form without target coordinates.
     */
    public synchronized void sendVisualEvent(MinecraftServer server, NemesisVisualEventType type, float intensity) {
        sendVisualEvent(server, type, intensity, (Vec3) null);
    }

    /**
     * Records the event in the debug counters before sending, so visualDebug reflects every call
     * that got past the null checks. The same packet instance is sent to each overworld player.
     */
    public synchronized void sendVisualEvent(MinecraftServer server, NemesisVisualEventType type, float intensity, Vec3 targetPosition) {
        if (server == null || type == null) {
            return;
        }
        long now = gameTime(server);
        visualEventCount += 1L;
        if (isLaunchVisual(type)) {
            visualLaunchEventCount += 1L;
        }
        lastVisualEventType = type;
        lastVisualEventTarget = targetPosition == null ? Vec3.f_82478_ : targetPosition;
        lastVisualEventIntensity = intensity;
        lastVisualEventGameTime = now;
        // With no target position, the shorter packet constructor is used, and the debug record
        // stores Vec3.f_82478_ in place of a position.
        NemesisVisualEventPacket packet = targetPosition == null
                ? new NemesisVisualEventPacket(type.ordinal(), now, intensity)
                : new NemesisVisualEventPacket(type.ordinal(), now, intensity, true,
                        targetPosition.f_82479_, targetPosition.f_82480_, targetPosition.f_82481_);
        // Only launch-type events and PLANETARY_CORE_CHARGE are logged, so frequent effects such
        // as scan pulses and thrusters stay out of the log.
        if (isLaunchVisual(type) || type == NemesisVisualEventType.PLANETARY_CORE_CHARGE) {
            LOGGER.info("[FFBOX_NEMESIS_VISUAL] event={} count={} launchCount={} intensity={} target={}",
                    type.name(), visualEventCount, visualLaunchEventCount, fmt(intensity),
                    targetPosition == null ? "none" : fmt(targetPosition.f_82479_) + "," + fmt(targetPosition.f_82480_) + "," + fmt(targetPosition.f_82481_));
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (isOverworld(player)) {
                FFBoxNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
            }
        }
    }

    /**
     * The set of event types counted in visualLaunchEventCount and logged by sendVisualEvent.
     */
    private static boolean isLaunchVisual(NemesisVisualEventType type) {
        return type == NemesisVisualEventType.MUZZLE_FLASH
                || type == NemesisVisualEventType.PAYLOAD_LIGHT
                || type == NemesisVisualEventType.PAYLOAD_HEAVY
                || type == NemesisVisualEventType.POD_LAUNCH
                || type == NemesisVisualEventType.KINETIC_LAUNCH
                || type == NemesisVisualEventType.ROD_LAUNCH
                || type == NemesisVisualEventType.HARDPOINT_CHARGE
                || type == NemesisVisualEventType.PLANETARY_SALVO;
    }

    /**
     * Authorizes interdiction for the current target without changing phase. It is allowed once
     * the state is detected or while in TRACE. Pending interdiction and target-lost keys are
     * cleared, and the next LOCK timeout then leads to INTERDICTION instead of REACQUIRE.
     */
    public synchronized boolean escalateDetected(MinecraftServer server, ServerPlayer target) {
        if (server == null || target == null || this.state == null || !this.state.targetUuid.equals(target.m_20148_())) {
            return false;
        }
        if (NemesisPlanetaryAnnihilationManager.INSTANCE.isActive(server)) {
            return false;
        }
        if (!this.state.detected && this.state.phase != NemesisOrbitPhase.TRACE) {
            return false;
        }
        this.interdictionAuthorized = true;
        CompoundTag data = target.getPersistentData();
        data.m_128379_(NBT_INTERDICTION_AUTHORIZED, true);
        data.m_128405_(NBT_INTERDICTION_PENDING, 0);
        data.m_128405_(NBT_TARGET_LOST_PENDING, 0);
        broadcast(server, true);
        return true;
    }

    /**
     * Builds a one-line gray status report. It combines the state, transient counters, station
     * distance from the viewer, apparent render size, bridge keys from the target's persistent
     * data, and the automatic sweep countdown.
     */
    public synchronized Component debug(ServerPlayer viewer, MinecraftServer server) {
        long now = gameTime(server);
        Vec3 station = this.state == null ? NemesisPresentationMath.homePosition() : this.state.currentPosition(now);
        double actualDistance = viewer == null ? Double.NaN : viewer.m_20182_().m_82554_(station);
        double renderSize = Double.isFinite(actualDistance) ? NemesisPresentationMath.apparentBodySize(actualDistance) : Double.NaN;
        NemesisOrbitSavedData saved = server == null ? null : NemesisOrbitSavedData.get(server);
        // -1 means no sweep is scheduled. Otherwise it shows the ticks left, never below 0.
        // Example: next sweep at 300000 with now 299000 shows 1000.
        long nextSweepIn = saved == null || saved.nextAutomaticSweepGameTime() <= 0L
                ? -1L
                : Math.max(0L, saved.nextAutomaticSweepGameTime() - now);
        // When the target is offline, an empty tag stands in, so the bridge fields print their
        // defaults instead of failing.
        ServerPlayer debugTarget = server == null || this.state == null ? null : server.m_6846_().m_11259_(this.state.targetUuid);
        CompoundTag bridgeData = debugTarget == null ? new CompoundTag() : debugTarget.getPersistentData();
        return Component.m_237113_("Nemesis sequence=" + this.state.sequenceKind.name()
                        + " phase=" + this.state.phase.name()
                        + " sequenceId=" + this.state.sequenceId
                        + " target=" + this.state.targetName
                        + " detected=" + this.state.detected
                        + " authorized=" + this.interdictionAuthorized
                        + " contact=" + fmt(this.state.contactScore) + "/" + fmt(27.0D)
                        + " cover=" + fmt(this.currentCover.strength()) + "(" + this.currentCover.kind().name() + ")"
                        + " jammer=" + fmt(this.currentCountermeasures.jammerStrength())
                        + " decoy=" + fmt(this.currentCountermeasures.decoyStrength())
                        + " decoyContact=" + fmt(this.decoyContactScore)
                        + " reacquire=" + this.reacquireCycle + "/" + MAX_REACQUIRE_CYCLES
                        + " graceConsumed=" + this.graceConsumed
                        + " traceAnnounced=" + this.traceAnnounced
                        + " traceLostAnnounced=" + this.traceLostAnnounced
                        + " lockLost=" + this.lockLostTicks + "/" + LOCK_LOST_THRESHOLD_TICKS
                        + " detectionSerial=" + this.state.detectionSerial
                        + " sector=" + this.state.sectorIndex + "/" + this.state.sectorCount
                        + " scanCenter=" + fmt(this.state.scanCenterX) + "," + fmt(this.state.scanSurfaceY) + "," + fmt(this.state.scanCenterZ)
                        + " targetPos=" + fmt(this.state.targetX) + "," + fmt(this.state.sampledSurfaceY) + "," + fmt(this.state.targetZ)
                        + " lockFocus=" + fmt(this.currentLockFocus.f_82479_) + "," + fmt(this.currentLockFocus.f_82480_) + "," + fmt(this.currentLockFocus.f_82481_)
                        + " blockLights=0"
                        + " projectedLighting=client"
                        + " visualEvents=" + visualEventCount
                        + " visualLaunchEvents=" + visualLaunchEventCount
                        + " lastVisual=" + lastVisualEventType.name() + "@" + lastVisualEventGameTime
                        + " lastVisualTarget=" + fmt(lastVisualEventTarget.f_82479_) + "," + fmt(lastVisualEventTarget.f_82480_) + "," + fmt(lastVisualEventTarget.f_82481_)
                        + " bridgeAck=" + bridgeData.m_128451_(NBT_BRIDGE_ACK)
                        + " bridgeAckSeq=" + bridgeData.m_128454_(NBT_BRIDGE_ACK_SEQUENCE)
                        + " bridgeResult=" + bridgeData.m_128451_(NBT_BRIDGE_LAST_RESULT)
                        + " bridgeAttempts=" + bridgeData.m_128451_(NBT_BRIDGE_ATTEMPTS)
                        + " pending=" + bridgeData.m_128451_(NBT_INTERDICTION_PENDING)
                        + " station=" + fmt(station.f_82479_) + "," + fmt(station.f_82480_) + "," + fmt(station.f_82481_)
                        + " distance=" + fmt(actualDistance)
                        + " renderSize=" + fmt(renderSize)
                        + " phaseAge=" + Math.max(0L, now - this.state.phaseStartGameTime) + "/" + this.state.durationTicks
                        + " uptime=" + (saved == null ? "n/a" : saved.uptimeTicks())
                        + " awakened=" + (saved != null && saved.awakened())
                        + " platform=" + (saved == null ? "n/a" : saved.platformState().name())
                        + " autoSweepIn=" + nextSweepIn)
                .m_130940_(ChatFormatting.GRAY);
    }

    public synchronized Component visualDebug() {
        return Component.m_237113_("Nemesis visuals events=" + visualEventCount
                        + " launchEvents=" + visualLaunchEventCount
                        + " last=" + lastVisualEventType.name()
                        + " intensity=" + fmt(lastVisualEventIntensity)
                        + " gameTime=" + lastVisualEventGameTime
                        + " target=" + fmt(lastVisualEventTarget.f_82479_) + "," + fmt(lastVisualEventTarget.f_82480_) + "," + fmt(lastVisualEventTarget.f_82481_))
                .m_130940_(ChatFormatting.GRAY);
    }

    /**
     * Shows this class's bridge keys next to the ffw_ keys read by bridgeQueueActive. That makes
     * it visible whether the other side of the bridge picked up the interdiction.
     */
    public synchronized Component bridgeDebug(ServerPlayer target) {
        if (target == null) {
            return Component.m_237113_("Nemesis bridge: no target.").m_130940_(ChatFormatting.RED);
        }
        CompoundTag data = target.getPersistentData();
        return Component.m_237113_("Nemesis bridge target=" + target.m_36316_().getName()
                        + " detectedPending=" + data.m_128451_(NBT_DETECTED_PENDING)
                        + " detectedSequence=" + data.m_128454_(NBT_DETECTED_SEQUENCE)
                        + " interdictionPending=" + data.m_128451_(NBT_INTERDICTION_PENDING)
                        + " interdictionSequence=" + data.m_128454_(NBT_INTERDICTION_SEQUENCE)
                        + " authorized=" + data.m_128471_(NBT_INTERDICTION_AUTHORIZED)
                        + " ack=" + data.m_128451_(NBT_BRIDGE_ACK)
                        + " ackSequence=" + data.m_128454_(NBT_BRIDGE_ACK_SEQUENCE)
                        + " commandResult=" + data.m_128451_(NBT_BRIDGE_LAST_RESULT)
                        + " attempts=" + data.m_128451_(NBT_BRIDGE_ATTEMPTS)
                        + " waiting=" + data.m_128451_("ffw_waitingNemesisInterdiction")
                        + " queued=" + data.m_128451_("ffw_detectedInterdictionQueued")
                        + " startedSequence=" + data.m_128454_("ffw_interdictionStartedSequence")
                        + " seqType=" + data.m_128461_("ffw_seqType"))
                .m_130940_(ChatFormatting.GRAY);
    }

    /**
     * The order of the steps matters. Context (cover, countermeasures, target snapshot) is
     * refreshed before contact and lock use it. advance runs after contact, so a phase change made
     * by scoring is not immediately overridden by a duration timeout in the same tick. Lighting
     * and the bridge see the final phase, and persistRuntime saves everything last.
     */
    private synchronized void tick(MinecraftServer server) {
        long now = gameTime(server);
        NemesisOrbitSavedData saved = NemesisOrbitSavedData.get(server);
        saved.addUptimeTick();
        if (this.state == null) {
            this.state = saved.awakened()
                    ? PresentationState.home(now, this.nextSequenceId++, saved.detectionSerial())
                    : PresentationState.dormant(now, this.nextSequenceId++, saved.detectionSerial());
        }
        // Automatic awakening happens once the world has run 5184000 ticks of uptime while still
        // dormant. The first eligible overworld player becomes the target. If nobody is eligible,
        // the check repeats every tick until someone is.
        if (!saved.awakened()
                && saved.uptimeTicks() >= 5184000L
                && this.state.phase == NemesisOrbitPhase.DORMANT) {
            ServerPlayer target = firstEligiblePlayer(server);
            if (target != null) {
                saved.setAwakened(true);
                startSequenceInternal(server, target, NemesisSequenceKind.AWAKENING, 1.0F, false);
            }
        }
        updateActiveContext(server, now);
        updateContactAndLock(server, now);
        advance(server, now);
        updateAutomaticSequence(server, saved, now);
        updateSpotlightLighting(server, now);
        maintainInterdictionBridge(server, now);
        // Example: during LOCK, state packets go out every 4 ticks so clients track the lock
        // closely. At HOME they drop to every 100 ticks.
        int interval = this.state.phase.isHomeLike()
                ? HOME_BROADCAST_INTERVAL_TICKS
                : this.state.phase.isLockPhase() ? LOCK_BROADCAST_INTERVAL_TICKS : ACTIVE_BROADCAST_INTERVAL_TICKS;
        if (intervalElapsed(now, this.lastBroadcast, interval)) {
            broadcast(server, false);
        }
        // Runtime is written every tick, so a restart resumes from the last completed tick.
        persistRuntime(saved);
    }

    /**
     * Common start for every non-manual sequence. It takes a new sequence id, reschedules the
     * automatic sweep, clears lighting and transient fields, and resets the target's bridge keys.
     * It then builds either a stationary AWAKENING state at home or a DEORBIT path from the
     * station's present position toward the target.
     */
    private void startSequenceInternal(MinecraftServer server, ServerPlayer target, NemesisSequenceKind kind, float speedMultiplier, boolean force) {
        // The speed passes through Mth.m_14036_ with bounds 0.25 and 8.0 before it scales any
        // duration.
        float speed = Mth.m_14036_(speedMultiplier, 0.25F, 8.0F);
        long now = gameTime(server);
        TargetSnapshot snapshot = snapshotTarget(target);
        long sequenceId = nextSequenceId++;
        Vec3 start = this.state == null ? NemesisPresentationMath.homePosition() : this.state.currentPosition(now);
        // Without force, a dormant station departs from the home position instead of wherever the
        // dormant state places it.
        if (!force && this.state != null && this.state.phase == NemesisOrbitPhase.DORMANT) {
            start = NemesisPresentationMath.homePosition();
        }
        int serial = NemesisOrbitSavedData.get(server).detectionSerial();
        NemesisOrbitSavedData saved = NemesisOrbitSavedData.get(server);
        // Only an awakening uses the fixed initial delay. Every other start draws a fresh
        // randomized delay, so a manually started sweep also pushes the automatic one back.
        scheduleNextAutomaticSweep(saved, now, kind == NemesisSequenceKind.AWAKENING);
        NemesisSpotlightLightingManager.INSTANCE.clear(server);
        resetTransientRuntime();
        // The lock focus starts at the target's snapshot point so packets carry a valid focus
        // before the first context refresh.
        this.currentLockFocus = new Vec3(snapshot.x, snapshot.y, snapshot.z);
        prepareTargetBridge(target, sequenceId);
        // Forced, awakening and manual pulses leave no directive record.
        if (!force && kind != NemesisSequenceKind.AWAKENING && kind != NemesisSequenceKind.MANUAL) {
            // Seeding sequenceReachedExterminate from the target's doctrine at start makes
            // isExterminationSequence true from the first tick, without waiting for a doctrine
            // lookup later.
            NemesisSectorHeatManager.INSTANCE.markSequenceStarted(target, kind);
            this.sequenceReachedExterminate = NemesisSectorHeatManager.INSTANCE.doctrineFor(target) == NemesisDoctrine.EXTERMINATE;
        }
        // Awakening stays stationary at home for 480 ticks scaled by speed. nonLethal is true, so
        // no contact builds, and advance then moves it to DEORBIT.
        if (kind == NemesisSequenceKind.AWAKENING) {
            NemesisAdvancementManager.grantAllOverworld(server, "root");
            Vec3 home = NemesisPresentationMath.homePosition();
            this.state = PresentationState.stationary(sequenceId, kind, NemesisOrbitPhase.AWAKENING, snapshot, home,
                    snapshot.x, snapshot.z, snapshot.surfaceY, -1, 5, 0.0F, serial, now,
                    NemesisPresentationMath.scaledDuration(480, speed),
                    sequenceId, false, true, speed);
        } else {
            // The path seed is the sequence id, so each path built later from this state's
            // pathSeed is tied to this sequence.
            NemesisPresentationMath.Path path = NemesisPresentationMath.deorbitPath(start, snapshot.x, snapshot.z, snapshot.surfaceY, sequenceId);
            this.state = PresentationState.path(sequenceId, kind, NemesisOrbitPhase.DEORBIT, snapshot, path,
                    snapshot.x, snapshot.z, snapshot.surfaceY, -1, 5, 0.0F, serial, now,
                    NemesisPresentationMath.deorbitDurationTicks(path.start(), path.end(), speed), sequenceId, false,
                    false, speed);
            sendVisualEvent(server, NemesisVisualEventType.THRUSTER, 0.7F);
        }
        broadcast(server, true);
    }

    /**
     * Runs only when awakened. An unscheduled time (0 or less) is replaced by a full minimum
     * interval. If the platform is not WARIUM_CONTROLLED, or an annihilation is active, a due
     * sweep is pushed back by a full interval instead of firing. A due sweep starts only from
     * HOME. With no eligible player it rechecks in 400 ticks.
     */
    private void updateAutomaticSequence(MinecraftServer server, NemesisOrbitSavedData saved, long now) {
        if (server == null || saved == null || !saved.awakened()) {
            return;
        }
        long next = saved.nextAutomaticSweepGameTime();
        if (next <= 0L) {
            saved.setNextAutomaticSweepGameTime(now + AUTOMATIC_SWEEP_MIN_INTERVAL_TICKS);
            return;
        }
        if (saved.platformState() != NemesisPlatformState.WARIUM_CONTROLLED
                || NemesisPlanetaryAnnihilationManager.INSTANCE.isActive(server)) {
            if (now >= next) {
                saved.setNextAutomaticSweepGameTime(now + AUTOMATIC_SWEEP_MIN_INTERVAL_TICKS);
            }
            return;
        }
        if (now < next || this.state == null || this.state.phase != NemesisOrbitPhase.HOME) {
            return;
        }
        ServerPlayer target = nextAutomaticTarget(server, saved);
        if (target == null) {
            saved.setNextAutomaticSweepGameTime(now + AUTOMATIC_SWEEP_RECHECK_TICKS);
            return;
        }
        // startSequenceInternal has already rescheduled the next sweep, and this.state now holds
        // the new sequence. That is why its sequenceId is the one written into the presentation
        // keys and the log.
        startSequenceInternal(server, target, NemesisSequenceKind.GLOBAL_SWEEP, 1.0F, false);
        queueAutomaticPresentation(target, this.state.sequenceId, NemesisSequenceKind.GLOBAL_SWEEP);
        LOGGER.info(
                "[FFBOX_NEMESIS_SCHEDULER] automatic global sweep target={} next={}",
                target.m_36316_().getName(),
                saved.nextAutomaticSweepGameTime()
        );
    }

    /**
     * Round-robin over players in the overworld that pass the m_6084_ and m_5833_ checks. floorMod
     * keeps the index valid as the list size changes. Example: 3 eligible players and cursor 7
     * give index 1, and the cursor then advances. The cursor does not follow a particular player,
     * so a change in the list order changes who is next.
     */
    private static ServerPlayer nextAutomaticTarget(MinecraftServer server, NemesisOrbitSavedData saved) {
        List<ServerPlayer> eligible = new ArrayList<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (isOverworld(player) && player.m_6084_() && !player.m_5833_()) {
                eligible.add(player);
            }
        }
        if (eligible.isEmpty()) {
            return null;
        }
        int index = Math.floorMod(saved.automaticTargetCursor(), eligible.size());
        saved.advanceAutomaticTargetCursor();
        return eligible.get(index);
    }

    /**
     * A negative game time is treated as 0 before the delay is added.
     */
    private static void scheduleNextAutomaticSweep(NemesisOrbitSavedData saved, long now, boolean initial) {
        if (saved == null) {
            return;
        }
        long delay = initial ? AUTOMATIC_SWEEP_INITIAL_DELAY_TICKS : automaticSweepDelay(saved, now);
        saved.setNextAutomaticSweepGameTime(Math.max(0L, now) + delay);
    }

    /**
     * Mixes game time, uptime, detection serial and target cursor with XOR and multiplication;
     * long overflow simply wraps. floorMod by 72001 gives 0 to 72000 even for negative mixes.
     * Example: mixed = -5 gives 71996, so the delay is 216000 + 71996 = 287996 ticks.
     */
    private static long automaticSweepDelay(NemesisOrbitSavedData saved, long now) {
        long mixed = now
                ^ (saved.uptimeTicks() * -7046029254386353131L)
                ^ (saved.detectionSerial() * -4658895280553007687L)
                ^ (saved.automaticTargetCursor() * -7723592293110705685L);
        long variance = Math.floorMod(mixed, AUTOMATIC_SWEEP_INTERVAL_VARIANCE_TICKS + 1L);
        return AUTOMATIC_SWEEP_MIN_INTERVAL_TICKS + variance;
    }

    /**
     * Marks the player's persistent data with a pending presentation for this sequence id and
     * kind.
     */
    private static void queueAutomaticPresentation(ServerPlayer target, long sequenceId, NemesisSequenceKind kind) {
        if (target == null || kind == null) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        data.m_128405_(NBT_PRESENTATION_PENDING, 1);
        data.m_128356_(NBT_PRESENTATION_SEQUENCE, sequenceId);
        data.m_128359_(NBT_PRESENTATION_KIND, kind.name());
    }

    /**
     * Home-like states, targetless states and an offline or out-of-overworld target all fall back
     * to open cover, no countermeasures and a zero focus. Lighting then switches off and scoring
     * sees nothing.
     */
    private void updateActiveContext(MinecraftServer server, long now) {
        if (this.state == null || this.state.phase.isHomeLike() || NIL_UUID.equals(this.state.targetUuid)) {
            this.currentCover = NemesisCoverSystem.CoverResult.open();
            this.currentCountermeasures = NemesisCountermeasureRegistry.CountermeasureSample.none();
            this.currentLockFocus = Vec3.f_82478_;
            return;
        }
        ServerPlayer target = server.m_6846_().m_11259_(this.state.targetUuid);
        if (target == null || !isOverworld(target)) {
            this.currentCover = NemesisCoverSystem.CoverResult.open();
            this.currentCountermeasures = NemesisCountermeasureRegistry.CountermeasureSample.none();
            this.currentLockFocus = Vec3.f_82478_;
            return;
        }
        // The target snapshot is not refreshed during a frozen intercept window of SWEEP, nor in
        // REACQUIRE or JAMMED. The beams then aim at the remembered position, so moving away
        // during those windows is not tracked.
        int targetRefreshInterval = this.state.phase.isLockPhase() ? LOCK_BROADCAST_INTERVAL_TICKS : TARGET_REFRESH_INTERVAL_TICKS;
        double phaseAge = Math.max(0.0D, now - this.state.phaseStartGameTime);
        boolean freezeInterceptTarget = this.state.phase == NemesisOrbitPhase.SWEEP
                && NemesisPresentationMath.isInterceptTrackingFrozen(this.state.sequenceId, phaseAge);
        boolean freezeLastKnownArea = this.state.phase == NemesisOrbitPhase.REACQUIRE
                || this.state.phase == NemesisOrbitPhase.JAMMED;
        if (!freezeInterceptTarget
                && !freezeLastKnownArea
                && intervalElapsed(now, this.lastTargetRefresh, targetRefreshInterval)
                && (this.state.phase.isSearchPhase() || this.state.phase.isLockPhase() || this.state.phase == NemesisOrbitPhase.DECOY_LOCK)) {
            this.lastTargetRefresh = now;
            TargetSnapshot refreshed = snapshotTarget(target);
            this.state = this.state.withTarget(refreshed);
            // Only in the last sector (index 4 of 5 here) outside SECTOR_SEARCH does the scan
            // center follow the refreshed target. Outer sector scans keep their fixed centers.
            if (this.state.sectorIndex >= this.state.sectorCount - 1 && this.state.phase != NemesisOrbitPhase.SECTOR_SEARCH) {
                this.state = this.state.withScanContext(refreshed.x, refreshed.z, refreshed.surfaceY, this.state.sectorIndex, this.state.sectorCount);
            }
        }
        // Countermeasures are sampled every tick, while the costlier cover evaluation runs every 2
        // ticks from the station's current position.
        Vec3 targetPosition = new Vec3(target.m_20185_(), target.m_20188_(), target.m_20189_());
        this.currentCountermeasures = NemesisCountermeasureRegistry.sample(target.m_284548_(), targetPosition);
        if (intervalElapsed(now, this.lastCountermeasureSample, COUNTERMEASURE_SAMPLE_INTERVAL_TICKS)) {
            this.lastCountermeasureSample = now;
            this.currentCover = NemesisCoverSystem.evaluate(target.m_284548_(), target, this.state.currentPosition(now));
        }
        // Recomputed every tick from the latest cover result, so the focus keeps following the
        // player between cover samples.
        this.currentLockFocus = this.currentCover.blocksLineOfSight()
                ? this.currentCover.hitLocation()
                : new Vec3(target.m_20185_(), target.m_20186_() + 0.12D, target.m_20189_());
        // Jamming of 0.25 or more during search or lock reports the jammer to the heat manager and
        // shows a hit effect. This happens at most once every 48 ticks, and the effect intensity
        // is 0.65 plus the jammer strength.
        if (this.currentCountermeasures.jammerStrength() >= 0.25F
                && (this.state.phase.isSearchPhase() || this.state.phase.isLockPhase())
                && intervalElapsed(now, this.lastJammerEvent, 48L)) {
            this.lastJammerEvent = now;
            NemesisSectorHeatManager.INSTANCE.markJammerActive(target, this.currentCountermeasures.jammerStrength());
            sendVisualEvent(server, NemesisVisualEventType.JAMMER_HIT,
                    0.65F + this.currentCountermeasures.jammerStrength(), this.currentCountermeasures.jammerPosition());
        }
        // Sheltering behind reinforced concrete during search or lock triggers the
        // reinforced_cover grant attempt, repeated at most every 80 ticks.
        if (this.currentCover.reinforcedConcrete()
                && intervalElapsed(now, this.lastCoverFeedback, 80L)
                && (this.state.phase.isSearchPhase() || this.state.phase.isLockPhase())) {
            this.lastCoverFeedback = now;
            NemesisAdvancementManager.grant(target, "reinforced_cover");
        }
    }

    /**
     * Light is enabled only while detected and in a lock phase or RETRACT, with a finite focus.
     * The m_82556_ check against 1.0E-8 excludes a focus at the origin, which is the value the
     * reset paths store.
     */
    private void updateSpotlightLighting(MinecraftServer server, long now) {
        boolean enabled = this.state != null
                && this.state.detected
                && (this.state.phase.isLockPhase()
                || this.state.phase == NemesisOrbitPhase.RETRACT && this.state.detected)
                && this.currentLockFocus != null
                && Double.isFinite(this.currentLockFocus.f_82479_)
                && Double.isFinite(this.currentLockFocus.f_82480_)
                && Double.isFinite(this.currentLockFocus.f_82481_)
                && this.currentLockFocus.m_82556_() > 1.0E-8D;
        // Strength by phase: ACQUIRED 0.78, LOCK 0.95, AUTHORIZATION and INTERDICTION 1.20,
        // RETRACT 0.55, and 0 for every other phase.
        float strength = switch (this.state == null ? NemesisOrbitPhase.HOME : this.state.phase) {
            case ACQUIRED -> 0.78F;
            case LOCK -> 0.95F;
            case AUTHORIZATION, INTERDICTION -> 1.20F;
            case RETRACT -> 0.55F;
            default -> 0.0F;
        };
        // Called every tick even when disabled, passing the sequence id, so the lighting manager
        // gets the chance to remove lights as soon as conditions lapse.
        NemesisSpotlightLightingManager.INSTANCE.update(server, this.state == null ? 0L : this.state.sequenceId,
                enabled, this.currentLockFocus, strength, now);
    }

    /**
     * Keeps retrying the interdiction bridge during INTERDICTION until it is acknowledged for this
     * sequence. After BRIDGE_MAX_ATTEMPTS it logs the failure once and stops retrying. Attempts
     * are spaced by BRIDGE_RETRY_INTERVAL_TICKS.
     */
    private void maintainInterdictionBridge(MinecraftServer server, long now) {
        if (this.state == null || this.state.phase != NemesisOrbitPhase.INTERDICTION || NIL_UUID.equals(this.state.targetUuid)) {
            return;
        }
        ServerPlayer target = server.m_6846_().m_11259_(this.state.targetUuid);
        if (target == null) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        // An acknowledgement, whether from a successful command or from the other side's queue
        // keys, ends retries for this sequence and re-arms the failure log.
        if (bridgeAcknowledged(data, this.state.sequenceId)) {
            this.bridgeFailureNotified = false;
            return;
        }
        if (this.bridgeAttempts >= BRIDGE_MAX_ATTEMPTS) {
            if (!this.bridgeFailureNotified) {
                this.bridgeFailureNotified = true;
                LOGGER.error(
                        "[FFBOX_NEMESIS] KubeJS payload bridge failed after {} attempts for target={} sequence={} lastResult={}",
                        this.bridgeAttempts,
                        target.m_36316_().getName(),
                        this.state.sequenceId,
                        data.m_128451_(NBT_BRIDGE_LAST_RESULT)
                );
            }
            return;
        }
        if (!intervalElapsed(now, this.lastBridgeAttempt, BRIDGE_RETRY_INTERVAL_TICKS)) {
            return;
        }
        invokeKubeJsInterdictionBridge(server, target, now);
    }

    /**
     * Runs the bridge command as a source built from the target through m_81325_(4), passing
     * player name and sequence id. If the command returns 0 or less, it tries once more without
     * the sequence argument. A thrown RuntimeException counts as result 0. Any result above 0
     * writes the acknowledgement for this sequence. Attempt count and time are stored before
     * running, so they are recorded even when the command fails.
     */
    private boolean invokeKubeJsInterdictionBridge(MinecraftServer server, ServerPlayer target, long now) {
        if (server == null || target == null) {
            return false;
        }
        this.lastBridgeAttempt = now;
        this.bridgeAttempts += 1;
        CompoundTag data = target.getPersistentData();
        data.m_128356_(NBT_BRIDGE_LAST_ATTEMPT, now);
        data.m_128405_(NBT_BRIDGE_ATTEMPTS, this.bridgeAttempts);
        String playerName = target.m_36316_().getName();
        long sequence = this.state == null ? 0L : this.state.sequenceId;
        String command = "ffw_nemesis_bridge_start " + playerName + " " + sequence;
        int result = 0;
        try {
            CommandSourceStack source = target.m_20203_().m_81325_(4);
            LOGGER.info(
                    "[FFBOX_NEMESIS] Invoking KubeJS payload bridge target={} sequence={} attempt={} command='{}'",
                    playerName,
                    this.state == null ? -1L : this.state.sequenceId,
                    this.bridgeAttempts,
                    command
            );
            result = server.m_129892_().m_230957_(source, command);
            if (result <= 0) {
                result = server.m_129892_().m_230957_(source, "ffw_nemesis_bridge_start " + playerName);
            }
        } catch (RuntimeException ex) {
            LOGGER.error(
                    "[FFBOX_NEMESIS] KubeJS payload bridge command threw for target={} sequence={} attempt={}",
                    playerName,
                    this.state == null ? -1L : this.state.sequenceId,
                    this.bridgeAttempts,
                    ex
            );
            result = 0;
        }
        // The last result is stored on every attempt, success or not, so bridgeDebug can show why
        // retries continue.
        data.m_128405_(NBT_BRIDGE_LAST_RESULT, result);
        if (result > 0) {
            data.m_128405_(NBT_BRIDGE_ACK, 1);
            data.m_128356_(NBT_BRIDGE_ACK_SEQUENCE, sequence);
            data.m_128405_(NBT_BRIDGE_ATTEMPTS, this.bridgeAttempts);
            this.bridgeFailureNotified = false;
            LOGGER.info(
                    "[FFBOX_NEMESIS] payload bridge accepted target={} sequence={} attempt={} result={}",
                    playerName,
                    sequence,
                    this.bridgeAttempts,
                    result
            );
        }
        LOGGER.info(
                "[FFBOX_NEMESIS] KubeJS payload bridge result target={} sequence={} attempt={} result={} ack={} ackSeq={}",
                playerName,
                this.state == null ? -1L : this.state.sequenceId,
                this.bridgeAttempts,
                result,
                data.m_128451_(NBT_BRIDGE_ACK),
                data.m_128454_(NBT_BRIDGE_ACK_SEQUENCE)
        );
        return result > 0;
    }

    /**
     * Acknowledged means either this class's ack key is 1 for exactly this sequence, or the other
     * side's queue keys show it took this sequence. A sequence of 0 or less never counts.
     */
    private static boolean bridgeAcknowledged(CompoundTag data, long sequence) {
        return data != null && sequence > 0L
                && ((data.m_128451_(NBT_BRIDGE_ACK) == 1 && data.m_128454_(NBT_BRIDGE_ACK_SEQUENCE) == sequence)
                || bridgeQueueActive(data, sequence));
    }

    /**
     * True when the ffw_ keys name this sequence as started and either mark it queued or set the
     * sequence type to detected_interdiction.
     */
    private static boolean bridgeQueueActive(CompoundTag data, long sequence) {
        if (data == null || sequence <= 0L) {
            return false;
        }
        long startedSequence = data.m_128454_("ffw_interdictionStartedSequence");
        boolean queued = data.m_128451_("ffw_detectedInterdictionQueued") == 1;
        boolean activeType = "detected_interdiction".equals(data.m_128461_("ffw_seqType"));
        return startedSequence == sequence && (queued || activeType);
    }

    /**
     * Sends the artillery test command for the player by name and returns its result. Failures and
     * an active planetary annihilation return 0.
     */
    public synchronized int testArtilleryBridge(MinecraftServer server, ServerPlayer target) {
        if (server == null || target == null) {
            return 0;
        }
        if (NemesisPlanetaryAnnihilationManager.INSTANCE.isActive(server)) {
            return 0;
        }
        String command = "ffw_nemesis_test_artillery " + target.m_36316_().getName();
        try {
            int result = server.m_129892_().m_230957_(target.m_20203_().m_81325_(4), command);
            LOGGER.info("[FFBOX_NEMESIS] Artillery bridge test target={} result={}", target.m_36316_().getName(), result);
            return result;
        } catch (RuntimeException ex) {
            LOGGER.error("[FFBOX_NEMESIS] Artillery bridge test failed for target={}", target.m_36316_().getName(), ex);
            return 0;
        }
    }

    /**
     * Scores search contact for one tick. Non-lethal states are skipped, lock phases go to
     * maintainLock, and only undetected search phases are scored. The beams' distances to the
     * target become a raw gain that cover and jamming reduce. The new score then picks TRACE,
     * ACQUIRED or REACQUIRE.
     */
    private void updateContactAndLock(MinecraftServer server, long now) {
        if (this.state == null || this.state.nonLethal) {
            return;
        }
        if (this.state.phase.isLockPhase()) {
            maintainLock(server, now);
            return;
        }
        if (!this.state.phase.isSearchPhase() || this.state.detected) {
            return;
        }
        ServerPlayer target = server.m_6846_().m_11259_(this.state.targetUuid);
        // An offline target, a target out of the overworld, or one more than 1250 blocks away
        // bleeds contact by 0.45 per tick. In TRACE this can end the trace.
        if (target == null || !isOverworld(target)) {
            decayContact(server, now, 0.45F);
            return;
        }
        double regionDistance = horizontalDistance(target.m_20185_(), target.m_20189_(), this.state.targetX, this.state.targetZ);
        if (regionDistance > TARGET_REGION_RADIUS) {
            decayContact(server, now, 0.45F);
            return;
        }
        long areaSearchAge = Math.max(0L, now - this.state.phaseStartGameTime);
        // Under extermination, an area search lasting 120 ticks in a designation phase becomes a
        // siege, whether or not any beam has found the target.
        if (isExterminationSequence(server)
                && isExterminationDesignationPhase(this.state.phase)
                && areaSearchAge >= EXTERMINATION_AREA_DESIGNATION_TICKS) {
            beginExterminationAreaSiege(server, now, target, "area_dwell");
            return;
        }
        float jammer = this.currentCountermeasures.jammerStrength();
        float decoy = this.currentCountermeasures.decoyStrength();
        float cover = this.currentCover.strength();
        // A present decoy builds decoy contact by 0.36 + 0.48 × strength per tick. Example:
        // strength 1.0 adds 0.84, so 18 is reached after 22 ticks (21 × 0.84 = 17.64). The lock is
        // diverted to the decoy only while real contact is below 11.
        if (decoy > 0.01F && this.state.phase != NemesisOrbitPhase.JAMMED) {
            this.decoyContactScore = Math.min(40.0F, this.decoyContactScore + 0.36F + decoy * 0.48F);
            if (this.decoyContactScore >= DECOY_LOCK_THRESHOLD && this.state.contactScore < 11.0F) {
                beginDecoyLock(server, now);
                return;
            }
        } else {
            this.decoyContactScore = Math.max(0.0F, this.decoyContactScore - 0.30F);
        }
        // High jamming interrupts searching. REACQUIRE is exempt, so the last-known-area search is
        // not interrupted by the same jammer.
        if (jammer >= JAMMER_PHASE_THRESHOLD && this.state.phase != NemesisOrbitPhase.JAMMED
                && this.state.phase != NemesisOrbitPhase.REACQUIRE) {
            beginJammed(server, now);
            return;
        }
        // JAMMED ends early once jamming falls below 0.18, resuming SWEEP.
        if (this.state.phase == NemesisOrbitPhase.JAMMED && jammer < 0.18F) {
            resumeSweep(server, now);
            return;
        }
        double age = Math.max(0.0D, now - this.state.phaseStartGameTime);
        double progress = NemesisPresentationMath.phaseProgress(this.state.phaseStartGameTime, this.state.durationTicks, now);
        // Intercept windows come from the sequence id and phase age. Entering a new cycle reports
        // the intercept start and pulses at the target. Leaving the window without
        // interceptContact reports a dodge. activeInterceptCycle holds the open cycle so each
        // transition is reported once.
        boolean interceptWarning = this.state.phase == NemesisOrbitPhase.SWEEP
                && NemesisPresentationMath.isInterceptWarningWindow(this.state.sequenceId, age);
        boolean interceptWindow = this.state.phase == NemesisOrbitPhase.SWEEP
                && NemesisPresentationMath.isInterceptWindow(this.state.sequenceId, age);
        long interceptCycle = NemesisPresentationMath.interceptCycle(age);
        if (interceptWarning || interceptWindow) {
            if (activeInterceptCycle != interceptCycle) {
                activeInterceptCycle = interceptCycle;
                interceptContact = false;
                NemesisSectorHeatManager.INSTANCE.markInterceptStarted(target);
                sendVisualEvent(server, NemesisVisualEventType.SCAN_PULSE, 1.25F,
                        new Vec3(target.m_20185_(), target.m_20186_(), target.m_20189_()));
            }
        } else if (activeInterceptCycle != Long.MIN_VALUE) {
            if (!interceptContact) {
                NemesisSectorHeatManager.INSTANCE.markInterceptDodged(target);
            }
            activeInterceptCycle = Long.MIN_VALUE;
            interceptContact = false;
        }
        Vec3 stationPosition = this.state.currentPosition(now);
        Vec3 targetPoint = new Vec3(target.m_20185_(), target.m_20186_() + 0.9D, target.m_20189_());
        // Each active search beam's footprint is wobbled by jamming and pulled toward a decoy. The
        // closest distance from the target to any station-to-footprint line is kept as
        // minimumBeamDistance.
        int activeSearchBeams = NemesisPresentationMath.activeSearchBeamCount(this.state.phase, age, this.state.sectorIndex, this.state.sectorCount);
        double minimumBeamDistance = Double.POSITIVE_INFINITY;
        for (int index = 0; index < activeSearchBeams; index++) {
            Vec3 footprint = NemesisPresentationMath.searchBeamTargetWorldPosition(this.state.phase, index, this.state.sequenceId,
                    age, progress, this.state.targetX, this.state.targetZ, this.state.sampledSurfaceY,
                    this.state.scanCenterX, this.state.scanCenterZ, this.state.scanSurfaceY, this.state.sectorIndex);
            footprint = NemesisPresentationMath.applyJammerWobble(footprint, index, age, jammer);
            if (decoy > 0.01F) {
                // Beam 0 is pulled much harder than the rest. Example: decoy 0.5 moves beam 0 by a
                // pull of 0.45 toward the decoy position and the other beams by 0.16, blending
                // footprint × (1 − pull) with decoy × pull.
                double pull = decoy * (index == 0 ? 0.90D : 0.32D);
                Vec3 decoyPos = this.currentCountermeasures.decoyPosition();
                footprint = footprint.m_82490_(1.0D - pull).m_82549_(decoyPos.m_82490_(pull));
            }
            minimumBeamDistance = Math.min(minimumBeamDistance, distanceToSegment(stationPosition, footprint, targetPoint));
        }
        Vec3 main = NemesisPresentationMath.mainScanTargetWorldPosition(this.state.phase, this.state.sequenceId,
                age, this.state.targetX, this.state.targetZ, this.state.sampledSurfaceY,
                this.state.scanCenterX, this.state.scanCenterZ, this.state.scanSurfaceY, this.state.sectorIndex);
        // The main scan uses wobble index 7 so its jitter differs from the search beams' indices.
        main = NemesisPresentationMath.applyJammerWobble(main, 7, age, jammer);
        double mainDistance = distanceToSegment(stationPosition, main, targetPoint);
        // Takes the better of the main-beam and search-beam bands from contactDelta. A target more
        // than 58 blocks from the main beam and more than 44 from every search beam yields −0.22.
        float rawDelta = contactDelta(mainDistance, minimumBeamDistance);
        // Any positive raw gain during an intercept window counts as contact, so that cycle is not
        // reported as dodged.
        if (interceptWindow && rawDelta > 0.0F) {
            interceptContact = true;
        }
        // For a gain, visibility (1 − cover) and jamming (1 − 0.92 × jammer, at least 0.04) scale
        // it. Example: raw 0.4, cover 0.5, jammer 0.2 gives 0.4 × 0.5 × 0.816 ≈ 0.163. Cover of
        // 0.985 or more forces −1.6, and cover of 0.70 or more subtracts another 0.45. For a loss,
        // cover and jamming deepen it: raw −0.22 with the same cover and jammer gives −0.22 − 0.36
        // − 0.072 = −0.652.
        float visibility = Math.max(0.0F, 1.0F - cover);
        float jammerMultiplier = Math.max(0.04F, 1.0F - jammer * 0.92F);
        float delta;
        if (rawDelta > 0.0F) {
            delta = rawDelta * visibility * jammerMultiplier;
            if (cover >= 0.985F) {
                delta = -1.6F;
            } else if (cover >= 0.70F) {
                delta -= 0.45F;
            }
        } else {
            delta = rawDelta - cover * 0.72F - jammer * 0.36F;
        }
        // The score is held between 0 and 40 by Mth.m_14036_ before it replaces the state's
        // contact.
        float updated = Mth.m_14036_(this.state.contactScore + delta, 0.0F, 40.0F);
        this.state = this.state.withContact(updated);
        // In TRACE, 27 or more promotes to ACQUIRED only after a minimum trace age of 50 ticks
        // scaled by speed. At 4.5 or below the trace is lost.
        if (this.state.phase == NemesisOrbitPhase.TRACE) {
            long traceAge = Math.max(0L, now - this.state.phaseStartGameTime);
            int minimumAcquireAge = NemesisPresentationMath.scaledDuration(50, this.state.speedMultiplier);
            if (updated >= 27.0F && traceAge >= minimumAcquireAge) {
                beginAcquired(server, now);
            } else if (updated <= TRACE_LOST_SCORE) {
                beginReacquire(server, now, false, true);
            }
        } else if (updated >= 11.0F) {
            if (this.graceConsumed) {
                beginAcquired(server, now);
            } else {
                enterTrace(server, now);
            }
        }
    }

    /**
     * Under extermination the lock can never be lost: lost ticks stay 0 and the focus tracks the
     * cover hit. Otherwise lost ticks grow by 3 while the target is unreachable, by 5 or 3 when
     * strongly blocked (reinforced concrete gives 5), and by 1 when partly blocked, and fall by 3
     * when exposed. In LOCK with authorization, the cue fires during the last 20 ticks, scaled by
     * speed.
     */
    private void maintainLock(MinecraftServer server, long now) {
        ServerPlayer target = server.m_6846_().m_11259_(this.state.targetUuid);
        if (isExterminationSequence(server)) {
            this.lockLostTicks = 0;
            if (target != null && isOverworld(target)
                    && this.currentCover != null
                    && this.currentCover.blocksLineOfSight()) {
                this.currentLockFocus = this.currentCover.hitLocation();
            }
            if (this.state.phase == NemesisOrbitPhase.LOCK && this.interdictionAuthorized) {
                int authorizationLead = NemesisPresentationMath.scaledDuration(20, this.state.speedMultiplier);
                long phaseAge = Math.max(0L, now - this.state.phaseStartGameTime);
                // Example: LOCK lasting 180 ticks at speed 1, with a lead of 20, would fire the
                // cue once phase age reaches 160. The exact lead depends on scaledDuration.
                if (phaseAge >= Math.max(0, this.state.durationTicks - authorizationLead)) {
                    emitAuthorizationCue(server);
                }
            }
            return;
        }
        if (target == null || !isOverworld(target)) {
            this.lockLostTicks += 3;
        } else {
            float cover = this.currentCover.strength();
            float jammer = this.currentCountermeasures.jammerStrength();
            // The thresholds leave a middle band (cover 0.42 to 0.80, or jamming 0.45 to 0.68)
            // where pressure still creeps up by 1 per tick.
            boolean stronglyBlocked = cover >= 0.80F || jammer >= 0.68F;
            boolean exposed = cover < 0.42F && jammer < 0.45F;
            if (stronglyBlocked) {
                this.lockLostTicks += this.currentCover.reinforcedConcrete() ? 5 : 3;
            } else if (exposed) {
                this.lockLostTicks = Math.max(0, this.lockLostTicks - 3);
            } else {
                this.lockLostTicks += 1;
            }
        }
        if (this.lockLostTicks >= LOCK_LOST_THRESHOLD_TICKS) {
            beginReacquire(server, now, true, true);
        } else if (this.state.phase == NemesisOrbitPhase.LOCK && this.interdictionAuthorized) {
            int authorizationLead = NemesisPresentationMath.scaledDuration(20, this.state.speedMultiplier);
            long phaseAge = Math.max(0L, now - this.state.phaseStartGameTime);
            if (phaseAge >= Math.max(0, this.state.durationTicks - authorizationLead)) {
                emitAuthorizationCue(server);
            }
        }
    }

    /**
     * Does nothing at zero, so no new state is built while there is no contact to lose. Example:
     * contact 4.8 minus 0.45 gives 4.35, which ends a TRACE.
     */
    private void decayContact(MinecraftServer server, long now, float amount) {
        if (this.state.contactScore <= 0.0F) {
            return;
        }
        float updated = Math.max(0.0F, this.state.contactScore - amount);
        this.state = this.state.withContact(updated);
        if (this.state.phase == NemesisOrbitPhase.TRACE && updated <= TRACE_LOST_SCORE) {
            beginReacquire(server, now, false, true);
        }
    }

    /**
     * Moves to the next phase once phase age reaches durationTicks. States with a duration of 0 or
     * less never advance here. Each case calls a begin method that builds the next state, so only
     * one transition happens per tick.
     */
    private void advance(MinecraftServer server, long now) {
        if (this.state == null || this.state.durationTicks <= 0 || now - this.state.phaseStartGameTime < this.state.durationTicks) {
            return;
        }
        switch (this.state.phase) {
            case AWAKENING -> beginDeorbit(server, now);
            case DEORBIT -> beginApproach(server, now);
            case APPROACH -> {
                // AWAKENING and GLOBAL_SWEEP arrive at sector 0 and work through the sectors.
                // Every other kind goes straight to PING over the target.
                if (usesSectorSearchRoute(this.state.sequenceKind)) {
                    beginSectorSearch(server, now, 0);
                } else {
                    beginPing(server, now);
                }
            }
            case SECTOR_SEARCH -> {
                // Example with 5 sectors: after searching sector 3, next is 4, so a retract and
                // transfer follow. After sector 4, next is 5 and not below 5, so PING starts.
                int next = this.state.sectorIndex + 1;
                if (next < this.state.sectorCount) {
                    beginRetractToSector(server, now, next);
                } else {
                    beginPing(server, now);
                }
            }
            case SECTOR_TRANSFER -> beginSectorSearch(server, now, this.state.sectorIndex);
            case PING -> {
                // A PING_PASS only pings and then withdraws, without sweeping.
                if (this.state.sequenceKind == NemesisSequenceKind.PING_PASS) {
                    beginRetract(server, now, RetractDestination.EGRESS, -1);
                } else {
                    beginSweep(server, now);
                }
            }
            case SWEEP -> {
                if (isExterminationSequence(server)) {
                    beginExterminationAreaSiege(server, now, server.m_6846_().m_11259_(this.state.targetUuid), "sweep_complete");
                } else {
                    beginReacquire(server, now, false, false);
                }
            }
            // When TRACE simply runs out of time, contact of 27 acquires regardless of the minimum
            // trace age, and anything less counts as a lost trace.
            case TRACE -> {
                if (this.state.contactScore >= 27.0F) {
                    beginAcquired(server, now);
                } else {
                    beginReacquire(server, now, false, true);
                }
            }
            case REACQUIRE -> {
                if (this.state.contactScore >= 27.0F) {
                    beginAcquired(server, now);
                } else if (isExterminationSequence(server)) {
                    beginExterminationAreaSiege(server, now, server.m_6846_().m_11259_(this.state.targetUuid), "reacquire_complete");
                } else if (this.reacquireCycle < MAX_REACQUIRE_CYCLES) {
                    beginReacquire(server, now, false, false);
                } else {
                    announceFinalSearchLost(server);
                    beginRetract(server, now, RetractDestination.EGRESS, -1);
                }
            }
            // At the end of JAMMED, weak jamming leads to another REACQUIRE, while continued
            // strong jamming makes the station give up and leave.
            case JAMMED -> {
                if (this.currentCountermeasures.jammerStrength() < 0.18F) {
                    beginReacquire(server, now, false, false);
                } else {
                    beginRetract(server, now, RetractDestination.EGRESS, -1);
                }
            }
            case DECOY_LOCK -> beginReacquire(server, now, false, false);
            case INTERDICTION -> beginRetract(server, now, RetractDestination.EGRESS, -1);
            case AUTHORIZATION -> beginInterdiction(server, now);
            case LOCK -> {
                // An unauthorized LOCK that times out counts as a lost lock (fromLock=true) and
                // goes back to searching. INTERDICTION-kind sequences proceed even without
                // authorization.
                if (this.interdictionAuthorized || this.state.sequenceKind == NemesisSequenceKind.INTERDICTION) {
                    beginInterdiction(server, now);
                } else {
                    beginReacquire(server, now, true, true);
                }
            }
            case ACQUIRED -> beginLock(server, now);
            case RETRACT -> finishRetract(server, now);
            case EGRESS -> beginReturn(server, now);
            case RETURN -> finishHome(server, now);
            default -> {
            }
        }
    }

    /**
     * Reached only from AWAKENING. The descent path is seeded with the state's pathSeed, and
     * contact is reset.
     */
    private void beginDeorbit(MinecraftServer server, long now) {
        Vec3 start = this.state.currentPosition(now);
        NemesisPresentationMath.Path path = NemesisPresentationMath.deorbitPath(start, this.state.targetX, this.state.targetZ, this.state.sampledSurfaceY, this.state.pathSeed);
        this.state = this.state.withPath(NemesisOrbitPhase.DEORBIT, path, now,
                NemesisPresentationMath.deorbitDurationTicks(path.start(), path.end(), this.state.speedMultiplier), false).withContact(0.0F);
        sendVisualEvent(server, NemesisVisualEventType.THRUSTER, 0.85F);
        broadcast(server, true);
    }

    /**
     * Re-snapshots the target, or keeps the old snapshot when the target is offline, before
     * building the approach. The station heads for sector 0 on the sector route and for the target
     * otherwise, over 460 ticks scaled by speed.
     */
    private void beginApproach(MinecraftServer server, long now) {
        Vec3 start = this.state.currentPosition(now);
        TargetSnapshot refreshed = refreshTarget(server, this.state);
        int sector;
        double centerX;
        double centerZ;
        NemesisPresentationMath.Path path;
        if (usesSectorSearchRoute(this.state.sequenceKind)) {
            sector = 0;
            Vec3 center = NemesisPresentationMath.sectorCenter(refreshed.x, refreshed.z, refreshed.surfaceY, this.state.pathSeed, sector);
            centerX = center.f_82479_;
            centerZ = center.f_82481_;
            path = NemesisPresentationMath.approachToSectorPath(start, refreshed.x, refreshed.z, refreshed.surfaceY, this.state.pathSeed);
        } else {
            sector = 4;
            centerX = refreshed.x;
            centerZ = refreshed.z;
            path = NemesisPresentationMath.approachPath(start, refreshed.x, refreshed.z, refreshed.surfaceY, this.state.pathSeed);
        }
        this.state = this.state.withTarget(refreshed).withScanContext(centerX, centerZ, refreshed.surfaceY, sector, 5)
                .withPath(NemesisOrbitPhase.APPROACH, path, now,
                        NemesisPresentationMath.scaledDuration(460, this.state.speedMultiplier), false)
                .withContact(0.0F);
        broadcast(server, true);
    }

    /**
     * The requested sector passes through Mth.m_14045_ with bounds 0 and 4. Outer sectors (0 to 3)
     * search for 260 ticks and are non-lethal, so contact never builds there. The local sector 4
     * searches for 400 ticks and can detect.
     */
    private void beginSectorSearch(MinecraftServer server, long now, int requestedSector) {
        int sector = Mth.m_14045_(requestedSector, 0, 4);
        Vec3 center = NemesisPresentationMath.sectorCenter(this.state.targetX, this.state.targetZ, this.state.sampledSurfaceY, this.state.pathSeed, sector);
        Vec3 anchor = NemesisPresentationMath.sectorAnchor(this.state.targetX, this.state.targetZ, this.state.sampledSurfaceY, this.state.pathSeed, sector);
        boolean localSector = sector >= 4;
        int searchDuration = localSector ? 400 : 260;
        this.state = this.state.withScanContext(center.f_82479_, center.f_82481_, this.state.sampledSurfaceY, sector, 5)
                .withStationary(NemesisOrbitPhase.SECTOR_SEARCH, anchor, now,
                        NemesisPresentationMath.scaledDuration(searchDuration, this.state.speedMultiplier), false)
                .withContact(0.0F)
                .withNonLethal(!localSector);
        // The heat manager is told about a sector pulse on every sector search start, not only the
        // first.
        NemesisSectorHeatManager.INSTANCE.markFirstSectorPulse(server);
        sendVisualEvent(server, NemesisVisualEventType.SECTOR_PING, 4.0F, center);
        broadcast(server, true);
    }

    private void beginRetractToSector(MinecraftServer server, long now, int nextSector) {
        beginRetract(server, now, RetractDestination.SECTOR_TRANSFER, nextSector);
    }

    /**
     * Returns at once when already retracting, so repeated calls do not restart the retract timer
     * or change its destination. The detected flag is kept, so the spotlight stays on at reduced
     * strength during the 72-tick retract.
     */
    private void beginRetract(MinecraftServer server, long now, RetractDestination destination, int nextSector) {
        if (this.state.phase == NemesisOrbitPhase.RETRACT) {
            return;
        }
        NemesisSpotlightLightingManager.INSTANCE.clear(server);
        this.retractDestination = destination;
        this.pendingSectorIndex = nextSector;
        Vec3 anchor = this.state.currentPosition(now);
        this.state = this.state.withStationary(NemesisOrbitPhase.RETRACT, anchor, now,
                NemesisPresentationMath.scaledDuration(72, this.state.speedMultiplier),
                this.state.detected);
        broadcast(server, true);
    }

    /**
     * Consumes the destination set by beginRetract: a pending sector leads to a transfer, anything
     * else to egress.
     */
    private void finishRetract(MinecraftServer server, long now) {
        if (this.retractDestination == RetractDestination.SECTOR_TRANSFER && this.pendingSectorIndex >= 0) {
            beginSectorTransfer(server, now, this.pendingSectorIndex);
            return;
        }
        beginEgress(server, now);
    }

    /**
     * Flies to the next sector and clears the retract destination, so a later RETRACT defaults to
     * egress. When the transfer ends, advance starts SECTOR_SEARCH at the sector stored here.
     */
    private void beginSectorTransfer(MinecraftServer server, long now, int destinationSector) {
        int sector = Mth.m_14045_(destinationSector, 0, 4);
        Vec3 start = this.state.currentPosition(now);
        Vec3 center = NemesisPresentationMath.sectorCenter(this.state.targetX, this.state.targetZ, this.state.sampledSurfaceY, this.state.pathSeed, sector);
        NemesisPresentationMath.Path path = NemesisPresentationMath.sectorTransferPath(start, this.state.targetX, this.state.targetZ,
                this.state.sampledSurfaceY, this.state.pathSeed, sector);
        this.state = this.state.withScanContext(center.f_82479_, center.f_82481_, this.state.sampledSurfaceY, sector, 5)
                .withPath(NemesisOrbitPhase.SECTOR_TRANSFER, path, now,
                        NemesisPresentationMath.sectorTransferDurationTicks(path.start(), path.end(), this.state.speedMultiplier), false)
                .withContact(0.0F);
        this.retractDestination = RetractDestination.EGRESS;
        this.pendingSectorIndex = -1;
        sendVisualEvent(server, NemesisVisualEventType.THRUSTER, 0.52F);
        broadcast(server, true);
    }

    /**
     * On the sector route the station pings from where the last sector search left it; otherwise
     * it moves to the scan anchor over the target. Contact restarts at 0 and the sequence is
     * lethal from here on.
     */
    private void beginPing(MinecraftServer server, long now) {
        Vec3 anchor = usesSectorSearchRoute(this.state.sequenceKind)
                ? this.state.currentPosition(now)
                : NemesisPresentationMath.scanAnchor(this.state.targetX, this.state.targetZ, this.state.sampledSurfaceY);
        this.state = this.state.withScanContext(this.state.targetX, this.state.targetZ, this.state.sampledSurfaceY, 4, 5)
                .withStationary(NemesisOrbitPhase.PING, anchor, now,
                        NemesisPresentationMath.scaledDuration(160, this.state.speedMultiplier), false)
                .withContact(0.0F)
                .withNonLethal(false);
        sendVisualEvent(server, NemesisVisualEventType.SCAN_PULSE, 0.8F);
        broadcast(server, true);
    }

    /**
     * The sweep keeps whatever contact PING built and lasts 1320 ticks scaled by speed. Its scan
     * context centers on the target as sector 4 of 5.
     */
    private void beginSweep(MinecraftServer server, long now) {
        Vec3 anchor = this.state.currentPosition(now);
        this.state = this.state.withScanContext(this.state.targetX, this.state.targetZ, this.state.sampledSurfaceY, 4, 5)
                .withStationary(NemesisOrbitPhase.SWEEP, anchor, now,
                        NemesisPresentationMath.scaledDuration(1320, this.state.speedMultiplier), false)
                .withNonLethal(false);
        broadcast(server, true);
    }

    /**
     * Leaving JAMMED restarts a full-length SWEEP but keeps at most 6.05 contact, below the 11
     * needed for a trace.
     */
    private void resumeSweep(MinecraftServer server, long now) {
        Vec3 anchor = this.state.currentPosition(now);
        float retained = Math.min(this.state.contactScore, 6.05F);
        this.state = this.state.withStationary(NemesisOrbitPhase.SWEEP, anchor, now,
                        NemesisPresentationMath.scaledDuration(1320, this.state.speedMultiplier), false)
                .withContact(retained)
                .withNonLethal(false);
        broadcast(server, true);
    }

    /**
     * Skipped when already tracing or detected. Contact is raised to at least 11 so the trace does
     * not start below its own entry threshold. The trace lasts 60 ticks scaled by speed.
     */
    private void enterTrace(MinecraftServer server, long now) {
        if (this.state.phase == NemesisOrbitPhase.TRACE || this.state.detected) {
            return;
        }
        Vec3 anchor = this.state.currentPosition(now);
        float retained = Math.max(this.state.contactScore, 11.0F);
        this.state = this.state.withStationary(NemesisOrbitPhase.TRACE, anchor, now,
                        NemesisPresentationMath.scaledDuration(60, this.state.speedMultiplier), false)
                .withContact(retained)
                .withNonLethal(false);
        if (!this.traceAnnounced) {
            this.traceAnnounced = true;
            sendVisualEvent(server, NemesisVisualEventType.TRACE_FOUND, 1.0F,
                    new Vec3(this.state.targetX, this.state.sampledSurfaceY, this.state.targetZ));
        }
        broadcast(server, true);
    }

    /**
     * Contact is capped just under 7.15 and the state holds for 360 ticks scaled by speed. Leaving
     * depends on the jammer weakening or on the timeout in advance.
     */
    private void beginJammed(MinecraftServer server, long now) {
        ServerPlayer target = server.m_6846_().m_11259_(this.state.targetUuid);
        if (target != null) {
            NemesisSectorHeatManager.INSTANCE.markJammerActive(target, this.currentCountermeasures.jammerStrength());
        }
        Vec3 anchor = this.state.currentPosition(now);
        this.state = this.state.withStationary(NemesisOrbitPhase.JAMMED, anchor, now,
                        NemesisPresentationMath.scaledDuration(360, this.state.speedMultiplier), false)
                .withContact(Math.min(this.state.contactScore, 7.1499996F));
        sendVisualEvent(server, NemesisVisualEventType.JAMMER_HIT, 0.8F + this.currentCountermeasures.jammerStrength(),
                this.currentCountermeasures.jammerPosition());
        broadcast(server, true);
    }

    /**
     * The station commits to the decoy for 220 ticks with real contact reset to 0. If the target
     * is online, the decoy block at the decoy position is burned out and reported to the heat
     * manager, and the player is told the signature was accepted.
     */
    private void beginDecoyLock(MinecraftServer server, long now) {
        Vec3 anchor = this.state.currentPosition(now);
        Vec3 decoy = this.currentCountermeasures.decoyPosition();
        this.state = this.state.withStationary(NemesisOrbitPhase.DECOY_LOCK, anchor, now,
                        NemesisPresentationMath.scaledDuration(220, this.state.speedMultiplier), false)
                .withContact(0.0F);
        this.decoyContactScore = 0.0F;
        sendVisualEvent(server, NemesisVisualEventType.DECOY_LOCK, 1.0F, decoy);
        ServerPlayer target = server.m_6846_().m_11259_(this.state.targetUuid);
        if (target != null) {
            NemesisSectorHeatManager.INSTANCE.markSuppressed(target, false, true, this.currentCover);
            NemesisCountermeasureRegistry.burnOutDecoy(target.m_284548_(), BlockPos.m_274561_(decoy.f_82479_, decoy.f_82480_, decoy.f_82481_));
            NemesisSectorHeatManager.INSTANCE.markDecoyDestroyed(target);
            target.m_5661_(Component.m_237113_("FALSE SIGNATURE ACCEPTED \u2014 NEMESIS DIVERTED").m_130940_(ChatFormatting.AQUA), true);
        }
        broadcast(server, true);
    }

    /**
     * Clears every per-sequence signal for this player and stamps the new sequence id into the
     * pending, interdiction and lost keys. The ack sequence is set to -1 so no real sequence
     * matches a stale acknowledgement.
     */
    private static void prepareTargetBridge(ServerPlayer target, long sequenceId) {
        if (target == null) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        data.m_128405_(NBT_DETECTED_PENDING, 0);
        data.m_128356_(NBT_DETECTED_SEQUENCE, sequenceId);
        data.m_128405_(NBT_INTERDICTION_PENDING, 0);
        data.m_128356_(NBT_INTERDICTION_SEQUENCE, sequenceId);
        data.m_128405_(NBT_INTERDICTION_SERIAL, 0);
        data.m_128405_(NBT_TARGET_LOST_PENDING, 0);
        data.m_128356_(NBT_TARGET_LOST_SEQUENCE, sequenceId);
        data.m_128379_(NBT_INTERDICTION_AUTHORIZED, false);
        data.m_128405_(NBT_BRIDGE_ACK, 0);
        data.m_128356_(NBT_BRIDGE_ACK_SEQUENCE, -1L);
        data.m_128405_(NBT_BRIDGE_LAST_RESULT, 0);
        data.m_128356_(NBT_BRIDGE_LAST_ATTEMPT, 0L);
        data.m_128405_(NBT_BRIDGE_ATTEMPTS, 0);
    }

    /**
     * Marks the interdiction as pending for this sequence and serial, clears any target-lost flag
     * and acknowledgement, and updates heat and the extermination flag. It then resets the retry
     * state and makes the first bridge attempt right away instead of waiting for the tick loop.
     */
    private void markInterdictionStarted(MinecraftServer server) {
        ServerPlayer target = server.m_6846_().m_11259_(this.state.targetUuid);
        if (target == null) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        data.m_128405_(NBT_INTERDICTION_PENDING, 1);
        data.m_128356_(NBT_INTERDICTION_SEQUENCE, this.state.sequenceId);
        data.m_128405_(NBT_INTERDICTION_SERIAL, this.state.detectionSerial);
        data.m_128405_(NBT_TARGET_LOST_PENDING, 0);
        data.m_128379_(NBT_INTERDICTION_AUTHORIZED, true);
        data.m_128405_(NBT_BRIDGE_ACK, 0);
        data.m_128356_(NBT_BRIDGE_ACK_SEQUENCE, -1L);
        NemesisSectorHeatManager.INSTANCE.markInterdiction(target);
        this.sequenceReachedExterminate |= NemesisSectorHeatManager.INSTANCE.doctrineFor(target) == NemesisDoctrine.EXTERMINATE;
        this.bridgeAttempts = 0;
        this.bridgeFailureNotified = false;
        this.lastBridgeAttempt = Long.MIN_VALUE;
        invokeKubeJsInterdictionBridge(server, target, gameTime(server));
    }

    /**
     * Flags the loss for other code along with a last-known position. That position is the lock
     * focus when finite, otherwise the stored target point. Pending interdiction and authorization
     * are withdrawn.
     */
    private void markTargetLost(MinecraftServer server) {
        ServerPlayer target = server.m_6846_().m_11259_(this.state.targetUuid);
        if (target == null) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        data.m_128405_(NBT_TARGET_LOST_PENDING, 1);
        data.m_128356_(NBT_TARGET_LOST_SEQUENCE, this.state.sequenceId);
        Vec3 lastKnown = this.currentLockFocus != null
                && Double.isFinite(this.currentLockFocus.f_82479_)
                && Double.isFinite(this.currentLockFocus.f_82480_)
                && Double.isFinite(this.currentLockFocus.f_82481_)
                ? this.currentLockFocus
                : new Vec3(this.state.targetX, this.state.sampledSurfaceY, this.state.targetZ);
        data.m_128347_("ffbox_nemesis_last_known_x", lastKnown.f_82479_);
        data.m_128347_("ffbox_nemesis_last_known_y", lastKnown.f_82480_);
        data.m_128347_("ffbox_nemesis_last_known_z", lastKnown.f_82481_);
        data.m_128405_(NBT_INTERDICTION_PENDING, 0);
        data.m_128379_(NBT_INTERDICTION_AUTHORIZED, false);
    }

    /**
     * Under extermination, any loss after detection, authorization or a lock turns into an area
     * siege instead. Otherwise a loss after detection also marks the target lost, and losing a
     * lock consumes grace. The cycle count rises, lock state clears, and a 360-tick search centers
     * on the last known position. Contact keeps 5 after a lock and at most 7 otherwise, below the
     * trace threshold.
     */
    private void beginReacquire(MinecraftServer server, long now, boolean fromLock, boolean announceLoss) {
        if (isExterminationSequence(server) && (fromLock || this.state.detected || this.interdictionAuthorized)) {
            beginExterminationAreaSiege(server, now, server.m_6846_().m_11259_(this.state.targetUuid), "lock_occluded");
            return;
        }
        NemesisSpotlightLightingManager.INSTANCE.clear(server);
        Vec3 anchor = this.state.currentPosition(now);
        boolean suppressionRequested = fromLock || this.state.detected || this.interdictionAuthorized;
        if (suppressionRequested) {
            markTargetLost(server);
        }
        if (fromLock) {
            this.graceConsumed = true;
        }
        this.reacquireCycle += 1;
        this.lockLostTicks = 0;
        this.interdictionAuthorized = false;
        this.authorizationCueSent = false;
        float retained = fromLock ? 5.0F : Math.min(this.state.contactScore, 7.0F);
        Vec3 lastKnown = this.currentLockFocus != null
                && Double.isFinite(this.currentLockFocus.f_82479_)
                && Double.isFinite(this.currentLockFocus.f_82480_)
                && Double.isFinite(this.currentLockFocus.f_82481_)
                ? this.currentLockFocus
                : new Vec3(this.state.targetX, this.state.sampledSurfaceY, this.state.targetZ);
        this.state = this.state.withStationary(NemesisOrbitPhase.REACQUIRE, anchor, now,
                        NemesisPresentationMath.scaledDuration(360, this.state.speedMultiplier), false)
                .withScanContext(lastKnown.f_82479_, lastKnown.f_82481_, lastKnown.f_82480_, this.state.sectorIndex, this.state.sectorCount)
                .withContact(retained)
                .withNonLethal(false);
        LOGGER.info(
                "[FFBOX_NEMESIS_SEARCH] sentinel reacquire sequence={} cycle={} fromLock={} announceLoss={} lastKnown={},{},{} retainedContact={} interdictionSuppressionRequested={}",
                this.state.sequenceId,
                this.reacquireCycle,
                fromLock,
                announceLoss,
                fmt(lastKnown.f_82479_),
                fmt(lastKnown.f_82480_),
                fmt(lastKnown.f_82481_),
                fmt(retained),
                suppressionRequested
        );
        if (announceLoss) {
            announceSearchLoss(server, fromLock);
        }
        broadcast(server, true);
    }

    /**
     * Never interrupts AUTHORIZATION or INTERDICTION. It sets the extermination, grace and
     * authorization flags, aims at the cover hit, the live target or the stored target point, in
     * that order, and enters ACQUIRED at full contact.
     */
    private void beginExterminationAreaSiege(MinecraftServer server, long now, ServerPlayer target, String reason) {
        if (this.state == null
                || this.state.phase == NemesisOrbitPhase.INTERDICTION
                || this.state.phase == NemesisOrbitPhase.AUTHORIZATION) {
            return;
        }
        this.sequenceReachedExterminate = true;
        this.graceConsumed = true;
        this.interdictionAuthorized = true;
        this.lockLostTicks = 0;
        Vec3 focus = this.currentCover != null && this.currentCover.blocksLineOfSight()
                ? this.currentCover.hitLocation()
                : target != null && isOverworld(target)
                ? new Vec3(target.m_20185_(), target.m_20186_() + 0.15D, target.m_20189_())
                : new Vec3(this.state.targetX, this.state.sampledSurfaceY, this.state.targetZ);
        this.currentLockFocus = focus;
        this.state = this.state.withScanContext(focus.f_82479_, focus.f_82481_, focus.f_82480_, this.state.sectorIndex, this.state.sectorCount)
                .withContact(40.0F)
                .withNonLethal(false);
        LOGGER.warn(
                "[FFBOX_NEMESIS_EXTERMINATION] area siege designated sequence={} reason={} focus={},{},{} cover={} targetOnline={}",
                this.state.sequenceId,
                reason,
                fmt(focus.f_82479_),
                fmt(focus.f_82480_),
                fmt(focus.f_82481_),
                this.currentCover == null ? "unknown" : fmt(this.currentCover.strength()),
                target != null
        );
        beginAcquired(server, now);
        // Authorization is set again after beginAcquired because recordDetection, called inside
        // it, writes NBT_INTERDICTION_AUTHORIZED as false.
        this.interdictionAuthorized = true;
        if (target != null) {
            target.getPersistentData().m_128379_(NBT_INTERDICTION_AUTHORIZED, true);
        }
    }

    /**
     * The sticky flag wins. Otherwise it asks the heat manager for the live target's doctrine, so
     * an offline target reads as not exterminating.
     */
    private boolean isExterminationSequence(MinecraftServer server) {
        if (this.sequenceReachedExterminate) {
            return true;
        }
        if (server == null || this.state == null || NIL_UUID.equals(this.state.targetUuid)) {
            return false;
        }
        ServerPlayer target = server.m_6846_().m_11259_(this.state.targetUuid);
        return target != null
                && NemesisSectorHeatManager.INSTANCE.doctrineFor(target) == NemesisDoctrine.EXTERMINATE;
    }

    private static boolean isExterminationDesignationPhase(NemesisOrbitPhase phase) {
        return phase == NemesisOrbitPhase.PING
                || phase == NemesisOrbitPhase.SWEEP
                || phase == NemesisOrbitPhase.TRACE
                || phase == NemesisOrbitPhase.REACQUIRE
                || phase == NemesisOrbitPhase.JAMMED;
    }

    /**
     * Both branches consume grace, so the next time contact reaches 11 the station acquires
     * directly. A loss from a lock plays a stronger cue, reports suppression when a jammer, decoy
     * or reinforced concrete was involved, and says "TARGET LOST". A trace loss says "TRACE LOST".
     * Each message fires once per sequence.
     */
    private void announceSearchLoss(MinecraftServer server, boolean fromLock) {
        ServerPlayer target = server.m_6846_().m_11259_(this.state.targetUuid);
        Vec3 targetPosition = new Vec3(this.state.targetX, this.state.sampledSurfaceY, this.state.targetZ);
        if (fromLock) {
            this.graceConsumed = true;
            if (!this.targetLostAnnounced) {
                this.targetLostAnnounced = true;
                sendVisualEvent(server, NemesisVisualEventType.TARGET_LOST, 1.0F, targetPosition);
                if (target != null) {
                    NemesisSectorHeatManager.INSTANCE.markTraceLost(target, this.currentCover, true);
                    if (this.currentCountermeasures.jammerStrength() > 0.15F || this.currentCountermeasures.decoyStrength() > 0.01F || this.currentCover.reinforcedConcrete()) {
                        NemesisSectorHeatManager.INSTANCE.markSuppressed(target,
                                this.currentCountermeasures.jammerStrength() > 0.15F,
                                this.currentCountermeasures.decoyStrength() > 0.01F,
                                this.currentCover);
                    }
                    target.m_5661_(Component.m_237113_("TARGET LOST \u2014 SEARCH RESUMED").m_130940_(ChatFormatting.DARK_RED), true);
                }
            }
        } else {
            this.graceConsumed = true;
            if (!this.traceLostAnnounced) {
                this.traceLostAnnounced = true;
                sendVisualEvent(server, NemesisVisualEventType.TARGET_LOST, 0.65F, targetPosition);
                if (target != null) {
                    NemesisSectorHeatManager.INSTANCE.markTraceLost(target, this.currentCover, false);
                    target.m_5661_(Component.m_237113_("TRACE LOST").m_130940_(ChatFormatting.DARK_RED), true);
                }
            }
        }
    }

    /**
     * Shares targetLostAnnounced with announceSearchLoss, so after an earlier lock loss the final
     * message is not shown again.
     */
    private void announceFinalSearchLost(MinecraftServer server) {
        if (!this.targetLostAnnounced) {
            this.targetLostAnnounced = true;
            sendVisualEvent(server, NemesisVisualEventType.TARGET_LOST, 0.75F, new Vec3(this.state.targetX, this.state.sampledSurfaceY, this.state.targetZ));
            ServerPlayer target = server.m_6846_().m_11259_(this.state.targetUuid);
            if (target != null) {
                target.m_5661_(Component.m_237113_("SEARCH TERMINATED \u2014 TARGET LOST").m_130940_(ChatFormatting.DARK_RED), true);
            }
        }
    }

    /**
     * Skipped if already detected in ACQUIRED. It records a new detection, resets lock and
     * reacquire counters, and settles the station onto the lock anchor over 30 ticks scaled by
     * speed at full contact. Authorization is automatic for extermination and for AWAKENING,
     * GLOBAL_SWEEP, INTERDICTION and MANUAL kinds. Other kinds must be authorized by
     * escalateDetected before LOCK ends.
     */
    private void beginAcquired(MinecraftServer server, long now) {
        if (this.state.detected && this.state.phase == NemesisOrbitPhase.ACQUIRED) {
            return;
        }
        Vec3 start = this.state.currentPosition(now);
        Vec3 end = NemesisPresentationMath.lockAnchor(this.state.targetX, this.state.targetZ, this.state.sampledSurfaceY);
        int serial = recordDetection(server);
        this.lockLostTicks = 0;
        this.reacquireCycle = 0;
        this.graceConsumed = true;
        this.authorizationCueSent = false;
        this.interdictionAuthorized = this.sequenceReachedExterminate
                || this.state.sequenceKind == NemesisSequenceKind.AWAKENING
                || this.state.sequenceKind == NemesisSequenceKind.GLOBAL_SWEEP
                || this.state.sequenceKind == NemesisSequenceKind.INTERDICTION
                || this.state.sequenceKind == NemesisSequenceKind.MANUAL;
        NemesisPresentationMath.Path path = NemesisPresentationMath.settlePath(start, end);
        this.state = this.state.withPath(NemesisOrbitPhase.ACQUIRED, path, now,
                        NemesisPresentationMath.scaledDuration(30, this.state.speedMultiplier), true)
                .withContact(40.0F)
                .withDetectionSerial(serial)
                .withNonLethal(false);
        Vec3 target = this.currentCover.blocksLineOfSight()
                ? this.currentCover.hitLocation()
                : new Vec3(this.state.targetX, this.state.targetY, this.state.targetZ);
        ServerPlayer acquiredTarget = server.m_6846_().m_11259_(this.state.targetUuid);
        if (acquiredTarget != null) {
            NemesisSectorHeatManager.INSTANCE.markAcquired(acquiredTarget, this.currentCover);
        }
        sendVisualEvent(server, NemesisVisualEventType.LOCK_ACQUIRED, 1.0F, target);
        sendVisualEvent(server, NemesisVisualEventType.LOCK_CONVERGE, 1.0F,
                target);
        broadcast(server, true);
    }

    /**
     * Takes the next serial from saved data even if the target is offline. For an online target it
     * writes the detection keys, cover, jammer and position, clears authorization, pending and
     * lost flags, applies a 160-tick effect and shows "TARGET ACQUIRED".
     */
    private int recordDetection(MinecraftServer server) {
        NemesisOrbitSavedData saved = NemesisOrbitSavedData.get(server);
        int serial = saved.nextDetectionSerial();
        ServerPlayer target = server.m_6846_().m_11259_(this.state.targetUuid);
        if (target != null) {
            CompoundTag data = target.getPersistentData();
            data.m_128405_(NBT_DETECTED_PENDING, 1);
            data.m_128356_(NBT_DETECTED_SEQUENCE, this.state.sequenceId);
            data.m_128359_(NBT_DETECTED_KIND, this.state.sequenceKind.name());
            data.m_128405_(NBT_DETECTION_SERIAL, serial);
            data.m_128350_("ffbox_nemesis_detected_cover", this.currentCover.strength());
            data.m_128350_("ffbox_nemesis_detected_jammer", this.currentCountermeasures.jammerStrength());
            data.m_128347_("ffbox_nemesis_detected_x", target.m_20185_());
            data.m_128347_("ffbox_nemesis_detected_y", target.m_20186_());
            data.m_128347_("ffbox_nemesis_detected_z", target.m_20189_());
            data.m_128379_(NBT_INTERDICTION_AUTHORIZED, false);
            data.m_128405_(NBT_INTERDICTION_PENDING, 0);
            data.m_128405_(NBT_TARGET_LOST_PENDING, 0);
            target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 160, 0, false, false));
            target.m_5661_(Component.m_237113_("TARGET ACQUIRED").m_130944_(
                    new ChatFormatting[]{ChatFormatting.DARK_RED, ChatFormatting.BOLD}
            ), true);
        }
        return serial;
    }

    /**
     * The lock holds at the lock anchor for 180 ticks scaled by speed. Lost-tick pressure and the
     * authorization cue flag start fresh for it.
     */
    private void beginLock(MinecraftServer server, long now) {
        Vec3 anchor = NemesisPresentationMath.lockAnchor(this.state.targetX, this.state.targetZ, this.state.sampledSurfaceY);
        this.state = this.state.withStationary(NemesisOrbitPhase.LOCK, anchor, now,
                        NemesisPresentationMath.scaledDuration(180, this.state.speedMultiplier), true)
                .withNonLethal(false);
        this.lockLostTicks = 0;
        this.authorizationCueSent = false;
        sendVisualEvent(server, NemesisVisualEventType.LOCK_CONVERGE, 1.0F,
                this.currentCover.blocksLineOfSight()
                        ? this.currentCover.hitLocation()
                        : new Vec3(this.state.targetX, this.state.targetY, this.state.targetZ));
        broadcast(server, true);
    }

    private void beginAuthorization(MinecraftServer server, long now) {
        Vec3 anchor = NemesisPresentationMath.lockAnchor(this.state.targetX, this.state.targetZ, this.state.sampledSurfaceY);
        this.state = this.state.withStationary(NemesisOrbitPhase.AUTHORIZATION, anchor, now,
                        NemesisPresentationMath.scaledDuration(20, this.state.speedMultiplier), true)
                .withNonLethal(false);
        this.interdictionAuthorized = true;
        emitAuthorizationCue(server);
        broadcast(server, true);
    }

    /**
     * Fires once per lock. The flag is reset by beginAcquired, beginLock and beginReacquire, so a
     * re-lock can cue again.
     */
    private void emitAuthorizationCue(MinecraftServer server) {
        if (this.authorizationCueSent) {
            return;
        }
        this.authorizationCueSent = true;
        sendVisualEvent(server, NemesisVisualEventType.AUTHORIZATION, 1.0F, new Vec3(this.state.targetX, this.state.sampledSurfaceY, this.state.targetZ));
        ServerPlayer target = server.m_6846_().m_11259_(this.state.targetUuid);
        if (target != null) {
            target.getPersistentData().m_128379_(NBT_INTERDICTION_AUTHORIZED, true);
            target.m_5661_(Component.m_237113_("INTERDICTION AUTHORIZED").m_130944_(
                    new ChatFormatting[]{ChatFormatting.DARK_RED, ChatFormatting.BOLD}
            ), true);
        }
    }

    /**
     * Interdiction lasts 2200 ticks scaled by speed. The authorization cue goes out if it has not
     * already, and the bridge is started through markInterdictionStarted. When it ends, advance
     * retracts and egresses.
     */
    private void beginInterdiction(MinecraftServer server, long now) {
        Vec3 anchor = NemesisPresentationMath.lockAnchor(this.state.targetX, this.state.targetZ, this.state.sampledSurfaceY);
        this.state = this.state.withStationary(NemesisOrbitPhase.INTERDICTION, anchor, now,
                        NemesisPresentationMath.scaledDuration(2200, this.state.speedMultiplier), true)
                .withNonLethal(false);
        this.interdictionAuthorized = true;
        emitAuthorizationCue(server);
        markInterdictionStarted(server);
        sendVisualEvent(server, NemesisVisualEventType.MUZZLE_FLASH, 0.8F, new Vec3(this.state.targetX, this.state.sampledSurfaceY, this.state.targetZ));
        broadcast(server, true);
    }

    /**
     * Withdraws from any active phase. A detected or authorized target is marked lost unless an
     * interdiction is already under way. Scanning or locking phases retract first. Phases still in
     * transit (DEORBIT, APPROACH, SECTOR_TRANSFER, AWAKENING) head straight home, and the rest
     * egress.
     */
    private void beginEgressOrReturn(MinecraftServer server, long now) {
        if (this.state.phase == NemesisOrbitPhase.RETRACT) {
            return;
        }
        if ((this.state.detected || this.interdictionAuthorized) && this.state.phase != NemesisOrbitPhase.INTERDICTION) {
            markTargetLost(server);
        }
        if (this.state.phase.rendersScanner() || this.state.phase.locking()) {
            beginRetract(server, now, RetractDestination.EGRESS, -1);
        } else if (this.state.phase == NemesisOrbitPhase.DEORBIT
                || this.state.phase == NemesisOrbitPhase.APPROACH
                || this.state.phase == NemesisOrbitPhase.SECTOR_TRANSFER
                || this.state.phase == NemesisOrbitPhase.AWAKENING) {
            beginReturn(server, now);
        } else {
            beginEgress(server, now);
        }
    }

    /**
     * Leaves along an egress path over 360 ticks scaled by speed, and then advance starts RETURN.
     */
    private void beginEgress(MinecraftServer server, long now) {
        Vec3 start = this.state.currentPosition(now);
        NemesisPresentationMath.Path path = NemesisPresentationMath.egressPath(start, this.state.targetX, this.state.targetZ,
                this.state.sampledSurfaceY, this.state.pathSeed);
        this.state = this.state.withPath(NemesisOrbitPhase.EGRESS, path, now,
                        NemesisPresentationMath.scaledDuration(360, this.state.speedMultiplier), this.state.detected)
                .withContact(0.0F);
        resetRetractState();
        sendVisualEvent(server, NemesisVisualEventType.THRUSTER, 0.75F);
        broadcast(server, true);
    }

    /**
     * RETURN's duration comes from the distance between the path's ends and speed, and then
     * finishHome.
     */
    private void beginReturn(MinecraftServer server, long now) {
        Vec3 start = this.state.currentPosition(now);
        NemesisPresentationMath.Path path = NemesisPresentationMath.returnPath(start, this.state.pathSeed);
        this.state = this.state.withPath(NemesisOrbitPhase.RETURN, path, now,
                        NemesisPresentationMath.returnDurationTicks(path.start(), path.end(), this.state.speedMultiplier), this.state.detected)
                .withContact(0.0F);
        resetRetractState();
        broadcast(server, true);
    }

    /**
     * Clears authorization for the previous target and reports disengagement with the
     * extermination flag and last target block. It then creates a fresh HOME state with a new
     * sequence id.
     */
    private void finishHome(MinecraftServer server, long now) {
        NemesisSpotlightLightingManager.INSTANCE.clear(server);
        ServerPlayer previousTarget = this.state == null ? null : server.m_6846_().m_11259_(this.state.targetUuid);
        if (previousTarget != null) {
            previousTarget.getPersistentData().m_128379_(NBT_INTERDICTION_AUTHORIZED, false);
            NemesisSectorHeatManager.INSTANCE.markDisengaged(previousTarget, this.sequenceReachedExterminate,
                    BlockPos.m_274561_(this.state.targetX, this.state.sampledSurfaceY, this.state.targetZ));
        }
        int serial = NemesisOrbitSavedData.get(server).detectionSerial();
        this.state = PresentationState.home(now, this.nextSequenceId++, serial);
        resetTransientRuntime();
        broadcast(server, true);
    }

    /**
     * Non-forced calls skip when a packet already went out this tick. Forced calls always send, so
     * several phase changes in one tick each reach clients.
     */
    private void broadcast(MinecraftServer server, boolean force) {
        if (server == null || this.state == null) {
            return;
        }
        long now = gameTime(server);
        if (!force && now == this.lastBroadcast) {
            return;
        }
        this.lastBroadcast = now;
        NemesisOrbitStatePacket packet = packet(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (isOverworld(player)) {
                FFBoxNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
            }
        }
    }

    /**
     * Adds the target's doctrine tier. At LOCKDOWN tier or above it also names a secondary target;
     * otherwise the secondary defaults to the scan center just above the surface.
     */
    private NemesisOrbitStatePacket packet(MinecraftServer server) {
        int doctrineTier = 0;
        UUID secondaryUuid = NIL_UUID;
        Vec3 secondaryPosition = new Vec3(this.state.scanCenterX, this.state.scanSurfaceY + 1.05D, this.state.scanCenterZ);
        if (server != null && this.state != null && !NIL_UUID.equals(this.state.targetUuid)) {
            ServerPlayer primary = server.m_6846_().m_11259_(this.state.targetUuid);
            if (primary != null && isOverworld(primary)) {
                doctrineTier = NemesisSectorHeatManager.INSTANCE.doctrineFor(primary).threatTier();
                if (doctrineTier >= NemesisDoctrine.LOCKDOWN.threatTier()) {
                    SecondaryTarget secondary = chooseSecondaryTarget(server, primary);
                    secondaryUuid = secondary.uuid();
                    secondaryPosition = secondary.position();
                }
            }
        }
        return this.state.toPacket(this.currentCover, this.currentLockFocus,
                this.currentCountermeasures.jammerStrength(), this.currentCountermeasures.jammerPosition(),
                this.currentCountermeasures.decoyStrength(), this.currentCountermeasures.decoyPosition(),
                this.reacquireCycle, this.interdictionAuthorized, doctrineTier, secondaryUuid, secondaryPosition);
    }

    /**
     * Picks the nearest other overworld player that passes m_6084_. The starting bound is 1536 ×
     * 1536 and each candidate's m_20280_ to the primary is compared against it. With nobody
     * qualifying, it returns the sentinel UUID and the scan center.
     */
    private SecondaryTarget chooseSecondaryTarget(MinecraftServer server, ServerPlayer primary) {
        ServerPlayer best = null;
        double bestDistance = 1_536.0D * 1_536.0D;
        for (ServerPlayer candidate : server.m_6846_().m_11314_()) {
            if (candidate == primary || !isOverworld(candidate) || !candidate.m_6084_()) {
                continue;
            }
            double distance = candidate.m_20280_(primary);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        if (best == null) {
            return new SecondaryTarget(NIL_UUID, new Vec3(this.state.scanCenterX, this.state.scanSurfaceY + 1.05D,
                    this.state.scanCenterZ));
        }
        return new SecondaryTarget(best.m_20148_(), new Vec3(best.m_20185_(), best.m_20186_() + best.m_20206_() * 0.55D,
                best.m_20189_()));
    }

    /**
     * HOME-like phases and RETURN count as idle for requestSequence.
     */
    private boolean isBusy() {
        return this.state != null && !this.state.phase.isHomeLike() && this.state.phase != NemesisOrbitPhase.RETURN;
    }

    /**
     * Clears everything that belongs to one sequence, including throttles, announcements, bridge
     * state and retract plans. The presentation state, nextSequenceId and visual counters are left
     * alone; callers set the state themselves.
     */
    private void resetTransientRuntime() {
        this.lastBroadcast = Long.MIN_VALUE;
        this.currentCover = NemesisCoverSystem.CoverResult.open();
        this.currentCountermeasures = NemesisCountermeasureRegistry.CountermeasureSample.none();
        this.decoyContactScore = 0.0F;
        this.reacquireCycle = 0;
        this.lockLostTicks = 0;
        this.interdictionAuthorized = false;
        this.lastTargetRefresh = Long.MIN_VALUE;
        this.lastCountermeasureSample = Long.MIN_VALUE;
        this.lastJammerEvent = Long.MIN_VALUE;
        this.lastCoverFeedback = Long.MIN_VALUE;
        this.currentLockFocus = Vec3.f_82478_;
        this.lastBridgeAttempt = Long.MIN_VALUE;
        this.bridgeAttempts = 0;
        this.bridgeFailureNotified = false;
        this.activeInterceptCycle = Long.MIN_VALUE;
        this.interceptContact = false;
        this.sequenceReachedExterminate = false;
        this.graceConsumed = false;
        this.traceAnnounced = false;
        this.traceLostAnnounced = false;
        this.targetLostAnnounced = false;
        this.authorizationCueSent = false;
        resetRetractState();
    }

    /**
     * Saves the presentation plus every transient field except lastBroadcast. After a restart the
     * first tick therefore broadcasts at once.
     */
    private void persistRuntime(NemesisOrbitSavedData saved) {
        if (saved == null || this.state == null) {
            return;
        }
        CompoundTag runtime = new CompoundTag();
        runtime.m_128405_("SchemaVersion", ORBIT_RUNTIME_SCHEMA_VERSION);
        runtime.m_128365_("Presentation", this.state.save());
        runtime.m_128356_("NextSequenceId", this.nextSequenceId);
        runtime.m_128359_("RetractDestination", this.retractDestination.name());
        runtime.m_128405_("PendingSectorIndex", this.pendingSectorIndex);
        runtime.m_128350_("DecoyContactScore", this.decoyContactScore);
        runtime.m_128405_("ReacquireCycle", this.reacquireCycle);
        runtime.m_128405_("LockLostTicks", this.lockLostTicks);
        runtime.m_128379_("InterdictionAuthorized", this.interdictionAuthorized);
        runtime.m_128356_("LastTargetRefresh", this.lastTargetRefresh);
        runtime.m_128356_("LastCountermeasureSample", this.lastCountermeasureSample);
        runtime.m_128356_("LastJammerEvent", this.lastJammerEvent);
        runtime.m_128356_("LastCoverFeedback", this.lastCoverFeedback);
        runtime.m_128365_("CurrentLockFocus", saveVec(this.currentLockFocus));
        runtime.m_128356_("LastBridgeAttempt", this.lastBridgeAttempt);
        runtime.m_128405_("BridgeAttempts", this.bridgeAttempts);
        runtime.m_128379_("BridgeFailureNotified", this.bridgeFailureNotified);
        runtime.m_128356_("ActiveInterceptCycle", this.activeInterceptCycle);
        runtime.m_128379_("InterceptContact", this.interceptContact);
        runtime.m_128379_("SequenceReachedExterminate", this.sequenceReachedExterminate);
        runtime.m_128379_("GraceConsumed", this.graceConsumed);
        runtime.m_128379_("TraceAnnounced", this.traceAnnounced);
        runtime.m_128379_("TraceLostAnnounced", this.traceLostAnnounced);
        runtime.m_128379_("TargetLostAnnounced", this.targetLostAnnounced);
        runtime.m_128379_("AuthorizationCueSent", this.authorizationCueSent);
        saved.setOrbitRuntime(runtime);
    }

    /**
     * An empty tag changes nothing. An unknown retract destination falls back to EGRESS. Counters
     * are kept at 0 or more, decoy contact passes through Mth.m_14036_ with bounds 0 and 40, and
     * the sequence id is kept at least 1.
     */
    private void restoreRuntime(CompoundTag runtime) {
        if (runtime == null || runtime.m_128456_()) {
            return;
        }
        this.nextSequenceId = Math.max(1L, runtime.m_128454_("NextSequenceId"));
        try {
            this.retractDestination = RetractDestination.valueOf(runtime.m_128461_("RetractDestination"));
        } catch (IllegalArgumentException ignored) {
            this.retractDestination = RetractDestination.EGRESS;
        }
        this.pendingSectorIndex = runtime.m_128451_("PendingSectorIndex");
        this.decoyContactScore = Mth.m_14036_(runtime.m_128457_("DecoyContactScore"), 0.0F, 40.0F);
        this.reacquireCycle = Math.max(0, runtime.m_128451_("ReacquireCycle"));
        this.lockLostTicks = Math.max(0, runtime.m_128451_("LockLostTicks"));
        this.interdictionAuthorized = runtime.m_128471_("InterdictionAuthorized");
        this.lastTargetRefresh = runtime.m_128454_("LastTargetRefresh");
        this.lastCountermeasureSample = runtime.m_128454_("LastCountermeasureSample");
        this.lastJammerEvent = runtime.m_128454_("LastJammerEvent");
        this.lastCoverFeedback = runtime.m_128454_("LastCoverFeedback");
        this.currentLockFocus = loadVec(runtime.m_128469_("CurrentLockFocus"), Vec3.f_82478_);
        this.lastBridgeAttempt = runtime.m_128454_("LastBridgeAttempt");
        this.bridgeAttempts = Math.max(0, runtime.m_128451_("BridgeAttempts"));
        this.bridgeFailureNotified = runtime.m_128471_("BridgeFailureNotified");
        this.activeInterceptCycle = runtime.m_128454_("ActiveInterceptCycle");
        this.interceptContact = runtime.m_128471_("InterceptContact");
        this.sequenceReachedExterminate = runtime.m_128471_("SequenceReachedExterminate");
        this.graceConsumed = runtime.m_128471_("GraceConsumed");
        this.traceAnnounced = runtime.m_128471_("TraceAnnounced");
        this.traceLostAnnounced = runtime.m_128471_("TraceLostAnnounced");
        this.targetLostAnnounced = runtime.m_128471_("TargetLostAnnounced");
        this.authorizationCueSent = runtime.m_128471_("AuthorizationCueSent");
    }

    /**
     * A null vector is saved as Vec3.f_82478_, so the tag always has X, Y and Z.
     */
    private static CompoundTag saveVec(Vec3 value) {
        Vec3 safe = value == null ? Vec3.f_82478_ : value;
        CompoundTag tag = new CompoundTag();
        tag.m_128347_("X", safe.f_82479_);
        tag.m_128347_("Y", safe.f_82480_);
        tag.m_128347_("Z", safe.f_82481_);
        return tag;
    }

    /**
     * A missing or empty tag, or any non-finite coordinate, returns the fallback instead.
     */
    private static Vec3 loadVec(CompoundTag tag, Vec3 fallback) {
        if (tag == null || tag.m_128456_()) {
            return fallback;
        }
        double x = tag.m_128459_("X");
        double y = tag.m_128459_("Y");
        double z = tag.m_128459_("Z");
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) ? new Vec3(x, y, z) : fallback;
    }

    private void resetRetractState() {
        this.retractDestination = RetractDestination.EGRESS;
        this.pendingSectorIndex = -1;
    }

    /**
     * Keeps the previous snapshot when the target is offline or out of the overworld, so approach
     * and sector math still has a position.
     */
    private static TargetSnapshot refreshTarget(MinecraftServer server, PresentationState previous) {
        ServerPlayer target = server.m_6846_().m_11259_(previous.targetUuid);
        return target != null && isOverworld(target)
                ? snapshotTarget(target)
                : new TargetSnapshot(previous.targetUuid, previous.targetName, previous.targetX, previous.targetY,
                previous.targetZ, previous.sampledSurfaceY);
    }

    /**
     * Both switches here are exhaustive over NemesisOrbitPhase without a default. Adding a phase
     * therefore fails compilation until it gets a case in each.
     */
    private static Vec3 manualAnchor(NemesisOrbitPhase phase, TargetSnapshot target, long seed, int sectorIndex) {
        return switch (phase) {
            case DORMANT, HOME, AWAKENING, RETURN -> NemesisPresentationMath.homePosition();
            case DEORBIT -> NemesisPresentationMath.entryPoint(target.x, target.z, target.surfaceY, seed);
            case APPROACH, PING, SWEEP, TRACE, REACQUIRE, JAMMED -> NemesisPresentationMath.scanAnchor(target.x, target.z, target.surfaceY);
            case SECTOR_SEARCH, SECTOR_TRANSFER -> NemesisPresentationMath.sectorAnchor(target.x, target.z, target.surfaceY, seed, sectorIndex);
            case ACQUIRED, LOCK, AUTHORIZATION, INTERDICTION, DECOY_LOCK -> NemesisPresentationMath.lockAnchor(target.x, target.z, target.surfaceY);
            case EGRESS -> NemesisPresentationMath.exitPoint(target.x, target.z, target.surfaceY, seed);
            case RETRACT -> NemesisPresentationMath.scanAnchor(target.x, target.z, target.surfaceY);
        };
    }

    /**
     * Base durations in ticks before speed scaling; the begin methods use the same numbers through
     * scaledDuration. 0 marks the phases that manual mode leaves holding.
     */
    private static int manualDefaultDuration(NemesisOrbitPhase phase) {
        return switch (phase) {
            case DORMANT, HOME, DEORBIT, SECTOR_TRANSFER, RETURN -> 0;
            case AWAKENING -> 480;
            case APPROACH -> 460;
            case SECTOR_SEARCH -> 260;
            case PING -> 160;
            case SWEEP -> 1320;
            case TRACE -> 60;
            case REACQUIRE -> 360;
            case JAMMED -> 360;
            case DECOY_LOCK -> 220;
            case ACQUIRED -> 30;
            case LOCK -> 180;
            case AUTHORIZATION -> 20;
            case INTERDICTION -> 2200;
            case RETRACT -> 72;
            case EGRESS -> 360;
        };
    }

    /**
     * Compares the player's dimension key with Level.f_46428_. A null player is not overworld.
     */
    private static boolean isOverworld(ServerPlayer player) {
        return player != null && Level.f_46428_.equals(player.m_9236_().m_46472_());
    }

    private static boolean isExposed(ServerPlayer player) {
        if (player.m_6047_() || player.m_20186_() <= 58.0D) {
            return false;
        }
        ServerLevel level = player.m_284548_();
        BlockPos eye = BlockPos.m_274561_(player.m_20185_(), player.m_20188_(), player.m_20189_());
        return level.m_45527_(eye) || player.m_20186_() >= 96.0D;
    }

    /**
     * Returns the first overworld player in list order for whom m_5833_ is false, or null.
     */
    private static ServerPlayer firstEligiblePlayer(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (isOverworld(player) && !player.m_5833_()) {
                return player;
            }
        }
        return null;
    }

    /**
     * Also true when time went backwards (now < last), so a world time reset cannot stall a
     * throttle. Example: last 100, interval 10 gives false at 109 and true at 110.
     */
    private static boolean intervalElapsed(long now, long last, long interval) {
        return last == Long.MIN_VALUE || now < last || now - last >= interval;
    }

    /**
     * Uses overworld game time for every timestamp here; with no server or overworld it is 0.
     */
    private static long gameTime(MinecraftServer server) {
        ServerLevel overworld = server == null ? null : server.m_129783_();
        return overworld == null ? 0L : overworld.m_46467_();
    }

    /**
     * The snapshot Y is m_20188_ minus 0.35. The surface comes from the MOTION_BLOCKING_NO_LEAVES
     * heightmap at the floored column.
     */
    private static TargetSnapshot snapshotTarget(ServerPlayer target) {
        double x = target.m_20185_();
        double y = target.m_20188_() - 0.35D;
        double z = target.m_20189_();
        double surfaceY = sampleSurface(target.m_284548_(), x, z, target.m_20186_());
        return new TargetSnapshot(target.m_20148_(), target.m_36316_().getName(), x, y, z, surfaceY);
    }

    /**
     * If the heightmap lookup throws, the player's own m_20186_ value is used as the surface
     * instead.
     */
    private static double sampleSurface(ServerLevel level, double x, double z, double fallback) {
        try {
            return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.m_14107_(x), Mth.m_14107_(z));
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    private static double horizontalDistance(double ax, double az, double bx, double bz) {
        return Math.hypot(ax - bx, az - bz);
    }

    /**
     * Distance from point to the segment between start and end; any null argument counts as
     * infinitely far. A segment that is too short or not finite falls back to distance from start.
     * Otherwise the projection of the point onto the segment is passed through Mth.m_14008_ with
     * bounds 0 and 1 before the distance is measured.
     */
    private static double distanceToSegment(Vec3 start, Vec3 end, Vec3 point) {
        if (start == null || end == null || point == null) {
            return Double.POSITIVE_INFINITY;
        }
        Vec3 segment = end.m_82546_(start);
        double lengthSquared = segment.m_82556_();
        if (!Double.isFinite(lengthSquared) || lengthSquared < 1.0E-8D) {
            return point.m_82554_(start);
        }
        double projection = point.m_82546_(start).m_82526_(segment) / lengthSquared;
        double t = Mth.m_14008_(projection, 0.0D, 1.0D);
        return point.m_82554_(start.m_82549_(segment.m_82490_(t)));
    }

    /**
     * The main beam scores in four bands (up to 14, 26, 44 and 58 blocks: 0.65, 0.4, 0.22, 0.1).
     * Search beams use three (0.52, 0.26, 0.08). Beyond the last band each gives −0.22. The larger
     * value wins. Example: main 20 and needle 50 give max(0.4, −0.22) = 0.4.
     */
    private static float contactDelta(double mainDistance, double needleDistance) {
        float main = mainDistance <= 14.0D ? 0.65F
                : mainDistance <= 26.0D ? 0.4F
                : mainDistance <= 44.0D ? 0.22F
                : mainDistance <= 58.0D ? 0.1F
                : -0.22F;
        float needle = needleDistance <= 14.0D ? 0.52F
                : needleDistance <= 26.0D ? 0.26F
                : needleDistance <= 44.0D ? 0.08F
                : -0.22F;
        return Math.max(main, needle);
    }

    /**
     * Only these two kinds take the multi-sector route in beginApproach, advance and beginPing.
     */
    private static boolean usesSectorSearchRoute(NemesisSequenceKind kind) {
        return kind == NemesisSequenceKind.AWAKENING || kind == NemesisSequenceKind.GLOBAL_SWEEP;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator in logs and chat on any system locale.
     * Non-finite values print as n/a.
     */
    private static String fmt(double value) {
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.2f", value) : "n/a";
    }

    /**
     * Where RETRACT ends up; see finishRetract.
     */
    private enum RetractDestination {
        EGRESS,
        SECTOR_TRANSFER
    }

    /**
     * Snapshot of the target: uuid, name, position and sampled surface height.
     */
    private record TargetSnapshot(UUID uuid, String name, double x, double y, double z, double surfaceY) {
    }

    /**
     * Read-only summary for campaign map display. progress is -1 when the phase has no duration.
     */
    public record CampaignMapState(
            boolean awakened,
            NemesisOrbitPhase phase,
            NemesisSequenceKind sequenceKind,
            String targetName,
            float progress,
            boolean visible,
            boolean detected,
            int sectorIndex,
            int sectorCount
    ) {
    }

    private record SecondaryTarget(UUID uuid, Vec3 position) {
        /**
         * Nulls are replaced by the sentinel UUID and Vec3.f_82478_, so packet building never
         * receives null.
         */
        private SecondaryTarget {
            uuid = uuid == null ? NIL_UUID : uuid;
            position = position == null ? Vec3.f_82478_ : position;
        }
    }

    /**
     * Immutable presentation of one moment of a sequence: phase, target snapshot, scan context,
     * contact, timing and the four-point path. Every change goes through a with method that builds
     * a new instance. copy() keeps sequence id, kind, path seed, nonLethal and speed, which is why
     * withNonLethal calls the constructor directly.
     */
    private static final class PresentationState {
        private final long sequenceId;
        private final NemesisSequenceKind sequenceKind;
        private final NemesisOrbitPhase phase;
        private final boolean visible;
        private final UUID targetUuid;
        private final String targetName;
        private final double targetX;
        private final double targetY;
        private final double targetZ;
        private final double sampledSurfaceY;
        private final double scanCenterX;
        private final double scanCenterZ;
        private final double scanSurfaceY;
        private final int sectorIndex;
        private final int sectorCount;
        private final float contactScore;
        private final int detectionSerial;
        private final long phaseStartGameTime;
        private final int durationTicks;
        private final long pathSeed;
        private final NemesisPresentationMath.Path path;
        private final boolean detected;
        private final boolean nonLethal;
        private final float speedMultiplier;

        /**
         * Normalizes its inputs. A null UUID or name becomes the sentinel or empty string,
         * sectorCount is at least 1 and detectionSerial at least 0. Contact and speed pass through
         * Mth.m_14036_ with bounds 0 to 40 and 0.25 to 8.
         */
        private PresentationState(long sequenceId, NemesisSequenceKind sequenceKind, NemesisOrbitPhase phase, boolean visible, UUID targetUuid,
                                  String targetName, double targetX, double targetY, double targetZ, double sampledSurfaceY,
                                  double scanCenterX, double scanCenterZ, double scanSurfaceY, int sectorIndex, int sectorCount,
                                  float contactScore, int detectionSerial, long phaseStartGameTime, int durationTicks,
                                  long pathSeed, NemesisPresentationMath.Path path, boolean detected, boolean nonLethal,
                                  float speedMultiplier) {
            this.sequenceId = sequenceId;
            this.sequenceKind = sequenceKind;
            this.phase = phase;
            this.visible = visible;
            this.targetUuid = targetUuid == null ? NIL_UUID : targetUuid;
            this.targetName = targetName == null ? "" : targetName;
            this.targetX = targetX;
            this.targetY = targetY;
            this.targetZ = targetZ;
            this.sampledSurfaceY = sampledSurfaceY;
            this.scanCenterX = scanCenterX;
            this.scanCenterZ = scanCenterZ;
            this.scanSurfaceY = scanSurfaceY;
            this.sectorIndex = sectorIndex;
            this.sectorCount = Math.max(1, sectorCount);
            this.contactScore = Mth.m_14036_(contactScore, 0.0F, 40.0F);
            this.detectionSerial = Math.max(0, detectionSerial);
            this.phaseStartGameTime = phaseStartGameTime;
            this.durationTicks = durationTicks;
            this.pathSeed = pathSeed;
            this.path = path;
            this.detected = detected;
            this.nonLethal = nonLethal;
            this.speedMultiplier = Mth.m_14036_(speedMultiplier, 0.25F, 8.0F);
        }

        /**
         * Invisible and non-lethal, with duration 0, so advance never moves it and currentPosition
         * returns home.
         */
        static PresentationState dormant(long now, long sequenceId, int detectionSerial) {
            Vec3 home = NemesisPresentationMath.homePosition();
            return new PresentationState(sequenceId, NemesisSequenceKind.NONE, NemesisOrbitPhase.DORMANT, false,
                    NIL_UUID, "", -23836.0D, 64.0D, 5011.0D, 64.0D, -23836.0D, 5011.0D, 64.0D, -1, 5, 0.0F,
                    detectionSerial, now, 0, sequenceId, new NemesisPresentationMath.Path(home, home, home, home),
                    false, true, 1.0F);
        }

        /**
         * Visible at home with duration 0. It waits for a sequence or the automatic scheduler,
         * which only starts from HOME.
         */
        static PresentationState home(long now, long sequenceId, int detectionSerial) {
            Vec3 home = NemesisPresentationMath.homePosition();
            return new PresentationState(sequenceId, NemesisSequenceKind.NONE, NemesisOrbitPhase.HOME, true,
                    NIL_UUID, "", -23836.0D, 64.0D, 5011.0D, 64.0D, -23836.0D, 5011.0D, 64.0D, -1, 5, 0.0F,
                    detectionSerial, now, 0, sequenceId, new NemesisPresentationMath.Path(home, home, home, home),
                    false, false, 1.0F);
        }

        /**
         * All four path points are the same position, so the station holds still. A null position
         * means home, and the state is visible unless the phase is DORMANT.
         */
        static PresentationState stationary(long sequenceId, NemesisSequenceKind sequenceKind, NemesisOrbitPhase phase,
                                            TargetSnapshot target, Vec3 position, double scanCenterX, double scanCenterZ,
                                            double scanSurfaceY, int sectorIndex, int sectorCount, float contactScore,
                                            int detectionSerial, long now, int durationTicks, long pathSeed,
                                            boolean detected, boolean nonLethal, float speedMultiplier) {
            Vec3 point = position == null ? NemesisPresentationMath.homePosition() : position;
            return new PresentationState(sequenceId, sequenceKind, phase, phase != NemesisOrbitPhase.DORMANT,
                    target.uuid, target.name, target.x, target.y, target.z, target.surfaceY,
                    scanCenterX, scanCenterZ, scanSurfaceY, sectorIndex, sectorCount, contactScore, detectionSerial,
                    now, durationTicks, pathSeed,
                    new NemesisPresentationMath.Path(point, point, point, point), detected, nonLethal,
                    speedMultiplier);
        }

        /**
         * Always visible, moving along the given path for the given duration.
         */
        static PresentationState path(long sequenceId, NemesisSequenceKind sequenceKind, NemesisOrbitPhase phase,
                                      TargetSnapshot target, NemesisPresentationMath.Path path, double scanCenterX,
                                      double scanCenterZ, double scanSurfaceY, int sectorIndex, int sectorCount,
                                      float contactScore, int detectionSerial, long now, int durationTicks,
                                      long pathSeed, boolean detected, boolean nonLethal, float speedMultiplier) {
            return new PresentationState(sequenceId, sequenceKind, phase, true,
                    target.uuid, target.name, target.x, target.y, target.z, target.surfaceY,
                    scanCenterX, scanCenterZ, scanSurfaceY, sectorIndex, sectorCount, contactScore, detectionSerial,
                    now, durationTicks, pathSeed, path, detected, nonLethal, speedMultiplier);
        }

        /**
         * Enums are saved by name, so reordering constants does not break saved data, though
         * renaming them does.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128356_("SequenceId", this.sequenceId);
            tag.m_128359_("SequenceKind", this.sequenceKind.name());
            tag.m_128359_("Phase", this.phase.name());
            tag.m_128379_("Visible", this.visible);
            tag.m_128362_("TargetUuid", this.targetUuid);
            tag.m_128359_("TargetName", this.targetName);
            tag.m_128347_("TargetX", this.targetX);
            tag.m_128347_("TargetY", this.targetY);
            tag.m_128347_("TargetZ", this.targetZ);
            tag.m_128347_("SampledSurfaceY", this.sampledSurfaceY);
            tag.m_128347_("ScanCenterX", this.scanCenterX);
            tag.m_128347_("ScanCenterZ", this.scanCenterZ);
            tag.m_128347_("ScanSurfaceY", this.scanSurfaceY);
            tag.m_128405_("SectorIndex", this.sectorIndex);
            tag.m_128405_("SectorCount", this.sectorCount);
            tag.m_128350_("ContactScore", this.contactScore);
            tag.m_128405_("DetectionSerial", this.detectionSerial);
            tag.m_128356_("PhaseStartGameTime", this.phaseStartGameTime);
            tag.m_128405_("DurationTicks", this.durationTicks);
            tag.m_128356_("PathSeed", this.pathSeed);
            tag.m_128365_("PathStart", saveVec(this.path.start()));
            tag.m_128365_("PathControl1", saveVec(this.path.control1()));
            tag.m_128365_("PathControl2", saveVec(this.path.control2()));
            tag.m_128365_("PathEnd", saveVec(this.path.end()));
            tag.m_128379_("Detected", this.detected);
            tag.m_128379_("NonLethal", this.nonLethal);
            tag.m_128350_("SpeedMultiplier", this.speedMultiplier);
            return tag;
        }

        /**
         * Returns null when Phase is missing or a saved enum name no longer exists, so
         * onServerStarted falls back to a fresh state. A missing speed means 1.0, a negative
         * duration becomes 0, and missing or non-finite path points fall back to home.
         */
        static PresentationState load(CompoundTag tag) {
            if (tag == null || tag.m_128456_() || !tag.m_128441_("Phase")) {
                return null;
            }
            try {
                NemesisSequenceKind sequenceKind = NemesisSequenceKind.valueOf(tag.m_128461_("SequenceKind"));
                NemesisOrbitPhase phase = NemesisOrbitPhase.valueOf(tag.m_128461_("Phase"));
                UUID targetUuid = tag.m_128403_("TargetUuid") ? tag.m_128342_("TargetUuid") : NIL_UUID;
                Vec3 home = NemesisPresentationMath.homePosition();
                NemesisPresentationMath.Path path = new NemesisPresentationMath.Path(
                        loadVec(tag.m_128469_("PathStart"), home),
                        loadVec(tag.m_128469_("PathControl1"), home),
                        loadVec(tag.m_128469_("PathControl2"), home),
                        loadVec(tag.m_128469_("PathEnd"), home));
                return new PresentationState(
                        Math.max(0L, tag.m_128454_("SequenceId")),
                        sequenceKind,
                        phase,
                        tag.m_128471_("Visible"),
                        targetUuid,
                        tag.m_128461_("TargetName"),
                        tag.m_128459_("TargetX"),
                        tag.m_128459_("TargetY"),
                        tag.m_128459_("TargetZ"),
                        tag.m_128459_("SampledSurfaceY"),
                        tag.m_128459_("ScanCenterX"),
                        tag.m_128459_("ScanCenterZ"),
                        tag.m_128459_("ScanSurfaceY"),
                        tag.m_128451_("SectorIndex"),
                        tag.m_128451_("SectorCount"),
                        tag.m_128457_("ContactScore"),
                        tag.m_128451_("DetectionSerial"),
                        tag.m_128454_("PhaseStartGameTime"),
                        Math.max(0, tag.m_128451_("DurationTicks")),
                        tag.m_128454_("PathSeed"),
                        path,
                        tag.m_128471_("Detected"),
                        tag.m_128471_("NonLethal"),
                        tag.m_128441_("SpeedMultiplier") ? tag.m_128457_("SpeedMultiplier") : 1.0F);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }

        /**
         * Zero duration parks the station at the path end. Otherwise the path is sampled at the
         * phase progress computed by NemesisPresentationMath.phaseProgress.
         */
        Vec3 currentPosition(long now) {
            return this.durationTicks <= 0
                    ? this.path.end()
                    : this.path.sample(NemesisPresentationMath.phaseProgress(this.phaseStartGameTime, this.durationTicks, now));
        }

        /**
         * Swaps the target snapshot but keeps phase, timing and path, so a refresh does not
         * restart the phase.
         */
        PresentationState withTarget(TargetSnapshot target) {
            return copy(this.phase, this.visible, target.uuid, target.name, target.x, target.y, target.z, target.surfaceY,
                    this.scanCenterX, this.scanCenterZ, this.scanSurfaceY, this.sectorIndex, this.sectorCount, this.contactScore,
                    this.detectionSerial, this.phaseStartGameTime, this.durationTicks, this.path, this.detected);
        }

        /**
         * Starts a new phase at now and makes it visible. Contact, scan context and serial are
         * carried over and changed by the with calls chained after.
         */
        PresentationState withPath(NemesisOrbitPhase newPhase, NemesisPresentationMath.Path newPath, long now,
                                   int newDuration, boolean newDetected) {
            return copy(newPhase, true, this.targetUuid, this.targetName, this.targetX, this.targetY, this.targetZ,
                    this.sampledSurfaceY, this.scanCenterX, this.scanCenterZ, this.scanSurfaceY, this.sectorIndex,
                    this.sectorCount, this.contactScore, this.detectionSerial, now, newDuration, newPath,
                    newDetected);
        }

        /**
         * A path whose four points are the same position, handed to withPath.
         */
        PresentationState withStationary(NemesisOrbitPhase newPhase, Vec3 position, long now, int newDuration,
                                         boolean newDetected) {
            NemesisPresentationMath.Path stationary = new NemesisPresentationMath.Path(position, position, position, position);
            return withPath(newPhase, stationary, now, newDuration, newDetected);
        }

        PresentationState withScanContext(double newScanCenterX, double newScanCenterZ, double newScanSurfaceY,
                                          int newSectorIndex, int newSectorCount) {
            return copy(this.phase, this.visible, this.targetUuid, this.targetName, this.targetX, this.targetY, this.targetZ,
                    this.sampledSurfaceY, newScanCenterX, newScanCenterZ, newScanSurfaceY, newSectorIndex, newSectorCount,
                    this.contactScore, this.detectionSerial, this.phaseStartGameTime, this.durationTicks, this.path,
                    this.detected);
        }

        PresentationState withContact(float newContact) {
            return copy(this.phase, this.visible, this.targetUuid, this.targetName, this.targetX, this.targetY, this.targetZ,
                    this.sampledSurfaceY, this.scanCenterX, this.scanCenterZ, this.scanSurfaceY, this.sectorIndex,
                    this.sectorCount, newContact, this.detectionSerial, this.phaseStartGameTime, this.durationTicks,
                    this.path, this.detected);
        }

        PresentationState withDetectionSerial(int serial) {
            return copy(this.phase, this.visible, this.targetUuid, this.targetName, this.targetX, this.targetY, this.targetZ,
                    this.sampledSurfaceY, this.scanCenterX, this.scanCenterZ, this.scanSurfaceY, this.sectorIndex,
                    this.sectorCount, this.contactScore, serial, this.phaseStartGameTime, this.durationTicks,
                    this.path, this.detected);
        }

        PresentationState withNonLethal(boolean newNonLethal) {
            return new PresentationState(this.sequenceId, this.sequenceKind, this.phase, this.visible, this.targetUuid,
                    this.targetName, this.targetX, this.targetY, this.targetZ, this.sampledSurfaceY, this.scanCenterX,
                    this.scanCenterZ, this.scanSurfaceY, this.sectorIndex, this.sectorCount, this.contactScore,
                    this.detectionSerial, this.phaseStartGameTime, this.durationTicks, this.pathSeed, this.path,
                    this.detected, newNonLethal, this.speedMultiplier);
        }

        private PresentationState copy(NemesisOrbitPhase newPhase, boolean newVisible, UUID newTargetUuid,
                                       String newTargetName, double newTargetX, double newTargetY, double newTargetZ,
                                       double newSurfaceY, double newScanCenterX, double newScanCenterZ,
                                       double newScanSurfaceY, int newSectorIndex, int newSectorCount,
                                       float newContactScore, int newDetectionSerial, long newPhaseStart,
                                       int newDuration, NemesisPresentationMath.Path newPath, boolean newDetected) {
            return new PresentationState(this.sequenceId, this.sequenceKind, newPhase, newVisible, newTargetUuid,
                    newTargetName, newTargetX, newTargetY, newTargetZ, newSurfaceY, newScanCenterX, newScanCenterZ,
                    newScanSurfaceY, newSectorIndex, newSectorCount, newContactScore, newDetectionSerial,
                    newPhaseStart, newDuration, this.pathSeed, newPath, newDetected, this.nonLethal,
                    this.speedMultiplier);
        }

        /**
         * Null cover, focus and positions fall back to open cover, the target point and the scan
         * center. Enums are sent by ordinal, so reordering NemesisSequenceKind or
         * NemesisOrbitPhase constants changes the numbers clients receive.
         */
        NemesisOrbitStatePacket toPacket(NemesisCoverSystem.CoverResult cover, Vec3 lockFocus, float jammerStrength,
                                         Vec3 jammerPosition, float decoyStrength, Vec3 decoyPosition,
                                         int reacquireCycle, boolean interdictionAuthorized,
                                         int doctrineTier, UUID secondaryTargetUuid,
                                         Vec3 secondaryTargetPosition) {
            Vec3 jammer = jammerPosition == null ? Vec3.f_82478_ : jammerPosition;
            Vec3 decoy = decoyPosition == null ? Vec3.f_82478_ : decoyPosition;
            Vec3 secondary = secondaryTargetPosition == null
                    ? new Vec3(this.scanCenterX, this.scanSurfaceY + 1.05D, this.scanCenterZ)
                    : secondaryTargetPosition;
            NemesisCoverSystem.CoverResult safeCover = cover == null ? NemesisCoverSystem.CoverResult.open() : cover;
            Vec3 coverHit = safeCover.blocksLineOfSight() ? safeCover.hitLocation() : new Vec3(this.targetX, this.targetY, this.targetZ);
            Vec3 focus = lockFocus == null || !Double.isFinite(lockFocus.f_82479_) || !Double.isFinite(lockFocus.f_82480_) || !Double.isFinite(lockFocus.f_82481_)
                    ? new Vec3(this.targetX, this.targetY, this.targetZ)
                    : lockFocus;
            return new NemesisOrbitStatePacket(
                    this.sequenceId,
                    this.sequenceKind.ordinal(),
                    this.phase.ordinal(),
                    this.visible,
                    this.targetUuid,
                    this.targetName,
                    this.targetX,
                    this.targetY,
                    this.targetZ,
                    this.sampledSurfaceY,
                    this.scanCenterX,
                    this.scanCenterZ,
                    this.scanSurfaceY,
                    this.sectorIndex,
                    this.sectorCount,
                    this.contactScore,
                    this.detectionSerial,
                    safeCover.strength(),
                    coverHit.f_82479_,
                    coverHit.f_82480_,
                    coverHit.f_82481_,
                    safeCover.blocksLineOfSight(),
                    safeCover.reinforcedConcrete(),
                    focus.f_82479_,
                    focus.f_82480_,
                    focus.f_82481_,
                    jammerStrength,
                    jammer.f_82479_,
                    jammer.f_82480_,
                    jammer.f_82481_,
                    decoyStrength,
                    decoy.f_82479_,
                    decoy.f_82480_,
                    decoy.f_82481_,
                    reacquireCycle,
                    interdictionAuthorized,
                    this.phaseStartGameTime,
                    this.durationTicks,
                    this.pathSeed,
                    this.path.start().f_82479_,
                    this.path.start().f_82480_,
                    this.path.start().f_82481_,
                    this.path.control1().f_82479_,
                    this.path.control1().f_82480_,
                    this.path.control1().f_82481_,
                    this.path.control2().f_82479_,
                    this.path.control2().f_82480_,
                    this.path.control2().f_82481_,
                    this.path.end().f_82479_,
                    this.path.end().f_82480_,
                    this.path.end().f_82481_,
                    doctrineTier,
                    secondaryTargetUuid,
                    secondary.f_82479_,
                    secondary.f_82480_,
                    secondary.f_82481_,
                    this.detected,
                    this.nonLethal
            );
        }
    }
}
