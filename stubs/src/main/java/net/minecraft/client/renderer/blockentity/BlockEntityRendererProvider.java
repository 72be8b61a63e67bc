// Stand-in for Minecraft's BlockEntityRendererProvider (not the real interface): makes a block entity type's renderer.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    /** create */
    BlockEntityRenderer<T> m_173570_(Context context);

    /** What a renderer is made with (the game's model and font sets, which are not kept here). */
    class Context {
    }
}
