/*
 * Opens the Watch console for a player who right-clicks the block with the main hand. The click
 * handler looks up the WatchConsoleBlockEntity at the clicked position and calls its openFor with
 * the ServerPlayer. The block also creates that entity for each placed position, so the lookup
 * finds it as long as the entity still exists.
 */
package net.dorvavan.ffbox.common.block;

import net.dorvavan.ffbox.common.blockentity.WatchConsoleBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The Watch console: right-click opens the console screen for that player. */
public final class WatchConsoleBlock extends Block implements EntityBlock {
    public WatchConsoleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    @SuppressWarnings("deprecation")
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Clicks from any other hand pass here, so only the main-hand click event can reach
        // openFor.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        // Only a ServerPlayer is sent the console's packets, so the client-side call sends nothing.
        if (player instanceof ServerPlayer serverPlayer && level.m_7702_(pos) instanceof WatchConsoleBlockEntity console) {
            console.openFor(serverPlayer);
        }
        // Returned whether or not a console entity was found; the result depends only on
        // level.f_46443_.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new WatchConsoleBlockEntity(pos, state);
    }
}
