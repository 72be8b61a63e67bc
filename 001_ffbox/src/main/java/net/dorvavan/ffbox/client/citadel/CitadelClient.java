package net.dorvavan.ffbox.client.citadel;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.logging.LogUtils;

import net.dorvavan.ffbox.common.FFContent;
import net.dorvavan.ffbox.common.citadel.CitadelSnapshot;
import net.dorvavan.ffbox.common.citadel.CitadelTimeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Client-only consumer of the server's Citadel snapshots. Local monotonic time advances between update packets
 * for smooth rendering. Sector pings are derived locally from the common timeline.
 */
@Mod.EventBusSubscriber(modid = "ffbox", value = Dist.CLIENT)
public final class CitadelClient {
	/**
	 * receivedNanos of 0 means no snapshot has been taken since start or logout; accept() then
	 * takes the next one even if it is not newer.
	 */
	private static CitadelSnapshot state = CitadelSnapshot.empty(0L); private static long receivedNanos; private static double baseElapsed; private static boolean audioTailReleased;
	private static final Logger LOGGER = LogUtils.getLogger();
	private static long lastAudioAttempt; private static int audioFailures;
	private static SimpleSoundInstance sound;
	private static final CitadelArrivalPings arrivalPings = new CitadelArrivalPings(); private static final SimpleSoundInstance[] pingSounds = new SimpleSoundInstance[3]; private CitadelClient(){}
	// Monotonic audio-anchored clock: while the score plays, the timeline follows the recording.
	private static long audioStartNanos, pausedAtNanos;
	private static double audioTimelineStart, pausedElapsed;
	public static CitadelSnapshot state() { return state; }
	// Smoke clock: follows elapsed() until the hold, then keeps advancing on its own while the game is unpaused.
	// Never retreats on clock stalls; resets with a new or discontinuous snapshot.
	private static double orbitSmokeElapsed; private static long smokeLastNanos;
	public static double smokeElapsed() {
		double t = elapsed();
		// Before the cap, the smoke clock is elapsed() itself. Resetting smokeLastNanos makes the
		// next call past the cap seed from t.
		if (t < state.impact() + 30_000L) { smokeLastNanos = 0L; return t; }
		// Clamped dt — capped at ~1s and never negative, so a hitchy or alt-tabbed client does not
		// retroactively re-age the whole plume, and the clock never moves backwards.
		long now = System.nanoTime();
		if (smokeLastNanos == 0L) orbitSmokeElapsed = t;
		else if (!Minecraft.m_91087_().m_91104_()) orbitSmokeElapsed += Math.min(1000.0, Math.max(0.0, (now - smokeLastNanos) / 1_000_000.0));
		smokeLastNanos = now;
		return orbitSmokeElapsed;
	}
	public static double elapsed() {
		if (!state.visible() || state.paused()) return state.elapsed();
		long now = System.nanoTime();
		if (Minecraft.m_91087_().m_91104_()) {
			// Freeze the timeline while the game is paused.
			if (pausedAtNanos == 0L) { pausedElapsed = runningElapsed(now); pausedAtNanos = now; }
			return pausedElapsed;
		}
		if (pausedAtNanos != 0L) {
			long pausedFor = now - pausedAtNanos;
			// Shift both anchors by the pause length so the clock resumes where it froze. This
			// also keeps the 1.5 s staleness checks from firing after a long pause.
			receivedNanos += pausedFor;
			if (sound != null) audioStartNanos += pausedFor;
			pausedAtNanos = 0L;
		}
		return runningElapsed(now);
	}
	private static double runningElapsed(long now) {
		// The audio clock is used only while snapshots are fresh (under 1.5 s). Otherwise
		// extrapolate from baseElapsed by at most 1.5 s.
		if (sound != null && now - receivedNanos < 1_500_000_000L) {
			double elapsed = audioTimelineStart + (now - audioStartNanos) / 1_000_000.0;
			double end = CitadelTimeline.beamEnd(state.impact(), state.audioLead());
			// Hold just before the beam end while the score is still playing; once it has stopped,
			// continue from the end on the wall clock.
			if (!audioTailReleased && elapsed >= end) {
				// Hold 1 µs short of the end while the score still plays.
				if (Minecraft.m_91087_().m_91106_().m_120403_(sound)) return end - 0.001;
				// Re-anchor audioStartNanos so the audio clock reads exactly end at this moment
				// and carries on from there.
				audioTailReleased = true; audioStartNanos = now - (long) ((end - audioTimelineStart) * 1_000_000.0); elapsed = end;
			}
			// Both clocks stop at impact + 30 s, which is where smokeElapsed() takes over.
			return Math.min(state.impact() + 30_000L, elapsed);
		}
		return Math.min(state.impact() + 30_000L, baseElapsed + Math.min(1500.0, Math.max(0.0, (now - receivedNanos) / 1_000_000.0)));
	}
	public static void accept(CitadelSnapshot snapshot) {
		if (!snapshot.newerThan(state) && receivedNanos != 0L) return;
		boolean newBattle = !snapshot.id().equals(state.id()), timelineChanged = snapshot.revision() != state.revision();
		// Arrival pings re-arm only on a new battle, or on a preview seek backwards to at or
		// before the first ping. Other seeks keep pings already played from repeating.
		if (newBattle || timelineChanged && snapshot.preview() && snapshot.elapsed() < state.elapsed() && snapshot.elapsed() <= CitadelTimeline.arrivalPingAt(0, snapshot.impact())) arrivalPings.reset();
		if (newBattle || timelineChanged || !snapshot.visible()) smokeLastNanos = 0L;
		// Preserve smooth local progress unless seeking/new battle.
		double current = elapsed();
		// Seeks, new battles, hiding and pausing drop the score and the retry budget so
		// updateAudio() restarts at the new offset.
		if (newBattle || timelineChanged || !snapshot.visible() || snapshot.paused()) { stopAudio(); pausedAtNanos = 0L; lastAudioAttempt = 0L; audioFailures = 0; }
		// Small drift is eased in rather than snapped. Example: local 10,000 ms and server 10,400
		// ms give 10,000 + 400 × 0.35 = 10,140. Beyond 750 ms, or on a new battle or revision, the
		// server value is taken as is.
		baseElapsed = newBattle || timelineChanged || Math.abs(current - snapshot.elapsed()) > 750.0 ? snapshot.elapsed() : current + (snapshot.elapsed() - current) * 0.35;
		state = snapshot; receivedNanos = System.nanoTime();
		updateAudio();
	}
	public static boolean inSky() {
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (!state.visible() || level == null) return false;
		String dimension = level.m_46472_().m_135782_().toString();
		return dimension.equals("minecraft:overworld") || dimension.equals("cosmos:solar_system");
	}
	@SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return; if (Minecraft.m_91087_().f_91073_ == null) return;
		if (!inSky() || state.paused()) { stopAudio(); return; }
		// Pausing freezes the timeline (via elapsed()); skip pings and audio updates until resumed.
		if (Minecraft.m_91087_().m_91104_()) { elapsed(); return; }
		// Called before the staleness check so a resume from pause shifts receivedNanos first.
		elapsed();
		if (System.nanoTime() - receivedNanos > 1_500_000_000L) { stopAudio(); return; }
		// Bit i of the mask asks for ping sound i, for i from 0 to 2.
		int mask = arrivalPings.poll(elapsed(), state.impact());
		for (int i = 0; i < pingSounds.length; i++) if ((mask & (1 << i)) != 0) { pingSounds[i] = SimpleSoundInstance.m_119755_(FFContent.NEMESIS_SECTOR_PING.get(), 1.0f, 0.62f); Minecraft.m_91087_().m_91106_().m_120367_(pingSounds[i]); }
		updateAudio();
	}
	private static void updateAudio() {
		if (!inSky() || state.paused() || Minecraft.m_91087_().m_91104_()) return;
		// A negative offset means the score has not started at this point in the timeline.
		double now = elapsed(); double offset = CitadelAudioTiming.offset(now, state.impact(), state.audioLead()); if (offset < 0) return;
		SoundManager manager = Minecraft.m_91087_().m_91106_(); long nanos = System.nanoTime();
		// A playing score clears the failure count, so only starts that never show up as playing
		// use up the budget.
		if (sound != null && manager.m_120403_(sound)) { audioFailures = 0; return; }
		// A failure is counted on every start attempt. After 3 attempts, retries stop until
		// accept() or logout() clears the count.
		if (nanos - lastAudioAttempt < 2_000_000_000L || audioFailures >= 3) return;
		// (Re)start the score at the current offset; attempts are spaced 2s apart and capped at 3 failures.
		if (sound != null) manager.m_120399_(sound); sound = new CitadelScoreSound(offset); audioTimelineStart = now;
		lastAudioAttempt = nanos; audioStartNanos = nanos; audioTailReleased = false;
		audioFailures++; LOGGER.info("Citadel soundtrack start/resume: event={} elapsedMs={} offsetSeconds={}", state.id(), (long)now, offset); manager.m_120367_(sound);
	}
	private static void stopAudio() {
		if (sound != null) Minecraft.m_91087_().m_91106_().m_120399_(sound); sound = null; audioTailReleased = false;
		for (int i = 0; i < pingSounds.length; i++) { if (pingSounds[i] != null) Minecraft.m_91087_().m_91106_().m_120399_(pingSounds[i]); pingSounds[i] = null; }
	}
	/**
	 * Zeroing receivedNanos lets the first snapshot after reconnecting through regardless of
	 * newerThan.
	 */
	@SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { stopAudio(); state = CitadelSnapshot.empty(0); lastAudioAttempt = 0L; smokeLastNanos = 0L; pausedAtNanos = 0L; receivedNanos = 0L; audioFailures = 0; arrivalPings.reset(); }
	public static float shake = 0.85f, flash = 0.65f, atmosphere = 1.0f; // session-local comparison controls
	@SubscribeEvent public static void commands(RegisterClientCommandsEvent event) {
		LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("ffcitadel_visuals");
		for (String name : new String[]{"shake", "flash", "atmosphere"}) root.then(Commands.m_82127_(name)
			.then(Commands.m_82129_("intensity", FloatArgumentType.floatArg(0, 1)).executes(ctx -> {
				// The argument type limits value to the range 0 to 1.
				float value = FloatArgumentType.getFloat(ctx, "intensity"); switch (name) { case "shake" -> shake = value; case "flash" -> flash = value; default -> atmosphere = value; }
				ctx.getSource().m_288197_(() -> Component.m_237113_("Citadel " + name + ": " + value + " (this client session only)"), false); return 1;
			})));
		root.then(Commands.m_82127_("status").executes(ctx -> {
			ctx.getSource().m_288197_(() -> Component.m_237113_("Citadel render: " + CitadelSkyRenderer.lastQuads + " quads, " + CitadelSkyRenderer.lastNanos / 1000 + " CPU us; shake=" + shake + " flash=" + flash), false); return 1;
		}));
		event.getDispatcher().register(root);
	}
}
