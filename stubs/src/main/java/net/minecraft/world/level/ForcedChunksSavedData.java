// Stand-in for Minecraft's ForcedChunksSavedData (not the real class): a level's force-loaded chunks, saved as data/chunks.dat.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class ForcedChunksSavedData extends SavedData {
    private final LongSet chunks = new LongOpenHashSet();

    /** Reads the saved chunks. */
    public static ForcedChunksSavedData load(CompoundTag tag) {
        ForcedChunksSavedData data = new ForcedChunksSavedData();
        for (long key : tag.m_128467_("Forced")) data.chunks.add(key);
        return data;
    }

    /** The packed positions of the forced chunks. */
    public LongSet chunks() { return chunks; }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128388_("Forced", chunks.toLongArray());
        return tag;
    }
}
