package net.dorvavan.ffbox.common.citadel;

public final class CitadelTimeline {
	public static final long DETECTION_DELAY = 5000L;
	public static final long FULL_COUNTDOWN = 600000L;
	/**
	 * 605000 ms, the full countdown plus the detection delay.
	 */
	public static final long FULL_IMPACT = FULL_COUNTDOWN + DETECTION_DELAY;

	public static final long AUDIO_DURATION = 16104L;
	public static final long AFTER_DURATION = 30000L;
	public static final float DEFAULT_AUDIO_LEAD = 2.7333333F;
	public static final float DEFAULT_ELEVATION = 58F;

	public static final long SCORE_DURATION = 58368L;
	public static final long SCORE_PREROLL = 42264L;

	/** Three days in milliseconds. */
	public static final long REPLACEMENT_DELAY = 3L * 24L * 60L * 60L * 1000L;

	public static final int ARRIVAL_PINGS = 3;
	public static final int PING_INTERVAL = 1_000;
	public static final int PING_DURATION = 4_800;

	public enum Phase {
		DETECTION, ARRIVAL, APPROACH, CONTACT, AFTERMATH, ORBIT
	}

	private CitadelTimeline() {}

	public static Phase phase(double elapsed, long impact) {
		return phase(elapsed, impact, DEFAULT_AUDIO_LEAD);
	}

	public static Phase phase(double elapsed, long impact, float audioLead) {
		// With impact 605000, ARRIVAL starts at 575000 and APPROACH at 595000. CONTACT runs from
		// 605000 until beamEnd, and AFTERMATH until 635000.
		if (elapsed < impact - AFTER_DURATION)
			return Phase.DETECTION;
		if (elapsed < impact - 10_000L)
			return Phase.ARRIVAL;
		if (elapsed < impact)
			return Phase.APPROACH;
		if (elapsed < beamEnd(impact, audioLead))
			return Phase.CONTACT;
		if (elapsed < impact + AFTER_DURATION)
			return Phase.AFTERMATH;
		return Phase.ORBIT;
	}

	/** Smoothstep of value between start and end, clamped to [0, 1]. */
	public static double smooth(double start, double end, double value) {
		// Start must differ from end; equal bounds divide by zero.
		double x = Math.max(0D, Math.min(1D, (value - start) / (end - start)));
		return x * x * (3D - 2D * x);
	}

	/** Beam visibility: full from impact until beamEnd, then a short fade. */
	public static double beam(double elapsed, long impact) {
		return beam(elapsed, impact, DEFAULT_AUDIO_LEAD);
	}

	/**
	 * A larger audio lead ends the beam earlier. With impact 605000 and the default lead, the end
	 * is 605000 - 2733.33 + 16104 = 618370.67.
	 */
	public static double beamEnd(long impact, float audioLead) {
		return impact - audioLead * 1_000D + AUDIO_DURATION;
	}

	public static double scoreStart(long impact, float audioLead) {
		// The score is placed so that it ends together with the beam.
		return beamEnd(impact, audioLead) - SCORE_DURATION;
	}

	/** One-second flash starting 42 seconds before impact. */
	public static double starburst(double elapsed, long impact) {
		double age = elapsed - (impact - 42_000L);
		// Returns zero before elapsed 0 and outside the one-second window. The flash rises over 70
		// ms and fades from 650 ms.
		if (elapsed < 0D || age < 0D || age >= 1_000D)
			return 0D;
		return smooth(0D, 70D, age) * (1D - smooth(650D, 1_000D, age));
	}

	public static long arrivalPingAt(int index, long impact) {
		if (index < 0 || index >= ARRIVAL_PINGS)
			throw new IllegalArgumentException("Unknown arrival ping");
		// Pings start at cue 1, one second apart: impact - 30000, - 29000 and - 28000.
		return cueAt(1, impact) + index * (long) PING_INTERVAL;
	}

	public static double shieldEnd(long impact, float audioLead) {
		// Halfway between impact and the end of the beam.
		return impact + (beamEnd(impact, audioLead) - impact) * 0.50D;
	}

	/** Barrier envelope: fades in at cue 1, collapses over the last part before shieldEnd. */
	public static double shieldStrength(double elapsed, long impact, float audioLead) {
		double end = shieldEnd(impact, audioLead);
		// The collapse starts 72% of the way from impact to shieldEnd.
		double collapseStart = impact + (end - impact) * 0.72D;
		return smooth(cueAt(1, impact), cueAt(1, impact) + 800L, elapsed) * (1D - smooth(collapseStart, end, elapsed));
	}
	public static double beam(double elapsed, long impact, float audioLead) {
		double end = beamEnd(impact, audioLead);
		if (elapsed < impact) {
			return 0D;
		}
		// Already 1 at exactly impact, then drops over 900 ms after beamEnd.
		return elapsed < end ? 1D : 1D - smooth(end, end + 900D, elapsed);
	}

	/** Linear approach progress from detection until impact. */
	public static double approach(double elapsed, long impact) {
		// Snapshot validation keeps impact at or above AFTER_DURATION, so the divisor stays
		// positive.
		return Math.max(0D, Math.min(1D, (elapsed - DETECTION_DELAY) / (impact - DETECTION_DELAY)));
	}

	public static boolean countdownVisible(double elapsed, long impact) {
		return elapsed >= DETECTION_DELAY && elapsed < impact;
	}

	/** Red intensity: builds up towards impact, then fades out after the beam. */
	public static double red(double elapsed, long impact) {
		return red(elapsed, impact, DEFAULT_AUDIO_LEAD);
	}

	public static double red(double elapsed, long impact, float audioLead) {
		// Rises from 0.08 at elapsed 0 to 0.83 at impact.
		double buildup = 0.08D + 0.75D * smooth(0D, impact, elapsed);
		return elapsed < impact ? buildup : (0.88D + 0.12D * beam(elapsed, impact, audioLead))
				* (1D - smooth(beamEnd(impact, audioLead), impact + AFTER_DURATION, elapsed));
	}

	/** Deflection ramps up shortly after impact and peaks within a second. */
	public static double deflection(double elapsed, long impact) {
		return smooth(impact + 120L, impact + 950L, elapsed);
	}

	/** Alert cue times, derived from the impact time. */
	public static long cueAt(int cue, long impact) {
		return cueAt(cue, impact, DEFAULT_AUDIO_LEAD);
	}

	public static long cueAt(int cue, long impact, float audioLead) {
		return switch (cue) {
			case 0 -> 0L;
			case 1 -> impact - AFTER_DURATION;
			case 2 -> impact - 15_000L;
			case 3 -> impact - 6_000L;
			// The last two cues follow the end of the beam.
			case 4 -> (long) Math.ceil(beamEnd(impact, audioLead)) + 1_500L;
			case 5 -> (long) Math.ceil(beamEnd(impact, audioLead)) + 8_000L;
			default -> throw new IllegalArgumentException("Unknown cue");
		};
	}

	public static int cuesBefore(long elapsed, long impact) {
		return cuesBefore(elapsed, impact, DEFAULT_AUDIO_LEAD);
	}

	public static int cuesBefore(long elapsed, long impact, float audioLead) {
		// Bit i is set once cue i is due, so bit 0 is set for any elapsed of 0 or more.
		int mask = 0;
		for (int i = 0; i < 6; i++)
			if (cueAt(i, impact, audioLead) <= elapsed)
				mask |= 1 << i;
		return mask;
	}
}
