// Stand-in for Minecraft's Clearable (not the real interface): a block entity whose contents can be emptied.
package net.minecraft.world;

public interface Clearable {
    /** clearContent */
    void m_6211_();

    /** tryClear: empties the object if it can be emptied */
    static void m_18908_(Object object) {
        if (object instanceof Clearable clearable) clearable.m_6211_();
    }
}
