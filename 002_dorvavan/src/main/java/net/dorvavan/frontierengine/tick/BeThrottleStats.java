/*
 * Holds server-wide atomic counters in seen/cancelled pairs for block entities, ai and trk, which
 * summary() reports and reset() zeroes.
 */
package net.dorvavan.frontierengine.tick;

import java.util.concurrent.atomic.AtomicLong;

/** Live counters for the tick throttles. */
public final class BeThrottleStats {
    private BeThrottleStats() {}

    public static final AtomicLong seen = new AtomicLong();
    public static final AtomicLong cancelled = new AtomicLong();
    public static final AtomicLong aiSeen = new AtomicLong();
    public static final AtomicLong aiCancelled = new AtomicLong();
    public static final AtomicLong trkSeen = new AtomicLong();
    public static final AtomicLong trkCancelled = new AtomicLong();

    public static String summary() {
        return "beSeen=" + seen.get() + " beCancelled=" + cancelled.get()
            + " aiSeen=" + aiSeen.get() + " aiCancelled=" + aiCancelled.get()
            + " trkSeen=" + trkSeen.get() + " trkCancelled=" + trkCancelled.get();
    }

    /**
     * Counters are zeroed one by one, not as a group, so a concurrent summary() can see some pairs
     * already zeroed and others not.
     */
    public static void reset() {
        seen.set(0); cancelled.set(0);
        aiSeen.set(0); aiCancelled.set(0);
        trkSeen.set(0); trkCancelled.set(0);
    }
}
