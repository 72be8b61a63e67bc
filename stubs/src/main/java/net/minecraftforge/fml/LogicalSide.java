// Stand-in for Forge's LogicalSide (not the real enum): the client or the server half of a game.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isClient() { return this == CLIENT; }
}
