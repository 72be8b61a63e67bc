/*
 * Gives the Hellstar engine block a block entity, passes a main-hand right-click to that block
 * entity's start, and ticks HellstarEngineBlockEntity.tick on client and server alike.
 */
package net.dorvavan.ffbox.common.block;

import net.dorvavan.ffbox.common.FFContent;
import net.dorvavan.ffbox.common.blockentity.HellstarEngineBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The Hellstar engine: right-click starts its sequence; its block entity ticks on both sides. */
public final class HellstarEngineBlock extends Block implements EntityBlock {
    public HellstarEngineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    @SuppressWarnings("deprecation")
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // use() is called once per hand, so passing the off hand keeps one click from reaching
        // start twice.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        // start refuses on the client and while the engine is already running.
        if (level.m_7702_(pos) instanceof HellstarEngineBlockEntity engine) {
            engine.start(player);
        }
        // Returns SUCCESS on the client, so the arm swings, and CONSUME on the server; this result
        // is returned even when no engine block entity was found.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new HellstarEngineBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker is handed out on both sides, client included; the unchecked cast holds only
        // because type was just matched against the registered engine type.
        return type != FFContent.HELLSTAR_ENGINE_BE.get() ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<HellstarEngineBlockEntity>) HellstarEngineBlockEntity::tick;
    }
}
