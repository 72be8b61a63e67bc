package net.dorvavan.ffbox.client.citadel;

import net.dorvavan.ffbox.common.citadel.CitadelTimeline;

/** Edge detector for the timestamp-defined arrival ping audio cues. */
final class CitadelArrivalPings {
    private int consumed;

    void reset() { consumed = 0; }

    /** Returns the bits of pings that just became due; pings found 250 ms or more late are consumed silently. */
    int poll(double ms, long impact) {
        int due = 0;
        for (int i = 0; i < 3; i++) {
            double age = ms - CitadelTimeline.arrivalPingAt(i, impact);
            int bit = 1 << i;
            // Each ping fires at most once until reset. Pings first seen 250 ms or more late are
            // marked consumed without sounding.
            if (age < 0 || (consumed & bit) != 0) continue;
            consumed |= bit;
            if (age < 250) due |= bit;
        }
        return due;
    }
}
