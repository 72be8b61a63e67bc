// Stand-in for Minecraft's Camera (not the real class): where the client looks from, and which way.
package net.minecraft.client;

import org.joml.Quaternionf;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private final Quaternionf rotation = new Quaternionf();

    /** getPosition */
    public Vec3 m_90583_() { return position; }

    /** getPosition, by its plain name */
    public Vec3 getPosition() { return position; }

    /** rotation: the turn from the camera's own axes (looking along -Z) to the world's */
    public Quaternionf m_253121_() { return rotation; }

    /** getFluidInCamera: the client's level holds no blocks here, so the camera is never in a fluid */
    public FogType m_167685_() { return FogType.NONE; }

    /** getFluidInCamera, by its plain name */
    public FogType getFluidInCamera() { return m_167685_(); }

    /** setPosition */
    public void m_90584_(Vec3 pos) { position = pos; }

    /** setRotation: yaw and pitch in degrees, as the entity's */
    public void m_90572_(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ(-yRot * ((float) Math.PI / 180F), xRot * ((float) Math.PI / 180F), 0.0F);
    }

    /** getYRot */
    public float m_90590_() { return yRot; }

    /** getXRot */
    public float m_90589_() { return xRot; }
}
