// Stand-in for Minecraft's LevelChunk (not the real class): a 16x16 column of a flat level (stone below the level's ground, y 63 unless a data pack says otherwise; air above) with the blocks and block entities changed in it.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.TickingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    /** Per column (x + 16 z), the highest y a block was set at; the flat terrain's top (62) when higher. */
    private final int[] columnTop = new int[256];
    private long inhabitedTime;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        java.util.Arrays.fill(columnTop, 62);
    }

    /** getPos */
    public ChunkPos m_7697_() { return pos; }

    /** getBlockState */
    public BlockState m_8055_(BlockPos at) {
        BlockState state = blocks.get(at);
        if (state != null) return state;
        return (at.m_123342_() < level.ground() ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_();
    }

    /** getBlockEntity */
    public BlockEntity m_7702_(BlockPos at) { return blockEntities.get(at); }

    /**
     * Sets a state. A new state of the same block keeps its block entity; another block's block entity is marked removed
     * (so its ticker is dropped), and a block with a block entity gets a new one (told it is loaded, its ticker handed to
     * the level).
     */
    public boolean setBlockState(BlockPos at, BlockState state) {
        BlockState old = m_8055_(at);
        if (old == state) return false;
        at = at.m_7949_();
        blocks.put(at, state);
        int column = (at.m_123341_() & 15) + 16 * (at.m_123343_() & 15);
        columnTop[column] = Math.max(columnTop[column], at.m_123342_());
        if (old.m_60734_() == state.m_60734_() && blockEntities.containsKey(at)) {
            blockEntities.get(at).m_155250_(state);
            return true;
        }
        BlockEntity gone = blockEntities.remove(at);
        if (gone != null) gone.m_7651_();
        if (state.m_60734_() instanceof EntityBlock entityBlock) {
            BlockEntity be = entityBlock.m_142194_(at, state);
            if (be != null) {
                be.m_142339_(level);
                blockEntities.put(at, be);
                be.onLoad();
                @SuppressWarnings("unchecked")
                BlockEntityType<BlockEntity> type = (BlockEntityType<BlockEntity>) be.m_58903_();
                BlockEntityTicker<BlockEntity> ticker = entityBlock.m_142354_(level, state, type);
                if (ticker != null) level.addBlockEntityTicker(new BoundTickingBlockEntity<>(be, ticker));
            }
        }
        return true;
    }

    /** The highest y of the column at world x, z that may hold a block other than air. */
    public int columnTop(int x, int z) { return columnTop[(x & 15) + 16 * (z & 15)]; }

    /** getInhabitedTime: the ticks players have spent near this chunk */
    public long m_6319_() { return inhabitedTime; }

    /** One more tick with a player near this chunk. */
    public void inhabit() { inhabitedTime++; }

    /** The blocks changed in this chunk (their states in a palette) and its block entities' data, as the game writes a chunk. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        List<BlockState> palette = new ArrayList<>();
        long[] positions = new long[blocks.size()];
        int[] states = new int[blocks.size()];
        int i = 0;
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            if (!palette.contains(e.getValue())) palette.add(e.getValue());
            positions[i] = e.getKey().m_121878_();
            states[i++] = palette.indexOf(e.getValue());
        }
        ListTag paletteTag = new ListTag();
        palette.forEach(state -> paletteTag.add(NbtUtils.m_129202_(state)));
        ListTag entities = new ListTag();
        blockEntities.forEach((at, be) -> {
            CompoundTag data = be.m_187482_();
            data.m_128356_("Pos", at.m_121878_());
            entities.add(data);
        });
        tag.m_128405_("X", pos.f_45578_);
        tag.m_128405_("Z", pos.f_45579_);
        tag.m_128365_("Palette", paletteTag);
        tag.m_128388_("Positions", positions);
        tag.m_128385_("States", states);
        tag.m_128365_("BlockEntities", entities);
        return tag;
    }

    /** Puts back the blocks and block entities save() wrote. */
    public void load(CompoundTag tag) {
        ListTag paletteTag = tag.m_128437_("Palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) palette.add(NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), paletteTag.m_128728_(i)));
        long[] positions = tag.m_128467_("Positions");
        int[] states = tag.m_128465_("States");
        for (int i = 0; i < positions.length; i++) setBlockState(BlockPos.m_122022_(positions[i]), palette.get(states[i]));
        ListTag entities = tag.m_128437_("BlockEntities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            BlockEntity be = blockEntities.get(BlockPos.m_122022_(entities.m_128728_(i).m_128454_("Pos")));
            if (be != null) be.m_142466_(entities.m_128728_(i));
        }
    }

    /** The blocks set in this chunk, by position. */
    public Map<BlockPos, BlockState> changedBlocks() { return blocks; }

    /** The block entities of this chunk. */
    public Map<BlockPos, BlockEntity> m_62954_() { return blockEntities; }

    /** Ticks one entry of a level's ticker list (every entry is a chunk's BoundTickingBlockEntity). */
    public static void tick(TickingBlockEntity entry) {
        ((BoundTickingBlockEntity<?>) entry).tick();
    }

    /** A block entity bound to its ticker; the level ticks it once a tick, with the block's current state. */
    class BoundTickingBlockEntity<T extends BlockEntity> implements TickingBlockEntity {
        /** blockEntity */
        private final T f_156428_;
        /** ticker */
        private final BlockEntityTicker<T> f_156429_;

        BoundTickingBlockEntity(T blockEntity, BlockEntityTicker<T> ticker) {
            this.f_156428_ = blockEntity;
            this.f_156429_ = ticker;
        }

        public void tick() {
            if (!f_156428_.m_58901_()) {
                f_156429_.m_155252_(level, f_156428_.m_58899_(), m_8055_(f_156428_.m_58899_()), f_156428_);
            }
        }

        @Override
        public boolean m_142220_() { return f_156428_.m_58901_(); }
    }

}
