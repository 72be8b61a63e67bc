/*
 * Sets up a sea-mine block that creates a NemesisSeaMineBlockEntity for each placed position. It
 * hands the engine NemesisSeaMineBlockEntity.tick as its ticker only when level.f_46443_ is false
 * and the requested type is the mine's registered type, so the entity's per-tick logic runs on one
 * side only.
 */
package net.dorvavan.ffbox.common.block;

import net.dorvavan.ffbox.common.FFContent;
import net.dorvavan.ffbox.common.blockentity.NemesisSeaMineBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** The Nemesis sea mine: its block entity watches for players on the server. */
public final class NemesisSeaMineBlock extends Block implements EntityBlock {
    public NemesisSeaMineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new NemesisSeaMineBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is returned only when both tests fail. The double cast is sound only because
        // type has just been compared to FFContent.NEMESIS_SEA_MINE_BE.
        return level.f_46443_ || type != FFContent.NEMESIS_SEA_MINE_BE.get() ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<NemesisSeaMineBlockEntity>) NemesisSeaMineBlockEntity::tick;
    }
}
