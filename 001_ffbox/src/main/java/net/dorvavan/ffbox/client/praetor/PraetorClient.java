/*
 * Mirrors the server's latest PraetorSnapshot and runs a local clock between snapshots: elapsed()
 * adds wall time since the last snapshot to a base value, freezes while m_91104_() holds and never
 * passes RECOVERED. accept drops stale sequences, snaps or blends the clock, and resets cues and
 * sounds on identity changes. The client tick polls PraetorSoundCues with that clock and plays
 * timeline and prelude cues, stopping the oldest sound when four are listed. Static fields shared
 * by every method hold the clock anchor, the pause latch and the sound list, and logout resets
 * them.
 */
package net.dorvavan.ffbox.client.praetor;

import java.util.ArrayList;

import net.dorvavan.ffbox.common.praetor.PraetorSnapshot;
import net.dorvavan.ffbox.common.praetor.PraetorTimeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Client mirror for the server-authoritative Praetor timeline. */
@Mod.EventBusSubscriber(modid = "ffbox", value = Dist.CLIENT)
public final class PraetorClient {
    private PraetorClient() {}

    private static PraetorSnapshot state = PraetorSnapshot.empty(0);
    /**
     * System.nanoTime when the last snapshot was accepted; 0 means none yet. It is shifted forward
     * by each paused span.
     */
    private static long received;
    private static long pausedAt;
    /**
     * Timeline value at received; running() adds the wall time since then.
     */
    private static double base;
    /**
     * The value returned while paused, captured once when the pause begins.
     */
    private static double pausedElapsed;
    private static final PraetorSoundCues cues = new PraetorSoundCues();
    /**
     * Sounds started by play, oldest first.
     */
    private static final ArrayList<SimpleSoundInstance> sounds = new ArrayList<>();
    /**
     * The latest prelude sound; a new prelude cue stops it first, so one prelude plays at a time.
     */
    private static SimpleSoundInstance alarm;

    public static PraetorSnapshot state() { return state; }

    public static boolean fresh() {
        // A snapshot stays fresh for 1.5 s. tick stops every sound once it goes stale.
        return received != 0L && System.nanoTime() - received < 1_500_000_000L;
    }

    public static double elapsed() {
        // Absent or server-paused presentations report the snapshot value with no local advance.
        if (!state.present() || state.paused()) return state.elapsed();
        long now = System.nanoTime();
        if (Minecraft.m_91087_().m_91104_()) {
            // Only the first call in a pause latches the time, so later calls return the same
            // frozen value.
            if (pausedAt == 0L) {
                pausedElapsed = running(now);
                pausedAt = now;
            }
            return pausedElapsed;
        }
        if (pausedAt != 0L) {
            // Shift the anchor by the paused span so the clock resumes where it froze.
            received += now - pausedAt;
            pausedAt = 0L;
        }
        return running(now);
    }

    private static double running(long now) {
        // The gap is converted from nanoseconds to milliseconds and clamped to 0..1500, so without
        // new snapshots the clock runs at most 1500 past base. For example, base 1000 plus 400 ms
        // gives 1400, and base 1000 after 2 s gives 2500, unless RECOVERED is lower.
        return Math.min(PraetorTimeline.RECOVERED,
            base + Math.max(0, Math.min(1_500L, (now - received) / 1_000_000.0)));
    }

    public static void accept(PraetorSnapshot next) {
        // Duplicate or out-of-order sequences are dropped. The first snapshot after start or
        // logout always passes because received is 0.
        if (received != 0L && next.sequence() <= state.sequence()) return;
        boolean presentationReset = !next.id().equals(state.id());
        boolean identityReset = presentationReset || next.revision() != state.revision();
        // Read before any field changes, so blending starts from what the old clock shows.
        double current = elapsed();
        if (presentationReset) cues.reset(next.id());
        if (identityReset || next.paused() || !next.present()) {
            stopSounds();
            // Clearing the latch keeps a stale pause span from shifting the new received.
            pausedAt = 0;
        }
        // Identity changes and large corrections snap; small ones are blended in
        // so the citadel does not visibly jump.
        base = identityReset || Math.abs(current - next.elapsed()) > 750.0
            ? next.elapsed() : current + (next.elapsed() - current) * 0.35;
        state = next;
        // Restarts running() from this snapshot.
        received = System.nanoTime();
    }

    public static boolean inSky() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // True only once the state reports arrived and the level's dimension id is
        // minecraft:overworld or cosmos:solar_system.
        if (!state.arrived() || level == null) return false;
        String dimension = level.m_46472_().m_135782_().toString();
        return dimension.equals("minecraft:overworld") || dimension.equals("cosmos:solar_system");
    }

    public static double citadelScale() {
        // Escaped hides the citadel at scale 0, an absent presentation draws it at 1, and
        // otherwise the timeline scale follows the local clock.
        return state.escaped()
            ? 0.0
            : state.present() ? PraetorTimeline.citadelScale(elapsed()) : 1.0;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // A present snapshot with negative elapsed counts as playable, so its cues run even while
        // inSky() is false.
        boolean playable = state.present() && state.elapsed() < 0;
        if (Minecraft.m_91087_().f_91073_ == null || (!playable && !inSky()) || state.paused() || !fresh()) {
            stopSounds();
            return;
        }
        if (Minecraft.m_91087_().m_91104_()) {
            // Called only to latch the pause time; no cues are polled while paused.
            elapsed();
            return;
        }
        // Bit i of the returned mask selects PraetorTimeline.SOUNDS entry i, played in the loop
        // below.
        long completed = cues.poll(elapsed());
        SoundManager sounds = Minecraft.m_91087_().m_91106_();
        // Entries for which m_120403_ is false are dropped before new sounds start, so the cap in
        // play counts only the rest.
        PraetorClient.sounds.removeIf(sound -> !sounds.m_120403_(sound));
        long ready = cues.pollPrelude(elapsed());
        for (int i = 0; i < cues.prelude().size(); ++i) {
            // When several prelude bits are set, each one replaces alarm in turn, and the highest
            // index is the one that stays.
            if ((ready & (1L << i)) != 0L) {
                if (alarm != null) {
                    sounds.m_120399_(alarm);
                    PraetorClient.sounds.remove(alarm);
                }
                alarm = play(cues.prelude().get(i));
            }
        }
        for (int i = 0; i < PraetorTimeline.SOUNDS.size(); ++i) {
            if ((completed & (1L << i)) != 0L) play(PraetorTimeline.SOUNDS.get(i));
        }
    }

    private static SimpleSoundInstance play(PraetorTimeline.SoundCue cue) {
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation(cue.sound()));
        // An unregistered id plays nothing and returns null, which leaves alarm null.
        if (sound == null) return null;
        SoundManager sounds = Minecraft.m_91087_().m_91106_();
        // With four listed, the oldest is removed and passed to m_120399_ before the new one is
        // added.
        if (PraetorClient.sounds.size() >= 4) sounds.m_120399_(PraetorClient.sounds.remove(0));
        SimpleSoundInstance instance = SimpleSoundInstance.m_119755_(sound, cue.pitch(), cue.volume());
        PraetorClient.sounds.add(instance);
        sounds.m_120367_(instance);
        return instance;
    }

    private static void stopSounds() {
        SoundManager sounds = Minecraft.m_91087_().m_91106_();
        for (SimpleSoundInstance sound : PraetorClient.sounds) {
            sounds.m_120399_(sound);
        }
        PraetorClient.sounds.clear();
        alarm = null;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        stopSounds();
        cues.reset();
        state = PraetorSnapshot.empty(0);
        pausedAt = 0;
        // Zero lets the next snapshot through whatever its sequence.
        received = 0;
    }
}
