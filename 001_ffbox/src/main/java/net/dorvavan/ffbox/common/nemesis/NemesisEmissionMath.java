/*
 * Maps raw heat, radio and industry readings onto a shared logarithmic scale and merges them into
 * single scores capped at 250.
 */
package net.dorvavan.ffbox.common.nemesis;

public final class NemesisEmissionMath {
	private NemesisEmissionMath() {
	}

	public static float industry(float raw) {
		return scaled(raw, 40.0f, 8.0f, 180.0f);
	}

	public static float thermal(float raw) {
		return scaled(raw, 35.0f, 10.0f, 180.0f);
	}

	public static float rf(float raw) {
		return scaled(raw, 32.0f, 12.0f, 180.0f);
	}

	/**
	 * The strongest channel counts fully and the others add 18 percent. For example, 100, 50 and
	 * 30 give 100 + 80 × 0.18 = 114.4.
	 */
	public static float total(float thermal, float rf, float industry) {
		float dominant = Math.max(thermal, Math.max(rf, industry));
		float secondary = thermal + rf + industry - dominant;
		return clamp(dominant + secondary * 0.18f, 0.0f, 250.0f);
	}

	public static float combineCells(float maximum, float sum) {
		return clamp(maximum + sum * 0.25f, 0.0f, 250.0f);
	}

	/**
	 * Non-positive input gives 0. Growth is scale·ln(1 + raw/knee), so raw equal to knee yields
	 * about 0.69·scale; industry at raw 8 gives roughly 27.7.
	 */
	private static float scaled(float raw, float scale, float knee, float cap) {
		if (raw <= 0.0f) {
			return 0.0f;
		}
		return clamp((float) (scale * Math.log1p(raw / knee)), 0.0f, cap);
	}

	private static float clamp(float value, float minimum, float maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}
}
