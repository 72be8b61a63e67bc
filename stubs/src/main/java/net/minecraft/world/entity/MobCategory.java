// Stand-in for Minecraft's MobCategory (not the real enum): the spawn category an entity type belongs to.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER, MISC
}
