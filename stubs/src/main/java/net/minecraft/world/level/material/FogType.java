// Stand-in for Minecraft's FogType (not the real enum): what the camera is inside of, for fog.
package net.minecraft.world.level.material;

public enum FogType {
    NONE
}
