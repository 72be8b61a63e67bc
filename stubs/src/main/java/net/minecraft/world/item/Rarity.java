// Stand-in for Minecraft's Rarity (not the real enum): how rare an item is, which colours its name.
package net.minecraft.world.item;

public enum Rarity {
    COMMON, EPIC
}
