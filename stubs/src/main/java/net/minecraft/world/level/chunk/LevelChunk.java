// Stand-in for Minecraft's LevelChunk (not the real class): a 16x16 column of a flat level (stone below the level's ground, y 63 unless a data pack says otherwise; air above) with the blocks and block entities changed in it.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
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
