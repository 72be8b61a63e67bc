// Stand-in for Minecraft's Biome (not the real class): the kind of land a column lies in; the flat levels have one, plains, with no settings the mods read.
package net.minecraft.world.level.biome;

public class Biome {
}
