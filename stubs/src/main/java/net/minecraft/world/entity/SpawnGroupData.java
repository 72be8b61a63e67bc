// Stand-in for Minecraft's SpawnGroupData (not the real interface): data shared by the mobs of one spawn group.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
