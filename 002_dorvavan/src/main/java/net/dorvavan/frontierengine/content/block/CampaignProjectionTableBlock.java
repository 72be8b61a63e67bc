/*
 * A table block that faces one horizontal direction, stored in the inherited f_54117_ property.
 * The facing is set when the block is placed and carried through rotation and mirroring. On the
 * server, a main-hand use sends the player a galaxy snapshot through FrontierNetwork.
 */
package net.dorvavan.frontierengine.content.block;

import net.dorvavan.frontierengine.network.FrontierNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CampaignProjectionTableBlock extends HorizontalDirectionalBlock {
    /**
     * A full-width base 10 units tall plus four 3x3 posts rising from 10 to 14 at the corners. The
     * posts sit at 1 to 4 and 12 to 15 on both axes, which mirror onto each other (16-4=12,
     * 16-1=15), so one shape fits every facing.
     */
    private static final VoxelShape SHAPE = Shapes.m_83124_(
            m_49796_(0.0, 0.0, 0.0, 16.0, 10.0, 16.0),
            m_49796_(1.0, 10.0, 1.0, 4.0, 14.0, 4.0),
            m_49796_(12.0, 10.0, 1.0, 15.0, 14.0, 4.0),
            m_49796_(1.0, 10.0, 12.0, 4.0, 14.0, 15.0),
            m_49796_(12.0, 10.0, 12.0, 15.0, 14.0, 15.0));

    public CampaignProjectionTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state must give f_54117_ a value; NORTH holds until placement picks one.
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    @Override
    @SuppressWarnings("deprecation")
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // The use is offered once per hand, so answering PASS for the off hand keeps one click
        // from sending the snapshot twice. Only the server has a ServerPlayer, so the client skips
        // the send.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            FrontierNetwork.sendGalaxySnapshot(serverPlayer, true);
        }

        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    @Override
    @SuppressWarnings("deprecation")
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(f_54117_, rotation.m_55954_(state.m_61143_(f_54117_)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(f_54117_)));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Without this, the state would lack f_54117_, and every m_61124_ call on it, the
        // constructor's included, would fail.
        builder.m_61104_(f_54117_);
    }
}
