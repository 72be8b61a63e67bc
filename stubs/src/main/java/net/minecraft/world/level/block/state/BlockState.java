// Stand-in for Minecraft's BlockState (not the real class): a block with one set of property values.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    /** The context shapes are asked in when no entity asks. */
    private static final CollisionContext NO_ENTITY = new CollisionContext() {};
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

    /** is: whether this is a state of the block */
    public boolean m_60713_(Block other) { return block == other; }

    /** is: whether the block is in the tag */
    public boolean m_204336_(TagKey<Block> tag) { return tag.contains(BuiltInRegistries.f_256975_.m_7981_(block)); }

    /** isAir */
    public boolean m_60795_() { return block.isAir(); }

    /** hasBlockEntity */
    public boolean m_155947_() { return block instanceof EntityBlock; }

    /** canBeReplaced: whether placing a block puts it in this one's place */
    public boolean m_247087_() { return block.properties.replaceable; }

    /** getFluidState */
    public FluidState m_60819_() { return block.fluidState(this); }

    /** getDestroySpeed: the time the block takes to break (-1 never) */
    public float m_60800_(BlockGetter level, BlockPos pos) { return block.properties.destroyTime; }

    /** getCollisionShape: the block's shape, or nothing for a block that does not collide */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return block.properties.hasCollision ? block.m_5940_(this, level, pos, NO_ENTITY) : Shapes.m_83040_();
    }

    /** isCollisionShapeFullBlock */
    public boolean m_60838_(BlockGetter level, BlockPos pos) { return Block.m_49916_(m_60812_(level, pos)); }

    /** canSurvive */
    public boolean m_60710_(BlockGetter level, BlockPos pos) { return block.canSurvive(this, level, pos); }

    /** getProperties */
    public Collection<Property<?>> m_61147_() { return values.keySet(); }

    /** hasProperty */
    public boolean m_61138_(Property<?> property) { return values.containsKey(property); }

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

    /** mirror */
    public BlockState m_60715_(Mirror mirror) { return block.m_6943_(this, mirror); }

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
