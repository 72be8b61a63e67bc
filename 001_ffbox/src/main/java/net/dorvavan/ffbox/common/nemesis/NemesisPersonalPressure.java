/*
 * Tracks per-player nemesis pressure inside the player's persistent data tag: four gauges held in
 * 0..100 (signature, anger, certainty, jammer), three counters and the last reason, all under keys
 * sharing one prefix. Every entry point first runs initialize, which rebuilds the set when the
 * stored version differs from SCHEMA_VERSION, and all but increment then run decay, which shrinks
 * the gauges for the time since the last update before anything is read or added. snapshot reads
 * the decayed values, while the record methods bump a counter and then add fixed amounts through
 * add.
 */
package net.dorvavan.ffbox.common.nemesis;

import net.dorvavan.ffbox.common.compat.DoomedCompat;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class NemesisPersonalPressure {
    public static final int SCHEMA_VERSION = 1;
    public static final float DOOMED_SIGNATURE_FLOOR = 30f;

    private static final String PREFIX = "ffbox_nemesis_personal_";
    private static final String VERSION = PREFIX + "version";
    private static final String SIGNATURE = PREFIX + "signature";
    private static final String ANGER = PREFIX + "anger";
    private static final String CERTAINTY = PREFIX + "certainty";
    private static final String JAMMER = PREFIX + "jammer";
    private static final String SEARCHES = PREFIX + "searches";
    private static final String ESCAPES = PREFIX + "escapes";
    private static final String KILLS = PREFIX + "kills";
    private static final String LAST_UPDATE = PREFIX + "last_update";
    private static final String LAST_REASON = PREFIX + "last_reason";
    private static final float SIGNATURE_DECAY_PER_SECOND = 0.9988f;
    private static final float ANGER_DECAY_PER_SECOND = 0.9993f;
    private static final float CERTAINTY_DECAY_PER_SECOND = 0.9995f;
    private static final float JAMMER_DECAY_PER_SECOND = 0.9988f;

    /**
     * Reasons are stored by ordinal, so inserting or reordering constants changes how already
     * saved values read back; byOrdinal maps any out-of-range number to NONE.
     */
    public enum Reason { NONE, DOOMED, MACHINE, COMBAT, SEARCH, ESCAPE, JAMMER, OPERATOR;
        public static Reason byOrdinal(int ordinal) {
            Reason[] values = values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : NONE;
        }
    }

    public record Snapshot(
            float signature,
            float anger,
            float certainty,
            float jammer,
            int searches,
            int escapes,
            int kills,
            boolean doomed,
            Reason lastReason
    ) {}

    private NemesisPersonalPressure() {}

    /**
     * Also writes to the tag, since it initialises and decays before reading. While DoomedCompat
     * reports the player active, 30 is added to signature for the snapshot only and never stored;
     * a stored 80 then reads as 110, clamped to 100.
     */
    public static Snapshot snapshot(ServerPlayer player, long now) {
        CompoundTag tag = player.getPersistentData();
        initialize(tag, now);
        decay(tag, now);
        boolean doomed = DoomedCompat.isActive(player);
        float floor = doomed ? DOOMED_SIGNATURE_FLOOR : 0f;
        return new Snapshot(
                clamp(floor + tag.m_128457_(SIGNATURE), 0f, 100f),
                clamp(tag.m_128457_(ANGER), 0f, 100f),
                clamp(tag.m_128457_(CERTAINTY), 0f, 100f),
                clamp(tag.m_128457_(JAMMER), 0f, 100f),
                Math.max(0, tag.m_128451_(SEARCHES)),
                Math.max(0, tag.m_128451_(ESCAPES)),
                Math.max(0, tag.m_128451_(KILLS)),
                doomed,
                Reason.byOrdinal(tag.m_128451_(LAST_REASON)));
    }

    /**
     * Decays before adding, so the new amounts are never shrunk for time that passed before they
     * arrived; each gauge is clamped to 0..100 after the addition.
     */
    public static void add(ServerPlayer player, float signature, float anger,
                           float certainty, Reason reason) {
        if (player == null) return;
        long now = player.m_284548_().m_46467_();
        CompoundTag tag = player.getPersistentData();
        initialize(tag, now);
        decay(tag, now);
        tag.m_128350_(SIGNATURE, clamp(tag.m_128457_(SIGNATURE) + signature, 0f, 100f));
        tag.m_128350_(ANGER, clamp(tag.m_128457_(ANGER) + anger, 0f, 100f));
        tag.m_128350_(CERTAINTY, clamp(tag.m_128457_(CERTAINTY) + certainty, 0f, 100f));
        tag.m_128405_(LAST_REASON, reason.ordinal());
    }

    public static void addJammer(ServerPlayer player, float amount) {
        if (player == null || amount <= 0f) return;
        long now = player.m_284548_().m_46467_();
        CompoundTag tag = player.getPersistentData();
        initialize(tag, now);
        decay(tag, now);
        tag.m_128350_(JAMMER, clamp(tag.m_128457_(JAMMER) + amount, 0f, 100f));
        // The jammer also raises signature by 30% of the amount; adding 10 gives jammer +10 and
        // signature +3.
        tag.m_128350_(SIGNATURE, clamp(tag.m_128457_(SIGNATURE) + amount * 0.30f, 0f, 100f));
        tag.m_128405_(LAST_REASON, Reason.JAMMER.ordinal());
    }

    /**
     * An interdiction adds signature 4, anger 1.5 and certainty 5, an ordinary search 1.5, 0 and
     * 2; the counter is bumped before add runs its decay.
     */
    public static void recordSearch(ServerPlayer player, boolean interdiction) {
        increment(player, SEARCHES);
        add(player, interdiction ? 4f : 1.5f, interdiction ? 1.5f : 0f,
                interdiction ? 5f : 2f, Reason.SEARCH);
    }

    public static void recordEscape(ServerPlayer player, boolean fromLock) {
        increment(player, ESCAPES);
        add(player, fromLock ? 8f : 4f, fromLock ? 3f : 1f,
                fromLock ? 5f : 2.5f, Reason.ESCAPE);
    }

    public static void recordKill(ServerPlayer player) {
        increment(player, KILLS);
        add(player, 3f, 1.5f, 3f, Reason.COMBAT);
    }

    private static void increment(ServerPlayer player, String key) {
        if (player == null) return;
        CompoundTag tag = player.getPersistentData();
        initialize(tag, player.m_284548_().m_46467_());
        tag.m_128405_(key, Math.max(0, tag.m_128451_(key)) + 1);
    }

    /**
     * A version mismatch, including a tag that has never been initialised, resets every gauge and
     * counter to zero and sets the update time to now, so no decay applies on the first read.
     */
    private static void initialize(CompoundTag tag, long now) {
        if (tag.m_128451_(VERSION) == SCHEMA_VERSION)
            return;
        // Carry over the kill count stored under the older key
        int legacyKills = Math.max(0, tag.m_128451_("ffbox_nemesis_warium_kills"));
        tag.m_128405_(VERSION, SCHEMA_VERSION);
        tag.m_128356_(LAST_UPDATE, now);
        tag.m_128350_(SIGNATURE, 0f);
        tag.m_128350_(ANGER, 0f);
        tag.m_128350_(CERTAINTY, 0f);
        tag.m_128350_(JAMMER, 0f);
        tag.m_128405_(SEARCHES, 0);
        tag.m_128405_(ESCAPES, 0);
        // The kill counter is the only value carried into the new layout.
        tag.m_128405_(KILLS, legacyKills);
        tag.m_128405_(LAST_REASON, Reason.NONE.ordinal());
    }

    /**
     * Decay is exponential per second of game time. A signature of 50 left for 100 seconds becomes
     * about 50 × 0.9988^100 ≈ 44.3; certainty of 100 after an hour (3,600 s at 0.9995) falls to
     * about 16.5.
     */
    private static void decay(CompoundTag tag, long now) {
        long previous = tag.m_128454_(LAST_UPDATE);
        // If game time went backwards, only the reference point is reset and no decay is applied.
        if (now < previous) {
            tag.m_128356_(LAST_UPDATE, now);
            return;
        }
        long elapsedTicks = now - previous;
        // Gaps under one second leave LAST_UPDATE untouched, so short gaps add up until a whole
        // second has passed and then decay together.
        if (elapsedTicks < 20L)
            return;
        // Elapsed time is capped at one day
        double seconds = Math.min(86_400.0D, elapsedTicks / 20.0D);
        tag.m_128350_(SIGNATURE, decayValue(tag.m_128457_(SIGNATURE), SIGNATURE_DECAY_PER_SECOND, seconds));
        tag.m_128350_(ANGER, decayValue(tag.m_128457_(ANGER), ANGER_DECAY_PER_SECOND, seconds));
        tag.m_128350_(CERTAINTY, decayValue(tag.m_128457_(CERTAINTY), CERTAINTY_DECAY_PER_SECOND, seconds));
        tag.m_128350_(JAMMER, decayValue(tag.m_128457_(JAMMER), JAMMER_DECAY_PER_SECOND, seconds));
        tag.m_128356_(LAST_UPDATE, now);
    }

    /**
     * Results below 0.01 snap to exactly 0, so the gauges reach zero instead of shrinking forever.
     */
    private static float decayValue(float value, float factor, double seconds) {
        float result = (float) (value * Math.pow(factor, seconds));
        return result < 0.01f ? 0f : result;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
