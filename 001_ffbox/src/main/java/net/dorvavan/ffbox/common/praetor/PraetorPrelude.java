/*
 * Builds the alarm schedule played before the encounter. cues seeds a Random from the event id, so
 * the same id always gives the same list. It fills two windows through appendWindow: one from the
 * prelude's start to 7 seconds before the silence, and one from the silence's end to 5.3 seconds
 * before the prelude ends. Times are in milliseconds and stored relative to the prelude's end, so
 * every cue time is negative.
 */
package net.dorvavan.ffbox.common.praetor;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/** Alarm cue schedule for the encounter prelude. */
public final class PraetorPrelude {
    public static final long DURATION = 300_000L;
    private static final long FINAL_AT = 294_700L;
    public static final long SILENCE_START = 180_000L;
    public static final long SILENCE_END = 260_000L;
    private static final long EARLY_FINAL = SILENCE_START - 7_000L;
    public static final long ALARM_DURATION = 5_300L;
    public static final String SOUND = "ffbox:nemesis.escalation_alarm";
    public static final int CHAT_RECEIPT = 128;

    private PraetorPrelude() {
    }

    /** Deterministic per event: two windows of alarms around a silence, rising in pitch and volume up to a full-volume final cue. */
    public static List<PraetorTimeline.SoundCue> cues(UUID eventId) {
        Random random = new Random(eventId.getMostSignificantBits() ^ Long.rotateLeft(eventId.getLeastSignificantBits(), 17));
        ArrayList<PraetorTimeline.SoundCue> result = new ArrayList<>();
        appendWindow(result, random, 0, EARLY_FINAL, 0.08f, 0.5f);
        appendWindow(result, random, SILENCE_END, FINAL_AT, 0.5f, 1f);
        // Returns an unmodifiable copy.
        return List.copyOf(result);
    }

    private static void appendWindow(List<PraetorTimeline.SoundCue> result, Random random, long start, long end, float initialVolume, float finalVolume) {
        for (long at = start; ; ) {
            // Pitch rises over the whole prelude, from 0.5 at time 0 to 1.0 at FINAL_AT. Volume
            // rises linearly only within the current window.
            float progress = (float) at / FINAL_AT;
            float pitch = 0.5f + progress * 0.5f;
            float volume = initialVolume + (finalVolume - initialVolume) * ((float) (at - start) / (end - start));
            result.add(new PraetorTimeline.SoundCue(at - DURATION, SOUND, volume, pitch));
            long remaining = end - at;
            if (remaining == 0) return;
            // A gap is never shorter than 10 seconds, nor than the alarm's length stretched by its
            // pitch plus 100 ms. At pitch 0.5 that is ceil(5300 / 0.5) + 100 = 10,700.
            long minimum = Math.max(10_000, (long) Math.ceil(ALARM_DURATION / pitch) + 100);
            // With 25 seconds or less remaining, the gap jumps exactly to the end, so the last cue
            // lands on it. Otherwise the random gap is capped at the remaining time minus 10
            // seconds, which keeps the nextInt bound positive.
            long gap = remaining <= 25_000 ? remaining : minimum + random.nextInt((int) (Math.min(25_000, remaining - 10_000) - minimum + 1));
            at += gap;
        }
    }
}
