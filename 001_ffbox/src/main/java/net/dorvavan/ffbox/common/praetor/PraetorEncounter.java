/*
 * Runs the PRAETOR session on the server. At the end of each server tick it measures elapsed
 * wall-clock milliseconds, opens a session once the armed chain's Citadel has completed, advances
 * it, fires the prelude and dialogue cues, triggers the warp once, and republishes the galaxy map
 * entry. Operator commands under "ffpraetor" read or change the saved session and then push the
 * new state at once. Every push goes through sync, which sends one numbered PraetorSnapshot to one
 * player; login and dimension changes resend to that player. The stop handler zeroes the clock and
 * counters, so the next server run starts fresh.
 */
package net.dorvavan.ffbox.common.praetor;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;

import net.dorvavan.ffbox.common.citadel.CitadelEncounter;
import net.dorvavan.ffbox.common.citadel.CitadelSavedData;
import net.dorvavan.ffbox.network.CitadelNetwork;
import net.dorvavan.frontierengine.api.GalaxyMapOperations;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Drives the PRAETOR session that follows the Citadel event: the prelude once the armed chain's
 * Citadel has completed, the timeline on the wall clock, its cues, the warp and the broadcasts.
 * Like CitadelEncounter, its counters live only in memory and are cleared when the server stops.
 */
public final class PraetorEncounter {
    /**
     * The one shared instance. Its three fields are the in-memory counters that the stop handler
     * resets.
     */
    public static final PraetorEncounter INSTANCE = new PraetorEncounter();
    /**
     * nanoTime up to the last whole millisecond already consumed. Zero means unset, so the first
     * tick after start or stop sets it to the current time and measures zero.
     */
    private long lastNanos;
    /**
     * Counter stamped into each snapshot. It is pre-incremented, so the first packet after a reset
     * carries 1.
     */
    private long sequence;
    /**
     * Counts END ticks, including those where the data is not valid, and drives the 20-tick
     * publish and the 10-tick broadcast.
     */
    private int ticks;

    private PraetorEncounter() {
    }

    @SubscribeEvent
    public void commands(RegisterCommandsEvent event) {
        // Every subcommand hangs under this root, so the root's requires gate covers them all. The
        // bare command prints status, and "test" without seconds uses 20, with an explicit value
        // limited to 1..300.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("ffpraetor")
                .requires(s -> s.m_6761_(2))
                .executes(c -> status(c.getSource()))
                .then(Commands.m_82127_("status").executes(c -> status(c.getSource())))
                .then(Commands.m_82127_("pause").executes(c -> control(c.getSource(), "pause")))
                .then(Commands.m_82127_("resume").executes(c -> control(c.getSource(), "resume")))
                .then(Commands.m_82127_("abort").executes(c -> control(c.getSource(), "abort")))
                .then(Commands.m_82127_("disrupt").then(Commands.m_82129_("system", StringArgumentType.word())
                        .executes(c -> disrupt(c.getSource(), StringArgumentType.getString(c, "system")))))
                .then(Commands.m_82127_("test").then(Commands.m_82129_("weapon", StringArgumentType.word())
                        .executes(c -> test(c.getSource(), StringArgumentType.getString(c, "weapon"), 20))
                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(1, 300))
                                .executes(c -> test(c.getSource(), StringArgumentType.getString(c, "weapon"), IntegerArgumentType.getInteger(c, "seconds"))))))
                .then(Commands.m_82127_("gas").executes(c -> ok(c.getSource(), PraetorGas.status(c.getSource().m_81375_()))));
        event.getDispatcher().register(root);
    }

    private int status(CommandSourceStack source) {
        PraetorSavedData data = PraetorSavedData.get(source.m_81377_());
        PraetorSavedData.Session s = data.session;
        // A one-line summary: the flags always, then either " idle" or the session's phase,
        // elapsed time, pause flag and systems, with capacitor and heat rounded.
        return ok(source, "PRAETOR schema=" + PraetorSavedData.SCHEMA + " valid=" + data.valid + " armed=" + data.armed
                + " escaped=" + data.escaped
                + (s == null ? " idle" : " id=" + s.id + " phase=" + PraetorTimeline.phase(s.elapsed) + " elapsedMs=" + s.elapsed
                + " paused=" + s.paused + " capacitor=" + Math.round(s.capacitor) + " heat=" + Math.round(s.heat)
                + " relays=" + s.relays + " cooling=" + s.cooling + " online=" + PraetorCombat.stationOnline(source.m_81377_())));
    }

    private int control(CommandSourceStack source, String action) {
        MinecraftServer server = source.m_81377_();
        PraetorSavedData data = PraetorSavedData.get(server);
        PraetorCombatData combat = PraetorCombatData.get(server);
        // Resume after an abort fails here, because abort leaves the session null.
        if (!data.valid || data.session == null) return fail(source, "No PRAETOR encounter.");
        // Abort ends the session and disarms the chain; pause also holds the combat director, resume and abort release it.
        if (action.equals("abort")) {
            data.session = null;
            data.armed = false;
            // Drops the galaxy map entry that tick republishes under the same id every 20 ticks.
            // With the session gone, it would otherwise stay stale.
            GalaxyMapOperations.remove(server, "ffbox:praetor");
        } else {
            // "resume" sets paused to false. The revision bump records that the session changed.
            data.session.paused = action.equals("pause");
            data.session.revision++;
        }
        if (combat.valid) {
            // Only "pause" sets true, so both resume and abort release the combat director.
            combat.paused = action.equals("pause");
            combat.m_77762_();
        }
        data.m_77762_();
        // An immediate push is needed because the periodic broadcast skips paused sessions.
        // Without it, clients would never learn of a pause.
        broadcast(server);
        return ok(source, "PRAETOR encounter: " + action);
    }

    private int disrupt(CommandSourceStack source, String system) {
        PraetorSavedData data = PraetorSavedData.get(source.m_81377_());
        if (!data.valid || data.session == null) return fail(source, "No PRAETOR encounter.");
        // Session.disrupt decides whether the system can be hit now. The refusal text names the
        // accepted systems and the earliest time.
        if (!data.session.disrupt(system)) return fail(source, "Cannot disrupt " + system + " now (relay, cooling, capacitor or repair, from 65000 ms on).");
        data.m_77762_();
        broadcast(source.m_81377_());
        return ok(source, "PRAETOR " + system + " disrupted.");
    }

    private int test(CommandSourceStack source, String weapon, int seconds) {
        PraetorRules.Weapon w;
        try {
            // The name is upper-cased with the ROOT locale before matching. valueOf throws for an
            // unknown name, which becomes a failure message.
            w = PraetorRules.Weapon.valueOf(weapon.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return fail(source, "Unknown weapon " + weapon + ".");
        }
        // A weapon test needs a player source, so it fails from the console or a command block
        // without a player.
        ServerPlayer player = source.m_81373_() instanceof ServerPlayer p ? p : null;
        if (player == null) return fail(source, "This command requires a player.");
        String result = PraetorCombat.dispatch(player, w, seconds, true);
        // Only a result starting with "OK" counts as success. Any other text from dispatch is
        // shown as the error.
        return result.startsWith("OK") ? ok(source, result) : fail(source, result);
    }

    @SubscribeEvent
    public void tick(TickEvent.ServerTickEvent event) {
        // Only END counts, so the clock advances once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        long start = System.nanoTime();
        // The same whole-millisecond clock as CitadelEncounter: the first tick measures zero.
        if (lastNanos == 0L) lastNanos = start;
        // Only whole milliseconds are consumed, and the remainder carries over. For example, a
        // 51.7 ms gap gives delta 51, and lastNanos moves forward by exactly 51 ms, so the 0.7 ms
        // counts on the next tick. max guards against a negative step.
        long delta = Math.max(0L, (start - lastNanos) / 1_000_000L);
        lastNanos += delta * 1_000_000L;
        MinecraftServer server = event.getServer();
        PraetorSavedData data = PraetorSavedData.get(server);
        ticks++;
        if (!data.valid) return;
        // The escaped flag keeps a new session from opening after the warp, even while the chain
        // stays armed.
        if (data.armed && data.session == null && !data.escaped) {
            // The prelude starts once the armed chain's Citadel has completed, under its heading.
            CitadelSavedData citadel = CitadelSavedData.get(server);
            if (citadel.valid && citadel.completed && citadel.session != null) {
                // The new session takes the Citadel session's heading and elevation.
                data.session = new PraetorSavedData.Session(citadel.session.heading, citadel.session.elevation);
                data.m_77762_();
                broadcast(server);
            }
        }
        PraetorSavedData.Session s = data.session;
        if (s == null) return;
        // A gap over 2 s pauses first, so the stalled time is dropped rather than replayed.
        if (delta > 2_000L && !s.paused && s.elapsed < PraetorTimeline.RECOVERED) {
            s.paused = true;
            s.revision++;
            data.m_77762_();
            broadcast(server);
            CitadelEncounter.notifyStallPause(server, "ffpraetor");
        }
        // Storing the previous time lets crossed fire the arrival step only on the tick that
        // passes ARRIVAL_MILLIS.
        long before = s.elapsed;
        s.advance(delta);
        if (!s.paused) cues(server, s);
        if (!s.paused && PraetorAdvancements.crossed(before, s.elapsed, PraetorAdvancements.ARRIVAL_MILLIS)) PraetorAdvancements.arrival(server);
        // A test-only session (an operator's weapon test) never reaches the warp.
        if (!data.escaped && !s.testOnly && s.elapsed >= PraetorTimeline.WARP) {
            data.escaped = true;
            data.m_77762_();
            CitadelEncounter.INSTANCE.depart(server);
        }
        // Once a second: progress is saved only while running, and the map entry is refreshed. Its
        // level is 3 before RECOVERED and 2 after, with progress clamped to 0..1. For example, an
        // elapsed time of half of RECOVERED publishes 0.5.
        if (ticks % 20 == 0) {
            if (!s.paused) data.m_77762_();
            GalaxyMapOperations.publish(server, "ffbox:praetor", "minecraft:overworld", "event.ffbox.praetor.name",
                    "event.ffbox.praetor.phase." + PraetorTimeline.phase(s.elapsed).name().toLowerCase(Locale.ROOT),
                    "platform", s.elapsed < PraetorTimeline.RECOVERED ? 3 : 2,
                    Math.max(0D, Math.min(1D, s.elapsed / (double) PraetorTimeline.RECOVERED)), 60L);
        }
        // Running sessions resend state twice a second. Paused ones rely on the pushes from the
        // commands.
        if (ticks % 10 == 0 && !s.paused) broadcast(server);
    }

    /**
     * Bit 7 of s.cues is the prelude notice and bits 0-6 the dialogue lines; each fires once, and a
     * line reached more than 2 s late is marked but not shown.
     */
    private void cues(MinecraftServer server, PraetorSavedData.Session s) {
        // The bit stays set in the session, so the prelude notice is sent once per session, on the
        // first unpaused tick.
        if ((s.cues & PraetorPrelude.CHAT_RECEIPT) == 0) {
            s.cues |= PraetorPrelude.CHAT_RECEIPT;
            send(server, Component.m_237115_("event.ffbox.praetor.prelude").m_130940_(ChatFormatting.RED));
        }
        for (int i = 0; i < PraetorTimeline.DIALOGUE.length; i++) {
            long at = PraetorTimeline.DIALOGUE[i];
            // Each line is checked every tick until reached. For example, with a line due at 30000
            // ms, a tick at 31500 shows it, while a tick at 32500 (2500 ms late) only sets its
            // bit.
            if ((s.cues & (1 << i)) == 0 && s.elapsed >= at) {
                s.cues |= 1 << i;
                if (s.elapsed - at <= 2_000L) {
                    send(server, Component.m_237119_()
                            .m_7220_(Component.m_237113_("[").m_7220_(Component.m_237115_("event.ffbox.praetor.name")).m_130946_("] ").m_130940_(ChatFormatting.GOLD))
                            .m_7220_(Component.m_237115_("event.ffbox.praetor.dialogue." + i).m_130940_(ChatFormatting.WHITE)));
                }
            }
        }
    }

    private static void send(MinecraftServer server, Component line) {
        // This reaches every online player, whatever their dimension.
        for (ServerPlayer p : server.m_6846_().m_11314_()) p.m_213846_(line);
    }

    public void broadcast(MinecraftServer server) {
        // Each player gets their own snapshot and their own sequence number.
        for (ServerPlayer p : server.m_6846_().m_11314_()) sync(p);
    }

    private void sync(ServerPlayer player) {
        PraetorSavedData data = PraetorSavedData.get(player.f_8924_);
        // The sequence rises with every packet, across all players, until the server stops.
        PraetorSnapshot snapshot = !data.valid || data.session == null ? PraetorSnapshot.empty(++sequence)
                : data.session.snapshot(++sequence, data.escaped);
        CitadelNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new CitadelNetwork.PraetorState(snapshot));
    }

    @SubscribeEvent
    public void login(PlayerEvent.PlayerLoggedInEvent event) {
        // A player who logs in mid-encounter gets the current state without waiting for the next
        // broadcast.
        if (event.getEntity() instanceof ServerPlayer p) sync(p);
    }

    @SubscribeEvent
    public void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // The state is resent on a dimension change as well.
        if (event.getEntity() instanceof ServerPlayer p) sync(p);
    }

    @SubscribeEvent
    public void stopped(ServerStoppedEvent event) {
        // Together with the zero lastNanos, this makes the next server run start its clock,
        // sequence and tick periods from scratch.
        sequence = 0L;
        lastNanos = 0L;
        ticks = 0;
    }

    /**
     * Returns 1 for success. fail returns 0, which is the command's result for a failure.
     */
    private int ok(CommandSourceStack s, String text) {
        s.m_288197_(() -> Component.m_237113_(text), false);
        return 1;
    }

    private int fail(CommandSourceStack s, String text) {
        s.m_81352_(Component.m_237113_(text));
        return 0;
    }
}
