// Stand-in for Minecraft's Difficulty (not the real enum): how hard a world plays.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
