// Stand-in for Minecraft's Mth (not the real class): small maths helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /** sin (float) */
    public static float m_14031_(float value) { return (float) Math.sin(value); }

    /** lerp (float): start + delta * (end - start) */
    public static float m_14179_(float delta, float start, float end) { return start + delta * (end - start); }

    /** lerp (double): start + delta * (end - start) */
    public static double m_14139_(double delta, double start, double end) { return start + delta * (end - start); }

    /** clamp (float) */
    public static float m_14036_(float value, float min, float max) { return value < min ? min : Math.min(value, max); }

    /** clamp (int) */
    public static int m_14045_(int value, int min, int max) { return value < min ? min : Math.min(value, max); }

    /** clamp (double) */
    public static double m_14008_(double value, double min, double max) { return value < min ? min : Math.min(value, max); }

    /** frac (double): the part above the floor, 0 <= result < 1 */
    public static double m_14185_(double value) { return value - Math.floor(value); }

    /** floor (double) to int */
    public static int m_14107_(double value) { return (int) Math.floor(value); }

    /** clampedMap: value mapped from [fromMin, fromMax] onto [toMin, toMax], held inside the target range */
    public static double m_144851_(double value, double fromMin, double fromMax, double toMin, double toMax) {
        double t = m_14008_((value - fromMin) / (fromMax - fromMin), 0.0, 1.0);
        return m_14139_(t, toMin, toMax);
    }
}
