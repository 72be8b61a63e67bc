// Stand-in for Minecraft's BlockItem (not the real class): an item that places its block.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        return m_40576_(new BlockPlaceContext(context));
    }

    /**
     * place: puts the block's placement state where the context says, unless a block that is not replaceable is there;
     * as Forge does, a cancelled BlockEvent.EntityPlaceEvent on the server puts the old block back
     */
    public InteractionResult m_40576_(BlockPlaceContext context) {
        Level level = context.m_43725_();
        BlockState old = level.m_8055_(context.m_8083_());
        if (!old.m_247087_()) return InteractionResult.FAIL;
        BlockState state = block.m_5573_(context);
        if (state == null) return InteractionResult.FAIL;
        level.m_7731_(context.m_8083_(), state, 3);
        if (!level.f_46443_ && MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, context.m_8083_(), state, context.m_43723_()))) {
            level.m_7731_(context.m_8083_(), old, 3);
            return InteractionResult.FAIL;
        }
        if (context.m_43723_() != null && !context.m_43723_().m_150110_().f_35937_) context.m_43722_().m_41774_(1);
        return InteractionResult.m_19078_(context.m_43725_().f_46443_);
    }

    @Override
    public String m_5524_() {
        return block.toString().startsWith("Block{unregistered") ? super.m_5524_()
                : super.m_5524_().replaceFirst("^item\\.", "block.");
    }
}
