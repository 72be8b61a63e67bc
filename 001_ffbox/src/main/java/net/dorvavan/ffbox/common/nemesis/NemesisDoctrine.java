/*
 * Ordered threat postures, each with a hostility flag and a numeric tier from 0 to 5, plus lenient
 * parsing of text names.
 */
package net.dorvavan.ffbox.common.nemesis;

import java.util.Locale;

public enum NemesisDoctrine {
	DORMANT,
	WATCH,
	HUNT,
	LOCKDOWN,
	EXTERMINATE,
	SUPPRESSED,
	PLANETARY_ANNIHILATION;

	/**
	 * DORMANT and SUPPRESSED are the only non-hostile values.
	 */
	public boolean isHostile() {
		return this == WATCH || this == HUNT || this == LOCKDOWN
				|| this == EXTERMINATE || this == PLANETARY_ANNIHILATION;
	}

	public boolean isThreatTier() {
		return this != SUPPRESSED;
	}

	/**
	 * SUPPRESSED shares tier 0 with DORMANT, so tier comparisons treat it as the lowest posture.
	 */
	public int threatTier() {
		return switch (this) {
			case DORMANT, SUPPRESSED -> 0;
			case WATCH -> 1;
			case HUNT -> 2;
			case LOCKDOWN -> 3;
			case EXTERMINATE -> 4;
			case PLANETARY_ANNIHILATION -> 5;
		};
	}

	/**
	 * Input is trimmed, uppercased, and has dashes and spaces turned into underscores. For
	 * example, "planetary-annihilation" and "annihilation" both map to PLANETARY_ANNIHILATION.
	 * Null, blank and unknown text all give DORMANT.
	 */
	public static NemesisDoctrine parse(String raw) {
		if (raw == null || raw.isBlank()) {
			return DORMANT;
		}
		String normalized = raw.trim().toUpperCase(Locale.ROOT)
				.replace('-', '_').replace(' ', '_');
		if (normalized.equals("EXTERMINATION")) {
			normalized = "EXTERMINATE";
		}
		if (normalized.equals("PLANETARY") || normalized.equals("ANNIHILATION")
				|| normalized.equals("PLANETARY_ANNIHILATION")) {
			return PLANETARY_ANNIHILATION;
		}
		for (NemesisDoctrine doctrine : values()) {
			if (doctrine.name().equals(normalized)) {
				return doctrine;
			}
		}
		return DORMANT;
	}
}
