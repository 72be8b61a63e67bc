// Stand-in for Minecraft's ticking container blocks, such as the furnace and the hopper (not the real ones): a block whose block entity ticks.
package net.minecraft.world.level.block;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.TickerBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class TickerBlock extends Block implements EntityBlock {
    private final Supplier<BlockEntityType<TickerBlockEntity>> type;

    public TickerBlock(BlockBehaviour.Properties properties, Supplier<BlockEntityType<TickerBlockEntity>> type) {
        super(properties);
        this.type = type;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return type.get().m_155264_(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // One class and one shared server tick stand in for both the furnace and the hopper, where
        // vanilla gives each its own block class and ticker.
        return level.f_46443_ || blockEntityType != type.get() ? null : (BlockEntityTicker<T>) (BlockEntityTicker<TickerBlockEntity>) TickerBlockEntity::serverTick;
    }
}
