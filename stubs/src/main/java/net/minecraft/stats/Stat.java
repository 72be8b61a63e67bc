// Stand-in for Minecraft's Stat (not the real class): one statistic, a value of a stat type.
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    /** The name the stat is saved under, e.g. minecraft:custom/minecraft:deaths. */
    public String name() { return type.name() + "/" + value; }

    @Override
    public String toString() { return name(); }
}
