/*
 * Backs both the jammer and the decoy block. The state carries a LIT flag, which the light
 * function in FFContent reads. On the server, use() toggles the block entity or starts its
 * burnout, then reports its status to the player's action bar. The block entity ticks only on the
 * server.
 */
package net.dorvavan.ffbox.common.block;

import net.dorvavan.ffbox.common.FFContent;
import net.dorvavan.ffbox.common.blockentity.NemesisCountermeasureBlockEntity;
import net.dorvavan.ffbox.common.nemesis.NemesisSectorHeatManager;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Nemesis signal jammer and the signature decoy: one block class, told apart by the block the
 * block entity stands in. LIT shows that a charge is keeping it running.
 */
public final class NemesisCountermeasureBlock extends Block implements EntityBlock {
    /**
     * Its name, lit, is the key that blockstate variants and commands use for this flag.
     */
    public static final BooleanProperty LIT = BooleanProperty.m_61465_("lit");

    public NemesisCountermeasureBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state has LIT false, so a newly placed block gives no light until something
        // sets the flag.
        m_49959_(f_49792_.m_61090_().m_61124_(LIT, false));
    }

    /**
     * Right-click switches it on or off; sneak-right-click starts a jammer burnout, marked for that
     * player. Either way the player is shown the state the block entity reports.
     */
    @Override
    @SuppressWarnings("deprecation")
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Off-hand calls pass, so one click acts on the block only once.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        // Only the server toggles the block and sends the message; the client just returns the
        // sided result below.
        if (!level.f_46443_ && level.m_7702_(pos) instanceof NemesisCountermeasureBlockEntity countermeasure) {
            if (player.m_6144_()) {
                // The burnout is marked against the player only when activateBurnout returns true
                // and the clicker is a server player.
                if (countermeasure.activateBurnout() && player instanceof ServerPlayer serverPlayer) {
                    NemesisSectorHeatManager.INSTANCE.markJammerBurnout(serverPlayer);
                }
            } else {
                countermeasure.setEnabled(!countermeasure.isEnabled());
            }
            // Reads the block entity after the change and shows it on the action bar, e.g.
            // "<name>: on, burnout, 200 / 1000 FE"; the burnout and cooling-down parts appear only
            // when they apply.
            player.m_5661_(Component.m_237113_(countermeasure.displayName() + ": "
                    + (countermeasure.isEnabled() ? "on" : "off")
                    + (countermeasure.isBurnoutActive() ? ", burnout" : "")
                    + (countermeasure.isCoolingDown() ? ", cooling down" : "")
                    + ", " + countermeasure.getEnergyStored() + " / " + countermeasure.getMaxEnergyStored() + " FE"), true);
        }
        // SUCCESS on the client for the arm swing, CONSUME on the server.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new NemesisCountermeasureBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, and none for any type other than the countermeasure type.
        return level.f_46443_ || type != FFContent.NEMESIS_COUNTERMEASURE_BE.get() ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<NemesisCountermeasureBlockEntity>) NemesisCountermeasureBlockEntity::tick;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // LIT must be declared here: both the constructor's default state and the light function
        // in FFContent read it.
        builder.m_61104_(LIT);
    }
}
