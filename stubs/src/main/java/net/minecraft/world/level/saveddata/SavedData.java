// Stand-in for Minecraft's SavedData (not the real class): world data that is written to data/<name>.dat when dirty.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    /** save: writes the data into the tag */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    /** setDirty */
    public void m_77762_() { m_77760_(true); }

    /** setDirty(boolean) */
    public void m_77760_(boolean value) { dirty = value; }

    /** save to a file, as {data: ..., DataVersion: 3465}, when dirty */
    public void m_77757_(File file) {
        if (!dirty) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        root.m_128405_("DataVersion", 3465);
        try {
            file.getParentFile().mkdirs();
            NbtIo.m_128944_(root, file);
        } catch (IOException e) {
            throw new IllegalStateException("Could not save data " + file, e);
        }
        m_77760_(false);
    }
}
