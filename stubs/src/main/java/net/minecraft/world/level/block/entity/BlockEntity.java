// Stand-in for Minecraft's BlockEntity (not the real class): the extra data of a block at a position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    /** worldPosition */
    protected final BlockPos f_58858_;
    private BlockState blockState;
    /** level */
    protected Level f_58857_;
    private boolean removed;

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos;
        this.blockState = state;
    }

    /** getLevel */
    public Level m_58904_() { return f_58857_; }

    /** setLevel */
    public void m_142339_(Level level) { f_58857_ = level; }

    /** getBlockPos */
    public BlockPos m_58899_() { return f_58858_; }

    /** getBlockState */
    public BlockState m_58900_() { return blockState; }

    /** getType */
    public BlockEntityType<?> m_58903_() { return type; }

    /** isRemoved */
    public boolean m_58901_() { return removed; }

    /** setRemoved */
    public void m_7651_() { removed = true; }

    /** setChanged */
    public void m_6596_() {
    }
}
