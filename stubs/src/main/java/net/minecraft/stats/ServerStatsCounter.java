// Stand-in for Minecraft's ServerStatsCounter (not the real class): a player's statistics, saved with the player.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

public class ServerStatsCounter {
    private final Map<String, Integer> values = new HashMap<>();

    /** getValue */
    public int m_13015_(Stat<?> stat) { return values.getOrDefault(stat.name(), 0); }

    /** Adds to a stat. */
    public void increment(Stat<?> stat, int amount) { values.merge(stat.name(), amount, Integer::sum); }

    /** The stats as a tag, one int per stat name. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        values.forEach(tag::m_128405_);
        return tag;
    }

    /** Reads the stats back from save(). */
    public void load(CompoundTag tag) {
        values.clear();
        for (String name : tag.m_128431_()) values.put(name, tag.m_128451_(name));
    }
}
