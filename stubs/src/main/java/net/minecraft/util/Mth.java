// Stand-in for Minecraft's Mth (not the real class): small maths helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    /** sin (float) */
    public static float m_14031_(float value) { return (float) Math.sin(value); }

    /** lerp (float): start + delta * (end - start) */
    public static float m_14179_(float delta, float start, float end) { return start + delta * (end - start); }

    /** clamp (float) */
    public static float m_14036_(float value, float min, float max) { return value < min ? min : Math.min(value, max); }

    /** clamp (int) */
    public static int m_14045_(int value, int min, int max) { return value < min ? min : Math.min(value, max); }

}
