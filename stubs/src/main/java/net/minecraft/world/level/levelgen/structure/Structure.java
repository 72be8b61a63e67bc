// Stand-in for Minecraft's Structure (not the real class): a kind of generated structure (the flat levels generate none).
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
