/*
 * Runs a timed, persisted world event in the Level.f_46428_ dimension, in which a moving beam
 * carves terrain and kills entities while three scheduled artillery campaigns strike sectors
 * listed by NemesisCampaignSavedData. Forge events drive the singleton. start() writes the plan
 * into NemesisPlanetarySavedData, and each server tick derives the phase (CHARGE, PURGE, VENTING,
 * RETURNING) only from the stored end times. It then moves the beam along seeded waypoints and
 * runs scorch, damage and campaign steps, each on its own interval. Durable state lives in the
 * saved data; this object keeps only throttle timestamps and the vaporize cursor, which
 * resetRuntime() clears on start and on server start and stop. While the event runs, players in
 * that dimension have their director flags muted, and they get a state packet on changes, every 20
 * ticks, at login and when they arrive in the dimension.
 */
package net.dorvavan.ffbox.common.nemesis;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.dorvavan.ffbox.network.FFBoxNetwork;
import net.dorvavan.ffbox.network.NemesisPlanetaryStatePacket;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * The command-facing methods and the tick path synchronize on this one instance, so phase changes,
 * counters and the cursor are not changed by two of them at once.
 */
public final class NemesisPlanetaryAnnihilationManager {
    /**
     * Sole instance; the constructor is private.
     */
    public static final NemesisPlanetaryAnnihilationManager INSTANCE = new NemesisPlanetaryAnnihilationManager();

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Six hours in seconds (6 × 3600 = 21,600).
     */
    public static final int DEFAULT_DURATION_SECONDS = 6 * 60 * 60;
    /**
     * start() clamps requested durations into this range of 60 s to 24 h; for example, 30 becomes
     * 60 and 100,000 becomes 86,400.
     */
    public static final int MIN_DURATION_SECONDS = 60;
    public static final int MAX_DURATION_SECONDS = 24 * 60 * 60;
    /**
     * Charge length in ticks: 30 seconds at 20 ticks per second is 600 ticks.
     */
    public static final int CHARGE_TICKS = 30 * 20;
    /**
     * Venting length in ticks. At 20 ticks per second, 1,296,000 ticks is 64,800 seconds, or 18
     * hours.
     */
    public static final long VENT_TICKS = 1_296_000L;
    /**
     * Return burn length: 24,000 ticks, which is 20 minutes at 20 ticks per second.
     */
    public static final long RETURN_TICKS = 24_000L;
    /**
     * Horizontal distance from the centre of the spawn block inside which route points and
     * campaign targets are moved and scorch columns are skipped. It is compared squared, against
     * 192² = 36,864.
     */
    public static final double SPAWN_SAFE_RADIUS = 192.0D;

    /**
     * Tick intervals passed to elapsed(): a broadcast once per second, a progress log every 600
     * ticks, a scorch every fourth tick and entity damage every tick.
     */
    private static final int BROADCAST_INTERVAL = 20;
    private static final int LOG_INTERVAL = 30 * 20;
    private static final int SCORCH_INTERVAL = 4;
    private static final int DAMAGE_INTERVAL = 1;
    // Sanity guard: the beam may change only a bounded number of blocks per event.
    private static final long MAX_CHANGED_BLOCKS_PER_EVENT_SEVERITY_1 = 1_200_000L;
    /**
     * Caps for severities 2 and 3; maxChangedBlocksPerEvent() maps any other severity to the
     * severity-1 cap.
     */
    private static final long MAX_CHANGED_BLOCKS_PER_EVENT_SEVERITY_2 = 4_000_000L;
    private static final long MAX_CHANGED_BLOCKS_PER_EVENT_SEVERITY_3 = 20_000_000L;
    /**
     * Purge-progress thresholds at which campaigns 1, 2 and 3 begin. With a six-hour purge of
     * 432,000 ticks, they fall 864, 155,520 and 311,040 ticks after the charge ends.
     */
    private static final double[] CAMPAIGN_FRACTIONS = { 0.002D, 0.36D, 0.72D };
    /**
     * Golden angle in radians (about 137.5°); stepping by it spreads successive spiral samples
     * evenly around the disk.
     */
    private static final double GOLDEN_ANGLE = 2.399963229728653D;
    /**
     * resolveTarget() treats a stored target UUID equal to this one as no target.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    /**
     * Next id handed out by start(). On server start it is set to the saved id plus one, and never
     * below 1, so ids keep rising across restarts.
     */
    private long nextEventId = 1L;
    /**
     * Game times of the last broadcast, scorch, damage and log pass. Long.MIN_VALUE means never,
     * which elapsed() treats as due.
     */
    private long lastBroadcast = Long.MIN_VALUE;
    private long lastScorch = Long.MIN_VALUE;
    private long lastDamage = Long.MIN_VALUE;
    private long lastLog = Long.MIN_VALUE;
    /**
     * Event id for which PURGE was last seen. It is written on entering PURGE, and again if PURGE
     * is found without a transition, as after a restore.
     */
    private long beamStartedEventId = Long.MIN_VALUE;
    /**
     * Ties vaporColumnCursor to one event: scorchAt() resets the cursor to 0 when the saved event
     * id differs from this value.
     */
    private long vaporEventId = Long.MIN_VALUE;
    private int vaporColumnCursor = 0;
    /**
     * Cached copy of the saved active flag, refreshed at the top of each tick and after each phase
     * reconcile; isActive() with no argument returns it without reading saved data.
     */
    private volatile boolean currentServerActive = false;

    private NemesisPlanetaryAnnihilationManager() {
    }

    /**
     * Restores a persisted event after the server starts. The id counter first moves past the
     * saved id, then the runtime throttles are cleared. reconcileLifecycle runs with
     * restoring=true, so an event whose return time passed while the server was down completes
     * with reason restored_complete and does not resume. Only an event that is still running
     * clears the orbital event, mutes players again and forces a broadcast.
     */
    @SubscribeEvent
    public synchronized void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        NemesisPlanetarySavedData data = NemesisPlanetarySavedData.get(server);
        nextEventId = Math.max(1L, data.eventId() + 1L);
        resetRuntime();
        if (data.active()) {
            long now = server.m_129783_().m_46467_();
            reconcileLifecycle(server, data, now, true);
            // Read again after reconcile, because the reconcile may have completed the event.
            currentServerActive = data.active();
            if (currentServerActive) {
                LOGGER.warn("[FFBOX_NEMESIS_PLANETARY] restoring event={} phase={} target={} severity={} phaseRemaining={}",
                        data.eventId(), data.phase().name(), data.targetName(), data.severity(), phaseRemaining(data, now));
                NemesisOrbitManager.INSTANCE.hardClear(server);
                isolateNormalDirectors(server);
                broadcast(server, true);
            }
        }
    }

    /**
     * Drops only the in-memory throttles and the cursor; the saved event stays as it is for the
     * next server start.
     */
    @SubscribeEvent
    public synchronized void onServerStopped(ServerStoppedEvent event) {
        resetRuntime();
    }

    /**
     * Only the END phase calls tick(), so each server tick is processed once; tick() itself takes
     * the lock.
     */
    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.getServer() != null) {
            tick(event.getServer());
        }
    }

    /**
     * A player who joins is muted or unmuted to match the saved state and receives the current
     * packet, whether the event is active or not.
     */
    @SubscribeEvent
    public synchronized void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            syncPlayer(player);
        }
    }

    /**
     * Only arrivals in Level.f_46428_ are synced; leaving that dimension sends nothing, and the
     * player's flags stay as they were.
     */
    @SubscribeEvent
    public synchronized void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.m_284548_().m_46472_() == Level.f_46428_) {
            syncPlayer(player);
        }
    }

    /**
     * Brings one player in line with the saved event. While the event is active the player is
     * muted; otherwise a leftover ffw_planetaryDirectorMuted flag is cleared and the doctrine
     * refreshed, for example for a player who was offline when restoreNormalDirectors() ran. The
     * packet is sent in both cases.
     */
    private void syncPlayer(ServerPlayer player) {
        if (player == null || player.m_20194_() == null || player.m_284548_().m_46472_() != Level.f_46428_) return;
        if (isActive(player.m_20194_())) isolatePlayer(player);
        else if (player.getPersistentData().m_128451_("ffw_planetaryDirectorMuted") != 0) {
            player.getPersistentData().m_128405_("ffw_planetaryDirectorMuted", 0);
            NemesisSectorHeatManager.INSTANCE.refreshDoctrine(player);
        }
        FFBoxNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet(player.m_20194_()));
    }

    /**
     * Starts a new event aimed at a player in Level.f_46428_ and returns false for a null server
     * or target, or for a target in another dimension. Duration and severity are clamped (severity
     * 7 becomes 3). The seed mixes level.m_7328_(), both halves of the target UUID and now × 31.
     * The beam opens 240 to 380 blocks to one side of the theatre. data.start() overwrites any
     * running event, and the first route segment is planned at once, so currentPoint() has
     * endpoints from the first tick.
     */
    public synchronized boolean start(MinecraftServer server, ServerPlayer target, int durationSeconds, int severity) {
        if (server == null || target == null || target.m_284548_().m_46472_() != Level.f_46428_) return false;
        durationSeconds = Mth.m_14045_(durationSeconds, MIN_DURATION_SECONDS, MAX_DURATION_SECONDS);
        severity = Mth.m_14045_(severity, 1, 3);
        ServerLevel level = server.m_129783_();
        long now = level.m_46467_();
        long seed = level.m_7328_() ^ target.m_20148_().getMostSignificantBits() ^ target.m_20148_().getLeastSignificantBits() ^ (now * 31L);

        // Replace any combat orbital event.
        NemesisOrbitManager.INSTANCE.hardClear(server);
        NemesisOrbitSavedData.get(server).setAwakened(true);

        Vec3 theatre = chooseInitialTheatre(server, target);
        // Heading, side and offset all follow from the event seed, so the same inputs give the
        // same opening.
        Random random = new Random(seed ^ 0x5deece66dL);
        double headingAngle = random.nextDouble() * Math.PI * 2.0D;
        double headingX = Math.cos(headingAngle);
        double headingZ = Math.sin(headingAngle);
        double side = random.nextBoolean() ? 1.0D : -1.0D;
        double initialOffset = 240.0D + random.nextDouble() * 140.0D;
        // (-headingZ, headingX) is the heading turned 90°, and side picks left or right. For
        // example, heading (1, 0) with side 1 and offset 300 puts the start 300 blocks along +Z
        // from the theatre.
        double initialX = theatre.f_82479_ - headingZ * initialOffset * side;
        double initialZ = theatre.f_82481_ + headingX * initialOffset * side;
        // If the offset start lands within 192 blocks of spawn, it is placed from the spawn
        // instead, 1.65 × 192 = 316.8 blocks out along the same perpendicular, which lies outside
        // the safe radius.
        if (insideSpawnSafety(server, initialX, initialZ)) {
            BlockPos spawn = level.m_220360_();
            initialX = spawn.m_123341_() + 0.5D - headingZ * SPAWN_SAFE_RADIUS * 1.65D * side;
            initialZ = spawn.m_123343_() + 0.5D + headingX * SPAWN_SAFE_RADIUS * 1.65D * side;
        }
        // The start height follows the WORLD_SURFACE heightmap at the start column.
        int initialY = surfaceY(level, Mth.m_14107_(initialX), Mth.m_14107_(initialZ));
        Vec3 initial = new Vec3(initialX, initialY, initialZ);

        NemesisPlanetarySavedData data = NemesisPlanetarySavedData.get(server);
        // The id is taken before data.start(), so a second start() in the same session gets a new
        // id.
        long eventId = nextEventId++;
        // The phase windows are passed as tick lengths: durationSeconds × 20 turns a six-hour
        // purge into 432,000 ticks.
        data.start(eventId, target.m_20148_(), target.m_36316_().getName(), now,
                CHARGE_TICKS, durationSeconds * 20L, VENT_TICKS, RETURN_TICKS,
                severity, seed, initial.f_82479_, initial.f_82480_, initial.f_82481_, headingX, headingZ);

        // Waypoint 1 is planned from the start point. The segment begins at now and lasts the time
        // segmentDuration() derives from its length.
        Vec3 next = chooseNextWaypoint(server, data, initial, 1);
        int duration = segmentDuration(initial, next, severity);
        data.setSegment(now, duration, initial.f_82479_, initial.f_82480_, initial.f_82481_, next.f_82479_, next.f_82480_, next.f_82481_);
        // Runtime state is cleared before the flag is set, because resetRuntime() also sets
        // currentServerActive to false; in the other order the cache would report inactive until
        // the next tick.
        resetRuntime();
        currentServerActive = true;
        isolateNormalDirectors(server);
        NemesisAdvancementManager.grantAllOverworld(server, "planetary_annihilation");
        NemesisOrbitManager.INSTANCE.sendVisualEvent(server, NemesisVisualEventType.PLANETARY_CORE_CHARGE, 2.0F, initial);

        LOGGER.warn("[FFBOX_NEMESIS_PLANETARY] START event={} target={} purgeSeconds={} ventTicks={} returnTicks={} severity={} seed={} theatre={} initial={} next={} speedBlocksPerSecond={}",
                eventId, target.m_36316_().getName(), durationSeconds, VENT_TICKS, RETURN_TICKS, severity, seed,
                vector(theatre), vector(initial), vector(next), fmt(routeSpeedBlocksPerSecond(severity)));
        broadcast(server, true);
        return true;
    }

    /**
     * Ends the running event on request and returns false when there is no server or no active
     * event. The counters are copied before data.stop(), so the STOP log shows the values the
     * event ended with. Players are then unmuted, a TARGET_LOST visual is sent and the inactive
     * state is broadcast at once.
     */
    public synchronized boolean stop(MinecraftServer server, String reason) {
        if (server == null) return false;
        NemesisPlanetarySavedData data = NemesisPlanetarySavedData.get(server);
        if (!data.active()) return false;
        long eventId = data.eventId();
        NemesisPlanetaryPhase phase = data.phase();
        long scorched = data.scorchedColumns();
        long blocks = data.changedBlocks();
        long entities = data.damagedEntities();
        long salvos = data.salvos();
        long gas = data.gasRounds();
        data.stop();
        currentServerActive = false;
        restoreNormalDirectors(server);
        NemesisOrbitManager.INSTANCE.sendVisualEvent(server, NemesisVisualEventType.TARGET_LOST, 1.4F);
        broadcast(server, true);
        LOGGER.warn("[FFBOX_NEMESIS_PLANETARY] STOP event={} phase={} reason={} scorchedColumns={} changedBlocks={} damagedEntities={} salvos={} gasRounds={}",
                eventId, phase.name(), reason == null ? "unknown" : reason, scorched, blocks, entities, salvos, gas);
        return true;
    }

    /**
     * Answers from the cached flag rather than from saved data; isActive(MinecraftServer) reads
     * the saved state directly.
     */
    public synchronized boolean isActive() {
        return currentServerActive;
    }

    public synchronized boolean isActive(MinecraftServer server) {
        return server != null && NemesisPlanetarySavedData.get(server).active();
    }

    /**
     * True only while an event is active and its current phase reports sensorsOffline(); a null
     * server counts as false.
     */
    public synchronized boolean sensorsOffline(MinecraftServer server) {
        if (server == null) return false;
        NemesisPlanetarySavedData data = NemesisPlanetarySavedData.get(server);
        return data.active() && data.phase().sensorsOffline();
    }

    /**
     * Builds a one-line status for operators. Remaining times are floored at 0, so phases already
     * past show 0 rather than negative ticks. beam is the currentPoint() position, which during
     * venting and return is the fixed vent point.
     */
    public synchronized Component debug(MinecraftServer server) {
        if (server == null) return Component.m_237113_("Nemesis planetary: no server");
        NemesisPlanetarySavedData data = NemesisPlanetarySavedData.get(server);
        long now = server.m_129783_().m_46467_();
        Vec3 point = currentPoint(data, now);
        return Component.m_237113_(
                "Nemesis planetary active=" + data.active()
                        + " event=" + data.eventId()
                        + " phase=" + data.phase().name()
                        + " target=" + data.targetName()
                        + " severity=" + data.severity()
                        + " phaseAge=" + Math.max(0L, now - data.phaseStartTime())
                        + " phaseRemaining=" + phaseRemaining(data, now)
                        + " purgeRemaining=" + Math.max(0L, data.purgeEndTime() - now)
                        + " ventRemaining=" + Math.max(0L, data.ventEndTime() - now)
                        + " returnRemaining=" + Math.max(0L, data.returnEndTime() - now)
                        + " waypoint=" + data.waypointIndex()
                        + " beam=" + vector(point)
                        + " vent=" + fmt(data.ventX()) + "," + fmt(data.ventY()) + "," + fmt(data.ventZ())
                        + " campaign=" + data.campaignIndex() + "/" + data.campaignActive()
                        + " campaignTarget=" + fmt(data.campaignTargetX()) + "," + fmt(data.campaignTargetZ())
                        + " scorchedColumns=" + data.scorchedColumns()
                        + " changedBlocks=" + data.changedBlocks()
                        + " damagedEntities=" + data.damagedEntities()
                        + " salvos=" + data.salvos()
                        + " gasRounds=" + data.gasRounds());
    }

    /**
     * Per-tick driver, where order matters. The active flag is refreshed first, then phases are
     * reconciled, which can end the event and so needs a second check. The route advances during
     * both CHARGE and PURGE, so the beam moves while charging, and only PURGE applies particles,
     * scorching, entity damage and campaigns. Logging and the periodic broadcast run in every live
     * phase.
     */
    private synchronized void tick(MinecraftServer server) {
        NemesisPlanetarySavedData data = NemesisPlanetarySavedData.get(server);
        currentServerActive = data.active();
        if (!data.active()) return;
        ServerLevel level = server.m_129783_();
        long now = level.m_46467_();
        reconcileLifecycle(server, data, now, false);
        currentServerActive = data.active();
        if (!data.active()) return;
        if (data.phase() == NemesisPlanetaryPhase.CHARGE || data.phase() == NemesisPlanetaryPhase.PURGE) {
            advanceRouteIfNeeded(server, data, now);
        }
        if (data.phase() == NemesisPlanetaryPhase.PURGE) {
            // One beam position per tick is shared by particles, scorch and damage, so all three
            // act on the same point.
            Vec3 beam = currentPoint(data, now);
            spawnBeamParticles(level, beam, data, now);
            if (elapsed(now, lastScorch, SCORCH_INTERVAL)) {
                lastScorch = now;
                scorchAt(server, level, beam, data, now);
            }
            if (elapsed(now, lastDamage, DAMAGE_INTERVAL)) {
                lastDamage = now;
                damageExposedEntities(level, beam, data);
            }
            // Campaigns are checked on every PURGE tick; their own pace comes from the stored
            // next-shot times.
            tickLongRangeCampaigns(server, level, data, now);
        }
        if (elapsed(now, lastLog, LOG_INTERVAL)) {
            lastLog = now;
            Vec3 beam = currentPoint(data, now);
            LOGGER.info("[FFBOX_NEMESIS_PLANETARY] tick event={} phase={} phaseRemaining={} purgeProgress={} beam={} waypoint={} campaign={}/{} scorched={} blocks={} entities={} salvos={} gas={} target={}",
                    data.eventId(), data.phase().name(), phaseRemaining(data, now), fmt(purgeProgress(data, now)), vector(beam),
                    data.waypointIndex(), data.campaignIndex(), data.campaignActive(), data.scorchedColumns(), data.changedBlocks(),
                    data.damagedEntities(), data.salvos(), data.gasRounds(), data.targetName());
        }
        // broadcast(false) updates lastBroadcast itself, so this gate sends at most once per 20
        // ticks.
        if (elapsed(now, lastBroadcast, BROADCAST_INTERVAL)) broadcast(server, false);
    }

    /**
     * Maps the current time onto a phase by testing the stored end times in order; now equal to
     * chargeEndTime already counts as PURGE. Past returnEndTime the event completes. On a phase
     * change, the vent point is fixed when entering VENTING or RETURNING, the phase is stored with
     * now as its start, one-off effects for the new phase run and a forced broadcast follows. A
     * jump over several phases, as after a long shutdown, runs only the effects of the phase it
     * lands in.
     */
    private void reconcileLifecycle(MinecraftServer server, NemesisPlanetarySavedData data, long now, boolean restoring) {
        NemesisPlanetaryPhase desired;
        if (now < data.chargeEndTime()) desired = NemesisPlanetaryPhase.CHARGE;
        else if (now < data.purgeEndTime()) desired = NemesisPlanetaryPhase.PURGE;
        else if (now < data.ventEndTime()) desired = NemesisPlanetaryPhase.VENTING;
        else if (now < data.returnEndTime()) desired = NemesisPlanetaryPhase.RETURNING;
        else desired = NemesisPlanetaryPhase.INACTIVE;

        NemesisPlanetaryPhase previous = data.phase();
        if (desired == NemesisPlanetaryPhase.INACTIVE) {
            completeLifecycle(server, data, restoring ? "restored_complete" : "return_complete");
            return;
        }
        if (previous != desired) {
            if (desired == NemesisPlanetaryPhase.VENTING || desired == NemesisPlanetaryPhase.RETURNING) {
                // Must run before setPhase(), because once the phase is VENTING or RETURNING,
                // currentPoint() returns the stored vent point instead of interpolating. Clamping
                // to purgeEndTime pins the point where the purge ended, even when the change is
                // noticed late.
                Vec3 ventPoint = currentPoint(data, Math.min(now, data.purgeEndTime()));
                data.setVentPoint(ventPoint.f_82479_, ventPoint.f_82480_, ventPoint.f_82481_);
            }
            data.setPhase(desired, now);
            LOGGER.warn("[FFBOX_NEMESIS_PLANETARY] PHASE event={} {} -> {} now={} phaseRemaining={}",
                    data.eventId(), previous.name(), desired.name(), now, phaseRemaining(data, now));
            switch (desired) {
                case PURGE -> {
                    beamStartedEventId = data.eventId();
                    NemesisOrbitManager.INSTANCE.sendVisualEvent(server, NemesisVisualEventType.PLANETARY_BEAM, 2.2F, currentPoint(data, now));
                    LOGGER.warn("[FFBOX_NEMESIS_PLANETARY] BEAM ONLINE event={} severity={}", data.eventId(), data.severity());
                }
                case VENTING -> {
                    // A campaign still open when the purge ends is closed here.
                    data.finishCampaign();
                    // Each online player in Level.f_46428_ who passes player.m_6084_() at this
                    // moment is granted survive_planetary.
                    for (ServerPlayer player : server.m_6846_().m_11314_()) {
                        if (player.m_284548_().m_46472_() == Level.f_46428_ && player.m_6084_()) NemesisAdvancementManager.grant(player, "survive_planetary");
                    }
                    NemesisOrbitManager.INSTANCE.sendVisualEvent(server, NemesisVisualEventType.TARGET_LOST, 2.0F, new Vec3(data.ventX(), data.ventY(), data.ventZ()));
                    NemesisOrbitManager.INSTANCE.sendVisualEvent(server, NemesisVisualEventType.THRUSTER, 1.8F, new Vec3(data.ventX(), data.ventY(), data.ventZ()));
                    LOGGER.warn("[FFBOX_NEMESIS_PLANETARY] PURGE COMPLETE event={} ventTicks={} stationImmobilized=true sensorsOffline=true",
                            data.eventId(), Math.max(0L, data.ventEndTime() - now));
                }
                case RETURNING -> {
                    NemesisOrbitManager.INSTANCE.sendVisualEvent(server, NemesisVisualEventType.THRUSTER, 1.4F, new Vec3(data.ventX(), data.ventY(), data.ventZ()));
                    LOGGER.warn("[FFBOX_NEMESIS_PLANETARY] RETURN BURN event={} durationTicks={}", data.eventId(), Math.max(0L, data.returnEndTime() - now));
                }
                default -> {
                }
            }
            broadcast(server, true);
        } else if (desired == NemesisPlanetaryPhase.PURGE && beamStartedEventId != data.eventId()) {
            beamStartedEventId = data.eventId();
        }
    }

    /**
     * Natural or restored end of the event. It mirrors stop(), with a TARGET_LOST visual at
     * intensity 0.8 and the given reason in the log.
     */
    private void completeLifecycle(MinecraftServer server, NemesisPlanetarySavedData data, String reason) {
        long eventId = data.eventId();
        long scorched = data.scorchedColumns();
        long blocks = data.changedBlocks();
        long entities = data.damagedEntities();
        long salvos = data.salvos();
        long gas = data.gasRounds();
        data.stop();
        currentServerActive = false;
        restoreNormalDirectors(server);
        NemesisOrbitManager.INSTANCE.sendVisualEvent(server, NemesisVisualEventType.TARGET_LOST, 0.8F);
        broadcast(server, true);
        LOGGER.warn("[FFBOX_NEMESIS_PLANETARY] LIFECYCLE COMPLETE event={} reason={} scorched={} blocks={} entities={} salvos={} gas={}",
                eventId, reason, scorched, blocks, entities, salvos, gas);
    }

    /**
     * Ticks until the stored end of the current phase, never negative; 0 when the event is
     * inactive or the phase is INACTIVE.
     */
    private static long phaseRemaining(NemesisPlanetarySavedData data, long now) {
        if (data == null || !data.active()) return 0L;
        long end = switch (data.phase()) {
            case CHARGE -> data.chargeEndTime();
            case PURGE -> data.purgeEndTime();
            case VENTING -> data.ventEndTime();
            case RETURNING -> data.returnEndTime();
            case INACTIVE -> now;
        };
        return Math.max(0L, end - now);
    }

    /**
     * Fraction of the purge window elapsed, clamped to 0..1. For example, with the charge ending
     * at 1,000 and the purge at 433,000, now = 156,520 gives 155,520 / 432,000 = 0.36, which
     * starts campaign 2. The divisor is at least 1, so an empty window cannot divide by zero.
     */
    private static double purgeProgress(NemesisPlanetarySavedData data, long now) {
        if (data == null) return 0.0D;
        double duration = Math.max(1.0D, data.purgeEndTime() - data.chargeEndTime());
        return Mth.m_14008_((now - data.chargeEndTime()) / duration, 0.0D, 1.0D);
    }

    /**
     * Once the current segment's time has run out, starts the next segment from where the beam is.
     * currentPoint() clamps t to 1, so the start equals the previous end and the path stays
     * continuous. The waypoint index passed is data.waypointIndex() + 1, which also changes the
     * seeded turn and distance.
     */
    private static void advanceRouteIfNeeded(MinecraftServer server, NemesisPlanetarySavedData data, long now) {
        if (now < data.segmentStartTime() + data.segmentDuration()) return;
        Vec3 start = currentPoint(data, now);
        Vec3 end = chooseNextWaypoint(server, data, start, data.waypointIndex() + 1);
        int duration = segmentDuration(start, end, data.severity());
        data.setSegment(now, duration, start.f_82479_, start.f_82480_, start.f_82481_, end.f_82479_, end.f_82480_, end.f_82481_);
        NemesisOrbitManager.INSTANCE.sendVisualEvent(server, NemesisVisualEventType.SECTOR_PING, 2.6F, end);
        LOGGER.info("[FFBOX_NEMESIS_PLANETARY] route event={} waypoint={} from={} to={} distance={} durationTicks={} speed={}",
                data.eventId(), data.waypointIndex(), vector(start), vector(end), fmt(start.m_82554_(end)), duration,
                fmt(routeSpeedBlocksPerSecond(data.severity())));
    }

    /**
     * Picks the area the beam opens near. Without sector data it uses the target's position;
     * otherwise it uses the centre of the target's own sector if that sector is in the list from
     * hottestSectors(4), else the first entry. floorDiv puts negative coordinates in the right
     * sector: x = -1 maps to sector -1, not 0.
     */
    private static Vec3 chooseInitialTheatre(MinecraftServer server, ServerPlayer target) {
        List<NemesisCampaignSavedData.SectorSnapshot> hot = NemesisCampaignSavedData.get(server).hottestSectors(4);
        if (hot.isEmpty()) return new Vec3(target.m_20185_(), target.m_20186_(), target.m_20189_());
        // Open on the target's own sector if it is among the hottest, otherwise on the hottest sector.
        NemesisCampaignSavedData.SectorSnapshot targetSector = null;
        int targetSectorX = Math.floorDiv(target.m_20183_().m_123341_(), NemesisSectorHeatManager.SECTOR_SIZE);
        int targetSectorZ = Math.floorDiv(target.m_20183_().m_123343_(), NemesisSectorHeatManager.SECTOR_SIZE);
        for (NemesisCampaignSavedData.SectorSnapshot snapshot : hot) {
            if (snapshot.sectorX() == targetSectorX && snapshot.sectorZ() == targetSectorZ) {
                targetSector = snapshot;
                break;
            }
        }
        NemesisCampaignSavedData.SectorSnapshot chosen = targetSector != null ? targetSector : hot.get(0);
        // The Y is the target's height; start() uses only X and Z and takes its height from the
        // surface.
        return new Vec3(chosen.centerX(), target.m_20186_(), chosen.centerZ());
    }

    /**
     * Seeded by the event seed and the waypoint index, so a given event, index and start point
     * always give the same waypoint, including after a restart.
     */
    private static Vec3 chooseNextWaypoint(MinecraftServer server, NemesisPlanetarySavedData data, Vec3 start, int index) {
        ServerLevel level = server.m_129783_();
        Random random = new Random(data.seed() ^ ((long) index * -7046029254386353131L));
        // A turn of up to ±11° (a 22° span) applied to the event's stored heading.
        double turn = (random.nextDouble() - 0.5D) * Math.toRadians(22.0D);
        double cos = Math.cos(turn);
        double sin = Math.sin(turn);
        double headingX = data.headingX() * cos - data.headingZ() * sin;
        double headingZ = data.headingX() * sin + data.headingZ() * cos;
        // Renormalises the rotated heading; a near-zero length falls back to +X instead of
        // dividing by zero.
        double length = Math.hypot(headingX, headingZ);
        if (length < 0.00001D) {
            headingX = 1.0D;
            headingZ = 0.0D;
        } else {
            headingX /= length;
            headingZ /= length;
        }
        // Each leg is 900 to 1,800 blocks long.
        double distance = 900.0D + random.nextDouble() * 900.0D;
        double x = start.f_82479_ + headingX * distance;
        double z = start.f_82481_ + headingZ * distance;
        BlockPos spawn = level.m_220360_();
        double spawnDx = x - (spawn.m_123341_() + 0.5D);
        double spawnDz = z - (spawn.m_123343_() + 0.5D);
        // A waypoint within 192 blocks of spawn is pushed sideways by 1.5 × 192 = 288 blocks, on a
        // seeded side.
        if (spawnDx * spawnDx + spawnDz * spawnDz < SPAWN_SAFE_RADIUS * SPAWN_SAFE_RADIUS) {
            double side = random.nextBoolean() ? 1.0D : -1.0D;
            x += -headingZ * SPAWN_SAFE_RADIUS * 1.5D * side;
            z += headingX * SPAWN_SAFE_RADIUS * 1.5D * side;
        }
        int y = surfaceY(level, Mth.m_14107_(x), Mth.m_14107_(z));
        return new Vec3(x, y, z);
    }

    /**
     * Travel ticks for a leg at the severity's speed, clamped to 1,200–144,000 ticks (1 minute to
     * 2 hours). Only horizontal distance counts. Severity 1 moves 3.0 / 20 = 0.15 blocks per tick,
     * so a 1,200-block leg takes 8,000 ticks; severity 3 moves 0.175 blocks per tick, so 1,800
     * blocks take ceil(10,285.7) = 10,286 ticks.
     */
    private static int segmentDuration(Vec3 start, Vec3 end, int severity) {
        double horizontal = Math.hypot(end.f_82479_ - start.f_82479_, end.f_82481_ - start.f_82481_);
        double speedPerTick = routeSpeedBlocksPerSecond(severity) / 20.0D;
        return Mth.m_14045_((int) Math.ceil(horizontal / Math.max(0.001D, speedPerTick)), 1200, 144000);
    }

    /**
     * Beam speed in blocks per second; any severity other than 2 or 3 uses 3.0.
     */
    private static double routeSpeedBlocksPerSecond(int severity) {
        return switch (severity) {
            case 2 -> 3.2D;
            case 3 -> 3.5D;
            default -> 3.0D;
        };
    }

    /**
     * Beam position at a given time. During VENTING and RETURNING it is the fixed vent point;
     * otherwise it is a linear blend between the segment's stored endpoints. t is clamped to 0..1,
     * so times before the segment give its start and times after give its end. The duration is
     * floored at 1 to avoid dividing by zero.
     */
    private static Vec3 currentPoint(NemesisPlanetarySavedData data, long now) {
        if (data == null) return Vec3.f_82478_;
        if (data.phase() == NemesisPlanetaryPhase.VENTING || data.phase() == NemesisPlanetaryPhase.RETURNING) {
            return new Vec3(data.ventX(), data.ventY(), data.ventZ());
        }
        double t = Mth.m_14008_((double) (now - data.segmentStartTime()) / Math.max(1, data.segmentDuration()), 0.0D, 1.0D);
        return new Vec3(
                Mth.m_14139_(t, data.segmentStartX(), data.segmentEndX()),
                Mth.m_14139_(t, data.segmentStartY(), data.segmentEndY()),
                Mth.m_14139_(t, data.segmentStartZ(), data.segmentEndZ()));
    }

    /**
     * Requests the chunk at (x >> 4, z >> 4), which are 16-block chunk coordinates, before reading
     * the WORLD_SURFACE heightmap for that column.
     */
    private static int surfaceY(ServerLevel level, int x, int z) {
        level.m_6325_(x >> 4, z >> 4);
        return level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z);
    }

    /**
     * Carves one batch of terrain around the beam centre. It first checks the event's block cap,
     * then sets a per-call column budget that shrinks as the cap nears. Severity 3 scans the disk
     * row by row; lower severities sample it along a golden-angle spiral. Both resume from
     * vaporColumnCursor, which holds an offset rather than a world position, so as the beam moves
     * each call covers new offsets around the new centre. Totals reach saved data only when some
     * column changed.
     */
    private void scorchAt(MinecraftServer server, ServerLevel level, Vec3 center, NemesisPlanetarySavedData data, long now) {
        if (level == null || center == null) return;
        // A new event id restarts the sweep at offset 0. The cursor lives only in memory, so after
        // a restart the sweep begins again.
        if (vaporEventId != data.eventId()) {
            vaporEventId = data.eventId();
            vaporColumnCursor = 0;
        }
        if (!canMutateTerrain(data, now)) {
            // Limits this warning to ticks where now is a multiple of 1,024.
            if ((now & 0x3ffL) == 0L) {
                LOGGER.warn("[FFBOX_NEMESIS_PLANETARY] terrain budget exhausted event={} severity={} changedBlocks={} cap={}",
                        data.eventId(), data.severity(), data.changedBlocks(), maxChangedBlocksPerEvent(data.severity()));
            }
            return;
        }
        int radius = destructiveRadius(data.severity());
        // Number of spiral positions: the disk area plus 5%. For severity 1, π × 8² × 1.05 ≈
        // 211.1, rounded up to 212.
        int totalColumns = Math.max(1, (int) Math.ceil(Math.PI * radius * radius * 1.05D));
        int budget = columnBudget(data.severity());
        long maxBlocks = maxChangedBlocksPerEvent(data.severity());
        long remainingBlockBudget = Math.max(0L, maxBlocks - data.changedBlocks());
        // Shrink the column budget as the per-event block cap nears, but always process at least one column.
        budget = Math.min(budget, Math.max(1, (int) Math.ceil(remainingBlockBudget / Math.max(1.0D, vaporDepth(data.severity()) + 4.0D))));
        // Seeded per tick, so the lava rolls repeat for the same event and tick.
        Random random = new Random(data.seed() ^ (now * -4417276706812531889L));
        long changedColumns = 0L;
        long changedBlocks = 0L;
        int centerX = Mth.m_14107_(center.f_82479_);
        int centerZ = Mth.m_14107_(center.f_82481_);
        // Severity 3 sweeps the whole disk row by row, up to the column and block budgets.
        if (data.severity() >= 3) {
            // The block cap is checked only between columns, so one column can overshoot it. Each
            // call resumes the row-by-row scan at the persistent cursor, and only columns that
            // changed count toward the budget.
            int span = radius * 2 + 1;
            int cells = span * span;
            for (int scanned = 0; scanned < cells && changedBlocks < remainingBlockBudget && changedColumns < budget; scanned++) {
                // floorMod keeps the cell in range even if the int cursor wraps negative.
                int cell = Math.floorMod(vaporColumnCursor++, cells);
                // Cell to offset: with span 61, cell 0 is (-30, -30) and cell 1,860 is (0, 0).
                int dx = cell % span - radius;
                int dz = cell / span - radius;
                if (dx * dx + dz * dz > radius * radius) continue;
                int x = centerX + dx;
                int z = centerZ + dz;
                // Columns near spawn are skipped without using any budget.
                if (insideSpawnSafety(server, x + 0.5D, z + 0.5D)) continue;
                level.m_6325_(x >> 4, z >> 4);
                // The WORLD_SURFACE height is one above the highest block, so minus 1 addresses
                // that block itself.
                int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                int changed = vaporizeColumn(level, x, z, top, data.severity(), random);
                // Only columns that actually changed count toward the budget, so protected or
                // empty columns let the scan go on.
                if (changed > 0) {
                    changedColumns++;
                    changedBlocks += changed;
                }
            }
        } else {
            // Deterministic uniform-disk spiral (golden angle), continued across calls by a persistent cursor.
            for (int step = 0; step < budget; step++) {
                // The cursor wraps, so after totalColumns steps the spiral starts again from the
                // centre.
                int index = Math.floorMod(vaporColumnCursor++, totalColumns);
                // A radius proportional to √((i + 0.5)/N) gives each sample equal area, so the
                // samples cover the disk evenly. For severity 1 with N = 212, index 0 lies 8 ×
                // √(0.5/212) ≈ 0.39 blocks out, which is the centre column, and index 211 lies
                // about 7.99 blocks out at the rim.
                double radial = radius * Math.sqrt((index + 0.5D) / totalColumns);
                double angle = index * GOLDEN_ANGLE;
                int x = centerX + Mth.m_14107_(Math.cos(angle) * radial);
                int z = centerZ + Mth.m_14107_(Math.sin(angle) * radial);
                if (insideSpawnSafety(server, x + 0.5D, z + 0.5D)) continue;
                level.m_6325_(x >> 4, z >> 4);
                int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                int changed = vaporizeColumn(level, x, z, top, data.severity(), random);
                if (changed > 0) {
                    changedColumns++;
                    changedBlocks += changed;
                }
            }
        }
        // Saved counters and the debug line change only when something was carved.
        if (changedColumns > 0L) {
            data.addScorchResult(changedColumns, changedBlocks);
            LOGGER.debug("[FFBOX_NEMESIS_PLANETARY] vaporize event={} center={} radius={} columns={} blocks={} cursor={}/{} totals={}/{}",
                    data.eventId(), vector(center), radius, changedColumns, changedBlocks,
                    Math.floorMod(vaporColumnCursor, totalColumns), totalColumns, data.scorchedColumns(), data.changedBlocks());
        }
    }

    /**
     * Clears one column and returns the number of block changes. It walks down from overhead
     * blocks above the top to at most depth blocks below it, staying above level.m_141937_() + 1.
     * States that m_60795_() accepts are skipped; others are set to the default state of
     * Blocks.f_50016_. The walk stops at the first protected block. The block under the lowest
     * cleared one may become Blocks.f_50450_, and the space above that may get Blocks.f_49991_ or
     * Blocks.f_50083_. For example, severity 1 with top 70 scans y 74 down to 58.
     */
    private static int vaporizeColumn(ServerLevel level, int x, int z, int top, int severity, Random random) {
        // A top at or below level.m_141937_() + 1 leaves nothing to carve, so 0 is returned.
        if (top <= level.m_141937_() + 1) return 0;
        int depth = vaporDepth(severity);
        int overhead = vaporOverhead(severity);
        int minY = Math.max(level.m_141937_() + 1, top - depth);
        int changed = 0;
        int lowestCleared = Integer.MAX_VALUE;
        BlockState lowestClearedState = Blocks.f_50016_.m_49966_();
        boolean clearedStoneLike = false;
        // The start is capped one below level.m_151558_(), so the overhead never reaches past that
        // limit.
        for (int y = Math.min(top + overhead, level.m_151558_() - 1); y >= minY; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) continue;
            // break rather than continue: a protected block ends the column, so nothing beneath it
            // is carved.
            if (planetaryImmutable(state, level, pos)) break;
            if (planetaryStoneLike(state)) clearedStoneLike = true;
            // Flags 18: send to clients without neighbour shape updates.
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 18);
            // The walk goes downward, so this keeps the deepest cleared y and its original state
            // for the substrate test.
            if (y < lowestCleared) {
                lowestCleared = y;
                lowestClearedState = state;
            }
            changed++;
        }
        // Only columns where something was cleared get a floor block and a block above it.
        if (lowestCleared != Integer.MAX_VALUE) {
            // The floor is one below the deepest cleared block, clamped to stay at least
            // level.m_141937_() + 1.
            BlockPos floor = new BlockPos(x, Math.max(level.m_141937_() + 1, lowestCleared - 1), z);
            BlockState floorState = level.m_8055_(floor);
            // The column counts as stone if the floor, the deepest cleared block or any cleared
            // block was stone-like.
            boolean stoneSubstrate = planetaryStoneLike(floorState) || planetaryStoneLike(lowestClearedState) || clearedStoneLike;
            // Lava needs the carve to reach at least 5 blocks below the top; with top 70,
            // lowestCleared must be 65 or lower.
            boolean deepEnoughForLava = lowestCleared <= top - 5;
            if (!floorState.m_60795_() && !planetaryImmutable(floorState, level, floor)) {
                level.m_7731_(floor, Blocks.f_50450_.m_49966_(), 18);
                changed++;
            }
            BlockPos molten = floor.m_7494_();
            if (level.m_46859_(molten)) {
                // Lava odds per severity are 5.5%, 15% and 30%, drawn from the per-tick Random
                // passed in by scorchAt().
                float lavaChance = severity >= 3 ? 0.30F : severity == 2 ? 0.150F : 0.055F;
                if (stoneSubstrate && deepEnoughForLava && random.nextFloat() < lavaChance) {
                    level.m_7731_(molten, Blocks.f_49991_.m_49966_(), 18);
                    changed++;
                } else if (Blocks.f_50083_.m_49966_().m_60710_(level, molten)) {
                    level.m_7731_(molten, Blocks.f_50083_.m_49966_(), 18);
                    changed++;
                }
            }
        }
        return changed;
    }

    /**
     * Stone-like test used for the lava roll: three block tags plus a fixed list of blocks. Null
     * and states that m_60795_() accepts are never stone-like.
     */
    private static boolean planetaryStoneLike(BlockState state) {
        if (state == null || state.m_60795_()) return false;
        if (state.m_204336_(BlockTags.f_13061_) || state.m_204336_(BlockTags.f_144266_) || state.m_204336_(BlockTags.f_144267_)) return true;
        Block block = state.m_60734_();
        return block == Blocks.f_50069_
                || block == Blocks.f_50652_
                || block == Blocks.f_152550_
                || block == Blocks.f_152551_
                || block == Blocks.f_152496_
                || block == Blocks.f_152497_
                || block == Blocks.f_50122_
                || block == Blocks.f_50228_
                || block == Blocks.f_50334_
                || block == Blocks.f_50137_
                || block == Blocks.f_152597_
                || block == Blocks.f_50730_;
    }

    /**
     * Blocks the beam never removes: a fixed list, plus any state whose m_60800_ value at that
     * position is negative.
     */
    private static boolean planetaryImmutable(BlockState state, ServerLevel level, BlockPos pos) {
        Block block = state.m_60734_();
        if (block == Blocks.f_50752_ || block == Blocks.f_50375_ || block == Blocks.f_50677_
                || block == Blocks.f_50678_ || block == Blocks.f_50272_
                || block == Blocks.f_50448_ || block == Blocks.f_50447_
                || block == Blocks.f_50257_ || block == Blocks.f_50258_
                || block == Blocks.f_50142_) {
            return true;
        }
        return state.m_60800_(level, pos) < 0.0F;
    }

    /**
     * Same value as visualBeamRadius().
     */
    private static int beamRadius(int severity) {
        return visualBeamRadius(severity);
    }

    /**
     * Radius for particles and one input to the damage radius; per severity it is 18, 27 and 38,
     * against destructive radii of 8, 16 and 30.
     */
    private static int visualBeamRadius(int severity) {
        return switch (severity) {
            case 2 -> 27;
            case 3 -> 38;
            default -> 18;
        };
    }

    /**
     * Radius of the carved disk, in blocks.
     */
    private static int destructiveRadius(int severity) {
        return switch (severity) {
            case 2 -> 16;
            case 3 -> 30;
            default -> 8;
        };
    }

    /**
     * How far below the top block a column is carved; scorchAt() also uses it to estimate each
     * column's cost when shrinking the budget.
     */
    private static int vaporDepth(int severity) {
        return switch (severity) {
            case 2 -> 26;
            case 3 -> 64;
            default -> 12;
        };
    }

    /**
     * How many blocks above the top position the downward walk starts.
     */
    private static int vaporOverhead(int severity) {
        return switch (severity) {
            case 2 -> 8;
            case 3 -> 16;
            default -> 4;
        };
    }

    /**
     * Columns per scorch call. Scorch runs every 4 ticks, so severity 1 handles up to 12 × 5 = 60
     * columns per second.
     */
    private static int columnBudget(int severity) {
        return switch (severity) {
            case 2 -> 32;
            case 3 -> 96;
            default -> 12;
        };
    }

    /**
     * True while the event's changedBlocks is below its severity cap. Once the cap is reached, the
     * warning is logged only on ticks that are multiples of 1,024.
     */
    private static boolean canMutateTerrain(NemesisPlanetarySavedData data, long now) {
        long cap = maxChangedBlocksPerEvent(data.severity());
        if (data.changedBlocks() < cap) return true;
        if ((now & 1023L) == 0L) {
            LOGGER.warn("[FFBOX_NEMESIS_PLANETARY] terrain sanity budget exhausted event={} severity={} changedBlocks={} cap={}",
                    data.eventId(), data.severity(), data.changedBlocks(), cap);
        }
        return false;
    }

    /**
     * Block cap lookup; severities outside 1..3 use the severity-1 cap.
     */
    private static long maxChangedBlocksPerEvent(int severity) {
        return switch (severity) {
            case 2 -> MAX_CHANGED_BLOCKS_PER_EVENT_SEVERITY_2;
            case 3 -> MAX_CHANGED_BLOCKS_PER_EVENT_SEVERITY_3;
            default -> MAX_CHANGED_BLOCKS_PER_EVENT_SEVERITY_1;
        };
    }

    /**
     * Kills or removes entities in a vertical cylinder around the beam that spans the whole build
     * height. The radius is the larger of 0.56 × the visual radius and the destructive radius +
     * 1.5: max(10.08, 9.5) = 10.08 at severity 1, max(15.12, 17.5) = 17.5 at severity 2, and
     * max(21.28, 31.5) = 31.5 at severity 3. Living and non-living entities are counted
     * separately, and both add to damagedEntities.
     */
    private static void damageExposedEntities(ServerLevel level, Vec3 center, NemesisPlanetarySavedData data) {
        double radius = Math.max(visualBeamRadius(data.severity()) * 0.56D, destructiveRadius(data.severity()) + 1.5D);
        AABB bounds = new AABB(
                center.f_82479_ - radius, level.m_141937_(), center.f_82481_ - radius,
                center.f_82479_ + radius, level.m_151558_(), center.f_82481_ + radius);
        long hit = 0L;
        long vaporized = 0L;
        for (Entity entity : level.m_6249_((Entity) null, bounds, candidate -> candidate.m_6084_() && !candidate.m_5833_())) {
            double dx = entity.m_20185_() - center.f_82479_;
            double dz = entity.m_20189_() - center.f_82481_;
            // The box query is square; this drops its corners outside the circle.
            if (dx * dx + dz * dz > radius * radius) continue;
            if (entity instanceof LivingEntity living) {
                // Maximum damage first; anything still alive afterwards is killed outright.
                living.m_20254_(30);
                living.m_6469_(level.m_269111_().m_269549_(), Float.MAX_VALUE);
                if (living.m_6084_()) living.m_6074_();
                hit++;
            } else {
                // Non-living entities are removed with m_146870_() rather than damaged.
                entity.m_146870_();
                vaporized++;
            }
        }
        if (hit + vaporized > 0L) {
            data.addDamagedEntities(hit + vaporized);
            LOGGER.warn("[FFBOX_NEMESIS_PLANETARY] beam vaporization event={} center={} living={} nonliving={} radius={}",
                    data.eventId(), vector(center), hit, vaporized, fmt(radius));
        }
    }

    /**
     * Spawns three particle clouds above the surface at the beam centre, spread over at least 10
     * blocks. pulse swings between 0.64 and 1.0 with a sine of the time; at severity 1 the counts
     * are 38, 64 and 24.
     */
    private static void spawnBeamParticles(ServerLevel level, Vec3 center, NemesisPlanetarySavedData data, long now) {
        int radius = Math.max(10, visualBeamRadius(data.severity()) - 2);
        int surface = surfaceY(level, Mth.m_14107_(center.f_82479_), Mth.m_14107_(center.f_82481_));
        double pulse = 0.82D + 0.18D * Math.sin(now * 0.19D);
        // Particle counts scale with severity; spread and speed pulse over time.
        int lavaCount = 24 + data.severity() * 14;
        int flameCount = 42 + data.severity() * 22;
        level.m_8767_(ParticleTypes.f_123756_, center.f_82479_, surface + 5.0D, center.f_82481_, lavaCount, radius * 0.72D, 12.0D, radius * 0.72D, 0.22D * pulse);
        level.m_8767_(ParticleTypes.f_123744_, center.f_82479_, surface + 8.0D, center.f_82481_, flameCount, radius * 0.78D, 18.0D, radius * 0.78D, 0.16D * pulse);
        level.m_8767_(ParticleTypes.f_123777_, center.f_82479_, surface + 14.0D, center.f_82481_, 16 + data.severity() * 8, radius * 0.62D, 20.0D, radius * 0.62D, 0.050D);
    }

    /**
     * Runs the three long-range campaigns one after another. An active campaign fires one salvo
     * second every 20 ticks and ends after five seconds or at its end time. With none active, the
     * next index starts once purge progress reaches its fraction; for example, after campaign 1
     * the next is 2, which waits for progress 0.36. Each call makes at most one state change.
     */
    private static void tickLongRangeCampaigns(MinecraftServer server, ServerLevel level, NemesisPlanetarySavedData data, long now) {
        if (data.campaignActive()) {
            // The five-second limit is checked before firing, so seconds 0 to 4 can fire.
            if (now >= data.campaignEndTime() || data.campaignSecond() >= 5) {
                LOGGER.warn("[FFBOX_NEMESIS_PLANETARY] campaign complete event={} campaign={} target={},{} salvos={} gasRounds={}",
                        data.eventId(), data.campaignIndex(), fmt(data.campaignTargetX()), fmt(data.campaignTargetZ()),
                        data.salvos(), data.gasRounds());
                data.finishCampaign();
                return;
            }
            if (now >= data.campaignNextShotTime()) {
                fireCampaignSecond(server, level, data, now);
                // The next salvo second is due 20 ticks after this one.
                data.advanceCampaignSecond(now + 20L);
            }
            return;
        }

        int next = data.campaignIndex() + 1;
        // All three campaigns have run, so nothing more starts during this event.
        if (next > CAMPAIGN_FRACTIONS.length) return;
        if (purgeProgress(data, now) < CAMPAIGN_FRACTIONS[next - 1]) return;
        Vec3 target = chooseCampaignTarget(server, data, next);
        data.beginCampaign(next, now, target.f_82479_, target.f_82481_);
        NemesisOrbitManager.INSTANCE.sendVisualEvent(server, NemesisVisualEventType.HARDPOINT_CHARGE, 2.0F, target);
        LOGGER.warn("[FFBOX_NEMESIS_PLANETARY] campaign start event={} campaign={} purgeProgress={} target={} source=recorded_heat",
                data.eventId(), next, fmt(purgeProgress(data, now)), vector(target));
    }

    /**
     * Chooses the strike centre for a campaign. Campaign n takes entry (n-1) of up to 8 from
     * hottestSectors(8), wrapping when fewer exist; campaign 3 with 2 entries uses the first.
     * Without sector data it aims at the target player if online in Level.f_46428_, else at the
     * stored theatre. A seeded offset is then added, and a point within 192 blocks of spawn is
     * pushed a fixed +307.2 on X and +153.6 on Z.
     */
    private static Vec3 chooseCampaignTarget(MinecraftServer server, NemesisPlanetarySavedData data, int campaign) {
        List<NemesisCampaignSavedData.SectorSnapshot> sectors = NemesisCampaignSavedData.get(server).hottestSectors(8);
        double x;
        double z;
        String source;
        if (!sectors.isEmpty()) {
            NemesisCampaignSavedData.SectorSnapshot snapshot = sectors.get((campaign - 1) % sectors.size());
            x = snapshot.centerX();
            z = snapshot.centerZ();
            source = "sector=" + snapshot.sectorX() + "," + snapshot.sectorZ() + " score=" + fmt(snapshot.score());
        } else {
            ServerPlayer target = resolveTarget(server, data);
            x = target == null ? data.theatreX() : target.m_20185_();
            z = target == null ? data.theatreZ() : target.m_20189_();
            source = target == null ? "theatre" : "target_player";
        }
        Random random = new Random(data.seed() ^ ((long) campaign * -3335678366873096957L));
        // Deterministic per-campaign offset of up to 80 blocks on each axis.
        x += random.nextDouble() * 160.0D - 80.0D;
        z += random.nextDouble() * 160.0D - 80.0D;
        BlockPos spawn = server.m_129783_().m_220360_();
        double dx = x - (spawn.m_123341_() + 0.5D);
        double dz = z - (spawn.m_123343_() + 0.5D);
        if (dx * dx + dz * dz < SPAWN_SAFE_RADIUS * SPAWN_SAFE_RADIUS) {
            x += SPAWN_SAFE_RADIUS * 1.6D;
            z += SPAWN_SAFE_RADIUS * 0.8D;
        }
        int y = surfaceY(server.m_129783_(), Mth.m_14107_(x), Mth.m_14107_(z));
        LOGGER.info("[FFBOX_NEMESIS_PLANETARY] campaign target selected event={} campaign={} source={} position={},{},{}",
                data.eventId(), campaign, source, fmt(x), y, fmt(z));
        return new Vec3(x, y, z);
    }

    /**
     * Fires one salvo second. It sends three gas rounds 40–260 blocks from the campaign target
     * and, on seconds 0, 2 and 4, artillery rounds 24–144 blocks out. The Random depends on the
     * seed, campaign index and second, so positions repeat for the same event and second. The
     * spawn helpers update the counters; this method only logs the success counts.
     */
    private static void fireCampaignSecond(MinecraftServer server, ServerLevel level, NemesisPlanetarySavedData data, long now) {
        int second = data.campaignSecond();
        Random random = new Random(data.seed() ^ ((long) data.campaignIndex() * -7723592293110705685L) ^ ((long) second * 1609587929392839161L));
        int gasSuccess = 0;
        for (int i = 0; i < 3; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double radius = 40.0D + random.nextDouble() * 220.0D;
            int x = Mth.m_14107_(data.campaignTargetX() + Math.cos(angle) * radius);
            int z = Mth.m_14107_(data.campaignTargetZ() + Math.sin(angle) * radius);
            if (spawnGasArtillery(server, level, data, x, z, random)) gasSuccess++;
        }
        // Artillery fires on seconds 0, 2 and 4; the round count grows with severity.
        int artillerySuccess = 0;
        if (second == 0 || second == 2 || second == 4) {
            // Artillery rounds per firing second: 1, 2 or 3, by severity.
            int count = data.severity() >= 3 ? 3 : data.severity() == 2 ? 2 : 1;
            for (int i = 0; i < count; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0D;
                double radius = 24.0D + random.nextDouble() * 120.0D;
                int x = Mth.m_14107_(data.campaignTargetX() + Math.cos(angle) * radius);
                int z = Mth.m_14107_(data.campaignTargetZ() + Math.sin(angle) * radius);
                // At severity 3 the last of the three rounds is cluster_bomb_projectile, with
                // motion -4.85 instead of -6.25 and the PAYLOAD_HEAVY visual.
                String entity = data.severity() >= 3 && i == count - 1
                        ? "crusty_chunks:cluster_bomb_projectile"
                        : "crusty_chunks:artillery_fire_projectile";
                if (spawnCampaignProjectile(server, level, data, x, z, entity, entity.contains("cluster") ? -4.85D : -6.25D,
                        entity.contains("cluster") ? NemesisVisualEventType.PAYLOAD_HEAVY : NemesisVisualEventType.KINETIC_LAUNCH,
                        entity.contains("cluster") ? 1.70F : 1.35F)) artillerySuccess++;
            }
        }
        LOGGER.info("[FFBOX_NEMESIS_PLANETARY] campaign second event={} campaign={} second={} gasSuccess={}/3 artillerySuccess={} target={},{}",
                data.eventId(), data.campaignIndex(), second, gasSuccess, artillerySuccess,
                fmt(data.campaignTargetX()), fmt(data.campaignTargetZ()));
    }

    /**
     * A gas round tries gas_artillery_projectile first and falls back to gas_bomb_projectile if
     * that summon fails. gasRounds rises only when one of them succeeds, and salvos rises inside
     * spawnCampaignProjectile() for whichever summon worked.
     */
    private static boolean spawnGasArtillery(MinecraftServer server, ServerLevel level, NemesisPlanetarySavedData data, int x, int z, Random random) {
        boolean success = spawnCampaignProjectile(server, level, data, x, z, "crusty_chunks:gas_artillery_projectile",
                -3.20D, NemesisVisualEventType.PAYLOAD_LIGHT, 1.20F);
        if (!success) success = spawnCampaignProjectile(server, level, data, x, z, "crusty_chunks:gas_bomb_projectile",
                -3.20D, NemesisVisualEventType.PAYLOAD_LIGHT, 1.10F);
        if (success) data.incrementGasRounds();
        return success;
    }

    /**
     * Summons a projectile above a column through a command and reports success. It spawns at
     * min(level.m_151558_() - 16, surface + 240), with the surface taken from the MOTION_BLOCKING
     * heightmap. A summon result of 0 or less is logged and returns false without touching
     * counters. On success, salvos rises, two visual events are sent at the surface impact point
     * and a sound plays 80 blocks above it for players within 4,096 blocks.
     */
    private static boolean spawnCampaignProjectile(MinecraftServer server, ServerLevel level, NemesisPlanetarySavedData data,
                                                   int x, int z, String entityId, double velocityY,
                                                   NemesisVisualEventType visualType, float intensity) {
        level.m_6325_(x >> 4, z >> 4);
        int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
        int spawnY = Math.min(level.m_151558_() - 16, surface + 240);
        // Locale.ROOT makes %.2f write the motion with a dot decimal, which the command syntax
        // expects.
        String command = String.format(Locale.ROOT,
                "execute in minecraft:overworld positioned %d %d %d run summon %s ~ ~ ~ {Motion:[0.0d,%.2fd,0.0d],Tags:[\"ffbox_nemesis_payload\",\"ffbox_planetary_annihilation\",\"ffbox_planetary_campaign\"]}",
                x, spawnY, z, entityId, velocityY);
        int result = runCommand(server, command);
        if (result <= 0) {
            LOGGER.error("[FFBOX_NEMESIS_PLANETARY] campaign summon failed event={} campaign={} entity={} position={},{},{} command={}",
                    data.eventId(), data.campaignIndex(), entityId, x, spawnY, z, command);
            return false;
        }
        Vec3 impact = new Vec3(x + 0.5D, surface, z + 0.5D);
        data.incrementSalvos();
        NemesisOrbitManager.INSTANCE.sendVisualEvent(server, visualType, intensity, impact);
        NemesisOrbitManager.INSTANCE.sendVisualEvent(server, NemesisVisualEventType.PLANETARY_SALVO, intensity, impact);
        // The sound's result is ignored; only the summon decides success.
        runCommand(server, String.format(Locale.ROOT,
                "execute in minecraft:overworld positioned %d %d %d run playsound crusty_chunks:cannonfar ambient @a[distance=..4096] ~ ~ ~ 2.8 0.62 0.0",
                x, surface + 80, z));
        LOGGER.info("[FFBOX_NEMESIS_PLANETARY] campaign projectile event={} campaign={} entity={} result={} impact={},{},{} spawnY={} visual={}",
                data.eventId(), data.campaignIndex(), entityId, result, x, surface, z, spawnY, visualType.name());
        return true;
    }

    /**
     * Returns the stored target only when it is online and in Level.f_46428_, otherwise null;
     * chooseCampaignTarget() then falls back to the theatre.
     */
    private static ServerPlayer resolveTarget(MinecraftServer server, NemesisPlanetarySavedData data) {
        if (server == null || data == null || NIL_UUID.equals(data.targetUuid())) return null;
        ServerPlayer player = server.m_6846_().m_11259_(data.targetUuid());
        return player != null && player.m_284548_().m_46472_() == Level.f_46428_ ? player : null;
    }

    /**
     * The test uses strict less-than, so a point exactly 192 blocks from the spawn centre is
     * outside the safe zone.
     */
    private static boolean insideSpawnSafety(MinecraftServer server, double x, double z) {
        BlockPos spawn = server.m_129783_().m_220360_();
        double dx = spawn.m_123341_() + 0.5D - x;
        double dz = spawn.m_123343_() + 0.5D - z;
        return dx * dx + dz * dz < SPAWN_SAFE_RADIUS * SPAWN_SAFE_RADIUS;
    }

    /**
     * Mutes every online player in Level.f_46428_ and logs how many; players in other dimensions
     * are handled by syncPlayer() when they arrive.
     */
    private static void isolateNormalDirectors(MinecraftServer server) {
        if (server == null) return;
        int isolated = 0;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_284548_().m_46472_() != Level.f_46428_) continue;
            isolatePlayer(player);
            isolated++;
        }
        LOGGER.info("[FFBOX_NEMESIS_PLANETARY] isolated normal directors players={}", isolated);
    }

    /**
     * Sets the doctrine key to the PLANETARY_ANNIHILATION ordinal and the muted flag that
     * syncPlayer() and restoreNormalDirectors() later clear, and zeroes the ffw_ and interdiction
     * sequence keys.
     */
    private static void isolatePlayer(ServerPlayer player) {
        if (player == null || player.m_284548_().m_46472_() != Level.f_46428_) return;
        CompoundTag data = player.getPersistentData();
        data.m_128405_("ffbox_nemesis_doctrine", NemesisDoctrine.PLANETARY_ANNIHILATION.ordinal());
        data.m_128405_("ffw_planetaryDirectorMuted", 1);
        // Clear existing combat/drop sequences so the normal director stays idle during the event.
        data.m_128405_("ffw_active", 0);
        data.m_128359_("ffw_seqType", "none");
        data.m_128405_("ffw_seqAdd", 0);
        data.m_128405_("ffw_waitingNemesisInterdiction", 0);
        data.m_128405_("ffw_detectedInterdictionQueued", 0);
        data.m_128405_("ffbox_nemesis_interdiction_pending", 0);
        data.m_128405_("ffbox_nemesis_target_lost_pending", 0);
        data.m_128405_("ffw_pBurstCd", 0);
        data.m_128405_("ffw_pBurstLeft", 0);
        data.m_128405_("ffw_pBurstStep", 0);
    }

    /**
     * Clears the muted flag on every online player in any dimension, but refreshes the doctrine
     * only for players in Level.f_46428_. Offline players are handled by syncPlayer() at login.
     */
    private static void restoreNormalDirectors(MinecraftServer server) {
        if (server == null) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            player.getPersistentData().m_128405_("ffw_planetaryDirectorMuted", 0);
            if (player.m_284548_().m_46472_() == Level.f_46428_) NemesisSectorHeatManager.INSTANCE.refreshDoctrine(player);
        }
    }

    /**
     * Runs a command through the server's command source and returns its result. A null or blank
     * command, or one that throws a RuntimeException, returns 0, which callers read as failure.
     */
    private static int runCommand(MinecraftServer server, String command) {
        if (server == null || command == null || command.isBlank()) return 0;
        try {
            CommandSourceStack source = server.m_129893_().m_81325_(4).m_81324_();
            return server.m_129892_().m_230957_(source, command);
        } catch (RuntimeException e) {
            LOGGER.error("[FFBOX_NEMESIS_PLANETARY] command threw command={}", command, e);
            return 0;
        }
    }

    /**
     * Sends one shared state packet to the players in Level.f_46428_. An unforced call skips a
     * second send in the same tick; forced calls, used on start, stop and phase changes, send
     * every time.
     */
    private synchronized void broadcast(MinecraftServer server, boolean force) {
        if (server == null) return;
        long now = server.m_129783_().m_46467_();
        if (!force && now == lastBroadcast) return;
        lastBroadcast = now;
        NemesisPlanetaryStatePacket packet = packet(server);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.m_284548_().m_46472_() == Level.f_46428_)
                FFBoxNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }

    /**
     * Builds the client packet from saved data. When the event is inactive, a reduced packet
     * carries only the event id and the current time.
     */
    private static NemesisPlanetaryStatePacket packet(MinecraftServer server) {
        NemesisPlanetarySavedData data = NemesisPlanetarySavedData.get(server);
        if (!data.active()) return NemesisPlanetaryStatePacket.inactive(data.eventId(), server.m_129783_().m_46467_());
        return new NemesisPlanetaryStatePacket(data.eventId(), true, data.phase().ordinal(), data.targetUuid(), data.targetName(),
                data.startGameTime(), data.phaseStartTime(), data.chargeEndTime(), data.purgeEndTime(), data.ventEndTime(), data.returnEndTime(),
                data.severity(), data.seed(), data.segmentStartTime(), data.segmentDuration(),
                data.segmentStartX(), data.segmentStartY(), data.segmentStartZ(), data.segmentEndX(), data.segmentEndY(), data.segmentEndZ(),
                data.waypointIndex(), data.headingX(), data.headingZ(), data.ventX(), data.ventY(), data.ventZ(),
                data.campaignIndex(), data.campaignActive(), data.campaignTargetX(), data.campaignTargetZ(),
                data.scorchedColumns(), data.changedBlocks(), data.damagedEntities(), data.salvos(), data.gasRounds());
    }

    /**
     * Clears the in-memory throttles and the vaporize cursor and marks the event inactive; callers
     * set currentServerActive afterwards when an event is running.
     */
    private void resetRuntime() {
        lastBroadcast = Long.MIN_VALUE;
        lastScorch = Long.MIN_VALUE;
        lastDamage = Long.MIN_VALUE;
        lastLog = Long.MIN_VALUE;
        beamStartedEventId = Long.MIN_VALUE;
        vaporEventId = Long.MIN_VALUE;
        vaporColumnCursor = 0;
        currentServerActive = false;
    }

    /**
     * True when there is no previous stamp, when now is below previous, or when the interval has
     * passed. The MIN_VALUE test comes first because now - Long.MIN_VALUE would overflow.
     */
    private static boolean elapsed(long now, long previous, long interval) {
        return previous == Long.MIN_VALUE || now < previous || now - previous >= interval;
    }

    /**
     * Locale.ROOT keeps log output in dot decimals whatever the server's locale.
     */
    private static String vector(Vec3 value) {
        return value == null ? "null" : String.format(Locale.ROOT, "%.1f,%.1f,%.1f", value.f_82479_, value.f_82480_, value.f_82481_);
    }

    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
