/*
 * Immutable state of one PRAETOR mission as sent over the network. The compact constructor rejects
 * any out-of-range field, empty() builds a placeholder for when there is no mission, and the
 * derived checks compare elapsed against PraetorTimeline's millisecond marks. encode writes the
 * fields in declaration order and decode reads them back in that order through the constructor, so
 * a malformed buffer fails with IllegalArgumentException instead of yielding a bad snapshot.
 */
package net.dorvavan.ffbox.common.praetor;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public record PraetorSnapshot(UUID id,
                              long sequence,
                              long revision,
                              long elapsed,
                              boolean present,
                              boolean paused,
                              boolean escaped,
                              float heading,
                              float elevation,
                              float capacitor,
                              float heat,
                              int relays,
                              boolean cooling,
                              long dueInMillis,
                              boolean armed) {

    /**
     * Sentinel id for snapshots that carry no mission; the constructor refuses it when present is
     * true.
     */
    public static final UUID NONE = new UUID(0L, 0L);

    public PraetorSnapshot {
        // Allowed ranges are elapsed from -300,000 ms up to RECOVERED, elevation 15 to 80,
        // capacitor and heat 0 to 100, relays 0 to 3, and dueInMillis -1 up to 259,200,000; every
        // float must also be finite, so a NaN heading fails even though heading has no bounds.
        if (id == null || sequence < 0 || revision < 0 || elapsed < -5 * 60_000L
                || elapsed > PraetorTimeline.RECOVERED || !Float.isFinite(heading)
                || !Float.isFinite(elevation) || elevation < 15 || elevation > 80
                || !Float.isFinite(capacitor) || capacitor < 0 || capacitor > 100
                || !Float.isFinite(heat) || heat < 0 || heat > 100
                || relays < 0
                || relays > 3
                || dueInMillis < -1L || dueInMillis > 259_200_000L
                || (present && id.equals(NONE))) {
            throw new IllegalArgumentException("Invalid PRAETOR snapshot");
        }
    }

    public static PraetorSnapshot empty(long sequence) {
        // Every placeholder value lies inside the ranges checked above, and present is false, so
        // NONE is accepted here.
        return new PraetorSnapshot(NONE, sequence, 0L, 0L, false,
                true, false, 0f, 58f, 100f, 0f, 3, true, -1L, false);
    }

    public boolean arrived() {
        return present && elapsed >= 0;
    }

    public boolean weaponsOnline() {
        // With elapsed 10,000, 2 relays, capacitor 50 and heat 30 this is true; at elapsed 50,000
        // it stays false until RECOVERED. A capacitor below 20 on its own makes both this and
        // coreExposed false.
        return arrived()
                && ((elapsed >= 8_000L
                && elapsed < PraetorTimeline.EMP_HIT)
                || elapsed >= PraetorTimeline.RECOVERED)
                && relays > 0
                && capacitor >= 20f && heat < 80f;
    }

    public boolean coreExposed() {
        return arrived() && ((elapsed >= PraetorTimeline.EMP_HIT
                && elapsed < PraetorTimeline.RECOVERED)
                || relays == 0 || heat >= 80f);
    }

    public long recoveryMillis() {
        // Counts down only after EMP_HIT: elapsed 60,000 gives 48,000, anything before EMP_HIT
        // gives 0, and from RECOVERED on the max clamps it to 0.
        if (!present || elapsed < PraetorTimeline.EMP_HIT) {
            return 0L;
        }
        return Math.max(0L, PraetorTimeline.RECOVERED - elapsed);
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130077_(id);
        buffer.m_130103_(sequence);
        buffer.m_130103_(revision);
        buffer.m_130103_(elapsed);
        buffer.writeBoolean(present);
        buffer.writeBoolean(paused);
        buffer.writeBoolean(escaped);
        buffer.writeFloat(heading);
        buffer.writeFloat(elevation);
        buffer.writeFloat(capacitor);
        buffer.writeFloat(heat);
        buffer.m_130130_(relays);
        buffer.writeBoolean(cooling);
        buffer.writeLong(dueInMillis);
        buffer.writeBoolean(armed);
    }

    public static PraetorSnapshot decode(FriendlyByteBuf buffer) {
        return new PraetorSnapshot(buffer.m_130259_(),
                buffer.m_130258_(), buffer.m_130258_(), buffer.m_130258_(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                buffer.readFloat(), buffer.m_130242_(), buffer.readBoolean(),
                buffer.readLong(), buffer.readBoolean());
    }
}
