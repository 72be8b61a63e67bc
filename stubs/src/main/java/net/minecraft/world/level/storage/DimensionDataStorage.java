// Stand-in for Minecraft's DimensionDataStorage (not the real class): a level's SavedData, read from and written to its data folder.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    /** computeIfAbsent: the loaded data, else read from disk, else made new */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T data = m_164858_(load, name);
        if (data != null) return data;
        T made = create.get();
        cache.put(name, made);
        return made;
    }

    /** get: the loaded data or the file's, or null */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        File file = new File(dataFolder, name + ".dat");
        if (!file.exists()) return null;
        try {
            T data = load.apply(NbtIo.m_128937_(file).m_128469_("data"));
            cache.put(name, data);
            return data;
        } catch (IOException e) {
            throw new IllegalStateException("Error reading saved data " + file, e);
        }
    }

    /** save: writes every dirty data */
    public void m_78151_() {
        cache.forEach((name, data) -> data.m_77757_(new File(dataFolder, name + ".dat")));
    }
}
