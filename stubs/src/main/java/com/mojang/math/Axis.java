// Stand-in for Mojang's Axis (not the real interface): rotations about a unit axis, computed with JOML.
package com.mojang.math;

import org.joml.Quaternionf;

public final class Axis {
    /** XP: the positive X axis */
    public static final Axis f_252529_ = new Axis(1.0F, 0.0F, 0.0F);
    /** YP: the positive Y axis */
    public static final Axis f_252436_ = new Axis(0.0F, 1.0F, 0.0F);
    /** ZP: the positive Z axis */
    public static final Axis f_252403_ = new Axis(0.0F, 0.0F, 1.0F);

    private final float x;
    private final float y;
    private final float z;

    private Axis(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** rotationDegrees */
    public Quaternionf m_252977_(float degrees) {
        return new Quaternionf().rotationAxis((float) Math.toRadians(degrees), x, y, z);
    }
}
