// Stand-in for Minecraft's StatType (not the real class): a family of statistics, one per value (one Stat each).
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> stats = new HashMap<>();

    StatType(String name) {
        this.name = name;
    }

    /** get: the stat for a value, the same object each time */
    public synchronized Stat<T> m_12902_(T value) { return stats.computeIfAbsent(value, v -> new Stat<>(this, v)); }

    /** The type's id. */
    public String name() { return name; }
}
