/*
 * Decides which sound cues should fire as elapsed time advances, keeping one bit per cue index in
 * a prelude mask and a timeline mask so that each cue is handled once. The prelude list is rebuilt
 * from an event id by reset(UUID), while timeline cues come from the shared PraetorTimeline.SOUNDS
 * list. Each poll returns a mask of the cues to play now, and it consumes late cues without
 * returning them.
 */
package net.dorvavan.ffbox.client.praetor;

import java.util.List;
import java.util.UUID;

import net.dorvavan.ffbox.common.praetor.PraetorPrelude;
import net.dorvavan.ffbox.common.praetor.PraetorTimeline;

/** Tracks which prelude and timeline sound cues have already been handled. */
final class PraetorSoundCues {
    /**
     * Bit i is set once prelude cue i has been handled, whether it played or not.
     */
    private long preludeConsumed;
    /**
     * Bit i is set once PraetorTimeline.SOUNDS entry i has been handled.
     */
    private long consumed;
    private List<PraetorTimeline.SoundCue> prelude = List.of();
    void reset() { preludeConsumed = 0L; consumed = 0L; prelude = List.of(); }
    /**
     * Clears both masks first, so that bits left over from the previous prelude list cannot hide
     * cues in the new one.
     */
    void reset(UUID eventId) {
        reset();
        // Prelude cues are derived from the event id.
        prelude = PraetorPrelude.cues(eventId);
    }
    List<PraetorTimeline.SoundCue> prelude() { return prelude; }
    /**
     * Works like poll, but over the prelude list and its own mask. For example, a cue at 1000
     * polled at 1100 has age 100, so it is marked and returned. If it is first polled at 1300, it
     * is marked but left out of the result.
     */
    long pollPrelude(double elapsed) {
        long play = 0L;
        for (int index = 0; index < prelude.size(); index++) {
            long bit = 1L << index;
            double age = elapsed - prelude.get(index).at();
            if (age < 0.0 || (preludeConsumed & bit) != 0L) continue;
            preludeConsumed |= bit;
            if (age < 250.0) play |= bit;
        }
        return play;
    }
    long poll(double elapsed) {
        long play = 0L;
        int count = PraetorTimeline.SOUNDS.size();
        for (int index = 0; index < count; index++) {
            long bit = 1L << index;
            double age = elapsed - PraetorTimeline.SOUNDS.get(index).at();
            // A cue whose time has not come yet stays unmarked, so a later poll can still pick it
            // up.
            if (age < 0.0 || (consumed & bit) != 0L) {
                continue;
            }
            consumed |= bit;
            // Cues that are already 250 or more past due are consumed without playing.
            if (age < 250.0) {
                play |= bit;
            }
        }
        return play;
    }
}
