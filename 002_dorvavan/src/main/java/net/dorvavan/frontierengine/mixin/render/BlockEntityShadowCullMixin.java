/*
 * During shadow passes, block entities whose centre lies beyond the configured shadow cull
 * distance from the camera are not rendered. The check sits at the start of the dispatcher's
 * render call and cancels it, so the vanilla renderer never runs for that block entity.
 */
package net.dorvavan.frontierengine.mixin.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.dorvavan.frontierengine.compat.OculusCompat;
import net.dorvavan.frontierengine.config.FrontierEngineConfig;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips rendering block entities farther than the configured shadow cull distance from the camera
 * during shadow passes.
 *
 * <p>Hooks {@code BlockEntityRenderDispatcher.render} HEAD. Does nothing unless
 * {@code shadowCullBlockEntities} is enabled and a shadow pass is in progress.
 */
@Mixin(BlockEntityRenderDispatcher.class)
public class BlockEntityShadowCullMixin {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void frontierengine$cullDistantShadow(BlockEntity blockEntity, float partialTick,
            PoseStack poseStack, MultiBufferSource bufferSource, CallbackInfo ci) {
        // Both config flags are checked first, so no camera or position lookups happen on ordinary
        // frames.
        if (!FrontierEngineConfig.shadowCullBlockEntities) return;
        if (!OculusCompat.isShadowPass()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || blockEntity == null) return;
        Camera cam = mc.f_91063_.m_109153_();
        if (cam == null) return;
        BlockPos p = blockEntity.m_58899_();
        Vec3 c = cam.m_90583_();
        // Adding 0.5 on each axis measures from the block's centre. For a block at (10, 64, -3)
        // and a camera vector of (0.5, 64.5, 0.5), dx is 10, dy is 0 and dz is -3, giving 109.
        double dx = p.m_123341_() + 0.5 - c.f_82479_;
        double dy = p.m_123342_() + 0.5 - c.f_82480_;
        double dz = p.m_123343_() + 0.5 - c.f_82481_;
        // Comparing squared lengths avoids a square root. If shadowCullDistanceSq() returns 100,
        // the 109 above exceeds it and rendering is cancelled.
        if (dx * dx + dy * dy + dz * dz > FrontierEngineConfig.shadowCullDistanceSq()) {
            ci.cancel();
        }
    }
}
