/*
 * Carries one Citadel state over the network as an immutable record: the compact constructor
 * rejects out-of-range values, empty builds a hidden, paused placeholder, and encode and decode
 * move the eleven fields through the buffer in declaration order. newerThan lets a receiver drop
 * stale copies.
 */
package net.dorvavan.ffbox.common.citadel;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public record CitadelSnapshot(
		UUID id, long sequence, long revision,
		long elapsed, long impact, boolean visible, boolean paused, boolean preview,
		float heading, float elevation, float audioLead) {
	public static final UUID NONE = new UUID(0L, 0L);

	/**
	 * The impact must lie between 30000 and 605000 ms, and elapsed may exceed impact by at most
	 * 30000. Because decoded data also passes through here, a malformed buffer throws
	 * IllegalArgumentException.
	 */
	public CitadelSnapshot {
		if (id == null
				|| sequence < 0L || revision < 0L
				|| elapsed < 0L || impact < CitadelTimeline.AFTER_DURATION
				|| impact > CitadelTimeline.FULL_IMPACT
				|| elapsed > impact + CitadelTimeline.AFTER_DURATION
				|| !Float.isFinite(heading) || !Float.isFinite(elevation) || elevation < 10F
				|| elevation > 80F || !Float.isFinite(audioLead) || audioLead < 0F || audioLead > 15F) {
			throw new IllegalArgumentException("Invalid Citadel snapshot");
		}
	}

	public static CitadelSnapshot empty(long sequence) {
		// Passes validation: impact 605000 with elapsed 0 satisfies every bound.
		return new CitadelSnapshot(NONE, sequence, 0L, 0L, CitadelTimeline.FULL_IMPACT, false, true,
				false, 0F, CitadelTimeline.DEFAULT_ELEVATION, CitadelTimeline.DEFAULT_AUDIO_LEAD);
	}

	/**
	 * Only sequence is compared. An equal sequence gives false, and revision plays no part.
	 */
	public boolean newerThan(CitadelSnapshot previous) {
		return this.sequence > previous.sequence;
	}

	public void encode(FriendlyByteBuf buf) {
		buf.m_130077_(this.id);
		buf.writeLong(this.sequence);
		buf.writeLong(this.revision);
		buf.writeLong(this.elapsed);
		buf.writeLong(this.impact);
		buf.writeBoolean(this.visible);
		buf.writeBoolean(this.paused);
		buf.writeBoolean(this.preview);
		buf.writeFloat(this.heading);
		buf.writeFloat(this.elevation);
		buf.writeFloat(this.audioLead);
	}

	/**
	 * Reads must stay in the same order as encode's writes.
	 */
	public static CitadelSnapshot decode(FriendlyByteBuf buf) {
		return new CitadelSnapshot(buf.m_130259_(), buf.readLong(), buf.readLong(), buf.readLong(), buf.readLong(),
				buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readFloat(),
				buf.readFloat(), buf.readFloat());
	}
}
