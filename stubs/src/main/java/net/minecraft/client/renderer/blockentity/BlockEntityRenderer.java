// Stand-in for Minecraft's BlockEntityRenderer (not the real interface): draws one kind of block entity each frame it is in view.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRenderer<T extends BlockEntity> {
    /** render: the pose stack stands at the block's corner */
    void m_6922_(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay);

    /** shouldRenderOffScreen: drawn even when its block is outside the view frustum (large effects); there is no frustum here */
    default boolean m_5932_(T blockEntity) { return false; }

    /** getViewDistance: drawn only within this many blocks of the camera */
    default int m_142163_() { return 64; }
}
