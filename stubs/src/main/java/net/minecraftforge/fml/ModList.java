// Stand-in for Forge's ModList (not the real class): the ids of the mods loaded in this game.
package net.minecraftforge.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> ids = new LinkedHashSet<>();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return ids.contains(modId); }

    /** The host adds every mod it found before it constructs any, as Forge does. */
    public void add(String modId) { ids.add(modId); }
}
