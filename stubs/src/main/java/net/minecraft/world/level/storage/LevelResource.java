// Stand-in for Minecraft's LevelResource (not the real class): a file or folder inside the world folder.
package net.minecraft.world.level.storage;

public class LevelResource {
    /** ROOT: the world folder itself */
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    /** getId: the path inside the world folder */
    public String m_78187_() { return id; }
}
