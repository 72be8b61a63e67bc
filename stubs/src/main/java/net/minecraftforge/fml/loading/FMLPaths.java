// Stand-in for Forge's FMLPaths (not the real enum): the game folder (the launcher's run folder) and the folders in it.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDir = Path.of("run");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() { return gameDir.resolve(relative); }

    /** The host sets the game folder it runs in before it loads the mods. */
    public static void setGameDir(Path dir) { gameDir = dir.toAbsolutePath().normalize(); }
}
