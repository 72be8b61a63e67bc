/*
 * Runs a two-player teleport request flow driven by chat commands and the server tick. A pending
 * request lives in two maps at once, under the requester's id in outgoingRequests and under the
 * target's id in incomingRequests, and every accept, cancel or expiry path removes it from both.
 * Accepting turns the request into a session, stored by requester for ticking and by both players
 * for conflict checks. Each tick a session moves from a stillness phase, where both players must
 * stay put, to a travel phase toward a fixed destination, and then ends with the requester moved
 * there. Logout, /tpc and failed checks all end through cancelForPlayer or cancelSession, which
 * keep the session maps in step.
 */
package net.dorvavan.ffbox.common.tpa;

import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class FFTpaManager {

    public static final FFTpaManager INSTANCE = new FFTpaManager();

    /**
     * 200 ticks; at the standard 20 ticks per second this is the 10 seconds quoted in the chat
     * prompt after accepting.
     */
    private static final int STILLNESS_TICKS = 200;
    /**
     * 400 ticks, the 20 seconds announced when the teleport locks.
     */
    private static final int TRAVEL_TICKS = 400;
    /**
     * An unanswered request expires after 1800 ticks, which is 90 seconds.
     */
    private static final int REQUEST_TIMEOUT_TICKS = 1800;
    private static final double MOVE_TOLERANCE = 0.08D;
    /**
     * Equals 0.08 squared (0.08 × 0.08 = 0.0064); moved compares against this squared figure.
     */
    private static final double MOVE_TOLERANCE_SQ = 0.0064D;
    /**
     * Key of the boolean flag in the player's persistent data that marks the /tpc tip as already
     * shown.
     */
    private static final String HINT_KEY = "ffbox_tpa_cancel_hint_seen";

    /**
     * Pending requests by requester id; each entry is also in incomingRequests under its target
     * id.
     */
    private final Map<UUID, TpaRequest> outgoingRequests = new HashMap<>();
    /**
     * Pending requests by target id; requestTeleport keeps this at one request per target.
     */
    private final Map<UUID, TpaRequest> incomingRequests = new HashMap<>();
    // Sessions keyed only by requester, iterated once per tick
    private final Map<UUID, TpaSession> sessionsByRequester = new HashMap<>();
    // Sessions keyed by both participants, used to block overlapping teleports
    private final Map<UUID, TpaSession> sessionsByPlayer = new HashMap<>();

    /**
     * Private so INSTANCE is the only object holding this state.
     */
    private FFTpaManager() {
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // /tpa takes one player argument and passes the resolved player to requestTeleport.
        dispatcher.register(Commands.m_82127_("tpa")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> requestTeleport(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))));

        dispatcher.register(Commands.m_82127_("tpaccept")
                .executes(ctx -> acceptTeleport(ctx.getSource())));

        // /tpc and /tpac both map to cancelTeleport, which covers requests and sessions alike.
        dispatcher.register(Commands.m_82127_("tpc")
                .executes(ctx -> cancelTeleport(ctx.getSource())));

        dispatcher.register(Commands.m_82127_("tpac")
                .executes(ctx -> cancelTeleport(ctx.getSource())));
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // The tick event fires at both the start and the end of each server tick; keeping only END
        // runs the state machine once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        // now is read once here, so expiry and every session in this tick compare against the same
        // value.
        tick(server, currentTick(server));
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        MinecraftServer server = player.f_8924_;
        // Runs for every logout; when no map holds the id, nothing is cleared and no message is
        // sent.
        cancelForDisconnect(server, player.m_20148_());
    }

    private int requestTeleport(CommandSourceStack source, ServerPlayer target) {
        ServerPlayer requester;
        try {
            // Any exception while getting a player from the source ends the command with result 0
            // and no chat message.
            requester = source.m_81375_();
        } catch (Exception ex) {
            return 0;
        }

        MinecraftServer server = source.m_81377_();
        UUID requesterId = requester.m_20148_();
        UUID targetId = target.m_20148_();

        if (requesterId.equals(targetId)) {
            message(requester, ChatFormatting.RED, "You cannot send a TPA request to yourself.");
            return 0;
        }

        // Both sides are checked, so neither a busy requester nor a busy target can start a new
        // request.
        if (isInActiveSession(requesterId) || isInActiveSession(targetId)) {
            message(requester, ChatFormatting.RED, "That player is already involved in a teleport.");
            return 0;
        }

        // One outgoing request per requester; a second must wait for accept, cancel or expiry.
        if (outgoingRequests.containsKey(requesterId)) {
            message(requester, ChatFormatting.RED, "You already have an outgoing TPA request. Use /tpc to cancel it.");
            return 0;
        }

        // A target holds at most one incoming request; a newer one replaces it
        TpaRequest replaced = incomingRequests.remove(targetId);
        // Removing the old requester's outgoing entry keeps the two maps in step, so that player
        // can send again at once.
        if (replaced != null) {
            outgoingRequests.remove(replaced.requesterId);
            ServerPlayer oldRequester = getPlayer(server, replaced.requesterId);
            if (oldRequester != null) {
                message(oldRequester, ChatFormatting.YELLOW, "Your previous TPA request was replaced.");
            }
        }

        // Names are captured now so expiry and completion messages still read correctly when a
        // player is offline.
        TpaRequest request = new TpaRequest(
                requesterId,
                targetId,
                requester.m_36316_().getName(),
                target.m_36316_().getName(),
                currentTick(server)
        );

        outgoingRequests.put(requesterId, request);
        incomingRequests.put(targetId, request);

        message(requester, ChatFormatting.AQUA, "TPA request sent to " + request.targetName + ".");
        // The tip appears only on the first request a player ever sends.
        showCancelHintOnce(requester);

        message(target, ChatFormatting.LIGHT_PURPLE, request.requesterName + " wants to teleport to you. Use /tpaccept to accept.");
        message(target, ChatFormatting.GRAY, "Use /tpc to cancel the request.");

        return 1;
    }

    private int acceptTeleport(CommandSourceStack source) {
        ServerPlayer target;
        try {
            target = source.m_81375_();
        } catch (Exception ex) {
            return 0;
        }

        MinecraftServer server = source.m_81377_();
        UUID targetId = target.m_20148_();

        // The request leaves both maps before the checks below, so an accept that fails still
        // consumes it and the requester must send a new one.
        TpaRequest request = incomingRequests.remove(targetId);
        if (request == null) {
            message(target, ChatFormatting.RED, "You do not have a pending TPA request.");
            return 0;
        }

        outgoingRequests.remove(request.requesterId);

        ServerPlayer requester = getPlayer(server, request.requesterId);
        if (requester == null) {
            message(target, ChatFormatting.RED, "That player is no longer online.");
            return 0;
        }

        // If either check fails, the request is already gone and no session is created.
        if (!requester.m_6084_() || !target.m_6084_()) {
            message(target, ChatFormatting.RED, "Teleport cancelled because someone is not alive.");
            message(requester, ChatFormatting.RED, "Teleport cancelled because someone is not alive.");
            return 0;
        }

        // Another request may have produced a session for either player since this request was
        // sent.
        if (isInActiveSession(request.requesterId) || isInActiveSession(targetId)) {
            message(target, ChatFormatting.RED, "A teleport is already active.");
            message(requester, ChatFormatting.RED, "A teleport is already active.");
            return 0;
        }

        // The session captures both players' current positions and dimensions as the stillness
        // baseline, with phaseStartTick set to now.
        TpaSession session = new TpaSession(request, currentTick(server), requester, target);
        // One session gets three entries: one here for ticking, and two in sessionsByPlayer so
        // both participants are blocked from new teleports; removeSession clears all three.
        sessionsByRequester.put(request.requesterId, session);
        sessionsByPlayer.put(request.requesterId, session);
        sessionsByPlayer.put(targetId, session);

        message(requester, ChatFormatting.LIGHT_PURPLE, request.targetName + " accepted your TPA request.");
        message(target, ChatFormatting.LIGHT_PURPLE, "Accepted " + request.requesterName + "'s TPA request.");
        message(requester, ChatFormatting.GOLD, "Stand still for 10 seconds to lock the teleport.");
        message(target, ChatFormatting.GOLD, "Stand still for 10 seconds to lock the teleport.");

        return 1;
    }

    private int cancelTeleport(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.m_81375_();
        } catch (Exception ex) {
            return 0;
        }

        // One call can clear an outgoing request, an incoming request and a session, so the count
        // ranges from 0 to 3; any non-zero value gives success.
        int cancelled = cancelForPlayer(source.m_81377_(), player.m_20148_(), "Teleport cancelled.", ChatFormatting.YELLOW);
        if (cancelled == 0) {
            message(player, ChatFormatting.GRAY, "No TPA request to cancel.");
            return 0;
        }

        message(player, ChatFormatting.YELLOW, "Teleport cancelled.");
        return 1;
    }

    private void tick(MinecraftServer server, long now) {
        // Expiry runs before sessions, though the two never touch the same maps.
        expireOldRequests(server, now);

        // Iterate over a copy because sessions may be removed while ticking
        for (TpaSession session : new ArrayList<>(sessionsByRequester.values())) {
            // A cancelled session can still be in the copied list, so it is skipped.
            if (session.cancelled) {
                continue;
            }

            if (session.phase == TpaPhase.STILLNESS) {
                tickStillness(server, session, now);
            } else {
                tickTravel(server, session, now);
            }
        }
    }

    private void tickStillness(MinecraftServer server, TpaSession session, long now) {
        ServerPlayer requester = getPlayer(server, session.requesterId);
        ServerPlayer target = getPlayer(server, session.targetId);

        if (requester == null || target == null) {
            cancelSession(server, session, "Teleport cancelled because someone disconnected.", ChatFormatting.RED);
            return;
        }

        if (!requester.m_6084_() || !target.m_6084_()) {
            cancelSession(server, session, "Teleport cancelled because someone died.", ChatFormatting.RED);
            return;
        }

        // Both dimensions must still match those recorded at accept time.
        if (!requester.m_9236_().m_46472_().equals(session.requesterStartDimension) || !target.m_9236_().m_46472_().equals(session.targetStartDimension)) {
            cancelSession(server, session, "Teleport cancelled because someone changed dimension.", ChatFormatting.RED);
            return;
        }

        // Either player moving more than 0.08 blocks cancels; a 0.1 block shift gives 0.01, which
        // is above 0.0064.
        if (moved(requester.m_20182_(), session.requesterStartPos) || moved(target.m_20182_(), session.targetStartPos)) {
            cancelSession(server, session, "Teleport cancelled because someone moved.", ChatFormatting.RED);
            return;
        }

        // Effects are shown on every passing tick, including the one that locks.
        spawnStillnessParticles(requester, target, now, now - session.phaseStartTick);

        // With phaseStartTick 1000, the lock happens on the first tick where now is at least 1200.
        if (now - session.phaseStartTick >= STILLNESS_TICKS) {
            lockTeleport(server, session, requester, target, now);
        }
    }

    /**
     * Only the requester is checked during travel; the target is free to move or log out.
     */
    private void tickTravel(MinecraftServer server, TpaSession session, long now) {
        ServerPlayer requester = getPlayer(server, session.requesterId);
        if (requester == null) {
            cancelSession(server, session, "Teleport cancelled because someone disconnected.", ChatFormatting.RED);
            return;
        }

        if (!requester.m_6084_()) {
            cancelSession(server, session, "Teleport cancelled because someone died.", ChatFormatting.RED);
            return;
        }

        if (!requester.m_9236_().m_46472_().equals(session.requesterStartDimension)) {
            cancelSession(server, session, "Teleport cancelled because you changed dimension.", ChatFormatting.RED);
            return;
        }

        // elapsed counts from the lock, because lockTeleport resets phaseStartTick.
        long elapsed = now - session.phaseStartTick;
        spawnTravelParticles(requester, now, elapsed);

        long remaining = TRAVEL_TICKS - elapsed;
        // With TRAVEL_TICKS 400, this fires only on the tick where elapsed is exactly 340, three
        // seconds before arrival.
        if (remaining == 60L) {
            message(requester, ChatFormatting.LIGHT_PURPLE, "Teleport arriving soon.");
        }

        if (elapsed >= TRAVEL_TICKS) {
            finishTeleport(server, session, requester);
        }
    }

    private void lockTeleport(MinecraftServer server, TpaSession session, ServerPlayer requester, ServerPlayer target, long now) {
        // Resetting phaseStartTick makes travel timing start from zero, separate from the
        // stillness count.
        session.phase = TpaPhase.TRAVEL;
        session.phaseStartTick = now;

        // Destination is fixed here, so the target may move afterwards
        session.destinationDimension = target.m_9236_().m_46472_();
        // Coordinates and rotation are stored as plain values, so finishTeleport needs no online
        // target.
        session.destinationX = target.m_20185_();
        session.destinationY = target.m_20186_();
        session.destinationZ = target.m_20189_();
        session.destinationYaw = target.m_146908_();
        session.destinationPitch = target.m_146909_();

        spawnLockParticles(requester);

        message(requester, ChatFormatting.AQUA, "Teleport locked. Arrival in 20 seconds.");
        message(target, ChatFormatting.AQUA, "Teleport locked. You can move freely now.");
    }

    private void finishTeleport(MinecraftServer server, TpaSession session, ServerPlayer requester) {
        // destinationDimension is set only in lockTeleport, so null here means travel was reached
        // without a lock.
        if (session.destinationDimension == null) {
            cancelSession(server, session, "Teleport cancelled because the destination was invalid.", ChatFormatting.RED);
            return;
        }

        // The level lookup by key can return null, which cancels instead of teleporting.
        ServerLevel destination = server.m_129880_(session.destinationDimension);
        if (destination == null) {
            cancelSession(server, session, "Teleport cancelled because the destination dimension was unavailable.", ChatFormatting.RED);
            return;
        }

        // Departure effects run at the old location before the requester is moved.
        spawnFinalDeparture(requester);

        requester.m_8999_(destination, session.destinationX, session.destinationY, session.destinationZ, session.destinationYaw, session.destinationPitch);

        spawnArrival(destination, session.destinationX, session.destinationY, session.destinationZ);

        message(requester, ChatFormatting.GREEN, "Teleport complete.");
        ServerPlayer target = getPlayer(server, session.targetId);
        if (target != null) {
            message(target, ChatFormatting.GREEN, session.requesterName + "'s teleport is complete.");
        }

        // Ends through removeSession rather than cancelSession, so no cancel message is sent and
        // cancelled stays false.
        removeSession(session);
    }

    private void expireOldRequests(MinecraftServer server, long now) {
        // Iterates a copy because expired entries are removed from this map inside the loop.
        for (TpaRequest request : new ArrayList<>(outgoingRequests.values())) {
            // A request created at tick 1000 survives until now reaches 2800, when 2800 − 1000 =
            // 1800 is no longer below the limit.
            if (now - request.createdTick < REQUEST_TIMEOUT_TICKS) {
                continue;
            }

            outgoingRequests.remove(request.requesterId);
            incomingRequests.remove(request.targetId);

            ServerPlayer requester = getPlayer(server, request.requesterId);
            ServerPlayer target = getPlayer(server, request.targetId);
            if (requester != null) {
                message(requester, ChatFormatting.GRAY, "Your TPA request to " + request.targetName + " expired.");
            }
            if (target != null) {
                message(target, ChatFormatting.GRAY, "TPA request from " + request.requesterName + " expired.");
            }
        }
    }

    /**
     * Clears every tie the player has, in order: the outgoing request, the incoming request, then
     * any session. The other party of each request gets the message, and cancelSession messages
     * both session members.
     */
    private int cancelForPlayer(MinecraftServer server, UUID playerId, String message, ChatFormatting color) {
        int cancelled = 0;

        TpaRequest outgoing = outgoingRequests.remove(playerId);
        if (outgoing != null) {
            incomingRequests.remove(outgoing.targetId);
            ServerPlayer target = getPlayer(server, outgoing.targetId);
            if (target != null) {
                message(target, color, message);
            }
            cancelled++;
        }

        TpaRequest incoming = incomingRequests.remove(playerId);
        if (incoming != null) {
            outgoingRequests.remove(incoming.requesterId);
            ServerPlayer requester = getPlayer(server, incoming.requesterId);
            if (requester != null) {
                message(requester, color, message);
            }
            cancelled++;
        }

        // get rather than remove, since cancelSession clears all three session entries itself.
        TpaSession session = sessionsByPlayer.get(playerId);
        if (session != null) {
            cancelSession(server, session, message, color);
            cancelled++;
        }

        return cancelled;
    }

    private void cancelForDisconnect(MinecraftServer server, UUID playerId) {
        // Once locked, the destination is fixed, so a target logging out only drops its requests.
        TpaSession session = sessionsByPlayer.get(playerId);
        if (session != null && session.phase == TpaPhase.TRAVEL && playerId.equals(session.targetId)) {
            // Hiding the target's entry makes cancelForPlayer skip the session step, so only the
            // target's requests are dropped. Putting the entry back keeps the target blocked from
            // new teleports until removeSession clears it when the session ends.
            sessionsByPlayer.remove(playerId);
            cancelForPlayer(server, playerId, "Teleport cancelled because someone disconnected.", ChatFormatting.RED);
            sessionsByPlayer.put(playerId, session);
            return;
        }
        cancelForPlayer(server, playerId, "Teleport cancelled because someone disconnected.", ChatFormatting.RED);
    }

    private void cancelSession(MinecraftServer server, TpaSession session, String message, ChatFormatting color) {
        // The flag makes repeated cancellation a no-op, so players are not messaged twice and the
        // maps are not cleared twice.
        if (session.cancelled) {
            return;
        }

        session.cancelled = true;

        ServerPlayer requester = getPlayer(server, session.requesterId);
        ServerPlayer target = getPlayer(server, session.targetId);

        if (requester != null) {
            message(requester, color, message);
        }
        // Skips the second message when the target's id matches the requester's, so one player is
        // not told twice.
        if (target != null && !target.m_20148_().equals(session.requesterId)) {
            message(target, color, message);
        }

        removeSession(session);
    }

    /**
     * Removal is by id, so it works whether or not the players are online.
     */
    private void removeSession(TpaSession session) {
        sessionsByRequester.remove(session.requesterId);
        sessionsByPlayer.remove(session.requesterId);
        sessionsByPlayer.remove(session.targetId);
    }

    private boolean isInActiveSession(UUID playerId) {
        return sessionsByPlayer.containsKey(playerId);
    }

    private boolean moved(Vec3 current, Vec3 start) {
        return current.m_82557_(start) > MOVE_TOLERANCE_SQ;
    }

    /**
     * Returns null for players who are not online; every caller checks for this.
     */
    private ServerPlayer getPlayer(MinecraftServer server, UUID id) {
        return server.m_6846_().m_11259_(id);
    }

    /**
     * Every stored tick (createdTick, phaseStartTick) comes from here, so all differences use one
     * clock.
     */
    private long currentTick(MinecraftServer server) {
        return server.m_129783_().m_46467_();
    }

    private void message(ServerPlayer player, ChatFormatting color, String message) {
        player.m_213846_(Component.m_237113_(message).m_130940_(color));
    }

    private void showCancelHintOnce(ServerPlayer player) {
        if (player.getPersistentData().m_128471_(HINT_KEY)) {
            return;
        }

        // The flag is set before the tip is sent, so the tip never repeats for that player.
        player.getPersistentData().m_128379_(HINT_KEY, true);
        message(player, ChatFormatting.GRAY, "Tip: use /tpc to cancel a TPA request or active teleport.");
    }

    private void spawnStillnessParticles(ServerPlayer requester, ServerPlayer target, long now, long elapsed) {
        // Runs only on ticks that are multiples of 4.
        if (now % 4 != 0) {
            return;
        }

        ServerLevel level = requester.m_284548_();
        // progress is capped at 1; elapsed 100 gives 0.5, so the radius below is 1.15 − 0.275 =
        // 0.875, and it bottoms out at 0.60.
        double progress = Math.min(1.0D, elapsed / (double) STILLNESS_TICKS);
        // The spiral tightens as the stillness phase progresses
        double radius = 1.15D - (progress * 0.55D);
        // The angle grows with the tick, so the ring turns over time.
        double angle = now * 0.22D;
        double x = requester.m_20185_();
        double y = requester.m_20186_();
        double z = requester.m_20189_();

        // Seven points, each turned 0.9 radians from the last, rising from y + 0.2 to y + 1.94.
        for (int i = 0; i < 7; i++) {
            double a = angle + i * 0.9D;
            double yy = y + 0.2D + i * 0.29D;
            double px = x + Math.cos(a) * radius;
            double pz = z + Math.sin(a) * radius;
            level.m_8767_(ParticleTypes.f_123810_, px, yy, pz, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }

        level.m_8767_(ParticleTypes.f_123760_, x, y + 1.0D, z, 6, radius * 0.25D, 0.45D, radius * 0.25D, 0.02D);

        // Only multiples of 4 get this far, so the target's burst runs when now is a multiple of
        // 20, once per second.
        if (now % 10 == 0) {
            ServerLevel targetLevel = target.m_284548_();
            targetLevel.m_8767_(ParticleTypes.f_123789_, target.m_20185_(), target.m_20186_() + 1.0D, target.m_20189_(), 5, 0.25D, 0.35D, 0.25D, 0.01D);
        }
    }

    private void spawnLockParticles(ServerPlayer requester) {
        ServerLevel level = requester.m_284548_();
        double x = requester.m_20185_();
        double y = requester.m_20186_();
        double z = requester.m_20189_();

        level.m_8767_(ParticleTypes.f_123789_, x, y + 1.0D, z, 28, 0.35D, 0.75D, 0.35D, 0.035D);
        level.m_8767_(ParticleTypes.f_123799_, x, y + 1.0D, z, 12, 0.18D, 0.45D, 0.18D, 0.01D);

        level.m_5594_(null, requester.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 0.7F, 1.45F);
    }

    private void spawnTravelParticles(ServerPlayer requester, long now, long elapsed) {
        // Runs only on ticks that are multiples of 5.
        if (now % 5 != 0) {
            return;
        }

        ServerLevel level = requester.m_284548_();
        double progress = Math.min(1.0D, elapsed / (double) TRAVEL_TICKS);
        // Intensity climbs from 0.45 to 0.75 across travel and jumps to 1.0 for the last 60 ticks;
        // elapsed 200 gives 0.45 + 0.5 × 0.30 = 0.60.
        double intensity = elapsed >= TRAVEL_TICKS - 60 ? 1.0D : 0.45D + (progress * 0.30D);
        double angle = now * 0.16D;
        double x = requester.m_20185_();
        double y = requester.m_20186_();
        double z = requester.m_20189_();
        double radius = 0.26D;

        for (int i = 0; i < 5; i++) {
            double a = angle + i * 1.25D;
            double yy = y + i * 0.45D;
            double px = x + Math.cos(a) * radius;
            double pz = z + Math.sin(a) * radius;
            level.m_8767_(ParticleTypes.f_123789_, px, yy + 0.2D, pz, 1, 0.0D, 0.02D, 0.0D, 0.0D);
        }

        // The count is 3 × intensity, truncated and kept at least 1; 0.60 gives 1.8, so 1, and
        // full intensity gives 3.
        level.m_8767_(ParticleTypes.f_123810_, x, y + 1.0D, z, Math.max(1, (int) (3.0D * intensity)), 0.12D, 0.90D, 0.12D, 0.010D);
    }

    private void spawnFinalDeparture(ServerPlayer requester) {
        ServerLevel level = requester.m_284548_();
        double x = requester.m_20185_();
        double y = requester.m_20186_();
        double z = requester.m_20189_();

        level.m_8767_(ParticleTypes.f_123760_, x, y + 1.0D, z, 70, 0.45D, 0.90D, 0.45D, 0.080D);
        level.m_8767_(ParticleTypes.f_123789_, x, y + 1.0D, z, 38, 0.18D, 0.55D, 0.18D, 0.040D);
        level.m_8767_(ParticleTypes.f_123810_, x, y + 1.0D, z, 22, 0.18D, 1.00D, 0.18D, 0.040D);

        level.m_5594_(null, requester.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 0.70F);
    }

    /**
     * Uses the stored destination level and coordinates, so the effect appears where the requester
     * lands.
     */
    private void spawnArrival(ServerLevel level, double x, double y, double z) {
        level.m_8767_(ParticleTypes.f_123760_, x, y + 1.0D, z, 55, 0.45D, 0.90D, 0.45D, 0.070D);
        level.m_8767_(ParticleTypes.f_123810_, x, y + 1.0D, z, 30, 0.25D, 1.10D, 0.25D, 0.040D);
        level.m_8767_(ParticleTypes.f_123799_, x, y + 0.7D, z, 18, 0.35D, 0.35D, 0.35D, 0.010D);

        level.m_6263_(null, x, y, z, SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 1.20F);
    }

    /**
     * lockTeleport is the only place that moves a session from STILLNESS to TRAVEL; there is no
     * way back.
     */
    private enum TpaPhase {
        STILLNESS,
        TRAVEL
    }

    /**
     * The same immutable object sits in both request maps, so either map's entry yields the ids
     * needed to remove the other.
     */
    private static final class TpaRequest {
        private final UUID requesterId;
        private final UUID targetId;
        private final String requesterName;
        private final String targetName;
        private final long createdTick;

        private TpaRequest(UUID requesterId, UUID targetId, String requesterName, String targetName, long createdTick) {
            this.requesterId = requesterId;
            this.targetId = targetId;
            this.requesterName = requesterName;
            this.targetName = targetName;
            this.createdTick = createdTick;
        }
    }

    /**
     * The final fields are the baseline taken at accept time; phase, timing and destination fields
     * change as the session advances.
     */
    private static final class TpaSession {
        private final UUID requesterId;
        private final UUID targetId;
        private final String requesterName;
        private final Vec3 requesterStartPos;
        private final Vec3 targetStartPos;
        private final ResourceKey<Level> requesterStartDimension;
        private final ResourceKey<Level> targetStartDimension;

        private TpaPhase phase = TpaPhase.STILLNESS;
        /**
         * Tick when the current phase began, reset once at the lock.
         */
        private long phaseStartTick;
        /**
         * Set only by cancelSession; tick skips sessions that carry it.
         */
        private boolean cancelled;

        /**
         * Unset until lockTeleport; before the lock, destinationDimension is null.
         */
        private ResourceKey<Level> destinationDimension;
        private double destinationX;
        private double destinationY;
        private double destinationZ;
        private float destinationYaw;
        private float destinationPitch;

        private TpaSession(TpaRequest request, long startTick, ServerPlayer requester, ServerPlayer target) {
            this.requesterId = request.requesterId;
            this.targetId = request.targetId;
            this.requesterName = request.requesterName;
            this.phaseStartTick = startTick;
            this.requesterStartPos = requester.m_20182_();
            this.targetStartPos = target.m_20182_();
            this.requesterStartDimension = requester.m_9236_().m_46472_();
            this.targetStartDimension = target.m_9236_().m_46472_();
        }
    }
}
