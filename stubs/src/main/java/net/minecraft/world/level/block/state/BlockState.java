// Stand-in for Minecraft's BlockState (not the real class): a block with one set of property values.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<Block, BlockState> definition;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
        this.block = block;
        this.values = values;
        this.definition = definition;
    }

    /** getBlock */
    public Block m_60734_() { return block; }

    /** isAir */
    public boolean m_60795_() { return block.isAir(); }

    /** getValue */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) v;
    }

    /** setValue */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        BlockState state = definition.state(Map.copyOf(next));
        if (state == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        return state;
    }

    /** rotate */
    public BlockState m_60717_(Rotation rotation) { return block.m_6843_(this, rotation); }

    /** use: right-click on this block */
    public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return block.m_6227_(this, level, hit.m_82425_(), player, hand, hit);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(String.valueOf(block));
        if (!values.isEmpty()) {
            s.append('[');
            values.forEach((p, v) -> s.append(s.charAt(s.length() - 1) == '[' ? "" : ",").append(p.m_61708_()).append('=').append(v));
            s.append(']');
        }
        return s.toString();
    }

    /** Sets a property named by text, as /setblock's state syntax does; null if the block has no such property or value. */
    public BlockState withText(String name, String value) {
        for (Property<?> p : values.keySet()) {
            if (!p.m_61708_().equals(name)) continue;
            for (Comparable<?> v : p.m_6908_()) {
                if (v.toString().equals(value)) {
                    Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
                    next.put(p, v);
                    return definition.state(Map.copyOf(next));
                }
            }
        }
        return null;
    }

}
