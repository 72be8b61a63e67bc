/*
 * Plays client-side sound for the Nemesis orbital and planetary sequences. A Forge client tick
 * handler runs once per tick and sets ten looping sound handles from the current phase, distance
 * and sky exposure around the player. onVisualEvent, driven by incoming visual events, plays
 * one-shot stingers, starts loops at once and queues voice lines. Both paths share per-sequence
 * and per-serial "already played" markers and last-event game times, so a cue fired by an event
 * keeps tick from repeating it within 20 ticks. Voice lines wait in a bounded queue that tick
 * drains one at a time. A missing player or level, or a change of level, fades every loop and
 * resets all of this shared state.
 */
package net.dorvavan.ffbox.client;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;

import net.dorvavan.ffbox.common.FFContent;
import net.dorvavan.ffbox.common.nemesis.NemesisOrbitPhase;
import net.dorvavan.ffbox.common.nemesis.NemesisPlanetaryPhase;
import net.dorvavan.ffbox.common.nemesis.NemesisVisualEventType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribed on the client side only, so onClientTick is called by Forge. All state is static, so
 * the client holds one set of loops, markers and voice queue.
 */
@Mod.EventBusSubscriber(modid = "ffbox", value = Dist.CLIENT)
public final class NemesisSoundController {
    /**
     * queueVoice drops new cues once this many are waiting. tickVoiceQueue removes a cue before
     * playing it, so up to four can wait while one plays.
     */
    private static final int MAX_QUEUED_VOICES = 4;
    private static final ArrayDeque<VoiceCue> VOICE_QUEUE = new ArrayDeque<>();
    /**
     * Maps each voice sound to the orbit sequence id it was last queued under, so a voice is
     * queued at most once per sequence. Keys are the VOICE_* constants below and are compared by
     * reference. The map is cleared by resetTracking.
     */
    private static final Map<SoundEvent, Long> LAST_VOICE_SEQUENCES = new IdentityHashMap<>();
    /**
     * Voice events are built locally through voice() from an "ffbox" path, not taken from
     * FFContent like the other sounds.
     */
    private static final SoundEvent VOICE_SCANNING = voice("scanning");
    private static final SoundEvent VOICE_WANTED_LEVEL_INCREASING = voice("wanted_level_increasing");
    private static final SoundEvent VOICE_LOCKED = voice("locked");
    private static final SoundEvent VOICE_ORBITAL_STRIKE_DETECTED = voice("orbital_strike_detected");
    private static final SoundEvent VOICE_BARRAGE_INITIATED = voice("barrage_initiated");
    private static final SoundEvent VOICE_FIRING = voice("firing");
    /**
     * Loop handles are null when nothing has been started. Each updateLoop or startLoopImmediately
     * call returns the handle that must be stored back into the field.
     */
    private static NemesisLoopingSoundInstance scanFar;
    private static NemesisLoopingSoundInstance scanMid;
    private static NemesisLoopingSoundInstance scanNear;
    private static NemesisLoopingSoundInstance flyFar;
    private static NemesisLoopingSoundInstance flyMid;
    private static NemesisLoopingSoundInstance flyNear;
    private static NemesisLoopingSoundInstance lockAlarm;
    private static NemesisLoopingSoundInstance alertMusic;
    private static NemesisLoopingSoundInstance coverImpact;
    private static NemesisLoopingSoundInstance escalationAlarm;
    /**
     * The level the current loops belong to. tick compares it by reference to detect a world or
     * dimension change.
     */
    private static ClientLevel soundLevel;
    /**
     * The orbit sequence id seen on the previous tick. A change clears lastSectorPing, so the
     * first sector of a new sequence pings again.
     */
    private static long lastSequence = Long.MIN_VALUE;
    /**
     * "Played" markers hold the sequence id, or for spotted and convergence the detection serial,
     * whose phase cue has already fired. Long.MIN_VALUE means none, so the first match always
     * fires.
     */
    private static long awakeningPlayedSequence = Long.MIN_VALUE;
    private static long spottedPlayedSerial = Long.MIN_VALUE;
    private static long tracePlayedSequence = Long.MIN_VALUE;
    private static long convergencePlayedSerial = Long.MIN_VALUE;
    private static long authorizationPlayedSequence = Long.MIN_VALUE;
    private static long targetLostPlayedSequence = Long.MIN_VALUE;
    /**
     * Game times at which onVisualEvent last played each cue. The matching phase check in tick
     * skips its copy while eventGapElapsed says 20 ticks have not passed.
     */
    private static long lastTraceEventTick = Long.MIN_VALUE;
    private static long lastSpottedEventTick = Long.MIN_VALUE;
    private static long lastConvergenceEventTick = Long.MIN_VALUE;
    private static long lastAuthorizationEventTick = Long.MIN_VALUE;
    private static long lastTargetLostEventTick = Long.MIN_VALUE;
    /**
     * Game time before which no new voice cue may start. Long.MIN_VALUE means the voice channel is
     * free.
     */
    private static long voiceBusyUntil = Long.MIN_VALUE;
    private static int lastSectorPing = Integer.MIN_VALUE;
    /**
     * Audibility factor that updateLoop multiplies into every target volume. It is recomputed each
     * tick before any loop is updated, and stopAll resets it to 1.
     */
    private static float continuousAudibility = 1.0F;

    private NemesisSoundController() {
    }

    /**
     * Work is done only in the END phase, so the audio runs once per client tick rather than
     * twice.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            tick();
        }
    }

    /**
     * Maps each visual event to one-shots, immediately started loops and queued voices. Most cases
     * act only when the local player is the target. SECTOR_PING, DOCTRINE_SHIFT and both PLANETARY
     * cases act for every player. Local-target cases record the game time so tick does not replay
     * the same cue.
     */
    public static void onVisualEvent(NemesisVisualEventType type, float intensity) {
        if (type == null) {
            return;
        }
        boolean localTarget = NemesisOrbitClientState.isLocalTarget();
        switch (type) {
            case SCAN_PULSE -> {
                // The window is half-open: a pulse of 0.8 queues both voice lines, while a pulse
                // of exactly 1.0 queues neither.
                if (localTarget && intensity >= 0.75F && intensity < 1.0F) {
                    queueVoice(VOICE_SCANNING, 0.9F, 1.0F, 76);
                    queueVoice(VOICE_WANTED_LEVEL_INCREASING, 0.84F, 1.0F, 84);
                }
            }
            // The volume grows with intensity; intensity 1.0 gives 0.35 + 0.28 = 0.63 before
            // audibility scaling.
            case SECTOR_PING -> playOneShot(FFContent.NEMESIS_SECTOR_PING.get(), Mth.m_14036_(0.35F + intensity * 0.28F, 0.0F, 1.0F), 1.0F, SoundSource.AMBIENT);
            case TRACE_FOUND -> {
                if (localTarget) {
                    // Recording the time here lets the TRACE check in tick skip its own rise if
                    // the phase arrives within 20 ticks.
                    lastTraceEventTick = clientGameTime();
                    playOneShot(FFContent.NEMESIS_TRACE_RISE.get(), 0.92F, 1.0F, SoundSource.AMBIENT);
                    queueVoice(VOICE_WANTED_LEVEL_INCREASING, 0.84F, 1.0F, 84);
                }
            }
            case LOCK_ACQUIRED -> {
                if (localTarget) {
                    lastSpottedEventTick = clientGameTime();
                    playOneShot(FFContent.NEMESIS_SPOTTED_STING.get(), 1.0F, 1.0F, SoundSource.AMBIENT);
                    // Uses startLoopImmediately so the alarm is set at full volume now, instead of
                    // starting under updateLoop's 0.20 cap.
                    lockAlarm = startLoopImmediately(lockAlarm, FFContent.NEMESIS_LOCK_ALARM.get(), 0.98F, 1.0F, SoundSource.AMBIENT);
                    queueVoice(VOICE_LOCKED, 1.0F, 1.0F, 62);
                }
            }
            case LOCK_CONVERGE -> {
                if (localTarget) {
                    lastConvergenceEventTick = clientGameTime();
                    playOneShot(FFContent.NEMESIS_LOCK_CONVERGE.get(), 0.94F, 1.0F, SoundSource.AMBIENT);
                }
            }
            // Reuses the sector ping sound at a lower pitch, 0.76, with a volume capped at 0.96.
            case DOCTRINE_SHIFT -> playOneShot(FFContent.NEMESIS_SECTOR_PING.get(), Mth.m_14036_(0.48F + intensity * 0.2F, 0.0F, 0.96F), 0.76F, SoundSource.AMBIENT);
            case AUTHORIZATION -> {
                if (localTarget) {
                    lastAuthorizationEventTick = clientGameTime();
                    playOneShot(FFContent.NEMESIS_ESCALATION_MUSIC.get(), 0.94F, 1.0F, SoundSource.AMBIENT);
                    escalationAlarm = startLoopImmediately(escalationAlarm, FFContent.NEMESIS_ESCALATION_ALARM.get(), 0.92F, 1.0F, SoundSource.AMBIENT);
                    queueVoice(VOICE_BARRAGE_INITIATED, 0.96F, 1.0F, 92);
                }
            }
            case HARDPOINT_CHARGE -> {
                // The charge sound plays for the local target or while a planetary sequence is
                // active. The voice line is only for the local target.
                if (localTarget || NemesisPlanetaryClientState.active()) {
                    playOneShot(FFContent.NEMESIS_LOCK_CONVERGE.get(), Mth.m_14036_(0.42F + intensity * 0.28F, 0.0F, 0.92F), 0.7F, SoundSource.AMBIENT);
                    if (localTarget) {
                        queueVoice(VOICE_ORBITAL_STRIKE_DETECTED, 0.9F, 1.0F, 78);
                    }
                }
            }
            case TARGET_LOST -> {
                if (localTarget) {
                    // Clearing the queue and the busy time first drops pending callouts such as
                    // "locked", so they are not heard after the target is lost.
                    clearVoiceQueue();
                    lastTargetLostEventTick = clientGameTime();
                    playOneShot(FFContent.NEMESIS_TARGET_LOST.get(), 0.9F, 1.0F, SoundSource.AMBIENT);
                }
            }
            case PLANETARY_CORE_CHARGE -> {
                // Planetary cues have no local-target check and play at the lower pitches 0.72 and
                // 0.78.
                playOneShot(FFContent.NEMESIS_ESCALATION_MUSIC.get(), 1.0F, 0.72F, SoundSource.AMBIENT);
                escalationAlarm = startLoopImmediately(escalationAlarm, FFContent.NEMESIS_ESCALATION_ALARM.get(), 1.0F, 0.78F, SoundSource.AMBIENT);
            }
            case PLANETARY_BEAM -> {
                playOneShot(FFContent.NEMESIS_SECTOR_PING.get(), 1.0F, 0.54F, SoundSource.AMBIENT);
                // queueVoice deduplicates by orbit sequence id even here, so "firing" is queued at
                // most once per orbit sequence id.
                queueVoice(VOICE_FIRING, 1.0F, 1.0F, 48);
            }
            default -> {
            }
        }
    }

    /**
     * Order matters. Level checks come first, then the planetary branch replaces all orbit
     * handling. Next come sequence tracking, the dormant cut-off, audibility and phase-entry cues,
     * then loop volumes. The voice queue is drained last on every path that has a level and
     * player.
     */
    private static void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // With no player or level, loops fade, the level reference is dropped and all markers
        // reset, so the next world starts with fresh state.
        if (player == null || minecraft.f_91073_ == null) {
            stopAll();
            soundLevel = null;
            resetTracking();
            return;
        }

        // A different level object means the old loops and markers no longer apply, so they are
        // stopped and reset before anything plays in the new level.
        if (minecraft.f_91073_ != soundLevel) {
            stopAll();
            soundLevel = minecraft.f_91073_;
            resetTracking();
        }

        // While a planetary sequence is active, orbit phase cues and orbit loops are skipped, but
        // queued voices keep draining.
        if (NemesisPlanetaryClientState.active()) {
            tickPlanetary(minecraft);
            tickVoiceQueue();
            return;
        }

        NemesisOrbitPhase phase = NemesisOrbitClientState.currentPhase();
        long sequence = NemesisOrbitClientState.sequenceId();
        if (sequence != lastSequence) {
            lastSequence = sequence;
            lastSectorPing = Integer.MIN_VALUE;
        }

        // When dormant or hidden, loops fade but the voice queue still ticks, so already queued
        // lines finish.
        if (phase == NemesisOrbitPhase.DORMANT || !NemesisOrbitClientState.hasVisibleState()) {
            stopAll();
            tickVoiceQueue();
            return;
        }

        float partialTick = minecraft.getPartialTick();
        // Set before any updateLoop call below, because updateLoop multiplies by this cached
        // value. One-shots instead recompute through currentAudibility.
        continuousAudibility = normalAudibility(minecraft, partialTick);
        Vec3 eye = player.m_20299_(partialTick);
        double actualDistance = NemesisOrbitClientState.currentDistanceToCamera(eye, partialTick);
        // Horizontal distance from the player's feet to the target column. It is used only for the
        // locality scale of players who are not the target.
        double targetDistance = Math.hypot(player.m_20185_() - NemesisOrbitClientState.targetX(), player.m_20189_() - NemesisOrbitClientState.targetZ());
        boolean localTarget = NemesisOrbitClientState.isLocalTarget();
        double phaseAge = NemesisOrbitClientState.phaseAgeTicks(partialTick);
        int detectionSerial = NemesisOrbitClientState.detectionSerial();

        long gameTime = minecraft.f_91073_.m_46467_();
        // The awakening intro skips audibility scaling, so it plays at full volume even under
        // cover or far away, once per sequence.
        if (phase == NemesisOrbitPhase.AWAKENING && awakeningPlayedSequence != sequence) {
            awakeningPlayedSequence = sequence;
            playOneShotUnattenuated(FFContent.NEMESIS_AWAKEN_INTRO.get(), 1.0F, 1.0F, SoundSource.AMBIENT);
        }
        // Pings once per sector index, and only within the first 28 ticks of the phase. A sector
        // first seen at phase age 30 is never pinged, and lastSectorPing keeps its old value.
        if (phase == NemesisOrbitPhase.SECTOR_SEARCH && NemesisOrbitClientState.sectorIndex() != lastSectorPing && phaseAge <= 28.0D) {
            lastSectorPing = NemesisOrbitClientState.sectorIndex();
            playOneShot(FFContent.NEMESIS_SECTOR_PING.get(), 0.62F, 1.0F, SoundSource.AMBIENT);
        }
        // The marker is set even when the gap check suppresses the sound, so a cue skipped because
        // the event already played it is not retried later in the sequence.
        if (phase == NemesisOrbitPhase.TRACE && localTarget && tracePlayedSequence != sequence) {
            tracePlayedSequence = sequence;
            if (eventGapElapsed(gameTime, lastTraceEventTick, 20L)) {
                playOneShot(FFContent.NEMESIS_TRACE_RISE.get(), 0.94F, 1.0F, SoundSource.AMBIENT);
            }
        }
        // Keyed by detection serial rather than sequence id, so a new detection in the same
        // sequence plays again. A serial of 0 or less means no detection. The lock alarm is forced
        // on even when the sting itself is skipped.
        if (phase == NemesisOrbitPhase.ACQUIRED && localTarget && detectionSerial > 0 && spottedPlayedSerial != detectionSerial) {
            spottedPlayedSerial = detectionSerial;
            if (eventGapElapsed(gameTime, lastSpottedEventTick, 20L)) {
                playOneShot(FFContent.NEMESIS_SPOTTED_STING.get(), 1.0F, 1.0F, SoundSource.AMBIENT);
            }
            lockAlarm = startLoopImmediately(lockAlarm, FFContent.NEMESIS_LOCK_ALARM.get(), 0.98F, 1.0F, SoundSource.AMBIENT);
        }
        // Shares the detection serial with the spotted cue, so on entering ACQUIRED both cues can
        // fire on the same tick. LOCK alone also fires it for a serial not yet converged.
        if ((phase == NemesisOrbitPhase.ACQUIRED || phase == NemesisOrbitPhase.LOCK) && localTarget && detectionSerial > 0 && convergencePlayedSerial != detectionSerial) {
            convergencePlayedSerial = detectionSerial;
            if (eventGapElapsed(gameTime, lastConvergenceEventTick, 20L)) {
                playOneShot(FFContent.NEMESIS_LOCK_CONVERGE.get(), 0.95F, 1.0F, SoundSource.AMBIENT);
            }
        }
        if (phase == NemesisOrbitPhase.AUTHORIZATION && localTarget && authorizationPlayedSequence != sequence) {
            authorizationPlayedSequence = sequence;
            if (eventGapElapsed(gameTime, lastAuthorizationEventTick, 20L)) {
                playOneShot(FFContent.NEMESIS_ESCALATION_MUSIC.get(), 0.96F, 1.0F, SoundSource.AMBIENT);
            }
            escalationAlarm = startLoopImmediately(escalationAlarm, FFContent.NEMESIS_ESCALATION_ALARM.get(), 0.94F, 1.0F, SoundSource.AMBIENT);
        }
        if (phase == NemesisOrbitPhase.REACQUIRE && localTarget && targetLostPlayedSequence != sequence) {
            targetLostPlayedSequence = sequence;
            if (eventGapElapsed(gameTime, lastTargetLostEventTick, 20L)) {
                playOneShot(FFContent.NEMESIS_TARGET_LOST.get(), 0.9F, 1.0F, SoundSource.AMBIENT);
            }
        }

        // Scale for how much the orbital concerns this player: 1.0 for the target, 0.92 within
        // 2500 blocks of the target, and 0.34 at 14000 or more. Between those distances the value
        // comes from Mth.m_144851_ with these endpoints.
        float locality = localTarget ? 1.0F : targetDistance <= 2500.0D ? 0.92F : targetDistance >= 14000.0D ? 0.34F : (float) Mth.m_144851_(targetDistance, 2500.0D, 14000.0D, 0.92D, 0.34D);
        // Three distance bands crossfade the far, mid and near layers. At 10000 blocks only far is
        // non-zero; at 1000 blocks only near is.
        float far = farWeight(actualDistance);
        float mid = midWeight(actualDistance);
        float near = nearWeight(actualDistance);
        float total = far + mid + near;
        // Guards the normalisation against a near-zero sum. The fallback picks exactly one band
        // using hard cut-offs at 2600 and 6000.
        if (total <= 0.001F) {
            far = actualDistance > 6000.0D ? 1.0F : 0.0F;
            mid = actualDistance > 2600.0D && actualDistance <= 6000.0D ? 1.0F : 0.0F;
            near = actualDistance <= 2600.0D ? 1.0F : 0.0F;
        } else {
            // Normalising makes the three weights sum to 1, so the crossfade keeps the layer total
            // at the phase volume.
            far /= total;
            mid /= total;
            near /= total;
        }

        // The phase table value times locality is split across the bands. For the local target in
        // LOCK at 10000 blocks, scanFar gets 0.92 and the mid and near loops get 0, so updateLoop
        // fades them.
        float scanBase = scanVolumeForPhase(phase) * locality;
        scanFar = updateLoop(scanFar, FFContent.NEMESIS_SCAN_AMBIENCE_FAR.get(), scanBase * far, 1.0F, SoundSource.AMBIENT);
        scanMid = updateLoop(scanMid, FFContent.NEMESIS_SCAN_AMBIENCE_MID.get(), scanBase * mid, 1.0F, SoundSource.AMBIENT);
        scanNear = updateLoop(scanNear, FFContent.NEMESIS_SCAN_AMBIENCE_NEAR.get(), scanBase * near, 1.0F, SoundSource.AMBIENT);

        float flyBase = flyingVolumeForPhase(phase) * locality;
        flyFar = updateLoop(flyFar, FFContent.NEMESIS_FLYING_ABOVE_FAR.get(), flyBase * far, 1.0F, SoundSource.AMBIENT);
        flyMid = updateLoop(flyMid, FFContent.NEMESIS_FLYING_ABOVE_MID.get(), flyBase * mid, 1.0F, SoundSource.AMBIENT);
        flyNear = updateLoop(flyNear, FFContent.NEMESIS_FLYING_ABOVE_NEAR.get(), flyBase * near, 1.0F, SoundSource.AMBIENT);

        // In RETRACT the alarm ramps down from 0.82 with phase progress while detected: at
        // progress 0.5 it is 0.41. Without detection it is silent.
        float alarm = localTarget && alarmPhase(phase) ? switch (phase) {
            case ACQUIRED -> 0.98F;
            case LOCK -> 0.94F;
            case AUTHORIZATION, INTERDICTION -> 1.0F;
            case RETRACT -> NemesisOrbitClientState.detected()
                    ? (float) (0.82D * (1.0D - NemesisOrbitClientState.phaseProgress(partialTick)))
                    : 0.0F;
            default -> 0.0F;
        } : 0.0F;
        // Events start the lock alarm through startLoopImmediately. From here on, this per-tick
        // target governs it, and a target of 0 fades it out.
        lockAlarm = updateLoop(lockAlarm, FFContent.NEMESIS_LOCK_ALARM.get(), alarm, 1.0F, SoundSource.AMBIENT);

        float alert = localTarget && alertMusicPhase(phase) ? 0.92F : 0.0F;
        alertMusic = updateLoop(alertMusic, FFContent.NEMESIS_ALERT_MUSIC.get(), alert, 1.0F, SoundSource.AMBIENT);

        // Cover impact follows cover strength times 0.52 during search and lock phases, at pitch
        // 0.94, and only for the local target.
        float coverTrigger = localTarget && (phase.isSearchPhase() || phase.isLockPhase())
                ? NemesisOrbitClientState.coverStrength() * 0.52F
                : 0.0F;
        coverImpact = updateLoop(coverImpact, FFContent.NEMESIS_COVER_IMPACT.get(), coverTrigger, 0.94F, SoundSource.AMBIENT);
        float authStage = localTarget && (phase == NemesisOrbitPhase.AUTHORIZATION || phase == NemesisOrbitPhase.INTERDICTION) ? 0.92F : 0.0F;
        escalationAlarm = updateLoop(escalationAlarm, FFContent.NEMESIS_ESCALATION_ALARM.get(), authStage, 1.0F, SoundSource.AMBIENT);

        // Also drains cues that onVisualEvent queued between ticks.
        tickVoiceQueue();
    }

    /**
     * Chooses loop targets by planetary phase: VENTING, RETURNING, or the charge path for every
     * other phase. Each branch assigns all ten loops every tick, so any loop not wanted is given
     * target 0 and fades.
     */
    private static void tickPlanetary(Minecraft minecraft) {
        float partialTick = minecraft.getPartialTick();
        NemesisPlanetaryPhase phase = NemesisPlanetaryClientState.phase();
        float severity = NemesisPlanetaryClientState.severity();
        continuousAudibility = planetaryAudibility(minecraft, partialTick);
        // Oscillates between 0.84 and 1.0 with a period of about 2π / 0.065 ≈ 97 ticks of sequence
        // age, adding a slow swell to the near scan layer.
        float pulse = 0.92F + 0.08F * (float) Math.sin(NemesisPlanetaryClientState.ageTicks(partialTick) * 0.065D);

        // Low-pitched ambience that rises slightly with severity. For example, severity 2 puts
        // scanMid at 0.22 + 0.05 = 0.27.
        if (phase == NemesisPlanetaryPhase.VENTING) {
            scanFar = updateLoop(scanFar, FFContent.NEMESIS_SCAN_AMBIENCE_FAR.get(), 0.12F, 0.58F, SoundSource.AMBIENT);
            scanMid = updateLoop(scanMid, FFContent.NEMESIS_SCAN_AMBIENCE_MID.get(), 0.22F + severity * 0.025F, 0.60F, SoundSource.AMBIENT);
            scanNear = updateLoop(scanNear, FFContent.NEMESIS_SCAN_AMBIENCE_NEAR.get(), 0.18F + severity * 0.02F, 0.56F, SoundSource.AMBIENT);
            flyFar = updateLoop(flyFar, FFContent.NEMESIS_FLYING_ABOVE_FAR.get(), 0.08F, 0.56F, SoundSource.AMBIENT);
            flyMid = updateLoop(flyMid, FFContent.NEMESIS_FLYING_ABOVE_MID.get(), 0.28F + severity * 0.03F, 0.60F, SoundSource.AMBIENT);
            flyNear = updateLoop(flyNear, FFContent.NEMESIS_FLYING_ABOVE_NEAR.get(), 0.34F + severity * 0.035F, 0.62F, SoundSource.AMBIENT);
            alertMusic = updateLoop(alertMusic, FFContent.NEMESIS_ALERT_MUSIC.get(), 0.0F, 1.0F, SoundSource.AMBIENT);
            escalationAlarm = updateLoop(escalationAlarm, FFContent.NEMESIS_ESCALATION_ALARM.get(), 0.0F, 1.0F, SoundSource.AMBIENT);
            lockAlarm = updateLoop(lockAlarm, FFContent.NEMESIS_LOCK_ALARM.get(), 0.0F, 1.0F, SoundSource.AMBIENT);
            coverImpact = updateLoop(coverImpact, FFContent.NEMESIS_COVER_IMPACT.get(), 0.0F, 1.0F, SoundSource.AMBIENT);
            return;
        }

        if (phase == NemesisPlanetaryPhase.RETURNING) {
            scanFar = updateLoop(scanFar, FFContent.NEMESIS_SCAN_AMBIENCE_FAR.get(), 0.0F, 1.0F, SoundSource.AMBIENT);
            scanMid = updateLoop(scanMid, FFContent.NEMESIS_SCAN_AMBIENCE_MID.get(), 0.0F, 1.0F, SoundSource.AMBIENT);
            scanNear = updateLoop(scanNear, FFContent.NEMESIS_SCAN_AMBIENCE_NEAR.get(), 0.0F, 1.0F, SoundSource.AMBIENT);
            flyFar = updateLoop(flyFar, FFContent.NEMESIS_FLYING_ABOVE_FAR.get(), 0.16F, 0.66F, SoundSource.AMBIENT);
            flyMid = updateLoop(flyMid, FFContent.NEMESIS_FLYING_ABOVE_MID.get(), 0.10F, 0.70F, SoundSource.AMBIENT);
            flyNear = updateLoop(flyNear, FFContent.NEMESIS_FLYING_ABOVE_NEAR.get(), 0.0F, 1.0F, SoundSource.AMBIENT);
            alertMusic = updateLoop(alertMusic, FFContent.NEMESIS_ALERT_MUSIC.get(), 0.0F, 1.0F, SoundSource.AMBIENT);
            escalationAlarm = updateLoop(escalationAlarm, FFContent.NEMESIS_ESCALATION_ALARM.get(), 0.0F, 1.0F, SoundSource.AMBIENT);
            lockAlarm = updateLoop(lockAlarm, FFContent.NEMESIS_LOCK_ALARM.get(), 0.0F, 1.0F, SoundSource.AMBIENT);
            coverImpact = updateLoop(coverImpact, FFContent.NEMESIS_COVER_IMPACT.get(), 0.0F, 1.0F, SoundSource.AMBIENT);
            return;
        }

        // Outside CHARGE, charge is fixed at 1.0, so the "1 - charge" mid layers go silent and
        // charge-scaled values sit at their full-charge level.
        float charge = phase == NemesisPlanetaryPhase.CHARGE
                ? (float) NemesisPlanetaryClientState.chargeProgress(partialTick)
                : 1.0F;
        // Used as the pitch of the near scan and flying layers, driven by charge.
        float intensity = Mth.m_14179_(charge, 0.68F, 0.92F);
        scanFar = updateLoop(scanFar, FFContent.NEMESIS_SCAN_AMBIENCE_FAR.get(), 0.0F, 1.0F, SoundSource.AMBIENT);
        scanMid = updateLoop(scanMid, FFContent.NEMESIS_SCAN_AMBIENCE_MID.get(), 0.18F * (1.0F - charge), 0.82F, SoundSource.AMBIENT);
        scanNear = updateLoop(scanNear, FFContent.NEMESIS_SCAN_AMBIENCE_NEAR.get(), Mth.m_14036_((0.62F + severity * 0.09F) * pulse, 0.0F, 1.0F), intensity, SoundSource.AMBIENT);
        flyFar = updateLoop(flyFar, FFContent.NEMESIS_FLYING_ABOVE_FAR.get(), 0.0F, 1.0F, SoundSource.AMBIENT);
        flyMid = updateLoop(flyMid, FFContent.NEMESIS_FLYING_ABOVE_MID.get(), 0.16F * (1.0F - charge), 0.80F, SoundSource.AMBIENT);
        flyNear = updateLoop(flyNear, FFContent.NEMESIS_FLYING_ABOVE_NEAR.get(), Mth.m_14036_(0.58F + severity * 0.10F, 0.0F, 0.98F), intensity, SoundSource.AMBIENT);
        // Charge music plays only during CHARGE. For example, charge 0.5 gives 0.38 + 0.14 = 0.52,
        // bounded by 0.72.
        float musicVolume = phase == NemesisPlanetaryPhase.CHARGE
                ? Mth.m_14036_(0.38F + charge * 0.28F, 0.0F, 0.72F)
                : 0.0F;
        alertMusic = updateLoop(alertMusic, FFContent.NEMESIS_ALERT_MUSIC.get(), musicVolume, 0.88F, SoundSource.AMBIENT);
        // During CHARGE the escalation alarm rises with charge and severity, capped at 0.78. Other
        // phases hold a quieter, severity-based level capped at 0.32.
        escalationAlarm = updateLoop(
                escalationAlarm,
                FFContent.NEMESIS_ESCALATION_ALARM.get(),
                phase == NemesisPlanetaryPhase.CHARGE ? Mth.m_14036_(0.46F + charge * 0.18F + severity * 0.04F, 0.0F, 0.78F) : Mth.m_14036_(0.18F + severity * 0.03F, 0.0F, 0.32F),
                Mth.m_14179_(charge, 0.72F, 0.92F),
                SoundSource.AMBIENT
        );
        // PURGE drives the lock alarm from severity with no upper bound in this expression. Other
        // phases use 0.20 × charge, which equals 0.20 outside CHARGE.
        lockAlarm = updateLoop(
                lockAlarm,
                FFContent.NEMESIS_LOCK_ALARM.get(),
                phase == NemesisPlanetaryPhase.PURGE ? 0.48F + severity * 0.08F : 0.20F * charge,
                0.84F,
                SoundSource.AMBIENT
        );
        coverImpact = updateLoop(coverImpact, FFContent.NEMESIS_COVER_IMPACT.get(), 0.0F, 1.0F, SoundSource.AMBIENT);
    }

    /**
     * Phases that carry the alert music for the local target. RETRACT counts only while the target
     * is still detected.
     */
    private static boolean alertMusicPhase(NemesisOrbitPhase phase) {
        return phase == NemesisOrbitPhase.PING
                || phase == NemesisOrbitPhase.SWEEP
                || phase == NemesisOrbitPhase.TRACE
                || phase == NemesisOrbitPhase.REACQUIRE
                || phase == NemesisOrbitPhase.JAMMED
                || phase == NemesisOrbitPhase.ACQUIRED
                || phase == NemesisOrbitPhase.LOCK
                || phase == NemesisOrbitPhase.AUTHORIZATION
                || phase == NemesisOrbitPhase.INTERDICTION
                || (phase == NemesisOrbitPhase.RETRACT && NemesisOrbitClientState.detected());
    }

    /**
     * RETRACT is listed without a detection check. The volume switch in tick then returns 0 for it
     * when not detected.
     */
    private static boolean alarmPhase(NemesisOrbitPhase phase) {
        return phase == NemesisOrbitPhase.ACQUIRED
                || phase == NemesisOrbitPhase.LOCK
                || phase == NemesisOrbitPhase.AUTHORIZATION
                || phase == NemesisOrbitPhase.INTERDICTION
                || phase == NemesisOrbitPhase.RETRACT;
    }

    /**
     * Called from event handlers between ticks, so it scales by a freshly computed audibility
     * rather than the cached one. It has no silence threshold: a zero volume still starts or keeps
     * the loop, and the next tick's updateLoop decides whether it fades. A new instance is made
     * when there is no handle or m_120403_ reports false for it.
     */
    private static NemesisLoopingSoundInstance startLoopImmediately(
            NemesisLoopingSoundInstance current,
            net.minecraft.sounds.SoundEvent sound,
            float volume,
            float pitch,
            SoundSource source
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        volume *= currentAudibility(minecraft);
        if (current == null || !minecraft.m_91106_().m_120403_(current)) {
            current = new NemesisLoopingSoundInstance(sound, source);
            current.setImmediate(volume, pitch);
            minecraft.m_91106_().m_120367_(current);
            return current;
        }
        current.setImmediate(volume, pitch);
        return current;
    }

    /**
     * Applies the cached audibility and fades out below 0.004. It returns the same handle rather
     * than null, so the caller keeps the reference. Otherwise it starts a new instance if needed
     * and hands the full target to setTargets.
     */
    private static NemesisLoopingSoundInstance updateLoop(
            NemesisLoopingSoundInstance current,
            net.minecraft.sounds.SoundEvent sound,
            float targetVolume,
            float targetPitch,
            SoundSource source
    ) {
        Minecraft minecraft = Minecraft.m_91087_();
        targetVolume *= continuousAudibility;
        if (targetVolume <= 0.004F) {
            if (current != null) {
                current.fadeOutAndStop();
            }
            return current;
        }

        if (current == null || !minecraft.m_91106_().m_120403_(current)) {
            current = new NemesisLoopingSoundInstance(sound, source);
            // A newly started loop is capped at 0.20 to begin with. For example, a target of 0.9
            // starts at 0.20, then setTargets receives 0.9.
            current.setImmediate(Math.min(targetVolume, 0.20F), targetPitch);
            minecraft.m_91106_().m_120367_(current);
        }
        current.setTargets(targetVolume, targetPitch);
        return current;
    }

    /**
     * Fades every loop, then drops the handles so the next update creates fresh instances.
     * Audibility is reset to 1 as well.
     */
    private static void stopAll() {
        fadeLoop(scanFar);
        fadeLoop(scanMid);
        fadeLoop(scanNear);
        fadeLoop(flyFar);
        fadeLoop(flyMid);
        fadeLoop(flyNear);
        fadeLoop(lockAlarm);
        fadeLoop(alertMusic);
        fadeLoop(coverImpact);
        fadeLoop(escalationAlarm);
        scanFar = null;
        scanMid = null;
        scanNear = null;
        flyFar = null;
        flyMid = null;
        flyNear = null;
        lockAlarm = null;
        alertMusic = null;
        coverImpact = null;
        escalationAlarm = null;
        continuousAudibility = 1.0F;
    }

    /**
     * Returns every marker to its "never" value and empties the voice queue and its dedupe map, so
     * all cues can play again.
     */
    private static void resetTracking() {
        lastSequence = Long.MIN_VALUE;
        awakeningPlayedSequence = Long.MIN_VALUE;
        spottedPlayedSerial = Long.MIN_VALUE;
        tracePlayedSequence = Long.MIN_VALUE;
        convergencePlayedSerial = Long.MIN_VALUE;
        authorizationPlayedSequence = Long.MIN_VALUE;
        targetLostPlayedSequence = Long.MIN_VALUE;
        lastTraceEventTick = Long.MIN_VALUE;
        lastSpottedEventTick = Long.MIN_VALUE;
        lastConvergenceEventTick = Long.MIN_VALUE;
        lastAuthorizationEventTick = Long.MIN_VALUE;
        lastTargetLostEventTick = Long.MIN_VALUE;
        lastSectorPing = Integer.MIN_VALUE;
        clearVoiceQueue();
        LAST_VOICE_SEQUENCES.clear();
    }

    private static void fadeLoop(NemesisLoopingSoundInstance loop) {
        if (loop != null) {
            loop.fadeOutAndStop();
        }
    }

    /**
     * Returns true when the cue was never recorded, when game time went backwards, or when the gap
     * strictly exceeds the minimum. With lastTick 100 and gap 20, time 120 gives false and 121
     * gives true.
     */
    private static boolean eventGapElapsed(long gameTime, long lastTick, long minimumGap) {
        return lastTick == Long.MIN_VALUE || gameTime < lastTick || gameTime - lastTick > minimumGap;
    }

    /**
     * With no level, returns half of Long.MIN_VALUE. This differs from the "never" marker, yet any
     * real game time minus it exceeds the gap without overflowing, so the next cue still plays.
     */
    private static long clientGameTime() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91073_ == null ? Long.MIN_VALUE / 2L : minecraft.f_91073_.m_46467_();
    }

    private static net.minecraft.sounds.SoundEvent voice(String path) {
        return net.minecraft.sounds.SoundEvent.m_262824_(new ResourceLocation("ffbox", "nemesis.voice." + path));
    }

    /**
     * Drops the cue when there is no level or player, when four cues are already waiting, or when
     * this sound was already queued under the current orbit sequence id. The marker is written at
     * queue time, so a cue later removed by clearVoiceQueue is not re-queued in the same sequence.
     * Duration is forced to at least 1 tick.
     */
    private static void queueVoice(net.minecraft.sounds.SoundEvent sound, float volume, float pitch, int durationTicks) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (sound == null || minecraft.f_91073_ == null || minecraft.f_91074_ == null || VOICE_QUEUE.size() >= MAX_QUEUED_VOICES) {
            return;
        }
        long sequence = NemesisOrbitClientState.sequenceId();
        Long lastSequence = LAST_VOICE_SEQUENCES.get(sound);
        if (lastSequence != null && lastSequence.longValue() == sequence) {
            return;
        }
        LAST_VOICE_SEQUENCES.put(sound, sequence);
        VOICE_QUEUE.addLast(new VoiceCue(sound, volume, pitch, Math.max(1, durationTicks)));
    }

    /**
     * Starts at most one cue per call, and only once game time reaches voiceBusyUntil. For
     * example, "locked" (62 ticks) played at time 1000 blocks the next cue until 1068.
     */
    private static void tickVoiceQueue() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        long gameTime = minecraft.f_91073_.m_46467_();
        if (gameTime < voiceBusyUntil || VOICE_QUEUE.isEmpty()) {
            return;
        }
        VoiceCue cue = VOICE_QUEUE.removeFirst();
        // Voices go through the MASTER source with no audibility scaling, so cover and distance do
        // not mute them.
        playOneShotUnattenuated(cue.sound(), cue.volume(), cue.pitch(), SoundSource.MASTER);
        voiceBusyUntil = gameTime + cue.durationTicks() + 6L;
    }

    private static void clearVoiceQueue() {
        VOICE_QUEUE.clear();
        voiceBusyUntil = Long.MIN_VALUE;
    }

    /**
     * Scales the volume by current audibility and skips sounds that would end up at 0.004 or
     * below, for example when the head is covered during DORMANT.
     */
    private static void playOneShot(net.minecraft.sounds.SoundEvent sound, float volume, float pitch, SoundSource source) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        volume *= currentAudibility(minecraft);
        if (volume <= 0.004F) {
            return;
        }
        playOneShotUnattenuated(sound, volume, pitch, source);
    }

    private static void playOneShotUnattenuated(net.minecraft.sounds.SoundEvent sound, float volume, float pitch, SoundSource source) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        NemesisLoopingSoundInstance instance = new NemesisLoopingSoundInstance(sound, source, false);
        instance.setImmediate(volume, pitch);
        minecraft.m_91106_().m_120367_(instance);
    }

    /**
     * Uses planetary audibility while a planetary sequence is active, otherwise the orbital
     * distance and cover rules. It returns 0 without a level or player.
     */
    private static float currentAudibility(Minecraft minecraft) {
        if (minecraft == null || minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return 0.0F;
        }
        float partialTick = minecraft.getPartialTick();
        return NemesisPlanetaryClientState.active()
                ? planetaryAudibility(minecraft, partialTick)
                : normalAudibility(minecraft, partialTick);
    }

    /**
     * Returns 0 when m_45527_ is false at the head block. Otherwise it counts the head plus four
     * points two blocks out along X and Z. With the head and two of four neighbours open the ratio
     * is 3/5 = 0.6, which is then bounded to 0.18..1.0.
     */
    private static float skyExposure(Minecraft minecraft) {
        if (minecraft == null || minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return 0.0F;
        }
        LocalPlayer player = minecraft.f_91074_;
        BlockPos head = BlockPos.m_274561_(player.m_20185_(), player.m_20188_(), player.m_20189_());
        if (!minecraft.f_91073_.m_45527_(head)) {
            return 0.0F;
        }
        int open = 1;
        int samples = 1;
        int[][] offsets = {{2, 0}, {-2, 0}, {0, 2}, {0, -2}};
        for (int[] offset : offsets) {
            samples++;
            if (minecraft.f_91073_.m_45527_(head.m_7918_(offset[0], 0, offset[1]))) {
                open++;
            }
        }
        return Mth.m_14036_((float) open / samples, 0.18F, 1.0F);
    }

    /**
     * When the head is covered, sound still passes at a phase-dependent muffle level, except for
     * DORMANT, HOME or a null phase. Distance then scales it: 1.0 up to 2600 blocks, 0.035 beyond
     * 18000, and 0 for a non-finite distance. For example, covered during LOCK at 1000 blocks
     * gives 0.46.
     */
    private static float normalAudibility(Minecraft minecraft, float partialTick) {
        float sky = skyExposure(minecraft);
        if (minecraft.f_91074_ == null) {
            return 0.0F;
        }
        if (sky <= 0.0F) {
            NemesisOrbitPhase phase = NemesisOrbitClientState.currentPhase();
            if (!audibleThroughCover(phase)) {
                return 0.0F;
            }
            sky = coverMuffleForPhase(phase);
        }
        double distance = NemesisOrbitClientState.currentDistanceToCamera(minecraft.f_91074_.m_20299_(partialTick), partialTick);
        float distanceFactor;
        if (!Double.isFinite(distance)) {
            distanceFactor = 0.0F;
        } else if (distance <= 2600.0D) {
            distanceFactor = 1.0F;
        } else if (distance <= 7000.0D) {
            distanceFactor = (float) Mth.m_144851_(distance, 2600.0D, 7000.0D, 1.0D, 0.48D);
        } else if (distance <= 18000.0D) {
            distanceFactor = (float) Mth.m_144851_(distance, 7000.0D, 18000.0D, 0.48D, 0.08D);
        } else {
            distanceFactor = 0.035F;
        }
        return sky * distanceFactor;
    }

    private static boolean audibleThroughCover(NemesisOrbitPhase phase) {
        return phase != null && phase != NemesisOrbitPhase.DORMANT && phase != NemesisOrbitPhase.HOME;
    }

    /**
     * The lock check comes first, so a phase that is both a lock phase and moving gets 0.46 rather
     * than 0.34.
     */
    private static float coverMuffleForPhase(NemesisOrbitPhase phase) {
        if (phase == null) {
            return 0.0F;
        }
        if (phase.isLockPhase() || phase == NemesisOrbitPhase.DECOY_LOCK) {
            return 0.46F;
        }
        if (phase.isSearchPhase() || phase.moving()) {
            return 0.34F;
        }
        if (phase == NemesisOrbitPhase.AWAKENING) {
            return 0.28F;
        }
        return phase == NemesisOrbitPhase.RETRACT ? 0.32F : 0.24F;
    }

    /**
     * Unlike the orbital rule, a covered head gives 0 with no muffled fallback. Distance is
     * horizontal, to whichever is nearer: the beam target or the station. It gives 1.0 within 700
     * blocks and 0 beyond 18000.
     */
    private static float planetaryAudibility(Minecraft minecraft, float partialTick) {
        float sky = skyExposure(minecraft);
        if (sky <= 0.0F || minecraft.f_91074_ == null) {
            return 0.0F;
        }
        var player = minecraft.f_91074_.m_20299_(partialTick);
        var beam = NemesisPlanetaryClientState.beamTarget(partialTick);
        var station = NemesisPlanetaryClientState.stationPosition(partialTick);
        double beamDistance = Math.hypot(player.f_82479_ - beam.f_82479_, player.f_82481_ - beam.f_82481_);
        double stationDistance = Math.hypot(player.f_82479_ - station.f_82479_, player.f_82481_ - station.f_82481_);
        double distance = Math.min(beamDistance, stationDistance);
        float distanceFactor;
        if (distance <= 700.0D) {
            distanceFactor = 1.0F;
        } else if (distance <= 3000.0D) {
            distanceFactor = (float) Mth.m_144851_(distance, 700.0D, 3000.0D, 1.0D, 0.46D);
        } else if (distance <= 9000.0D) {
            distanceFactor = (float) Mth.m_144851_(distance, 3000.0D, 9000.0D, 0.46D, 0.07D);
        } else if (distance <= 18000.0D) {
            distanceFactor = (float) Mth.m_144851_(distance, 9000.0D, 18000.0D, 0.07D, 0.018D);
        } else {
            distanceFactor = 0.0F;
        }
        return sky * distanceFactor;
    }

    /**
     * Base scan ambience per orbit phase, rising as the search closes in. Phases not listed, such
     * as AWAKENING and HOME, give 0, so their scan loops fade.
     */
    private static float scanVolumeForPhase(NemesisOrbitPhase phase) {
        return switch (phase) {
            case APPROACH -> 0.46F;
            case DEORBIT -> 0.32F;
            case SECTOR_TRANSFER -> 0.48F;
            case SECTOR_SEARCH -> 0.58F;
            case PING -> 0.68F;
            case SWEEP -> 0.78F;
            case TRACE -> 0.88F;
            case REACQUIRE -> 0.82F;
            case JAMMED -> 0.80F;
            case ACQUIRED -> 0.88F;
            case LOCK -> 0.92F;
            case DECOY_LOCK -> 0.88F;
            case AUTHORIZATION, INTERDICTION -> 0.94F;
            case RETRACT -> 0.52F;
            case EGRESS -> 0.34F;
            case RETURN -> 0.18F;
            default -> 0.0F;
        };
    }

    /**
     * Base flying layer volume per orbit phase, shaped like the scan table but slightly lower.
     * Unlisted phases give 0.
     */
    private static float flyingVolumeForPhase(NemesisOrbitPhase phase) {
        return switch (phase) {
            case APPROACH -> 0.40F;
            case DEORBIT -> 0.28F;
            case SECTOR_TRANSFER -> 0.44F;
            case SECTOR_SEARCH -> 0.50F;
            case PING -> 0.54F;
            case SWEEP -> 0.64F;
            case TRACE, REACQUIRE, JAMMED -> 0.70F;
            case ACQUIRED -> 0.76F;
            case LOCK -> 0.82F;
            case DECOY_LOCK -> 0.76F;
            case AUTHORIZATION, INTERDICTION -> 0.82F;
            case RETRACT -> 0.50F;
            case EGRESS -> 0.36F;
            case RETURN -> 0.18F;
            default -> 0.0F;
        };
    }

    /**
     * 0 up to 4200 blocks and 1 from 8000. The value in between comes from Mth.m_144851_ with
     * those endpoints.
     */
    private static float farWeight(double distance) {
        if (distance >= 8000.0D) {
            return 1.0F;
        }
        return distance <= 4200.0D ? 0.0F : (float) Mth.m_144851_(distance, 4200.0D, 8000.0D, 0.0D, 1.0D);
    }

    /**
     * Zero at or below 2200 and at or above 9000 blocks. The two segments meet at 5000, where both
     * use the end value 1.0.
     */
    private static float midWeight(double distance) {
        if (distance <= 2200.0D || distance >= 9000.0D) {
            return 0.0F;
        }
        return distance <= 5000.0D
                ? (float) Mth.m_144851_(distance, 2200.0D, 5000.0D, 0.0D, 1.0D)
                : (float) Mth.m_144851_(distance, 5000.0D, 9000.0D, 1.0D, 0.0D);
    }

    /**
     * 1 up to 2100 blocks and 0 from 5600. The value in between comes from Mth.m_144851_ with
     * those endpoints.
     */
    private static float nearWeight(double distance) {
        if (distance >= 5600.0D) {
            return 0.0F;
        }
        return distance <= 2100.0D ? 1.0F : (float) Mth.m_144851_(distance, 2100.0D, 5600.0D, 1.0D, 0.0D);
    }

    /**
     * One queued voice line. durationTicks, at least 1 as queued, plus 6 ticks sets how long the
     * voice channel stays busy after it starts.
     */
    private record VoiceCue(net.minecraft.sounds.SoundEvent sound, float volume, float pitch, int durationTicks) {
    }
}
