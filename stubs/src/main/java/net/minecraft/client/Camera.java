// Stand-in for Minecraft's Camera (not the real class): where the client looks from.
package net.minecraft.client;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.f_82478_;

    /** getPosition */
    public Vec3 m_90583_() { return position; }

    /** getPosition, by its plain name */
    public Vec3 getPosition() { return position; }

    /** getFluidInCamera: the client's level holds no blocks here, so the camera is never in a fluid */
    public FogType m_167685_() { return FogType.NONE; }

    /** getFluidInCamera, by its plain name */
    public FogType getFluidInCamera() { return m_167685_(); }

    /** setPosition */
    public void m_90584_(Vec3 pos) { position = pos; }
}
