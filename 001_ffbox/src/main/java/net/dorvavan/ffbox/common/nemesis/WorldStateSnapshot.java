/*
 * Holds every value the panel shows as one immutable record: sector attention, doctrine state and
 * forecast, planetary phase timing, orbital awakening, the Titan Red countdown, two mod flags and
 * the environment result. encode writes each component to a network buffer, and decode reads the
 * components back in exactly the same order with the matching reader. Whenever a component is
 * added, removed or reordered, the record header, encode, decode and BLANK must all change
 * together.
 */
package net.dorvavan.ffbox.common.nemesis;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Everything the panel shows, in one immutable record. The server builds one
 * per refresh and it is carried to the client via {@link #encode} and
 * {@link #decode}.
 *
 * <p>Environment: sheltered is a bounded overhead column scan; skyExposed is
 * the vanilla sky check.
 */
public record WorldStateSnapshot(
        /* Sector attention columns. */
        float heat, float thermalHeat, float rfHeat, float industryHeat, float heatTrend,
        float personalSignature, float wanted, float anger, float certainty, float jammerExposure,
        int searches, int escapes, int kills, int groupCount,
        boolean doomed, boolean combatant, boolean forcedCombatant, boolean doctrineOverride,
        /* Server-evaluated doctrine. */
        int doctrineOrdinal, int doctrineTier, boolean doctrineHostile,
        int nextDoctrineOrdinal, float escalationProgress, int escalationReasonOrdinal, boolean escalationBlocked,
        int recoveryDoctrineOrdinal, float recoveryProgress, int recoveryReasonOrdinal, boolean recoveryReady,
        long recoverySeconds,
        /* Planetary overwatch. */
        boolean planetaryActive, int planetaryPhaseOrdinal, long planetarySecondsLeft,
        /* Nemesis orbital-platform awakening: done flag and fraction elapsed. */
        boolean awakened, float awakeningFraction,
        /* Titan Red hive countdown, in real seconds. */
        long titanSecondsLeft, long titanTotalSeconds,
        /* Warium Apocalypse mode active. */
        boolean apocalypse,
        /* Spore Front: the threat is stirring. */
        boolean sporeStirring,
        /* Environment. */
        boolean sheltered, boolean skyExposed) {

    /**
     * Used when there is no player. Group count 1 matches the reader's fallback clamp, and the -1
     * Titan values mark that there is no countdown. Recovery progress 1 with recoveryReady true
     * mirrors the reader's default forecast, and skyExposed is true with sheltered false.
     */
    public static final WorldStateSnapshot BLANK = new WorldStateSnapshot(
            0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F, 0F,
            0, 0, 0, 1, false, false, false, false,
            0, 0, false,
            1,
            0F, 0, false,
            0,
            1F, 0, true,
            0L, false, 0, 0L, false, 0F, -1L, -1L, false, false, false, true);

    /**
     * Each int is written with m_130130_ and read back with m_130242_. recoverySeconds and
     * planetarySecondsLeft use m_130103_, paired with m_130258_. The Titan values use the fixed
     * writeLong, so decode must use readLong at the same spot.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeFloat(heat); buf.writeFloat(thermalHeat); buf.writeFloat(rfHeat); buf.writeFloat(industryHeat);
        buf.writeFloat(heatTrend); buf.writeFloat(personalSignature);
        buf.writeFloat(wanted); buf.writeFloat(anger); buf.writeFloat(certainty); buf.writeFloat(jammerExposure);
        buf.m_130130_(searches); buf.m_130130_(escapes);
        buf.m_130130_(kills); buf.m_130130_(groupCount);
        buf.writeBoolean(doomed); buf.writeBoolean(combatant);
        buf.writeBoolean(forcedCombatant); buf.writeBoolean(doctrineOverride);
        buf.m_130130_(doctrineOrdinal); buf.m_130130_(doctrineTier); buf.writeBoolean(doctrineHostile);
        buf.m_130130_(nextDoctrineOrdinal); buf.writeFloat(escalationProgress);
        buf.m_130130_(escalationReasonOrdinal); buf.writeBoolean(escalationBlocked);
        buf.m_130130_(recoveryDoctrineOrdinal); buf.writeFloat(recoveryProgress);
        buf.m_130130_(recoveryReasonOrdinal); buf.writeBoolean(recoveryReady);
        buf.m_130103_(recoverySeconds);
        buf.writeBoolean(planetaryActive); buf.m_130130_(planetaryPhaseOrdinal); buf.m_130103_(planetarySecondsLeft);
        buf.writeBoolean(awakened); buf.writeFloat(awakeningFraction);
        // Written as plain longs, so the -1 sentinel for an absent countdown is carried unchanged
        // and decoded by readLong.
        buf.writeLong(titanSecondsLeft); buf.writeLong(titanTotalSeconds);
        buf.writeBoolean(apocalypse); buf.writeBoolean(sporeStirring);
        buf.writeBoolean(sheltered); buf.writeBoolean(skyExposed);
    }

    /**
     * Java evaluates the constructor arguments left to right, so each read lands in the component
     * at the same position as its write. A single mismatch in type or order shifts every later
     * field and gives wrong values.
     */
    public static WorldStateSnapshot decode(FriendlyByteBuf buf) {
        return new WorldStateSnapshot(
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(),
                buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean(),
                buf.m_130242_(), buf.m_130242_(), buf.readBoolean(),
                buf.m_130242_(), buf.readFloat(), buf.m_130242_(), buf.readBoolean(),
                buf.m_130242_(), buf.readFloat(), buf.m_130242_(), buf.readBoolean(),
                buf.m_130258_(),
                buf.readBoolean(), buf.m_130242_(), buf.m_130258_(),
                buf.readBoolean(), buf.readFloat(), buf.readLong(), buf.readLong(),
                buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean());
    }
}
