/*
 * Runs the server-wide Citadel event. The ffcitadel command creates, pauses, resumes, aborts or
 * resets a Session held in CitadelSavedData. The end-of-tick handler advances that Session by
 * measured wall-clock milliseconds rather than by tick count. Each tick it fires the six dialogue
 * cues once, latches completion, republishes the galaxy-map contact and pushes CitadelSnapshot
 * packets to online players. Start, abort and reset also change PraetorSavedData, so the two
 * encounters move together. INSTANCE holds timing and packet counters that every handler shares
 * and that are cleared when the server stops.
 */
package net.dorvavan.ffbox.common.citadel;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.dorvavan.ffbox.common.praetor.PraetorAdvancements;
import net.dorvavan.ffbox.common.praetor.PraetorEncounter;
import net.dorvavan.ffbox.common.praetor.PraetorSavedData;
import net.dorvavan.ffbox.network.CitadelNetwork;
import net.dorvavan.frontierengine.api.GalaxyMapOperations;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

public final class CitadelEncounter {
    public static final CitadelEncounter INSTANCE = new CitadelEncounter();
    /**
     * Nanosecond clock point already turned into session time. It moves only by whole
     * milliseconds, so any fraction carries into the next tick.
     */
    private long lastNanos;
    private long sequence;
    private long packets;
    private long tickNanos;
    /**
     * Counts end-phase server ticks and drives the 10- and 20-tick cadences below.
     */
    private int ticks;
    private CitadelEncounter() {
    }

    @SubscribeEvent
    public void commands(RegisterCommandsEvent event) {
        // The whole tree requires m_6761_(2). Start and reset run only after the literal confirm,
        // and countdown_seconds is limited to 45..600.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("ffcitadel")
                .requires(s -> s.m_6761_(2))
                .executes(c -> status(c.getSource()))
                .then(Commands.m_82127_("status").executes(c -> status(c.getSource())))
                .then(Commands.m_82127_("start")
                        .then(Commands.m_82129_("countdown_seconds", IntegerArgumentType.integer(45, 600))
                                .then(Commands.m_82127_("confirm")
                                        .executes(c -> start(c.getSource(), IntegerArgumentType.getInteger(c, "countdown_seconds"))))))
                .then(Commands.m_82127_("abort").executes(c -> control(c.getSource(), "abort")))
                .then(Commands.m_82127_("pause").executes(c -> control(c.getSource(), "pause")))
                .then(Commands.m_82127_("resume").executes(c -> control(c.getSource(), "resume")))
                .then(Commands.m_82127_("reset").then(Commands.m_82127_("confirm")
                        .executes(c -> reset(c.getSource()))));
        event.getDispatcher().register(root);
    }

    private int start(CommandSourceStack source,
                      int seconds) {
        CitadelSavedData data = CitadelSavedData.get(source.m_81377_());
        PraetorSavedData praetor = PraetorSavedData.get(source.m_81377_());
        if (!data.valid) return fail(source, "Encounter data is quarantined; refusing to reset it.");
        if (!praetor.valid) return fail(source, "PRAETOR data is quarantined; refusing to overwrite it.");
        if (data.session != null || data.completed || praetor.session != null || praetor.escaped)
            return fail(source, "An encounter already exists or has completed. /ffcitadel reset confirm resets only this event chain for another test.");
        // Sources that are not players, such as the server console, get heading -30.
        float heading = source.m_81373_() instanceof ServerPlayer p ? p.m_146908_() : -30f;
        // Impact time in ms includes the five-second detection lead, so 45 seconds gives (5 + 45)
        // * 1000 = 50,000.
        data.session = new CitadelSavedData.Session((5L + seconds) * 1000L, heading);
        data.m_77762_();
        praetor.armed = true;
        praetor.m_77762_();
        broadcast(source.m_81377_()); PraetorEncounter.INSTANCE.broadcast(source.m_81377_());
        return ok(source, "Actual global Citadel event started. Countdown: " + seconds
                + " seconds after the five-second detection lead. Look toward heading " + Math.round(heading)
                + ", elevation 58. The damaged Citadel remains in orbit. /ffcitadel abort stops it.");
    }

    private int control(CommandSourceStack source,
                        String action) {
        CitadelSavedData data = CitadelSavedData.get(source.m_81377_());
        var praetor = net.dorvavan.ffbox.common.praetor.PraetorSavedData.get(source.m_81377_());
        // While PRAETOR has a session, this command changes nothing.
        if (praetor.session != null) return fail(source, "PRAETOR controls the current encounter. Use /ffpraetor pause, resume or abort.");
        CitadelSavedData.Session s = data.session;
        if (!data.valid || s == null) return fail(source, "No global Citadel encounter.");
        // Abort drops the session and disarms PRAETOR. Any other action sets paused only for the
        // literal pause, so resume clears it, and revision is bumped.
        if (action.equals("abort")) { data.session = null; praetor.armed = false; praetor.m_77762_(); }
        else { s.paused = action.equals("pause"); s.revision++; }
        data.m_77762_();
        broadcast(source.m_81377_());
        return ok(source, "Global Citadel encounter: " + action);
    }

    private int reset(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        CitadelSavedData data = CitadelSavedData.get(server);
        var praetor = net.dorvavan.ffbox.common.praetor.PraetorSavedData.get(server);
        if (!data.valid || !praetor.valid) return fail(source, "Quarantined encounter data must be inspected, not reset blindly.");
        data.session = null; data.completed = false; data.replacementDue = 0L; data.m_77762_();
        praetor.reset();
        GalaxyMapOperations.remove(server, "ffbox:citadel_contact");
        GalaxyMapOperations.remove(server, "ffbox:praetor");
        broadcast(server); PraetorEncounter.INSTANCE.broadcast(server);
        return ok(source, "Citadel/PRAETOR event chain reset for replay. No world blocks, original Nemesis, Titan, heat or player progress changed.");
    }

    /**
     * Ends the session but, unlike reset, leaves completed and replacementDue as they are, and
     * withdraws the map contact.
     */
    public void depart(MinecraftServer server) {
        CitadelSavedData data = CitadelSavedData.get(server);
        data.session = null;
        data.m_77762_();
        GalaxyMapOperations.remove(server, "ffbox:citadel_contact");
        broadcast(server);
    }

    private int status(CommandSourceStack source) {
        CitadelSavedData data = CitadelSavedData.get(source.m_81377_());
        CitadelSavedData.Session s = data.session;
        return ok(source, "Citadel schema=" + CitadelSavedData.SCHEMA + " valid=" + data.valid
                + " spaceReady=" + data.spaceReady
                + " completed=" + data.completed
                + " replacementDue=" + data.replacementDue
                + " (PRAETOR: /ffpraetor status)"
                + " packets=" + packets + " lastTickUs=" + (tickNanos / 1_000L)
                + (s == null ? " idle" : " id=" + s.id + " phase=" + CitadelTimeline.phase(s.elapsed, s.impact, s.audioLead)
                + " elapsedMs=" + s.elapsed + " paused=" + s.paused + " audioLead=" + s.audioLead));
    }

    @SubscribeEvent
    public void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each server tick is measured once.
        if (event.phase != TickEvent.Phase.END) return;
        long start = System.nanoTime();
        if (lastNanos == 0L) lastNanos = start;
        // The first call finds lastNanos at 0, sets it to now and gets 0. If 50.7 ms pass, delta
        // is 50 and lastNanos moves by 50 ms, keeping 0.7 ms for the next tick. max stops a
        // negative difference.
        long delta = Math.max(0L, (start - lastNanos) / 1_000_000L);
        lastNanos += delta * 1_000_000L;
        MinecraftServer server = event.getServer();
        CitadelSavedData data = CitadelSavedData.get(server);
        ticks++;
        // Every 10 ticks, until it is set, spaceReady becomes true once any online player is in
        // the dimension named below. It is saved once and never cleared here.
        if (ticks % 10 == 0 && !data.spaceReady && data.valid) {
            data.spaceReady = server.m_6846_().m_11314_().stream().anyMatch(
                    p -> p.m_9236_().m_46472_().m_135782_().toString().equals("cosmos:solar_system"));
            if (data.spaceReady) data.m_77762_();
        }
        if (data.session != null) {
            CitadelSavedData.Session s = data.session;
            // A gap over 2,000 ms while running and before the end counts as a stall. The session
            // pauses, revision rises and a warning goes out, and since advance ignores paused
            // sessions the gap is never added to elapsed.
            if (delta > 2_000L && !s.paused && s.elapsed < s.impact + CitadelTimeline.AFTER_DURATION) { s.paused = true; s.revision++; data.m_77762_(); broadcast(server); notifyStallPause(server, "ffcitadel"); }
            // gaunaDue receives the span from before to elapsed that this tick covered.
            long before = s.elapsed;
            s.advance(delta);
            cues(server, s);
            if (!s.paused && net.dorvavan.ffbox.common.praetor.PraetorAdvancements.gaunaDue(before, s.elapsed, s.impact)) net.dorvavan.ffbox.common.praetor.PraetorAdvancements.overworld(server, "gauna");
            // Completion latches once, and replacementDue becomes wall-clock now plus 72 * 60 * 60
            // * 1000 = 259,200,000 ms.
            if (!data.completed && s.elapsed >= CitadelTimeline.beamEnd(s.impact, s.audioLead)) {
                data.completed = true;
                data.replacementDue = System.currentTimeMillis() + 72L * 60L * 60L * 1000L;
                data.m_77762_();
            }
            // advance already stops at impact + AFTER_DURATION. Reaching that point pauses the
            // session, which ends cue checks and the 10-tick broadcasts.
            if (!s.paused && s.elapsed >= s.impact + CitadelTimeline.AFTER_DURATION) { s.paused = true; data.m_77762_(); broadcast(server); }
            // Every 20 ticks a running session is marked dirty and the contact is republished. The
            // title switches once the event is completed, and the fifth value is 3 before beamEnd
            // and 1 after it.
            if (ticks % 20 == 0) {
                if (!s.paused) data.m_77762_();
                GalaxyMapOperations.publish(server, "ffbox:citadel_contact", "minecraft:overworld",
                        data.completed ? "screen.ffbox.frontier_console.citadel_identified"
                                : "event.ffbox.citadel.map_title",
                        "event.ffbox.citadel.phase." + CitadelTimeline.phase(s.elapsed, s.impact, s.audioLead).name().toLowerCase(Locale.ROOT),
                        data.completed ? "platform" : "unknown_contact",
                        s.elapsed < CitadelTimeline.beamEnd(s.impact, s.audioLead) ? 3 : 1,
                        CitadelTimeline.approach(s.elapsed, s.impact), 60L);
            }
        } else if (ticks % 20 == 0) {
            // With no session, the contact is removed every 20 ticks so it cannot linger after the
            // session is cleared.
            GalaxyMapOperations.remove(server, "ffbox:citadel_contact");
        }
        // Running sessions are broadcast every 10 ticks, paused ones only when a command or the
        // code above changes them.
        if (ticks % 10 == 0 && data.session != null && !data.session.paused) broadcast(server);
        tickNanos = System.nanoTime() - start;
    }

    private void cues(MinecraftServer server,
                      CitadelSavedData.Session s) {
        if (s.paused) return;
        // Each of the six cues owns bit i of s.cues and is marked once elapsed reaches its time. A
        // cue more than 2,000 ms late is marked silently: with cueAt 30,000 and elapsed 33,000 the
        // bit is set but no line is sent, so seeks and reloads do not flood chat.
        for (int i = 0; i < 6; i++) {
            long at = CitadelTimeline.cueAt(i, s.impact, s.audioLead);
            if ((s.cues & (1 << i)) == 0 && s.elapsed >= at) {
                s.cues |= (1 << i);
                if (s.elapsed - at <= 2_000L) {
                    Component line = transmission(i);
                    for (ServerPlayer p : server.m_6846_().m_11314_()) sendTransmission(p, line);
                }
            }
        }
    }

    static Component transmission(int cue) {
        // Cue 0 speaks as console, cues 1 and 2 as unknown, cue 3 as citadel and any other number
        // as sidonia. Cue 0 also uses aqua and red instead of gold and white.
        String speaker = switch (cue) { case 0 -> "console"; case 1, 2 -> "unknown"; case 3 -> "citadel"; default -> "sidonia"; };
        return Component.m_237119_()
                .m_7220_(Component.m_237113_("[").m_7220_(Component.m_237115_("event.ffbox.citadel.speaker." + speaker))
                        .m_130946_("] ").m_130940_(cue == 0 ? ChatFormatting.AQUA : ChatFormatting.GOLD))
                .m_7220_(Component.m_237115_("event.ffbox.citadel.dialogue." + cue).m_130940_(cue == 0 ? ChatFormatting.RED : ChatFormatting.WHITE));
    }

    private static void sendTransmission(ServerPlayer player, Component line) {
        player.m_213846_(line);
        // The sound is looked up for each player and played only when the lookup yields one. The
        // chat line arrives either way.
        SoundEvent ding = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("botania", "ding"));
        if (ding != null) player.m_6330_(ding, SoundSource.MASTER, 0.6F, 1.0F);
    }

    public static void notifyStallPause(MinecraftServer server,
                                        String command) {
        String text = "Orbital event paused after a server stall. Continue with /"
                + command + " resume; no missed effects were replayed.";
        LogUtils.getLogger().warn(text);
        for (ServerPlayer player : server.m_6846_().m_11314_())
            if (server.m_6846_().m_11303_(player.m_36316_()))
                player.m_213846_(Component.m_237113_(text).m_130940_(ChatFormatting.YELLOW));
    }

    private void broadcast(MinecraftServer server) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) sync(p);
    }

    private void sync(ServerPlayer player) {
        CitadelSavedData.Session s = CitadelSavedData.get(player.f_8924_).session;
        // Sequence rises on every send, including the empty snapshot sent when no session exists.
        CitadelSnapshot snapshot = s == null ? CitadelSnapshot.empty(++sequence)
                : s.snapshot(++sequence, false);
        CitadelNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new CitadelNetwork.State(snapshot));
        packets++;
    }

    @SubscribeEvent
    public void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Joining or changing dimension syncs at once rather than waiting for the 10-tick
        // broadcast, which never comes while paused.
        if (event.getEntity() instanceof ServerPlayer p) sync(p);
    }

    @SubscribeEvent
    public void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) sync(p);
    }

    @SubscribeEvent
    public void stopped(ServerStoppedEvent event) {
        // INSTANCE outlives the server, so these counters are cleared here. With lastNanos at 0,
        // the first tick after the next start measures a zero delta.
        packets = 0L;
        sequence = 0L;
        lastNanos = 0L;
        ticks = 0;
    }

    private int ok(CommandSourceStack s,
                   String text) {
        s.m_288197_(() -> Component.m_237113_(text), false);
        return 1;
    }

    private int fail(CommandSourceStack s,
                     String text) {
        s.m_81352_(Component.m_237113_(text));
        return 0;
    }
}
