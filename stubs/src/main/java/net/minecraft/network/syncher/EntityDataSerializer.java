// Stand-in for Minecraft's EntityDataSerializer (not the real interface): the kind of value a synched entity data slot holds.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
