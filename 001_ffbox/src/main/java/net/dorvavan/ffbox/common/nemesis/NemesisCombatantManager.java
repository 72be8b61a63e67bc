/*
 * Tracks, in each player's persistent data, whether Nemesis treats them as a combatant, from three
 * sources: a voluntary flag, a forced-until timestamp, and DoomedCompat. A server tick handler
 * samples players at most every SAMPLE_INTERVAL_TICKS, and sampleStructureContract warns a
 * civilian standing in a Warium-namespace structure, then calls markWariumCombatant once the grace
 * period has passed. markForced is the shared marking path: it extends the timestamp, raises the
 * wanted floor and notifies NemesisSectorHeatManager. Player commands toggle the voluntary flag
 * through setVoluntary, and operator commands read status, mark or clear a target. The instance
 * field lastSample is the only state kept outside player data.
 */
package net.dorvavan.ffbox.common.nemesis;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;

import java.util.Locale;
import java.util.Map;

import net.dorvavan.ffbox.common.compat.DoomedCompat;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;

/**
 * Player roles and Nemesis combatant discipline.
 *
 * <p>Combatant state, stored in the player's persistent data:
 * <ul>
 *   <li><b>Warium combatant.</b> Standing inside a generated Warium structure first sends a
 *       warning; staying past the grace period forces combatant status for a fixed time.
 *       Other callers may force the status directly.</li>
 *   <li><b>Doomed.</b> Players reported as active by {@link DoomedCompat} count as combatants.</li>
 *   <li><b>Voluntary contract.</b> Players may engage doctrine deliberately through
 *       {@code /nemesis_contract engage}.</li>
 * </ul>
 */
public final class NemesisCombatantManager {
    /**
     * Single instance; the handlers are instance methods, so this object is what goes on the event
     * bus, and lastSample is shared across all players through it.
     */
    public static final NemesisCombatantManager INSTANCE = new NemesisCombatantManager();
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Keys in player.getPersistentData(); clear removes the voluntary, forced, reason and warning
     * keys but not NBT_EXTERMINATE_REWARD, so the one-shot reward flag survives an operator clear.
     */
    private static final String NBT_VOLUNTARY = "ffbox_nemesis_voluntary_combatant";
    private static final String NBT_FORCED_UNTIL = "ffbox_nemesis_forced_combatant_until";
    private static final String NBT_REASON = "ffbox_nemesis_combatant_reason";
    private static final String NBT_WARNING_STRUCTURE = "ffbox_nemesis_warning_structure";
    private static final String NBT_WARNING_SINCE = "ffbox_nemesis_warning_since";
    private static final String NBT_WARNING_SENT = "ffbox_nemesis_warning_sent";
    private static final String NBT_EXTERMINATE_REWARD = "ffbox_nemesis_exterminate_rewarded";
    /**
     * 20 * 10 = 200 ticks, the 10 seconds promised in the structure warning message at 20 ticks
     * per second.
     */
    private static final long STRUCTURE_GRACE_TICKS = 20L * 10L;
    /**
     * 20 * 60 * 60 * 6 = 432000 ticks, six hours at 20 ticks per second.
     */
    private static final long FORCED_COMBATANT_TICKS = 20L * 60L * 60L * 6L;
    /**
     * Players are sampled at most once per 20 ticks, so the grace check is only evaluated at that
     * granularity.
     */
    private static final int SAMPLE_INTERVAL_TICKS = 20;

    /**
     * Long.MIN_VALUE means no sample has been taken yet, so the first END tick always samples.
     */
    private long lastSample = Long.MIN_VALUE;

    private NemesisCombatantManager() {
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) {
            return;
        }
        MinecraftServer server = event.getServer();
        long now = server.m_129783_().m_46467_();
        // Skips while fewer than 20 ticks have passed since lastSample; if now is below
        // lastSample, time went backwards and sampling resumes at once. Example: with lastSample
        // 1000, now 1015 skips, 1020 samples, and 500 samples.
        if (lastSample != Long.MIN_VALUE && now >= lastSample && now - lastSample < SAMPLE_INTERVAL_TICKS) {
            return;
        }
        lastSample = now;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Only living players whose dimension equals Level.f_46428_ are checked; players
            // elsewhere keep any pending warning state until they are sampled again.
            if (player.m_284548_().m_46472_() != Level.f_46428_ || !player.m_6084_()) {
                continue;
            }
            sampleStructureContract(player, now);
        }
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only explicit contracts (voluntary flag or an unexpired forced timestamp) trigger the
        // reminder; Doomed status alone does not.
        if (event.getEntity() instanceof ServerPlayer player && hasExplicitContract(player)) {
            player.m_213846_(Component.m_237113_("§8Nemesis combatant profile remains active. /nemesis_contract status§r"));
        }
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Player commands; each handler replies with an error and returns 0 when the source is not
        // a player.
        dispatcher.register(Commands.m_82127_("nemesis_contract")
                .then(Commands.m_82127_("status").executes(context -> selfStatus(context.getSource())))
                .then(Commands.m_82127_("engage").executes(context -> selfEngage(context.getSource())))
                .then(Commands.m_82127_("peaceful").executes(context -> selfPeaceful(context.getSource()))));

        // The whole tree, status included, is gated by source.m_6761_(2), and every subcommand
        // acts on the single player resolved from the target selector.
        dispatcher.register(Commands.m_82127_("ffbox_nemesis_combatant")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .then(Commands.m_82127_("status").executes(context -> adminStatus(context.getSource(), EntityArgument.m_91474_(context, "target"))))
                        .then(Commands.m_82127_("mark").executes(context -> adminMark(context.getSource(), EntityArgument.m_91474_(context, "target"))))
                        .then(Commands.m_82127_("clear").executes(context -> adminClear(context.getSource(), EntityArgument.m_91474_(context, "target"))))));
    }

    /**
     * True when any source is active: the voluntary flag, a forced-until timestamp later than the
     * current tick, or DoomedCompat.isActive. The timestamp is only compared, never removed here,
     * so forced status expires by time alone.
     */
    public boolean isCombatant(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        CompoundTag tag = player.getPersistentData();
        long now = player.m_284548_().m_46467_();
        return tag.m_128471_(NBT_VOLUNTARY)
                || tag.m_128454_(NBT_FORCED_UNTIL) > now
                || DoomedCompat.isActive(player);
    }

    public boolean isDoomedCombatant(ServerPlayer player) {
        return DoomedCompat.isActive(player);
    }

    /**
     * Looks only at the forced timestamp, so a voluntary or Doomed player is not forced;
     * sampleStructureContract relies on this to upgrade such players.
     */
    public boolean isForcedCombatant(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128454_(NBT_FORCED_UNTIL) > player.m_284548_().m_46467_();
    }

    /**
     * Returns the stored reason when non-blank, else doomed_signature when Doomed is active, else
     * none. A reason written by markForced stays stored after the forced window ends, until clear
     * or setVoluntary removes or replaces it.
     */
    public String reason(ServerPlayer player) {
        if (player == null) {
            return "none";
        }
        String reason = player.getPersistentData().m_128461_(NBT_REASON);
        if (reason != null && !reason.isBlank()) {
            return reason;
        }
        return DoomedCompat.isActive(player) ? "doomed_signature" : "none";
    }

    public void markWariumCombatant(ServerPlayer player, String reason) {
        // Uses the full six-hour duration with wanted floor 28, anger 8 and certainty 26; a null
        // reason becomes warium_contact.
        markForced(player, reason == null ? "warium_contact" : reason, FORCED_COMBATANT_TICKS, 28.0F, 8.0F, 26.0F);
    }

    /**
     * Messages, the advancement, provocation and doctrine refresh happen only when the player was
     * not a combatant by any source before the call; later calls just extend the timestamp.
     */
    public void markForced(ServerPlayer player, String reason, long durationTicks, float wantedFloor, float anger, float certainty) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        CompoundTag tag = player.getPersistentData();
        long now = player.m_284548_().m_46467_();
        // Read before the timestamp is written; afterwards the new timestamp would always make the
        // player a combatant and the first-mark branch could never run.
        boolean wasCombatant = isCombatant(player);
        long previousUntil = tag.m_128454_(NBT_FORCED_UNTIL);
        boolean wasForced = previousUntil > now;
        // The timestamp never moves earlier and the minimum duration is 20 ticks. Example:
        // previousUntil 5000, now 4000 and duration 432000 give 436000; a duration of 0 gives
        // max(5000, 4020) = 5000.
        long forcedUntil = Math.max(previousUntil, now + Math.max(20L, durationTicks));
        tag.m_128356_(NBT_FORCED_UNTIL, forcedUntil);
        // While forced status is active, the first non-blank reason is kept across extensions.
        if (!wasForced || tag.m_128461_(NBT_REASON).isBlank()) {
            tag.m_128359_(NBT_REASON, reason == null ? "forced" : reason);
        }
        // Raises ffw_wanted to at least wantedFloor; a higher existing value is left unchanged.
        tag.m_128350_("ffw_wanted", Math.max(tag.m_128457_("ffw_wanted"), wantedFloor));
        clearWarning(tag);
        if (!wasCombatant) {
            player.m_213846_(Component.m_237113_("§4WARIUM COMBATANT PROFILE RECORDED§r"));
            player.m_213846_(Component.m_237113_("§8Nemesis may now escalate beyond WATCH. /nemesis_contract status§r"));
            LOGGER.warn("[FFBOX_NEMESIS_COMBATANT] marked player={} reason={} forcedUntil={} wantedFloor={} anger={} certainty={}",
                    player.m_36316_().getName(), reason, forcedUntil, wantedFloor, anger, certainty);
            NemesisAdvancementManager.grant(player, "warium_warzone");
            NemesisSectorHeatManager.INSTANCE.addProvocation(player, anger, certainty, "combatant:" + (reason == null ? "unknown" : reason));
            NemesisSectorHeatManager.INSTANCE.refreshDoctrine(player);
        } else {
            // Log only when an existing profile is extended by more than a minute.
            if (forcedUntil > previousUntil + 20L * 60L) {
                // 20 * 60 = 1200 ticks is the threshold: with previousUntil 10000, forcedUntil
                // 11201 logs and 11200 does not.
                LOGGER.debug("[FFBOX_NEMESIS_COMBATANT] extended player={} reason={} forcedUntil={}", player.m_36316_().getName(), reason, forcedUntil);
            }
        }
    }

    /**
     * Sets or clears the voluntary flag, messages the player according to the sources still
     * active, and in every branch refreshes doctrine and logs afterwards.
     */
    public void setVoluntary(ServerPlayer player, boolean enabled) {
        if (player == null) {
            return;
        }
        player.getPersistentData().m_128379_(NBT_VOLUNTARY, enabled);
        if (enabled) {
            // Enabling overwrites any stored reason, including one set by markForced.
            player.getPersistentData().m_128359_(NBT_REASON, "voluntary_contract");
            player.m_213846_(Component.m_237113_("§4Nemesis contract engaged.§r You may be targeted beyond WATCH."));
            NemesisSectorHeatManager.INSTANCE.addProvocation(player, 2.0F, 10.0F, "voluntary_contract");
        } else if (isForcedCombatant(player)) {
            player.m_213846_(Component.m_237113_("§cVoluntary targeting disabled, but Warium combatant status remains active.§r"));
        } else if (DoomedCompat.isActive(player)) {
            player.getPersistentData().m_128473_(NBT_REASON);
            player.m_213846_(Component.m_237115_("message.ffbox.nemesis.contract.doomed_active"));
        } else {
            player.getPersistentData().m_128473_(NBT_REASON);
            player.m_213846_(Component.m_237113_("§7Nemesis contract set to peaceful. Automatic doctrine is capped at WATCH.§r"));
        }
        NemesisSectorHeatManager.INSTANCE.refreshDoctrine(player);
        LOGGER.info("[FFBOX_NEMESIS_COMBATANT] voluntary player={} enabled={} forced={} reason={}", player.m_36316_().getName(),
                enabled, isForcedCombatant(player), reason(player));
    }

    /**
     * Removes voluntary, forced and warning state, but Doomed status comes from DoomedCompat, so a
     * Doomed player still counts as a combatant afterwards.
     */
    public void clear(ServerPlayer player) {
        if (player == null) {
            return;
        }
        CompoundTag tag = player.getPersistentData();
        tag.m_128473_(NBT_VOLUNTARY);
        tag.m_128473_(NBT_FORCED_UNTIL);
        tag.m_128473_(NBT_REASON);
        clearWarning(tag);
        NemesisSectorHeatManager.INSTANCE.refreshDoctrine(player);
        LOGGER.warn("[FFBOX_NEMESIS_COMBATANT] cleared player={}", player.m_36316_().getName());
    }

    /** One-shot guard for the extermination reward; returns true only the first time per player. */
    public boolean claimExterminationReward(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        CompoundTag tag = player.getPersistentData();
        if (tag.m_128471_(NBT_EXTERMINATE_REWARD)) {
            return false;
        }
        tag.m_128379_(NBT_EXTERMINATE_REWARD, true);
        return true;
    }

    public String statusLine(ServerPlayer player) {
        if (player == null) {
            return "Nemesis contract: unavailable";
        }
        CompoundTag tag = player.getPersistentData();
        long now = player.m_284548_().m_46467_();
        // Clamped at 0, so an expired timestamp shows 0 remaining ticks.
        long forcedRemaining = Math.max(0L, tag.m_128454_(NBT_FORCED_UNTIL) - now);
        return "Nemesis contract=" + (isCombatant(player) ? "COMBATANT" : "CIVILIAN")
                + " voluntary=" + tag.m_128471_(NBT_VOLUNTARY)
                + " forcedRemainingTicks=" + forcedRemaining
                + " reason=" + reason(player);
    }

    private boolean hasExplicitContract(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        CompoundTag tag = player.getPersistentData();
        return tag.m_128471_(NBT_VOLUNTARY) || tag.m_128454_(NBT_FORCED_UNTIL) > player.m_284548_().m_46467_();
    }

    /**
     * Leaving every Warium structure clears the warning; a voluntary or Doomed combatant is marked
     * forced at once with no grace; otherwise a warning is sent once per structure and the player
     * is marked after STRUCTURE_GRACE_TICKS.
     */
    private void sampleStructureContract(ServerPlayer player, long now) {
        ResourceLocation structureId = wariumStructureAt(player.m_284548_(), player.m_20183_());
        CompoundTag tag = player.getPersistentData();
        if (structureId == null) {
            clearWarning(tag);
            return;
        }
        String id = structureId.toString();
        if (isCombatant(player)) {
            if (!isForcedCombatant(player)) {
                markWariumCombatant(player, "structure:" + id);
            }
            clearWarning(tag);
            return;
        }
        String previous = tag.m_128461_(NBT_WARNING_STRUCTURE);
        // Entering a different structure id restarts the grace timer and allows a fresh warning.
        if (!id.equals(previous)) {
            tag.m_128359_(NBT_WARNING_STRUCTURE, id);
            tag.m_128356_(NBT_WARNING_SINCE, now);
            tag.m_128379_(NBT_WARNING_SENT, false);
        }
        if (!tag.m_128471_(NBT_WARNING_SENT)) {
            tag.m_128379_(NBT_WARNING_SENT, true);
            player.m_213846_(Component.m_237113_("§6WARIUM THEATRE ENTERED§r"));
            player.m_213846_(Component.m_237113_("§8Leave within 10 seconds to remain civilian. Military salvage carries Nemesis risk.§r"));
            player.m_5661_(Component.m_237113_("§6WARIUM THEATRE — NEMESIS COMBATANT WARNING§r"), true);
            LOGGER.warn("[FFBOX_NEMESIS_COMBATANT] structure warning player={} structure={} position={}",
                    player.m_36316_().getName(), id, player.m_20183_());
        }
        // Example: first sampled inside at now 1000, so since is 1000; at 1200 the difference
        // reaches 200 and the player is marked. Leaving at 1180 clears the warning, so re-entry
        // starts over.
        long since = tag.m_128454_(NBT_WARNING_SINCE);
        if (!isForcedCombatant(player) && now - since >= STRUCTURE_GRACE_TICKS) {
            markWariumCombatant(player, "structure:" + id);
        }
    }

    /**
     * Returns the id of the first structure, in the map's iteration order, whose namespace is a
     * Warium one and whose start is non-null and passes start.m_73603_(); null otherwise. A
     * RuntimeException is logged at debug and treated as no structure, so the caller clears the
     * warning.
     */
    private static ResourceLocation wariumStructureAt(ServerLevel level, BlockPos pos) {
        try {
            Map<Structure, ?> structures = level.m_215010_().m_220522_(pos);
            if (structures == null || structures.isEmpty()) {
                return null;
            }
            Registry<Structure> registry = level.m_9598_().m_175515_(Registries.f_256944_);
            for (Structure structure : structures.keySet()) {
                ResourceLocation id = registry.m_7981_(structure);
                if (id != null && isWariumNamespace(id.m_135827_())) {
                    StructureStart start = level.m_215010_().m_220524_(pos, structure);
                    if (start != null && start.m_73603_()) {
                        return id;
                    }
                }
            }
            return null;
        } catch (RuntimeException e) {
            LOGGER.debug("[FFBOX_NEMESIS_COMBATANT] structure lookup failed position={}", pos, e);
            return null;
        }
    }

    private static boolean isWariumNamespace(String namespace) {
        if (namespace == null) {
            return false;
        }
        // Matching is case-insensitive via Locale.ROOT against a fixed set of five namespaces.
        String normalized = namespace.toLowerCase(Locale.ROOT);
        return normalized.equals("crusty_chunks")
                || normalized.equals("warium")
                || normalized.equals("valkyrien_warium")
                || normalized.equals("warium_additions")
                || normalized.equals("warium_extras");
    }

    /**
     * Removes all three warning keys together so the next entry starts with a new timestamp and an
     * unsent warning.
     */
    private static void clearWarning(CompoundTag tag) {
        tag.m_128473_(NBT_WARNING_STRUCTURE);
        tag.m_128473_(NBT_WARNING_SINCE);
        tag.m_128473_(NBT_WARNING_SENT);
    }

    private int selfStatus(CommandSourceStack source) {
        try {
            // Throws when the source is not a player; the catch turns that into the error reply
            // and result 0.
            ServerPlayer player = source.m_81375_();
            source.m_288197_(() -> Component.m_237113_(statusLine(player)), false);
            return 1;
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("This command requires a player."));
            return 0;
        }
    }

    private int selfEngage(CommandSourceStack source) {
        try {
            setVoluntary(source.m_81375_(), true);
            return 1;
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("This command requires a player."));
            return 0;
        }
    }

    private int selfPeaceful(CommandSourceStack source) {
        try {
            setVoluntary(source.m_81375_(), false);
            return 1;
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("This command requires a player."));
            return 0;
        }
    }

    private int adminStatus(CommandSourceStack source, ServerPlayer target) {
        source.m_288197_(() -> Component.m_237113_(statusLine(target)), false);
        return 1;
    }

    private int adminMark(CommandSourceStack source, ServerPlayer target) {
        // Applies the full six-hour marking with reason operator; a target who is already a
        // combatant only gets an extension and no messages.
        markWariumCombatant(target, "operator");
        source.m_288197_(() -> Component.m_237113_("Marked " + target.m_36316_().getName() + " as Nemesis combatant."), true);
        return 1;
    }

    private int adminClear(CommandSourceStack source, ServerPlayer target) {
        clear(target);
        source.m_288197_(() -> Component.m_237113_("Cleared Nemesis combatant state for " + target.m_36316_().getName() + "."), true);
        return 1;
    }
}
