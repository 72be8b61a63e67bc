// Stand-in for Minecraft's BlockEntityRenderDispatcher (not the real class): the block entity renderers the mods registered, each asked to draw its block entities in view (into buffers that are discarded).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

public class BlockEntityRenderDispatcher {
    /** Full light (sky 15, block 15), as the client has no light levels of its own. */
    private static final int FULL_BRIGHT = 0xF000F0;
    /** The providers registered at client setup (Forge's EntityRenderersEvent.RegisterRenderers). */
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();
    private final Camera camera;

    /** The renderers are made once the client starts, from the providers registered by then. */
    public BlockEntityRenderDispatcher(Camera camera) {
        this.camera = camera;
        BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context();
        PROVIDERS.forEach((type, provider) -> renderers.put(type, provider.m_173570_(context)));
    }

    /** A block entity type's renderer provider (client setup). */
    public static void register(BlockEntityType<?> type, BlockEntityRendererProvider<?> provider) {
        PROVIDERS.put(type, provider);
    }

    /** render: the block entity's renderer, if it has one and the camera is within its view distance, draws it at its place relative to the camera. */
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> void render(E blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {
        BlockEntityRenderer<E> renderer = (BlockEntityRenderer<E>) renderers.get(blockEntity.m_58903_());
        if (renderer == null) return;
        BlockPos pos = blockEntity.m_58899_();
        Vec3 at = camera.m_90583_();
        if (Vec3.m_82512_(pos).m_82557_(at) >= (double) renderer.m_142163_() * renderer.m_142163_()) return;
        poseStack.m_85836_();
        poseStack.m_85837_(pos.m_123341_() - at.f_82479_, pos.m_123342_() - at.f_82480_, pos.m_123343_() - at.f_82481_);
        renderer.m_6922_(blockEntity, partialTick, poseStack, bufferSource, FULL_BRIGHT, OverlayTexture.f_118083_);
        poseStack.m_85849_();
    }
}
