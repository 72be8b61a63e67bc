// Stand-in for Minecraft's LevelChunk (not the real class): a 16x16 column of a flat level (stone below y 63, air above) with the blocks and block entities changed in it.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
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
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockPos, BoundTickingBlockEntity<?>> tickers = new LinkedHashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    /** getPos */
    public ChunkPos m_7697_() { return pos; }

    /** getBlockState */
    public BlockState m_8055_(BlockPos at) {
        BlockState state = blocks.get(at);
        if (state != null) return state;
        return (at.m_123342_() < 63 ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_();
    }

    /** getBlockEntity */
    public BlockEntity m_7702_(BlockPos at) { return blockEntities.get(at); }

    /** Sets a state; a block with a block entity gets a new one (and its ticker), others lose theirs. */
    public boolean setBlockState(BlockPos at, BlockState state) {
        BlockState old = m_8055_(at);
        if (old == state) return false;
        blocks.put(at, state);
        BlockEntity gone = blockEntities.remove(at);
        if (gone != null) gone.m_7651_();
        tickers.remove(at);
        if (state.m_60734_() instanceof EntityBlock entityBlock) {
            BlockEntity be = entityBlock.m_142194_(at, state);
            if (be != null) {
                be.m_142339_(level);
                blockEntities.put(at, be);
                @SuppressWarnings("unchecked")
                BlockEntityType<BlockEntity> type = (BlockEntityType<BlockEntity>) be.m_58903_();
                BlockEntityTicker<BlockEntity> ticker = entityBlock.m_142354_(level, state, type);
                if (ticker != null) tickers.put(at, new BoundTickingBlockEntity<>(be, ticker));
            }
        }
        return true;
    }

    /** The block entities of this chunk. */
    public Map<BlockPos, BlockEntity> m_62954_() { return blockEntities; }

    /** Ticks every ticking block entity of this chunk once. */
    public void tickBlockEntities() {
        for (BoundTickingBlockEntity<?> t : new ArrayList<>(tickers.values())) t.tick();
    }

    /** A block entity bound to its ticker; the level ticks it once a tick. */
    class BoundTickingBlockEntity<T extends BlockEntity> {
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
                f_156429_.m_155252_(level, f_156428_.m_58899_(), f_156428_.m_58900_(), f_156428_);
            }
        }
    }

}
