/*
 * Runs a server-side harness for a multi-floor tower dungeon: it places an overworld entrance and
 * tower rooms, runs party attempts floor by floor, and enforces tower rules through Forge event
 * handlers. started decides whether the harness is active and must run before any other handler
 * does work, because every entry point first checks enabled, and stopped clears all in-memory
 * state. Each server tick chooses the entrance site, places a bounded slice of blocks from the
 * head of the build queue, updates loading messages, advances countdowns and drives every assigned
 * run through its phases. Runs persist in TowerRunStore, while maps keyed by player or run UUID
 * hold only transient per-session state such as delays, transition latches and exit prompts.
 */
package net.dorvavan.ffbox.common.tower;

import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dorvavan.ffbox.network.TowerNetwork;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Single shared instance; the static query methods all read INSTANCE and return a negative answer
 * unless the server passed in is the one captured in started.
 */
public final class TowerTestController {
    public static final TowerTestController INSTANCE = new TowerTestController();
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Persistent-data keys: OWNER tags run mobs with their run id, NPC marks the entrance NPC, and
     * RETURN stores a player's pre-entry location as a compound tag.
     */
    private static final String OWNER = "FFTowerRun", NPC = "FFTowerEntrance", RETURN = "FFTowerTestReturn";
    /**
     * The Long value handed to each ticket is built from the chunk in buildTick and releaseBuild,
     * so adding and removing a ticket must pass the same chunk to match.
     */
    private static final TicketType<Long> BUILD_TICKET = TicketType.m_9465_("ffbox_tower_build", Long::compareTo, 40);
    /**
     * The head of the queue is the build in progress; only it advances, so rooms are placed one
     * after another, and the entrance build is pushed to the front.
     */
    private final ArrayDeque<Build> builds = new ArrayDeque<>();
    /**
     * Dedup keys computed as site * 64 + room, so the same room is never queued twice while its
     * build is pending; the entrance uses -64.
     */
    private final Set<Integer> queued = new HashSet<>();
    private final Map<UUID, TowerRun> assigned = new HashMap<>();
    /**
     * Tick deadlines per run id, reused for the wave start delay, the floor-clear pause and the
     * arrival delay.
     */
    private final Map<UUID, Integer> delays = new HashMap<>();
    /**
     * Tick until which a player takes no tower damage after a respawn teleport; expired entries
     * are pruned every 20 ticks.
     */
    private final Map<UUID, Integer> invulnerableUntil = new HashMap<>();
    /**
     * Players who asked to enter and are teleported to the entrance once it is ready.
     */
    private final Set<UUID> waitingEntrance = new HashSet<>();
    /**
     * Countdown slot index (0 to 3) mapped to a party member's UUID; a non-empty map blocks any
     * other raid from starting.
     */
    private final Map<Integer, UUID> countdown = new HashMap<>();
    private final Map<UUID, TowerTransitionLatch> transitions = new HashMap<>();
    private final Map<UUID, ExitPrompt> exits = new HashMap<>();
    private TowerContent content;
    private TowerEntrance entrance;
    private TowerSpellHooks spellHooks;
    private MinecraftServer server;
    private boolean enabled;
    /**
     * countdownEnds is the tick at which the pending countdown turns into a run.
     */
    private int ticks, countdownEnds;
    /**
     * Smoke-test state: the player driving the scripted test, its current step, the tick it began
     * and the floors already force-cleared.
     */
    private UUID smokePlayer;
    private int smokeStep, smokeStarted;
    private final Set<Integer> smokeFloors = new HashSet<>();

    /**
     * One structure placement job; blocks stays null until the first call loads it, cursor indexes
     * the next block to place, and held is the chunk whose build ticket is currently held.
     */
    private static final class Build {
        final int site, room;
        List<TowerTestLayout.Placed> blocks;
        int cursor, completedSections;
        ChunkPos held;
        Build(int site, int room) { this.site = site; this.room = room; }
    }

    /**
     * A clickable exit question; the token must match the answer command, and the prompt is valid
     * only for the same run, the same run epoch and until the expiry tick.
     */
    private record ExitPrompt(UUID token, UUID run, long epoch, int expires) {}

    private TowerTestController() {}

    /**
     * The harness works only while the marker file ffbox-tower-test.enabled exists in the Forge
     * config directory; commands are not even registered without it.
     */
    private static boolean configured() { return Files.isRegularFile(FMLPaths.CONFIGDIR.get().resolve("ffbox-tower-test.enabled")); }

    /**
     * True only for the two dev world folder names and only while the config marker exists; the
     * folder name is taken from the normalized world root path.
     */
    public static boolean isTestWorld(MinecraftServer server) {
        String name = server.m_129843_(LevelResource.f_78182_).normalize().getFileName().toString();
        return configured() && (Set.of("FrontierTower_DevTest","FrontierTower_DevTest2").contains(name));
    }

    /**
     * World generation mode needs both marker files plus the first server check.
     */
    public static boolean isWorldgenEnabled(MinecraftServer server) {
        return server.m_129792_() && configured() && Files.isRegularFile(FMLPaths.CONFIGDIR.get().resolve("ffbox-tower-worldgen.enabled"));
    }

    /**
     * All entrance query and request methods below report on INSTANCE and only for the server
     * captured in started; any other server reads as not ready.
     */
    public static boolean isEntranceReady(MinecraftServer server) {
        return INSTANCE.server == server && INSTANCE.enabled && INSTANCE.entrance != null && INSTANCE.entrance.ready;
    }

    /**
     * Reports failure when the harness is disabled or has no entrance, not only when placement
     * failed, so callers stop waiting in either case.
     */
    public static boolean entranceFailed(MinecraftServer server) {
        return INSTANCE.server == server && (!INSTANCE.enabled || INSTANCE.entrance == null || INSTANCE.entrance.failed);
    }

    /**
     * Returns 1 once the request is recorded and 0 when the entrance cannot be used; the log line
     * is written only on the first request.
     */
    public static int requestEntrance(MinecraftServer server) {
        if (INSTANCE.server != server || !INSTANCE.enabled || INSTANCE.entrance == null || INSTANCE.entrance.failed) return 0;
        if (!INSTANCE.entrance.requested) LOG.info("Frontier Tower landmark requested by world bootstrap");
        INSTANCE.entrance.requested = true;
        return 1;
    }
    public static boolean entranceNeedsSite(MinecraftServer server) {
        return INSTANCE.server == server && INSTANCE.enabled && INSTANCE.entrance != null && INSTANCE.entrance.needsSite();
    }
    public static boolean entranceInspectingSite(MinecraftServer server) {
        return INSTANCE.server == server && INSTANCE.enabled && INSTANCE.entrance != null && INSTANCE.entrance.inspectingSite();
    }
    /**
     * A site offer is forwarded to the entrance only while it is asking for one; otherwise it
     * returns false without touching the entrance.
     */
    public static boolean offerEntranceSite(MinecraftServer server, int x, int z) {
        return entranceNeedsSite(server) && INSTANCE.entrance.offerSite(x, z);
    }
    /**
     * Marks the entrance failed only if it was still looking for a site, so a late call after a
     * site was found has no effect.
     */
    public static void failEntranceSearch(MinecraftServer server) {
        if (entranceNeedsSite(server)) {
            INSTANCE.entrance.failed = true;
            LOG.error("Frontier Tower shared landmark search exhausted its land candidates");
        }
    }

    /**
     * The tower dimension level; can be null if that dimension is not loaded, which started checks
     * before enabling.
     */
    private ServerLevel level() { return server.m_129880_(TowerTestLayout.dimension()); }
    private TowerRunStore store() { return TowerSavedData.get(server).runs(); }
    /**
     * Every tower-rule event handler uses this test, so all protections stop as soon as the
     * harness is disabled.
     */
    private boolean inside(Level level) { return enabled && level.m_46472_().equals(TowerTestLayout.dimension()); }

    /**
     * Registers /fftower; test, next and status pass a requires predicate, while leave, raid and
     * exit are open to any player source and rely on their own checks.
     */
    @SubscribeEvent public void commands(RegisterCommandsEvent e) {
        if (!configured()) return;
        e.getDispatcher().register(Commands.m_82127_("fftower")
                .then(Commands.m_82127_("test").requires(s -> s.m_6761_(2)).executes(c -> enter(c.getSource().m_81375_())))
                .then(Commands.m_82127_("leave").executes(c -> leave(c.getSource().m_81375_())))
                .then(Commands.m_82127_("raid").then(Commands.m_82129_("actor", UuidArgument.m_113850_()).then(Commands.m_82129_("npc", UuidArgument.m_113850_())
                        .executes(c -> raid(c.getSource().m_81375_(), UuidArgument.m_113853_(c, "actor"), UuidArgument.m_113853_(c, "npc"))))))
                .then(Commands.m_82127_("exit").then(Commands.m_82129_("token", UuidArgument.m_113850_())
                        .then(Commands.m_82127_("yes").executes(c -> answerExit(c.getSource().m_81375_(), UuidArgument.m_113853_(c, "token"), true)))
                        .then(Commands.m_82127_("no").executes(c -> answerExit(c.getSource().m_81375_(), UuidArgument.m_113853_(c, "token"), false)))))
                .then(Commands.m_82127_("next").requires(s -> s.m_6761_(2)).executes(c -> next(c.getSource().m_81375_())))
                .then(Commands.m_82127_("status").requires(s -> s.m_6761_(2)).executes(c -> {
                    // Status reports the build queue length for unassigned players, or phase,
                    // floor, lives and enemy count of the player's run.
                    ServerPlayer p = c.getSource().m_81375_(); TowerRun r = assigned.get(p.m_20148_());
                    String state = r == null ? "queued=" + builds.size() : r.phase() + " floor=" + r.floor() + " lives="
                            + r.member(p.m_20148_()).lives() + " enemies=" + r.remainingEnemies().size();
                    c.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(state), false);
                    return 1;
                })));
    }

    /**
     * Captures the server, decides enabled, loads content and entrance, registers spell hooks, and
     * reattaches players to stored runs.
     */
    @SubscribeEvent public void started(ServerStartedEvent e) {
        server = e.getServer();
        enabled = server.m_129792_() && (isTestWorld(server) || isWorldgenEnabled(server));
        // ticks restarts at zero, so every tick deadline from a previous session is meaningless;
        // stopped clears those maps for that reason.
        ticks = 0; if (!enabled) return;
        if (level() == null) { enabled = false; LOG.error("Tower test dimension unavailable"); return; }
        // Any exception while loading content or the entrance disables the harness, so later
        // handlers never see half-loaded state.
        try {
            content = TowerContent.load(server);
            entrance = TowerEntrance.get(server);
            // Test worlds request the entrance immediately; worldgen worlds wait for
            // requestEntrance or /fftower test.
            entrance.requested = isTestWorld(server);
        } catch (Exception ex) { enabled = false; LOG.error("Tower content validation failed", ex); return; }
        // A stored entrance that is already ready starts at stage ready, so no ready announcement
        // is repeated on every restart.
        entranceMessageStage = entrance.ready ? "ready" : ""; entranceSections = 1;
        spellHooks = new TowerSpellHooks(); MinecraftForge.EVENT_BUS.register(spellHooks);
        // Runs from the previous session are aborted if not already terminal, and players not yet
        // returned are reassigned so tickRun sends them back to their origin.
        for (TowerRunStore.Entry entry : store().snapshot()) {
            TowerRun run = store().get(entry.run().id());
            if (!run.terminal()) run.abort();
            for (UUID id : run.players()) if (!run.member(id).returned()) assigned.put(id, run);
        }
        LOG.info("Frontier Tower dev harness enabled: 50 floors, 10 reward pools, entranceRequested={}", entrance.requested);
    }

    /**
     * Clears every transient map and reference, so a new server start begins from an empty state.
     */
    @SubscribeEvent public void stopped(net.minecraftforge.event.server.ServerStoppedEvent e) {
        if (spellHooks != null) { MinecraftForge.EVENT_BUS.unregister(spellHooks); spellHooks = null; }
        builds.clear(); queued.clear(); assigned.clear(); delays.clear(); waitingEntrance.clear(); invulnerableUntil.clear(); countdown.clear();
        enabled = false; server = null; transitions.clear(); exits.clear(); content = null; entrance = null; smokePlayer = null; smokeStep = 0; smokeFloors.clear();
        entranceMessageStage = "";
    }

    /**
     * Rejects the request if the harness is off, the tower level is missing, the player is already
     * assigned or the m_20159_ check holds.
     */
    private int enter(ServerPlayer p) {
        if (!enabled || level() == null || p.m_20159_() || assigned.containsKey(p.m_20148_())) return 0;
        // The return point is saved only when the player is outside the tower dimension, so
        // entering again from inside keeps the original location.
        if (!inside(p.m_9236_())) p.getPersistentData().m_128365_(RETURN, point(p));
        // Queues site 0 rooms, requests the entrance and parks the player until tick can move them
        // to the entrance.
        queueSite(0); entrance.requested = true; waitingEntrance.add(p.m_20148_()); return 1;
    }

    /**
     * Leaving during REST only shows the exit prompt; in any other phase the member is abandoned
     * and teleported back, and a failed teleport returns 0.
     */
    private int leave(ServerPlayer p) {
        if (!enabled) return 0; waitingEntrance.remove(p.m_20148_()); countdown.values().remove(p.m_20148_());
        TowerRun run = assigned.get(p.m_20148_());
        if (run != null) {
            if (run.phase() == TowerRun.Phase.REST) { promptExit(p, run); return 1; }
            run.abandon(p.m_20148_(), run.epoch());
            if (!returnMember(p, run)) return 0;
        }
        // The saved RETURN point is removed only after a successful teleport, so a failed restore
        // can be retried.
        if (p.getPersistentData().m_128441_(RETURN)) {
            if (!restore(p, p.getPersistentData().m_128469_(RETURN))) return 0;
            p.getPersistentData().m_128473_(RETURN);
        }
        return 1;
    }

    /**
     * Operator shortcut: from APPROACH it starts floor one; in COMBAT it discards every remaining
     * enemy and records each as defeated.
     */
    private int next(ServerPlayer p) {
        TowerRun r = assigned.get(p.m_20148_());
        if (r == null) return 0;
        if (r.phase() == TowerRun.Phase.APPROACH) { startFloor(r); return 1; }
        if (r.phase() == TowerRun.Phase.COMBAT) {
            for (UUID id : r.remainingEnemies()) { Entity mob = level().m_8791_(id); if (mob != null) { mob.m_146870_(); r.defeat(id, r.epoch()); } }
            return 1;
        }
        return 0;
    }

    /**
     * A site is made of room 1 (the approach) and room 2 (the first floor); later rooms are queued
     * as runs reach them.
     */
    private void queueSite(int site) { queueRoom(site, 1); queueRoom(site, 2); }
    private void queueRoom(int site, int room) {
        // Example: site 3, room 2 gives key 194; the entrance build (-1, 0) gives -64, matching
        // the key tick adds to queued.
        int key = site * 64 + room;
        if (!TowerTestSites.get(server).ready(site, room) && queued.add(key)) builds.add(new Build(site, room));
    }

    /**
     * On the first call for a build it loads the block list and protects the area, then returns;
     * later calls place blocks until 2000 are placed, 4 ms pass, a new chunk is reached or the
     * list ends.
     */
    private void buildTick() {
        Build b = builds.peek(); if (b == null) return;
        // A negative site means the entrance, placed in the level from m_129783_; all other builds
        // go into the tower dimension.
        ServerLevel level = b.site < 0 ? server.m_129783_() : level();
        try {
            if (b.blocks == null) {
                b.blocks = b.site < 0 ? entrance.blocks(level) : TowerTestLayout.load(level, b.site, b.room);
                if (b.site < 0) entrance.releaseSearch(level);
                // The number of distinct chunks among the entrance blocks becomes the total for
                // the loading bar.
                if (b.site < 0) entranceSections = (int) b.blocks.stream().map(p -> new ChunkPos(p.pos())).distinct().count();
                if (b.site < 0) TowerTestClaims.protect(server, Level.f_46428_.m_135782_(), entrance.origin, 81, 97);
                else TowerTestClaims.protect(server, b.site, b.room);
                return;
            }
            long start = System.nanoTime();
            // Both a count limit and a time limit cap work per tick; the loop ends at whichever
            // comes first.
            for (int placed = 0; b.cursor < b.blocks.size() && placed < 2000 && System.nanoTime() - start < 4_000_000L; placed++) {
                TowerTestLayout.Placed item = b.blocks.get(b.cursor); ChunkPos chunk = new ChunkPos(item.pos());
                // When the next block is in a new chunk, the old ticket is released, a ticket is
                // added for the new chunk, the chunk is requested, and the call returns so
                // placement there resumes next tick.
                if (!chunk.equals(b.held)) {
                    // completedSections counts chunks finished, not blocks; the first chunk
                    // entered does not count because held was null.
                    if (b.held != null) b.completedSections++;
                    releaseBuild(b); b.held = chunk;
                    level.m_7726_().m_8387_(BUILD_TICKET, chunk, b.site < 0 ? 0 : 2, chunk.m_45588_());
                    level.m_6325_(chunk.f_45578_, chunk.f_45579_);
                    return;
                }
                // The ticket is re-added for each block so the held chunk keeps its ticket while
                // placement continues there.
                level.m_7726_().m_8387_(BUILD_TICKET, chunk, b.site < 0 ? 0 : 2, chunk.m_45588_());
                var existing = level.m_8055_(item.pos());
                // Tower sites must be empty or already hold the exact state; the entrance is
                // written over whatever is there.
                if (!existing.m_60795_() && !existing.equals(item.state()) && b.site >= 0) throw new IllegalStateException("Occupied test site at " + item.pos());
                level.m_7731_(item.pos(), item.state(), 18);
                // Reading the state back turns a rejected placement into an exception, which stops
                // all builds.
                if (!level.m_8055_(item.pos()).equals(item.state())) throw new IllegalStateException("Tower block placement did not persist at " + item.pos());
                // Block entity data is loaded only when the placed block produced a block entity.
                if (item.nbt() != null && level.m_7702_(item.pos()) != null) { level.m_7702_(item.pos()).m_142466_(item.nbt()); level.m_7702_(item.pos()).m_6596_(); }
                ++b.cursor;
            }
            // On completion the ticket is released, the site or entrance is marked complete, and
            // the dedup key is dropped so the room could be queued again later.
            if (b.cursor == b.blocks.size()) {
                releaseBuild(b);
                if (b.site < 0) entrance.complete(); else TowerTestSites.get(server).complete(b.site, b.room);
                queued.remove(b.site * 64 + b.room); builds.remove();
                LOG.info("Tower test structure placed: site={} room={} blocks={}", b.site, b.room, b.cursor);
            }
        } catch (Exception ex) {
            // Any failure clears the whole queue, drops waiting players, marks the entrance failed
            // and aborts every live run; blocks already placed stay.
            entrance.releaseSearch(server.m_129783_()); releaseBuild(b); builds.clear(); queued.clear(); waitingEntrance.clear(); entrance.failed = true;
            for (TowerRun run : new HashSet<>(assigned.values())) if (!run.terminal()) run.abort();
            LOG.error("Tower placement stopped without clearing existing blocks", ex);
        }
    }

    /**
     * Releases the ticket using the same level, level argument and chunk value it was added with;
     * held is cleared either way.
     */
    private void releaseBuild(Build b) {
        if (b.held != null) (b.site < 0 ? server.m_129783_() : level()).m_7726_().m_8438_(BUILD_TICKET, b.held, b.site < 0 ? 0 : 2, b.held.m_45588_());
        b.held = null;
    }

    /**
     * Example: done 5, total 100 gives width 42 and filled 42 * 5 / 100 = 2, so two # and forty -
     * followed by 5/100; done is clamped to 0..total first.
     */
    static String entranceLoadingBar(int done, int total) {
        if (total <= 0) return "Frontier Tower loading...";
        done = Math.max(0, Math.min(total, done));
        int width = Math.min(42, total), filled = (int) ((long) width * done / total);
        return "Frontier Tower loading [" + "#".repeat(filled) + "-".repeat(width - filled) + "] " + done + "/" + total;
    }

    /**
     * entranceMessageStage remembers the last announced stage so chat messages fire once per
     * change; entranceSections is the bar total and defaults to 1.
     */
    private String entranceMessageStage = ""; private int entranceSections = 1;

    private void entranceMessage(String text, ChatFormatting color) {
        server.m_6846_().m_240416_(net.minecraft.network.chat.Component.m_237113_("[Frontier Tower] ")
                .m_130940_(ChatFormatting.DARK_AQUA).m_7220_(net.minecraft.network.chat.Component.m_237113_(text)
                .m_130940_(color)), false);
    }

    /**
     * Stage order of precedence is failed, ready, searching (no origin yet), then loading.
     */
    private void updateEntranceMessages() {
        if (!entrance.requested) return;
        String stage = entrance.failed ? "failed" : entrance.ready ? "ready" : entrance.origin == null ? "searching" : "loading";
        boolean changed = !stage.equals(entranceMessageStage);
        // A stage change always announces; otherwise ready and failed stay quiet, and other stages
        // refresh the bar only on ticks that are multiples of 20.
        if (!changed && (stage.equals("ready") || stage.equals("failed") || ticks % 20 != 0)) return;
        if (changed) {
            if (stage.equals("searching")) entranceMessage("Searching for a suitable location...", ChatFormatting.AQUA);
            else if (stage.equals("loading")) entranceMessage("Placement point found. Frontier Tower loading will begin now.", ChatFormatting.AQUA);
            else if (stage.equals("ready")) entranceMessage("Frontier Tower ready at " + entrance.origin.m_123341_() + " "
                    + entrance.origin.m_123342_() + " " + entrance.origin.m_123343_() + ".", ChatFormatting.GREEN);
            else entranceMessage("Frontier Tower placement failed. Check the server log.", ChatFormatting.RED);
            entranceMessageStage = stage;
        }
        String bar;
        if (stage.equals("searching")) bar = "Frontier Tower | Searching for a suitable location...";
        else if (stage.equals("ready")) bar = entranceLoadingBar(entranceSections, entranceSections);
        else if (stage.equals("failed")) bar = "Frontier Tower | Placement failed. Check the server log.";
        else { Build b = builds.peek(); bar = b != null && b.site < 0 && b.blocks != null ? entranceLoadingBar(b.completedSections, entranceSections) : entranceLoadingBar(0, 0); }
        net.minecraft.network.chat.Component message = net.minecraft.network.chat.Component.m_237113_(bar)
                .m_130940_(stage.equals("failed") ? ChatFormatting.RED : ChatFormatting.AQUA);
        for (ServerPlayer player : server.m_6846_().m_11314_()) player.m_5661_(message, true);
    }

    /**
     * Work per tick happens at the END phase and in a fixed order: entrance search, block
     * placement, messages, NPC, waiting players, countdown, runs, smoke test, periodic pruning.
     */
    @SubscribeEvent public void tick(TickEvent.ServerTickEvent e) {
        if (!enabled || e.phase != TickEvent.Phase.END || e.getServer() != server) return; ++ticks;
        try {
            entrance.chooseTick(server);
            // Once a site is chosen the entrance build is pushed to the front of the queue; key
            // -64 in queued keeps it from being added twice.
            if (entrance.origin != null && !entrance.ready && !entrance.failed && queued.add(-64)) builds.addFirst(new Build(-1, 0));
        } catch (Exception ex) { entrance.releaseSearch(server.m_129783_()); entrance.failed = true; LOG.error("Tower entrance placement unavailable", ex); }
        buildTick(); updateEntranceMessages();
        if (entrance.ready && ticks % 20 == 0) ensureNpc();
        // Waiting players stay in the set until a teleport to the entrance succeeds, so offline or
        // failed players are retried on later ticks.
        if (entrance.ready && !waitingEntrance.isEmpty()) { ensureNpc(); for (UUID id : List.copyOf(waitingEntrance)) { ServerPlayer p = server.m_6846_().m_11259_(id); if (p != null && moveEntrance(p)) waitingEntrance.remove(id); } }
        tickCountdown();
        for (TowerRun run : new HashSet<>(assigned.values())) tickRun(run);
        if (ticks % 20 == 0 && smokePlayer != null) smokeTick();
        if (ticks % 20 == 0) {
            // Pruning runs every 20 ticks; exit prompts are dropped after their expiry tick and
            // invulnerability at its tick.
            invulnerableUntil.entrySet().removeIf(x -> x.getValue() <= ticks); exits.entrySet().removeIf(x -> x.getValue().expires() < ticks);
            // Any player in the tower dimension without a run who falls below y 49 is moved back
            // to the entrance.
            for (ServerPlayer p : List.copyOf(level().m_6907_())) if (!assigned.containsKey(p.m_20148_()) && p.m_20186_() < 49.0 && entrance.ready) moveEntrance(p);
        }
    }

    /**
     * Runs only while the position offset (23, 6, 14) from the entrance origin passes the m_46805_
     * check, and spawns an NPC only when none tagged NPC is within 8 of the gathering box.
     */
    private void ensureNpc() {
        if (!server.m_129783_().m_46805_(entrance.origin.m_7918_(23, 6, 14))) return;
        List<Mob> found = server.m_129783_().m_6443_(Mob.class, entrance.gathering().m_82400_(8), e -> e.getPersistentData().m_128471_(NPC));
        if (!found.isEmpty()) return;
        try { server.m_129783_().m_7967_(TowerNpc.create(server.m_129783_(), entrance, content)); }
        catch (Exception ex) { LOG.error("Tower NPC creation failed", ex); }
    }

    /**
     * Both handlers run at highest priority and also on canceled events, so clicking the NPC
     * always leads to reward delivery.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true) public void interact(PlayerInteractEvent.EntityInteract e) { npcClick(e, e.getTarget()); }
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true) public void interactSpecific(PlayerInteractEvent.EntityInteractSpecific e) { npcClick(e, e.getTarget()); }
    private void npcClick(PlayerInteractEvent e, Entity target) {
        if (!enabled || !target.getPersistentData().m_128471_(NPC) || !(e.getEntity() instanceof ServerPlayer p)) return;
        TowerRewards.deliver(p);
    }

    /**
     * Starts a countdown only when the caller is the named actor, is in the entrance level, no
     * countdown is pending and the actor has no run.
     */
    private int raid(ServerPlayer player, UUID actor, UUID npcId) {
        if (!enabled || !entrance.ready || !player.m_20148_().equals(actor) || player.m_284548_() != server.m_129783_() || !countdown.isEmpty() || assigned.containsKey(actor)) return 0;
        // The NPC must exist, carry the NPC tag, pass the distance check of 64 against the player
        // and be of type easy_npc:humanoid.
        Entity npc = server.m_129783_().m_8791_(npcId); if (npc == null || !npc.getPersistentData().m_128471_(NPC) || player.m_20280_(npc) > 64 || !net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(npc.m_6095_()).equals(new net.minecraft.resources.ResourceLocation("easy_npc:humanoid"))) return 0;
        // The party is every player in the entrance level inside the gathering box who has no run
        // and fails both m_5833_ and m_20159_.
        List<ServerPlayer> party = server.m_129783_().m_6907_().stream().filter(p -> !p.m_5833_() && !p.m_20159_() && !assigned.containsKey(p.m_20148_()) && entrance.gathering().m_82381_(p.m_20191_())).toList();
        // A party of 1 to 4 that includes the caller is accepted, and only if every member's
        // connection reports the tower network channel.
        if (party.isEmpty() || party.size() > 4 || !party.contains(player) || party.stream().anyMatch(p -> !TowerNetwork.CHANNEL.isRemotePresent(p.f_8906_.f_9742_))) return 0;
        for (int i = 0; i < party.size(); ++i) countdown.put(i, party.get(i).m_20148_());
        // The countdown lasts 100 ticks from now.
        countdownEnds = ticks + 100; return 1;
    }

    /**
     * Each tick drops members who logged off, left the level or box, or pass m_20159_; a chime
     * plays every 20 ticks until the end.
     */
    private void tickCountdown() {
        if (countdown.isEmpty()) return;
        countdown.values().removeIf(id -> { ServerPlayer p = server.m_6846_().m_11259_(id); return p == null || p.m_284548_() != server.m_129783_() || !entrance.gathering().m_82381_(p.m_20191_()) || p.m_20159_(); });
        if (ticks < countdownEnds) { if (ticks % 20 == 0) server.m_129783_().m_5594_(null, entrance.origin.m_7918_(24, 7, 14), SoundEvents.f_12215_.m_203334_(), SoundSource.BLOCKS, .7F, 1); return; }
        if (countdown.isEmpty()) return;
        Map<UUID, TowerRun.ReturnPoint> roster = new LinkedHashMap<>();
        // Every id left here maps to an online player, because the removeIf above ran in the same
        // tick and dropped missing ones.
        for (UUID id : countdown.values()) { ServerPlayer p = server.m_6846_().m_11259_(id); roster.put(id, new TowerRun.ReturnPoint(p.m_9236_().m_46472_().m_135782_().toString(),p.m_20185_(),p.m_20186_(),p.m_20189_(),p.m_146908_(),p.m_146909_())); }
        countdown.clear();
        // The run is created with the roster, each member is assigned, the run's site is queued
        // and the first action waits 20 ticks; if creation throws, the roster is already cleared
        // and the party is simply not started.
        try { TowerRun run = store().create(UUID.randomUUID(), roster, 50); run.players().forEach(id -> assigned.put(id, run)); queueSite(store().site(run.id())); delays.put(run.id(), ticks + 20); }
        catch (IllegalStateException ex) { LOG.warn("Tower test could not allocate party", ex); }
    }

    /**
     * Dispatches on run phase; terminal runs send each unreturned online member home and clean up
     * before anything else.
     */
    private void tickRun(TowerRun run) {
        if (run.terminal()) { for (UUID id : run.players()) { ServerPlayer p = server.m_6846_().m_11259_(id); if (p != null && !run.member(id).returned()) returnMember(p, run); } cleanup(run); return; }
        // Nothing happens for a live run until its site reports ready.
        int site = store().site(run.id()); if (!TowerTestSites.get(server).ready(site)) return;
        if (run.phase() == TowerRun.Phase.APPROACH) {
            // During APPROACH, a member outside the dimension or outside the room-1 area is moved
            // back to its spawn; for example with origin z 1000 the allowed z range is 984 to
            // 1130, x within 60 of origin x + 32, y at least origin y + 2.
            for (UUID id : run.players()) { ServerPlayer p = server.m_6846_().m_11259_(id); if (p == null || !eligible(run,id)) continue; BlockPos o=TowerTestLayout.origin(site,1); if (!inside(p.m_9236_()) || p.m_20189_()<o.m_123343_()-16||p.m_20189_()>o.m_123343_()+130||Math.abs(p.m_20185_()-o.m_123341_()-32)>60||p.m_20186_()<o.m_123342_()+2) move(p,site,1); }
            // Every 20 ticks a chime plays with pitch alternating between 0.5 and 0.65 on 40-tick
            // boundaries, and the clock structure is ticked.
            if (ticks % 20 == 0) { level().m_5594_(null,TowerTestLayout.origin(site,1).m_7918_(32,27,101),SoundEvents.f_12215_.m_203334_(),SoundSource.BLOCKS,2,ticks%40==0?.5F:.65F); TowerTestClock.tick(level(),site,ticks); }
            // The floor starts once every eligible member is online and standing in the door box.
            boolean ready = run.players().stream().filter(id -> eligible(run,id)).allMatch(id -> { ServerPlayer p = server.m_6846_().m_11259_(id); return p != null && TowerTestLayout.door(site).m_82381_(p.m_20191_()); });
            if (ready) { startFloor(run); }
            return;
        }
        if (run.phase() == TowerRun.Phase.FLOOR_TRANSFER || run.phase() == TowerRun.Phase.REST_TRANSFER) { transferTick(run); return; }
        // In REST, members who left the dimension are abandoned and sent home; touching the exit
        // box, or the continuation box on floor 50, shows the exit prompt; falling below y 51 puts
        // them back in the rest room.
        if (run.phase() == TowerRun.Phase.REST) {
            for (UUID id : run.players()) { ServerPlayer p = server.m_6846_().m_11259_(id); if (p == null || !eligible(run,id)) continue;
                if (!inside(p.m_9236_())) { run.abandon(id, run.epoch()); returnMember(p, run); continue; }
                if (TowerTestLayout.exit(site, run.floor()).m_82381_(p.m_20191_()) || (run.floor() == 50 && TowerTestLayout.continuation(site, run.floor()).m_82381_(p.m_20191_()))) promptExit(p, run); else if (p.m_20186_() < 51.0) move(p, site, TowerTestLayout.restRoom(run.floor())); }
            // Below floor 50, the next floor starts once every eligible member stands in the
            // continuation box.
            if (!run.terminal() && run.floor() < 50 && run.players().stream().filter(id -> eligible(run,id)).allMatch(id -> { ServerPlayer p = server.m_6846_().m_11259_(id); return p != null && TowerTestLayout.continuation(site, run.floor()).m_82381_(p.m_20191_()); })) startFloor(run);
            return;
        }
        // The wave spawns only after the delay set on arrival or after the previous wave cleared.
        if (run.phase() == TowerRun.Phase.WAVE_READY && ticks >= delays.getOrDefault(run.id(),0)) spawnWave(run);
        if (run.phase() == TowerRun.Phase.COMBAT || run.phase() == TowerRun.Phase.WAVE_READY) {
            // A RESPAWNING member is moved to the floor room and resumed with 60 ticks of
            // invulnerability; until the move succeeds it is retried each tick.
            for (UUID id : run.players()) { ServerPlayer p = server.m_6846_().m_11259_(id); if (p == null || !eligible(run,id)) continue; if (run.member(id).status()==TowerRun.Status.RESPAWNING) { if (move(p,site,run.floor()+1)) { run.resumePlayer(id,run.epoch(),run.member(id).lifeEpoch()); invulnerableUntil.put(id,ticks+60); } continue; }
                // The arena boundary is checked against the player's bounding box and dimension;
                // leaving the box or the dimension costs a life.
                AABB box=p.m_20191_(); var result=TowerTestLayout.boundary(site,run.floor()).check(run,id,run.epoch(),p.m_9236_().m_46472_().m_135782_().toString(),new TowerArenaBounds.Box(box.f_82288_,box.f_82289_,box.f_82290_,box.f_82291_,box.f_82292_,box.f_82293_));
                if (result==TowerArenaBounds.Result.BOUNDARY||result==TowerArenaBounds.Result.WRONG_DIMENSION) loseLife(p,run); }
            tickEnemies(run);
        }
        // After a 40-tick pause, floors divisible by 5 go to a rest room (for example after floor
        // 10) and other floors continue directly; the delay is then rearmed for the next phase.
        if (run.phase()==TowerRun.Phase.FLOOR_CLEAR) { int until=delays.computeIfAbsent(run.id(), id -> ticks+40); if(ticks>=until){ if (run.floor() % 5 == 0) { if (run.prepareRest(run.epoch())) beginTransfer(run); } else startFloor(run); delays.put(run.id(),ticks+40); } }
    }

    /**
     * Only PLAYING and RESPAWNING members take part; others are skipped by every per-member loop.
     */
    private boolean eligible(TowerRun run,UUID id){TowerRun.Status s=run.member(id).status();return s==TowerRun.Status.PLAYING||s==TowerRun.Status.RESPAWNING;}
    /**
     * Prepares the next floor with its wave count; nothing happens on floor 50 or if the run
     * rejects the transition.
     */
    private void startFloor(TowerRun run){if(run.floor()<50&&run.prepareFloor(run.epoch(),content.floor(run.floor()+1).waves().size())) beginTransfer(run);}

    /**
     * The destination room depends on whether the run is moving to a rest room or a floor; it is
     * queued in case it has not been placed yet.
     */
    private void beginTransfer(TowerRun run) {
        int room = run.phase() == TowerRun.Phase.REST_TRANSFER ? TowerTestLayout.restRoom(run.floor()) : TowerTestLayout.floorRoom(run.floor());
        queueRoom(store().site(run.id()), room);
        // The latch holds one slot per eligible member, and stage 0 tells each client to begin the
        // transition, with the floor hint unless heading to rest.
        TowerTransitionLatch latch = new TowerTransitionLatch(run.players().stream().filter(id -> eligible(run, id)).toList(), ticks); transitions.put(run.id(), latch);
        for (UUID id : run.players()) { ServerPlayer p = server.m_6846_().m_11259_(id); if (p != null && latch.slot(id) != null) { p.m_6915_(); exits.remove(id); TowerNetwork.send(p, new TowerNetwork.Transition(latch.slot(id).token, 0, run.phase() == TowerRun.Phase.REST_TRANSFER ? "" : content.floor(run.floor()).hint(), "", BlockPos.f_121853_)); } }
    }

    /**
     * A run with no latch, or one whose latch expired, is aborted; otherwise members are moved
     * once the latch allows it and the room is ready.
     */
    private void transferTick(TowerRun run) {
        TowerTransitionLatch latch = transitions.get(run.id()); if (latch == null) { run.abort(); return; }
        if (latch.expired(ticks)) { LOG.error("Tower transition timed out: run={} floor={}", run.id(), run.floor()); run.abort(); return; }
        int site = store().site(run.id()), room = run.phase() == TowerRun.Phase.REST_TRANSFER ? TowerTestLayout.restRoom(run.floor()) : TowerTestLayout.floorRoom(run.floor());
        if (!latch.mayMove(ticks) || !TowerTestSites.get(server).ready(site, room)) return;
        // Each slot is moved once, and stage 1 tells the client the new dimension and position;
        // failed moves retry on later ticks.
        for (UUID id : run.players()) { var slot = latch.slot(id); ServerPlayer p = server.m_6846_().m_11259_(id); if (slot != null && !slot.moved && p != null && eligible(run, id) && move(p, site, room)) { slot.moved = true; TowerNetwork.send(p, new TowerNetwork.Transition(slot.token, 1, "", level().m_46472_().m_135782_().toString(), p.m_20183_())); } }
    }

    /**
     * Called for client acknowledgements; the latch checks token and stage, and a stage-1
     * acknowledgement records arrival on the run.
     */
    public void acknowledgeTransition(ServerPlayer p, UUID token, int stage) {
        if (!enabled) return; TowerRun run = assigned.get(p.m_20148_());
        if (run == null || !eligible(run, p.m_20148_())) return;
        TowerTransitionLatch latch = transitions.get(run.id());
        if (latch == null || !latch.acknowledge(p.m_20148_(), token, stage)) return;
        if (stage == 1 && run.arrive(p.m_20148_(), run.epoch())) {
            // When arrival moves the run to WAVE_READY or REST, the latch is dropped and the next
            // step waits 40 ticks.
            delays.put(run.id(), ticks + 40); if (run.phase() == TowerRun.Phase.WAVE_READY || run.phase() == TowerRun.Phase.REST) transitions.remove(run.id());
        }
    }
    /**
     * Spawns the current wave in a grid of four columns spaced 4 apart with rows 3 apart; for
     * example enemy index 5 lands at x + 21.5, z + 30.5. Health scales by 1 + (party - 1) * 0.65,
     * so a party of three gives 2.3 times base. Each mob gets an activation flag for known boss
     * types, the run tag and the floor's damage multiplier. A non-mob entity or a failed add
     * discards everything spawned and aborts the run; if the run refuses the wave, the mobs are
     * discarded.
     */
    private void spawnWave(TowerRun run){int site=store().site(run.id());BlockPos o=TowerTestLayout.origin(site,run.floor()+1);int party=(int)run.players().stream().filter(id->eligible(run,id)).count();List<Mob>spawned=new ArrayList<>();for(TowerContent.Enemy entry:content.floor(run.floor()).waves().get(run.snapshot().wave()))for(int n=0;n<entry.count();n++){Entity e=net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7745_(new net.minecraft.resources.ResourceLocation(entry.entity())).m_20615_(level());if(!(e instanceof Mob mob)){spawned.forEach(Entity::m_146870_);run.abort();return;}int i=spawned.size();mob.m_7678_(o.m_123341_()+17.5+(i%4)*4,o.m_123342_()+13,o.m_123343_()+27.5+(i/4)*3,180,0);mob.m_6518_(level(),level().m_6436_(mob.m_20183_()),MobSpawnType.EVENT,null,null);String activation=switch(entry.entity()){case"cataclysm:the_harbinger"->"Is_Act";case "cataclysm:netherite_monstrosity"->"is_Awaken";case "cataclysm:ancient_remnant"->"has_necklace";case "mowziesmobs:frostmaw"->"alwaysActive";default->null;};if(activation!=null){CompoundTag state=mob.m_20240_(new CompoundTag());state.m_128379_(activation,true);mob.m_20258_(state);}mob.m_21530_();mob.getPersistentData().m_128362_(OWNER,run.id());mob.getPersistentData().m_128347_("FFTowerDamage",content.floor(run.floor()).damageMultiplier());if(mob.m_21051_(Attributes.f_22276_)!=null){mob.m_21051_(Attributes.f_22276_).m_22100_(entry.hp()*(1+(party-1)*.65));mob.m_21153_(mob.m_21233_());}if(!level().m_7967_(mob)){spawned.forEach(Entity::m_146870_);run.abort();return;}spawned.add(mob);}if(!run.startWave(run.epoch(),spawned.stream().map(Entity::m_20148_).toList()))spawned.forEach(Entity::m_146870_);delays.remove(run.id());}

    /**
     * Enemies that fall below y 55 are put back at the floor spawn shifted 9 along z with no
     * motion; every 10 ticks each retargets the closest qualifying member in the tower dimension,
     * or null if none.
     */
    private void tickEnemies(TowerRun run){int site=store().site(run.id());Vec3 spawn=TowerTestLayout.spawn(site,run.floor()+1).m_82520_(0,0,9);for(UUID id:run.remainingEnemies()){Entity e=level().m_8791_(id);if(!(e instanceof Mob mob))continue;if(mob.m_20186_()<55.0){mob.m_6021_(spawn.f_82479_,spawn.f_82480_,spawn.f_82481_);mob.m_20256_(Vec3.f_82478_);}if(ticks%10==0){ServerPlayer nearest=null;double best=Double.MAX_VALUE;for(UUID player:run.players()){ServerPlayer p=server.m_6846_().m_11259_(player);if(p==null||p.m_7500_()||p.m_5833_()||!eligible(run,player)||!inside(p.m_9236_()))continue;double d=mob.m_20280_(p);if(d<best){best=d;nearest=p;}}mob.m_6710_(nearest);}}}
    /**
     * A life is charged only if the run accepts the elimination for the current life epoch; a
     * member left ineligible is sent home, otherwise respawned with 60 ticks of protection.
     */
    private void loseLife(ServerPlayer p,TowerRun run){if(!run.eliminate(p.m_20148_(),run.epoch(),run.member(p.m_20148_()).lifeEpoch()))return;if(!eligible(run,p.m_20148_())){returnMember(p,run);return;}if(move(p,store().site(run.id()),run.floor()+1)){run.resumePlayer(p.m_20148_(),run.epoch(),run.member(p.m_20148_()).lifeEpoch());invulnerableUntil.put(p.m_20148_(),ticks+60);}}

    /**
     * Moves a player to a room's spawn point in the tower dimension; the result is the teleport
     * outcome.
     */
    private boolean move(ServerPlayer p,int site,int room){Vec3 v=TowerTestLayout.spawn(site,room);return teleport(p,level(),v.f_82479_,v.f_82480_,v.f_82481_,0,0);}
    private boolean moveEntrance(ServerPlayer p){if(!entrance.ready)return false;Vec3 v=entrance.spawn();return teleport(p,server.m_129783_(),v.f_82479_,v.f_82480_,v.f_82481_,0,0);}
    /**
     * Puts the player back in the rest room, then reuses a live prompt for the same run and epoch;
     * otherwise it sends a new token valid for 200 ticks with yes and no click commands.
     */
    private void promptExit(ServerPlayer p,TowerRun run){if(run.phase()!=TowerRun.Phase.REST||!eligible(run,p.m_20148_()))return;move(p,store().site(run.id()),TowerTestLayout.restRoom(run.floor()));ExitPrompt previous=exits.get(p.m_20148_());if(previous!=null&&previous.run().equals(run.id())&&previous.epoch()==run.epoch()&&previous.expires()>ticks)return;ExitPrompt prompt=new ExitPrompt(UUID.randomUUID(),run.id(),run.epoch(),ticks+200);exits.put(p.m_20148_(),prompt);p.m_213846_(net.minecraft.network.chat.Component.m_237113_(content.exitQuestion()).m_130946_(" ").m_7220_(net.minecraft.network.chat.Component.m_237113_("["+content.exitYes()+"]").m_130938_(s->s.m_131162_(true).m_131142_(new net.minecraft.network.chat.ClickEvent(net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND,"/fftower exit "+prompt.token()+" yes")))).m_130946_(" ").m_7220_(net.minecraft.network.chat.Component.m_237113_("["+content.exitNo()+"]").m_130938_(s->s.m_131162_(true).m_131142_(new net.minecraft.network.chat.ClickEvent(net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND,"/fftower exit "+prompt.token()+" no")))));}
    /**
     * All of token, expiry, run id, epoch, REST phase, dimension and eligibility must match; the
     * prompt is consumed before acting, so a repeated answer returns 0.
     */
    private int answerExit(ServerPlayer p,UUID token,boolean leave){ExitPrompt prompt=exits.get(p.m_20148_());TowerRun run=assigned.get(p.m_20148_());if(!enabled||prompt==null||!prompt.token().equals(token)||prompt.expires()<ticks||run==null||!run.id().equals(prompt.run())||run.epoch()!=prompt.epoch()||run.phase()!=TowerRun.Phase.REST||!inside(p.m_9236_())||!eligible(run,p.m_20148_()))return 0;exits.remove(p.m_20148_());if(leave&&run.extract(p.m_20148_(),run.epoch()))returnMember(p,run);return 1;}

    /**
     * Builds a read-only chest showing one preview per pending reward floor, sorted by floor;
     * clicks and quick moves do nothing, and the menu stays valid only during the same REST epoch
     * in the tower dimension.
     */
    private void showRewards(ServerPlayer p,TowerRun run){SimpleContainer inventory=new SimpleContainer(27);int slot=0;for(int floor:run.member(p.m_20148_()).pending().stream().sorted().toList())inventory.m_6836_(slot++,TowerRewards.preview(content,run,p.m_20148_(),floor));long epoch=run.epoch();p.m_5893_(new SimpleMenuProvider((id,playerInventory,owner)->new ChestMenu(MenuType.f_39959_,id,playerInventory,inventory,3){public void m_150399_(int index,int button,ClickType type,net.minecraft.world.entity.player.Player player){}public net.minecraft.world.item.ItemStack m_7648_(net.minecraft.world.entity.player.Player player,int index){return net.minecraft.world.item.ItemStack.f_41583_;}public boolean m_6875_(net.minecraft.world.entity.player.Player player){return player.m_20148_().equals(p.m_20148_())&&run.epoch()==epoch&&run.phase()==TowerRun.Phase.REST&&eligible(run,p.m_20148_())&&inside(player.m_9236_());}},net.minecraft.network.chat.Component.m_237113_("Frontier Tower")));}
    /**
     * Succeeds only if the player passes m_6084_, ends up in the target level and lies within the
     * threshold of 4 from the requested point; motion and fall distance are reset.
     */
    private boolean teleport(ServerPlayer p,ServerLevel target,double x,double y,double z,float yaw,float pitch){if(target==null||!p.m_6084_())return false;p.m_8127_();target.m_46865_(net.minecraft.core.BlockPos.m_274561_(x,y,z));p.m_8999_(target,x,y,z,yaw,pitch);p.m_20256_(Vec3.f_82478_);p.f_19789_=0;return p.m_284548_()==target&&p.m_20182_().m_82557_(new Vec3(x,y,z))<4;}
    /**
     * Stores dimension, position, yaw and pitch under fixed keys that restore reads back.
     */
    private static CompoundTag point(ServerPlayer p){CompoundTag t=new CompoundTag();t.m_128359_("Dimension",p.m_9236_().m_46472_().m_135782_().toString());t.m_128347_("X",p.m_20185_());t.m_128347_("Y",p.m_20186_());t.m_128347_("Z",p.m_20189_());t.m_128350_("Yaw",p.m_146908_());t.m_128350_("Pitch",p.m_146909_());return t;}
    /**
     * Returns false when the stored dimension string does not parse; an unknown dimension gives a
     * null level, which teleport rejects.
     */
    private boolean restore(ServerPlayer p,CompoundTag point){ResourceLocation id=ResourceLocation.m_135820_(point.m_128461_("Dimension"));if(id==null)return false;return teleport(p,server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,id)),point.m_128459_("X"),point.m_128459_("Y"),point.m_128459_("Z"),point.m_128457_("Yaw"),point.m_128457_("Pitch"));}
    /**
     * Closes the menu, drops the prompt and sends stage 2 to a latched client, then teleports
     * home; rewards are banked and the return confirmed only after the teleport succeeds.
     */
    private boolean returnMember(ServerPlayer p,TowerRun run){p.m_6915_();exits.remove(p.m_20148_());TowerTransitionLatch latch=transitions.get(run.id());if(latch!=null&&latch.slot(p.m_20148_())!=null){TowerNetwork.send(p,new TowerNetwork.Transition(latch.slot(p.m_20148_()).token,2,"","",BlockPos.f_121853_));latch.remove(p.m_20148_());}TowerRun.ReturnPoint o=run.member(p.m_20148_()).origin();ServerLevel target=server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,new ResourceLocation(o.dimension())));if(!teleport(p,target,o.x(),o.y(),o.z(),o.yaw(),o.pitch()))return false;TowerRewards.bank(p,content,run);run.confirmReturn(p.m_20148_(),run.epoch());assigned.remove(p.m_20148_());if(run.terminal())cleanup(run);return true;}
    /**
     * Discards the run's tracked enemies and any entity tagged with the run in rooms 2 to 51; the
     * site is acknowledged as cleaned only after every member has returned.
     */
    private void cleanup(TowerRun run){for(UUID id:run.remainingEnemies()){Entity e=level().m_8791_(id);if(e!=null&&owned(e,run.id()))e.m_146870_();}int site=store().site(run.id());for(int room=2;room<=51;room++)for(Entity e:level().m_6249_(null,TowerTestLayout.box(site,room,-8,-48,-8,57,128,57),x->owned(x,run.id())))e.m_146870_();if(run.allReturned()){store().acknowledgeCleanup(run.id(),run.epoch());delays.remove(run.id());transitions.remove(run.id());}}
    private boolean owned(Entity e,UUID run){return e.getPersistentData().m_128403_(OWNER)&&e.getPersistentData().m_128342_(OWNER).equals(run);}
    /** Tags a summon with the tower run (and ally) of its owner, so it is treated as part of that run. */
    void inheritSummon(Entity summon, Entity owner) {
        // Only summons inside the tower dimension are tagged; a tagged owner passes on its run and
        // ally tags, and an eligible player tags the summon with the run and the player as ally.
        if (summon == null || owner == null || !inside(summon.m_9236_())) return;
        if (owner.getPersistentData().m_128403_(OWNER)) { summon.getPersistentData().m_128362_(OWNER, owner.getPersistentData().m_128342_(OWNER)); if (owner.getPersistentData().m_128403_("FFTowerAlly")) summon.getPersistentData().m_128362_("FFTowerAlly", owner.getPersistentData().m_128342_("FFTowerAlly")); return; }
        if (owner instanceof ServerPlayer p) { TowerRun run = assigned.get(p.m_20148_()); if (run != null && eligible(run, p.m_20148_())) { summon.getPersistentData().m_128362_(OWNER, run.id()); summon.getPersistentData().m_128362_("FFTowerAlly", p.m_20148_()); } }
    }
    @SubscribeEvent(priority=EventPriority.HIGHEST)
    public void attack(LivingAttackEvent e){if(!inside(e.getEntity().m_9236_()))return;Entity attacker=e.getSource().m_7639_();if(attacker instanceof OwnableEntity pet&&pet.m_269323_()!=null)attacker=pet.m_269323_();if(e.getEntity().getPersistentData().m_128403_(OWNER)){UUID id=e.getEntity().getPersistentData().m_128342_(OWNER);if(attacker instanceof ServerPlayer p){TowerRun run=assigned.get(p.m_20148_());if(run==null||!run.id().equals(id)||run.phase()!=TowerRun.Phase.COMBAT||!eligible(run,p.m_20148_()))e.setCanceled(true);}else if(attacker!=null&&!owned(attacker,id))e.setCanceled(true);}else if(e.getEntity() instanceof ServerPlayer p&&attacker!=null){TowerRun run=assigned.get(p.m_20148_());if(run==null||run.phase()!=TowerRun.Phase.COMBAT||!owned(attacker,run.id())||attacker.getPersistentData().m_128403_("FFTowerAlly")||invulnerableUntil.getOrDefault(p.m_20148_(),0)>ticks)e.setCanceled(true);}}
    @SubscribeEvent(priority=EventPriority.HIGHEST)
    public void damage(LivingDamageEvent e){if(!inside(e.getEntity().m_9236_()))return;if(e.getEntity() instanceof ServerPlayer p){TowerRun run=assigned.get(p.m_20148_());if(run==null||run.phase()==TowerRun.Phase.APPROACH||run.phase()==TowerRun.Phase.REST||run.phase()==TowerRun.Phase.FLOOR_TRANSFER||run.phase()==TowerRun.Phase.REST_TRANSFER||invulnerableUntil.getOrDefault(p.m_20148_(),0)>ticks){e.setCanceled(true);return;}Entity attacker=e.getSource().m_7639_();if(attacker!=null&&owned(attacker,run.id()))e.setAmount(e.getAmount()*(float)content.floor(run.floor()).damageMultiplier());if(e.getAmount()>=p.m_21223_()){e.setCanceled(true);loseLife(p,run);}}}
    /**
     * A player who still dies in the tower is abandoned from the run.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public void death(LivingDeathEvent e){if(!inside(e.getEntity().m_9236_()))return;if(e.getEntity() instanceof ServerPlayer p){TowerRun run=assigned.get(p.m_20148_());if(run!=null)run.abandon(p.m_20148_(),run.epoch());return;}}
    /**
     * Runs last so other handlers can still cancel the death; a defeat accepted by the run rearms
     * the 40-tick delay.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public void enemyDeath(LivingDeathEvent e){if(!inside(e.getEntity().m_9236_())||!e.getEntity().getPersistentData().m_128403_(OWNER))return;TowerRun run=store().get(e.getEntity().getPersistentData().m_128342_(OWNER));if(run!=null&&run.defeat(e.getEntity().m_20148_(),run.epoch()))delays.put(run.id(),ticks+40);}
    /**
     * Run mobs drop no items and no experience inside the tower dimension.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public void drops(LivingDropsEvent e){if(inside(e.getEntity().m_9236_())&&e.getEntity().getPersistentData().m_128403_(OWNER)){e.getDrops().clear();e.setCanceled(true);}}
    @SubscribeEvent public void experience(LivingExperienceDropEvent e){if(inside(e.getEntity().m_9236_())&&e.getEntity().getPersistentData().m_128403_(OWNER))e.setCanceled(true);}
    /**
     * Projectiles inherit the run tag of a tagged shooter; any tagged entity joining for an
     * unknown or finished run is canceled and discarded.
     */
    @SubscribeEvent public void joined(EntityJoinLevelEvent e){if(inside(e.getLevel())&&e.getEntity()instanceof Projectile projectile&&projectile.m_19749_()!=null&&projectile.m_19749_().getPersistentData().m_128403_(OWNER))projectile.getPersistentData().m_128362_(OWNER,projectile.m_19749_().getPersistentData().m_128342_(OWNER));if(inside(e.getLevel())&&e.getEntity().getPersistentData().m_128403_(OWNER)){TowerRun run=store().get(e.getEntity().getPersistentData().m_128342_(OWNER));if(run==null||run.terminal()){e.setCanceled(true);e.getEntity().m_146870_();}}}
    /**
     * Logging out abandons the member and frees its latch slot, so transfers do not wait on an
     * absent player.
     */
    @SubscribeEvent public void logout(PlayerEvent.PlayerLoggedOutEvent e){if(!enabled)return;TowerRun r=assigned.get(e.getEntity().m_20148_());if(r!=null){r.abandon(e.getEntity().m_20148_(),r.epoch());TowerTransitionLatch latch=transitions.get(r.id());if(latch!=null)latch.remove(e.getEntity().m_20148_());}}
    /**
     * When the ffbox.tower.smoke system property is set in a test world, the player who logs in
     * drives the scripted smoke test and is entered at once.
     */
    @SubscribeEvent public void login(PlayerEvent.PlayerLoggedInEvent e){recover(e.getEntity());if(enabled&&Boolean.getBoolean("ffbox.tower.smoke")&&isTestWorld(server)&&e.getEntity() instanceof ServerPlayer p){smokePlayer=p.m_20148_();smokeStep=1;smokeStarted=ticks;enter(p);}}
    @SubscribeEvent public void respawn(PlayerEvent.PlayerRespawnEvent e){recover(e.getEntity());}
    /**
     * Respawn copies of a player keep the saved return point and stored rewards.
     */
    @SubscribeEvent public void clone(PlayerEvent.Clone e){if(e.getOriginal().getPersistentData().m_128441_(RETURN))e.getEntity().getPersistentData().m_128365_(RETURN,e.getOriginal().getPersistentData().m_128469_(RETURN).m_6426_());if(e.getOriginal().getPersistentData().m_128441_("FFTowerRewards"))e.getEntity().getPersistentData().m_128365_("FFTowerRewards",e.getOriginal().getPersistentData().m_128469_("FFTowerRewards").m_6426_());}
    /**
     * On login and respawn, ineligible assigned players are sent home, and rewards from any stored
     * run they extracted from are banked.
     */
    private void recover(net.minecraft.world.entity.player.Player player){if(!enabled||!(player instanceof ServerPlayer p))return;TowerRun run=assigned.get(p.m_20148_());if(run!=null&&!eligible(run,p.m_20148_()))returnMember(p,run);for(TowerRunStore.Entry entry:store().snapshot()){TowerRun prior=store().get(entry.run().id());if(prior.players().contains(p.m_20148_())&&prior.member(p.m_20148_()).status()==TowerRun.Status.EXTRACTED)TowerRewards.bank(p,content,prior);}}
    /**
     * Steps the scripted test every 20 ticks: NPC raid, approach fall reset, boundary life loss,
     * forced kills on all fifty floors, reward previews, forged and replayed exit answers, then
     * site release. Any check that fails, or 60000 ticks passing, logs a failure and stops the
     * test.
     */
    private void smokeTick(){ServerPlayer p=server.m_6846_().m_11259_(smokePlayer);if(p==null)return;try{if(ticks-smokeStarted>60_000)throw new IllegalStateException("Tower smoke test timed out at step "+smokeStep);TowerRun run=assigned.get(p.m_20148_());if(smokeStep==1&&entrance.ready&&TowerTestSites.get(server).ready(0)&&p.m_284548_()==server.m_129783_()&&!waitingEntrance.contains(p.m_20148_())){Mob npc=server.m_129783_().m_6443_(Mob.class,entrance.gathering(),v->v.getPersistentData().m_128471_(NPC)).stream().findFirst().orElseThrow();teleport(p,server.m_129783_(),npc.m_20185_()+2,npc.m_20186_(),npc.m_20189_(),90,0);raid(p,p.m_20148_(),npc.m_20148_());if(countdown.isEmpty())throw new IllegalStateException("NPC did not start countdown");LOG.info("TOWER_SMOKE NPC_VALIDATED_COMMAND_PASS");smokeStep=2;return;}if(smokeStep==2&&run!=null&&run.phase()==TowerRun.Phase.APPROACH&&p.m_20189_()>250.0){p.m_6021_(p.m_20185_(),40.0,p.m_20189_());smokeStep=3;return;}if(smokeStep==3&&run!=null&&p.m_20186_()>=58.0){if(run.member(p.m_20148_()).lives()!=3)throw new IllegalStateException("Approach fall charged a life");LOG.info("TOWER_SMOKE APPROACH_RESET_PASS");BlockPos o=TowerTestLayout.origin(0,1);teleport(p,level(),o.m_123341_()+32.5,o.m_123342_()+12,o.m_123343_()+97.5,0,0);smokeStep=4;return;}if(smokeStep==4&&run!=null&&run.phase()==TowerRun.Phase.COMBAT){BlockPos o=TowerTestLayout.origin(0,2);p.m_6021_(o.m_123341_()+2,o.m_123342_()+13,o.m_123343_()+20);smokeStep=5;return;}if(smokeStep==5&&run!=null&&run.member(p.m_20148_()).lives()==2){LOG.info("TOWER_SMOKE BOUNDARY_LIFE_PASS");smokeStep=6;return;}if(smokeStep==6&&run!=null&&run.phase()==TowerRun.Phase.COMBAT){for(UUID id:run.remainingEnemies()){Entity mob=level().m_8791_(id);if(!(mob instanceof LivingEntity living))throw new IllegalStateException("Encounter entity missing");living.m_6469_(living.m_269291_().m_287172_(),Float.MAX_VALUE);}smokeFloors.add(run.floor());LOG.info("TOWER_SMOKE FLOOR_DEATH_CALLBACKS {}",run.floor());return;}if(smokeStep==6&&run!=null&&run.phase()==TowerRun.Phase.REST){if(!run.member(p.m_20148_()).pending().contains(run.floor()))throw new IllegalStateException("Missing milestone");showRewards(p,run);p.m_6915_();LOG.info("TOWER_SMOKE REWARD_PREVIEW_PASS floor={} rewards={}",run.floor(),run.member(p.m_20148_()).pending().size());if(run.floor()<50)startFloor(run);else{if(smokeFloors.size()!=50||run.member(p.m_20148_()).pending().size()!=10)throw new IllegalStateException("Missing floor or reward");promptExit(p,run);ExitPrompt prompt=exits.get(p.m_20148_());if(answerExit(p,UUID.randomUUID(),true)!=0)throw new IllegalStateException("Forged exit accepted");answerExit(p,prompt.token(),true);if(answerExit(p,prompt.token(),true)!=0)throw new IllegalStateException("Exit replay accepted");smokeStep=7;}return;}if(smokeStep==7&&run==null&&p.m_284548_()==server.m_129783_()){if(store().snapshot().stream().noneMatch(entry->entry.cleaned()&&entry.run().phase()==TowerRun.Phase.FINISHED))throw new IllegalStateException("Site was not released");LOG.info("TOWER_SMOKE PASS: world entrance, validated NPC command, approach reset, boundary life, fifty floors, ten reward previews, confirmed extraction, site cleanup; forced kills, not combat balance testing");smokePlayer=null;smokeStep=8;if(p.m_7500_()){p.m_150110_().f_35935_=true;p.m_6885_();}teleport(p,server.m_129783_(),entrance.origin.m_123341_()+40.5,entrance.origin.m_123342_()+20,entrance.origin.m_123343_()-35.5,0,-18);return;}}catch(Exception ex){LOG.error("TOWER_SMOKE FAIL",ex);smokePlayer=null;}}
    /**
     * Block breaking, placing, explosion damage, fluid placement and pistons are all blocked
     * inside the tower dimension.
     */
    @SubscribeEvent public void breakBlock(BlockEvent.BreakEvent e){if(e.getLevel()instanceof Level l&&inside(l))e.setCanceled(true);}
    @SubscribeEvent public void placeBlock(BlockEvent.EntityPlaceEvent e){if(e.getLevel()instanceof Level l&&inside(l))e.setCanceled(true);}
    @SubscribeEvent public void explode(ExplosionEvent.Detonate e){if(inside(e.getLevel()))e.getAffectedBlocks().clear();}
    @SubscribeEvent public void fluid(BlockEvent.FluidPlaceBlockEvent e){if(e.getLevel()instanceof Level l&&inside(l))e.setCanceled(true);}
    @SubscribeEvent public void piston(PistonEvent.Pre e){if(e.getLevel()instanceof Level l&&inside(l))e.setCanceled(true);}
    /**
     * Every block and item use in the tower dimension is denied; only the rest-room chest at
     * offset (5, 6, 10) opens the reward preview for an eligible member in REST.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST,receiveCanceled=true) public void useBlock(PlayerInteractEvent.RightClickBlock e){if(!inside(e.getLevel()))return;boolean chest=e.getLevel().m_8055_(e.getPos()).m_60713_(Blocks.f_50087_);e.setUseItem(net.minecraftforge.eventbus.api.Event.Result.DENY);e.setUseBlock(net.minecraftforge.eventbus.api.Event.Result.DENY);if(chest&&e.getEntity()instanceof ServerPlayer p){TowerRun run=assigned.get(p.m_20148_());if(run!=null&&run.phase()==TowerRun.Phase.REST&&eligible(run,p.m_20148_())&&e.getPos().equals(TowerTestLayout.origin(store().site(run.id()),TowerTestLayout.restRoom(run.floor())).m_7918_(5,6,10))){e.setCanceled(true);showRewards(p,run);}}}
}
