// Stand-in for Minecraft's BlockPlaceContext (not the real class): where a held block is about to be placed.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos placePos;

    /** Placing against the clicked face: the block goes next to the clicked one, or into it if it is replaceable (air, water, a plant). */
    public BlockPlaceContext(UseOnContext context) {
        super(context.m_43725_(), context.m_43723_(), context.m_43724_(), context.m_43722_(), context.hit());
        BlockPos clicked = context.m_8083_();
        placePos = context.m_43725_().m_8055_(clicked).m_247087_() ? clicked : clicked.m_121945_(context.m_43719_());
    }

    /** Placing exactly at a position, as the host's "place X Y Z" line does. */
    public BlockPlaceContext(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack, BlockHitResult hit) {
        super(level, player, hand, stack, hit);
        placePos = hit.m_82425_();
    }

    @Override
    public BlockPos m_8083_() { return placePos; }
}
