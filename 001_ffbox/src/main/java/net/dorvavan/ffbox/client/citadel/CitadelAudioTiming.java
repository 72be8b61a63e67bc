package net.dorvavan.ffbox.client.citadel;

import net.dorvavan.ffbox.common.citadel.CitadelTimeline;

/** Maps the Citadel visual clock onto the song offset in seconds, or -1 outside the scored span. */
final class CitadelAudioTiming {
    private CitadelAudioTiming() {}

    static double offset(double elapsedMillis, long impact, float audioLead) {
        double start = CitadelTimeline.scoreStart(impact, audioLead);
        // Outside [scoreStart, beamEnd), or for negative time, returns -1. Example: 2500 ms after
        // start gives 2.5 s.
        if (elapsedMillis < 0 || elapsedMillis < start
                || elapsedMillis >= CitadelTimeline.beamEnd(impact, audioLead)) {
            return -1;
        }
        return (elapsedMillis - start) / 1_000.0;
    }
}
