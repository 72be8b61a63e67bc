// Stand-in for Minecraft's GameType (not the real enum): the game modes.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    /** getName */
    public String m_46405_() { return name().toLowerCase(java.util.Locale.ROOT); }
}
