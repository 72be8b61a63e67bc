/*
 * Runs the platform's point defence from the server tick. Every tick it drops tracked projectiles
 * that are gone or past their expiry. Every fifth tick it walks the online players from a rotating
 * start, skips anyone NemesisDefenseRules gives an inactive reason for, and asks that player's
 * Cadence whether a weapon is due. fire checks the firing lane, spawns an arrow-type entity, and
 * tags it with OWNED and EXPIRES data. join then registers tagged projectiles, and those whose
 * owner is tagged, into the shared projectiles map. Commands report status and open a 60-second
 * test window per player. All maps and counters are reset when the server stops.
 */
package net.dorvavan.ffbox.common.nemesis;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Fires the Nemesis platform's own defensive projectiles at players near it.
 */
public final class NemesisDefenseManager {
    public static final NemesisDefenseManager INSTANCE = new NemesisDefenseManager();
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String OWNED = "ffbox_nemesis_defense_projectile";
    private static final String EXPIRES = "ffbox_nemesis_defense_expires";
    private static final NemesisPlatformDefinition PLATFORM = NemesisPlatformDefinition.CANONICAL;
    /**
     * The box runs from the anchor out by the platform's size on each axis, and every shot is
     * built against it.
     */
    private static final AABB HULL = new AABB(
            PLATFORM.anchor(),
            PLATFORM.anchor().m_7918_(PLATFORM.sizeX(), PLATFORM.sizeY(), PLATFORM.sizeZ()));

    /**
     * An entry is created on a player's first eligible scan and dropped as soon as they become
     * ineligible, so a returning player starts a fresh Cadence from that tick.
     */
    private final Map<UUID, NemesisDefenseRules.Cadence> targets = new HashMap<>();
    /**
     * Maps a player to the tick at which their test window closes.
     */
    private final Map<UUID, Long> tests = new HashMap<>();
    /**
     * Its size feeds the shared budget and the 192 join cap.
     */
    private final Map<UUID, Entity> projectiles = new LinkedHashMap<>();
    private NemesisDefenseRules.Budget budget = new NemesisDefenseRules.Budget();
    /**
     * rotation moves the first player scanned forward on each scan, so a limited budget is not
     * always spent on the same player.
     */
    private int rotation; private long fired; private long failed; private long blocked; private long nextErrorLog;

    private NemesisDefenseManager() { }

    /**
     * Ready means placement is recorded as done, or the core position is loaded and holds the
     * block whose registry key matches coreBlock.
     */
    public static boolean platformReady(MinecraftServer server) {
        if (NemesisPlatformPlacementManager.isDone(server)) return true;
        ServerLevel level = server.m_129880_(PLATFORM.dimension());
        return level != null && level.m_46805_(PLATFORM.corePosition())
                && ForgeRegistries.BLOCKS.getKey(level.m_8055_(PLATFORM.corePosition()).m_60734_()).equals(PLATFORM.coreBlock());
    }

    public static boolean externalDefensesActive(MinecraftServer server) {
        return NemesisStateAuthority.platformState(server) == NemesisPlatformState.WARIUM_CONTROLLED && platformReady(server);
    }

    /**
     * An empty string means the player can be targeted. A test window counts as open while its end
     * tick is after now.
     */
    private String reason(ServerPlayer player, long now, boolean ready) {
        return NemesisDefenseRules.inactiveReason(player.m_9236_().m_46472_().equals(PLATFORM.dimension()),
                player.m_6084_(), player.m_5833_(), player.m_7500_(), tests.getOrDefault(player.m_20148_(), 0L) > now,
                NemesisStateAuthority.platformState(player.f_8924_), ready, distance(player));
    }

    private static double distance(ServerPlayer p) { return p.m_20182_().m_82554_(Vec3.m_82512_(PLATFORM.corePosition())); }

    @SubscribeEvent
    public void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        long now = server.m_129783_().m_46467_();
        // Drop removed projectiles and discard expired ones every tick.
        projectiles.values().removeIf(entity -> {
            if (entity.m_213877_()) return true;
            if (now >= entity.getPersistentData().m_128454_(EXPIRES)) { entity.m_146870_(); return true; }
            return false;
        });
        // Players are only scanned every fifth tick.
        if (now % 5L != 0L) return;
        // Test windows that have ended and entries for players who went offline are pruned before
        // the scan.
        tests.entrySet().removeIf(e -> e.getValue() <= now || server.m_6846_().m_11259_(e.getKey()) == null);
        targets.keySet().removeIf(id -> server.m_6846_().m_11259_(id) == null);
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        if (players.isEmpty()) return;
        boolean ready = platformReady(server);
        // floorMod keeps the start index non-negative even if rotation overflows; for example, 3
        // players and rotation 7 start the scan at index 1.
        int first = Math.floorMod(rotation++, players.size());
        for (int i = 0; i < players.size(); i++) {
            ServerPlayer player = players.get((first + i) % players.size());
            String reason = reason(player, now, ready);
            if (!reason.isEmpty()) { targets.remove(player.m_20148_()); continue; }
            NemesisDefenseRules.Cadence cadence = targets.computeIfAbsent(player.m_20148_(),
                    id -> new NemesisDefenseRules.Cadence(now));
            double distance = distance(player);
            NemesisDefenseRules.Weapon weapon = cadence.due(now, distance);
            if (weapon != null) {
                // When the budget refuses, the Cadence is not told of any attempt, so the weapon
                // stays due for a later scan.
                if (budget.take(now, projectiles.size())) {
                    boolean success = fire(player, weapon, now, cadence);
                    cadence.attempted(weapon, now, distance, success);
                } else cadence.reason = "shared_projectile_budget";
            } else if (!NemesisDefenseRules.armed(now, cadence.entered)) cadence.reason = "acquiring";
            else if (distance > NemesisDefenseRules.FLAK_RADIUS) cadence.reason = "warning_perimeter";
            // The action-bar notice repeats at most every 60 ticks. The "firing" reason shows a
            // fixed phrase; any other reason is upper-cased with spaces, for example
            // "warning_perimeter" becomes "WARNING PERIMETER".
            if (now >= cadence.nextWarning) {
                cadence.nextWarning = now + 60L;
                String label = cadence.reason.equals("firing") ? "FLAK BATTERY ENGAGING" : cadence.reason.replace('_', ' ').toUpperCase(Locale.ROOT);
                player.m_5661_(Component.m_237113_("NEMESIS // " + label).m_130940_(ChatFormatting.RED), true);
                // The sound plays only when cadence.entered equals the current tick.
                if (cadence.entered == now) player.m_6330_(SoundEvents.f_12170_.m_203334_(), SoundSource.HOSTILE, 0.7F, 0.6F);
            }
        }
    }

    /**
     * Returns true only when a projectile was spawned. Blocked lanes count in blocked, and spawn
     * problems count in failed through failure. Each scatter offset is (r − 0.5) × 2 × scatter, so
     * FLAK aims within ±2.5 and other weapons within ±0.25.
     */
    private boolean fire(ServerPlayer player, NemesisDefenseRules.Weapon weapon, long now, NemesisDefenseRules.Cadence cadence) {
        ServerLevel level = player.m_284548_();
        double scatter = weapon == NemesisDefenseRules.FLAK ? 2.5D : 0.25D;
        NemesisDefenseRules.Shot shot = NemesisDefenseRules.shot(player.m_146892_(), player.m_20184_(), weapon, HULL,
                (level.f_46441_.m_188500_() - .5D) * scatter * 2.0D, (level.f_46441_.m_188500_() - .5D) * scatter * 2.0D);
        // Never fire through unloaded chunks; a too-short shot is reported the same way.
        if (shot.range() < 2.0D || !loadedPath(level, shot.origin(), shot.aim())) { cadence.reason = "firing_lane_not_loaded"; blocked++; return false; }
        // Any colliding block between the gun and its aim point stops the shot.
        if (level.m_45547_(new ClipContext(shot.origin(), shot.aim(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
                .m_6662_() != HitResult.Type.MISS) { cadence.reason = "physical_cover"; blocked++; return false; }

        ResourceLocation id = new ResourceLocation(weapon.id());
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (type == null) return failure(cadence, now, "missing_projectile:" + id, null);
        Entity entity;
        try { entity = type.m_20615_(level); } catch (RuntimeException ex) { return failure(cadence, now, "projectile_factory:" + id, ex); }
        // Only arrow-type entities can be launched; any other entity that was made is discarded
        // before the failure is reported.
        if (!(entity instanceof AbstractArrow arrow)) {
            if (entity != null) entity.m_146870_();
            return failure(cadence, now, "unsupported_projectile:" + id, null);
        }
        arrow.m_6027_(shot.origin().f_82479_, shot.origin().f_82480_, shot.origin().f_82481_);
        arrow.m_20242_(true); arrow.m_20225_(true); arrow.m_36781_(weapon.damage());
        arrow.m_36735_(weapon.knockback()); arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        arrow.getPersistentData().m_128379_(OWNED, true);
        // The tick loop discards the shot once 80 ticks have passed, whether or not it has hit
        // anything.
        arrow.getPersistentData().m_128356_(EXPIRES, now + 80L);
        if (weapon == NemesisDefenseRules.FLAK) arrow.getPersistentData().m_128347_("Range", shot.range());
        Vec3 delta = shot.aim().m_82546_(shot.origin());
        // The launch direction is the vector from origin to aim, so scatter already moved the aim
        // point.
        arrow.m_6686_(delta.f_82479_, delta.f_82480_, delta.f_82481_, weapon.speed(), weapon.spread());
        // An arrow the level refuses is discarded, so it is never left half-configured.
        if (!level.m_7967_(arrow)) { arrow.m_146870_(); return failure(cadence, now, "spawn_rejected:" + id, null); }
        fired++; cadence.reason = "firing";
        level.m_8767_(ParticleTypes.f_123747_, shot.origin().f_82479_, shot.origin().f_82480_, shot.origin().f_82481_, 1, 0, 0, 0, 0);
        // The sound is looked up by name at each shot; a missing entry only skips the sound.
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("crusty_chunks",
                weapon == NemesisDefenseRules.PEELER ? "rocket_launch" : "heavyautocannonshot"));
        if (sound != null) level.m_6263_(null, shot.origin().f_82479_, shot.origin().f_82480_, shot.origin().f_82481_, sound, SoundSource.HOSTILE, 4.0F, 1.0F);
        return true;
    }

    /**
     * Samples roughly every 4 blocks and includes both ends. A 10-block path gives 3 steps and
     * checks points at 0, ⅓, ⅔ and 1 of the way.
     */
    private static boolean loadedPath(ServerLevel level, Vec3 start, Vec3 end) {
        int steps = Math.max(1, (int) Math.ceil(start.m_82554_(end) / 4.0D));
        for (int i = 0; i <= steps; i++) {
            BlockPos p = BlockPos.m_274446_(start.m_165921_(end, i / (double) steps));
            if (level.m_151570_(p) || !level.m_46805_(p)) return false;
        }
        return true;
    }

    /**
     * Logging is limited to one warning per 200 ticks, while the counter and the reason are always
     * updated. It returns false so fire can return its result directly.
     */
    private boolean failure(NemesisDefenseRules.Cadence cadence, long now, String reason, RuntimeException error) {
        failed++; cadence.reason = reason;
        if (now >= nextErrorLog) {
            nextErrorLog = now + 200L;
            LOGGER.warn("Nemesis local defense failed: {}", reason, error);
        }
        return false;
    }

    @SubscribeEvent
    public void join(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_ || !event.getLevel().m_46472_().equals(PLATFORM.dimension())) return;
        if (!(event.getEntity() instanceof Projectile projectile)) return;
        boolean owned = event.getEntity().getPersistentData().m_128471_(OWNED);
        Entity owner = projectile.m_19749_();
        // Projectiles whose owner carries the OWNED tag are adopted with a 60-tick lifetime.
        if (!owned && (owner == null || !owner.getPersistentData().m_128471_(OWNED))) return;
        long now = ((ServerLevel) event.getLevel()).m_7654_().m_129783_().m_46467_();
        long expires = owned ? event.getEntity().getPersistentData().m_128454_(EXPIRES) : now + 60L;
        // Cancelling the join keeps out projectiles that have already expired and holds the
        // tracked total at 192.
        if (expires <= now || projectiles.size() >= 192) { event.setCanceled(true); return; }
        // Tagging adopted projectiles means projectiles they own are adopted in turn.
        event.getEntity().getPersistentData().m_128379_(OWNED, true);
        event.getEntity().getPersistentData().m_128356_(EXPIRES, expires);
        projectiles.put(event.getEntity().m_20148_(), event.getEntity());
    }

    @SubscribeEvent
    public void commands(RegisterCommandsEvent event) {
        // The bare command and "status" print the same report; "test confirm" opens a test window,
        // and "test stop" closes it.
        event.getDispatcher().register(Commands.m_82127_("ffnemesis_defense").requires(s -> s.m_6761_(2))
                .executes(c -> status(c.getSource()))
                .then(Commands.m_82127_("status").executes(c -> status(c.getSource())))
                .then(Commands.m_82127_("test")
                        .then(Commands.m_82127_("confirm").executes(c -> test(c.getSource())))
                        .then(Commands.m_82127_("stop").executes(c -> {
                            // Only this player's test window and Cadence are cleared; tracked
                            // projectiles run until they expire.
                            ServerPlayer p = c.getSource().m_81375_();
                            tests.remove(p.m_20148_()); targets.remove(p.m_20148_());
                            c.getSource().m_288197_(() -> Component.m_237113_(
                                    "Creative test targeting stopped. Existing shots finish normally; Survival defenses remain active."), false);
                            return 1;
                        }))));
    }

    private int test(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.m_81375_();
        // The same conditions the tick checks are repeated here, so a test cannot be armed for a
        // player who would be skipped anyway.
        if (!p.m_9236_().m_46472_().equals(PLATFORM.dimension()) || distance(p) > NemesisDefenseRules.FLAK_RADIUS || !p.m_6084_()
                || p.m_5833_() || !platformReady(p.f_8924_)
                || NemesisStateAuthority.platformState(p.f_8924_) != NemesisPlatformState.WARIUM_CONTROLLED) {
            source.m_81352_(Component.m_237113_("Test requires a live player within 320 blocks of a powered, Warium-controlled Nemesis. Check /ffnemesis_defense status."));
            return 0;
        }
        // For the next 60 seconds this player can be targeted even in Creative.
        tests.put(p.m_20148_(), p.f_8924_.m_129783_().m_46467_() + 1200L);
        // Dropping the Cadence makes the next scan start a fresh one from the current tick.
        targets.remove(p.m_20148_());
        source.m_288197_(() -> Component.m_237113_("Live flak/Armor Peeler test armed for you for 60 seconds, including Creative. Shots are real and can damage nearby players/blocks. /ffnemesis_defense test stop ends Creative targeting."), false);
        return 1;
    }

    /**
     * Static entry for other command trees, routed to the singleton.
     */
    public static int startTest(CommandSourceStack source) throws CommandSyntaxException { return INSTANCE.test(source); }

    /**
     * Personal fields are added only when a player runs the command. They show the inactive
     * reason, or else the Cadence's last reason, or "waiting_for_tick" before the first scan.
     */
    private int status(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        boolean ready = platformReady(server);
        String personal = "";
        if (source.m_81373_() instanceof ServerPlayer p) {
            String reason = reason(p, server.m_129783_().m_46467_(), ready);
            NemesisDefenseRules.Cadence c = targets.get(p.m_20148_());
            personal = " distance=" + Math.round(distance(p)) + " reason=" + (!reason.isEmpty() ? reason :
                    (c == null ? "waiting_for_tick" : c.reason)) + (c == null ? "" : " shots=" + c.fired + " unsuccessfulAttempts=" + c.failed);
        }
        String result = "Nemesis defenses: platform=" + NemesisStateAuthority.platformState(server) + " ready=" + ready
                + " dimension=" + PLATFORM.dimension().m_135782_() + " flak=" + NemesisDefenseRules.FLAK.id()
                + " peeler=" + NemesisDefenseRules.PEELER.id() + " active=" + projectiles.size() + "/192"
                + " fired=" + fired + " failed=" + failed + " blocked=" + blocked + personal;
        source.m_288197_(() -> Component.m_237113_(result), false);
        return 1;
    }

    @SubscribeEvent
    public void stopped(ServerStoppedEvent event) {
        // A fresh Budget and zeroed counters make the next server start behave like the first one.
        targets.clear(); tests.clear(); projectiles.clear(); budget = new NemesisDefenseRules.Budget();
        rotation = 0; nextErrorLog = fired = failed = blocked = 0L;
    }
}
