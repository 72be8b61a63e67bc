// Stand-in for the block entities of Minecraft's ticking container blocks (not the real ones): counts the ticks it was given.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class TickerBlockEntity extends BlockEntity {
    private long ticks;

    public TickerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, TickerBlockEntity blockEntity) {
        blockEntity.ticks++;
        blockEntity.m_6596_();
    }

    /** The ticks this block entity has run. */
    public long ticks() { return ticks; }
}
