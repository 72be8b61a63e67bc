/*
 * Hooks GameRenderer.renderLevel so that CitadelProjection can record the projection matrix each
 * frame while CitadelClient.inSky() or PraetorClient.inSky() reports true.
 */
package net.dorvavan.ffbox.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.dorvavan.ffbox.client.citadel.CitadelClient;
import net.dorvavan.ffbox.client.citadel.CitadelProjection;
import net.dorvavan.ffbox.client.praetor.PraetorClient;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class CitadelProjectionMixin {

    /**
     * This runs at the head of renderLevel, so beginFrame always comes before any capture in the
     * same frame.
     */
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void ffbox$beginSkyFrame(float partialTick, long finishTimeNano, PoseStack poseStack, CallbackInfo ci) {
        CitadelProjection.beginFrame();
    }

    @ModifyArg(
            method = "renderLevel",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/vertex/PoseStack;mulPoseMatrix(Lorg/joml/Matrix4f;)V",
                    ordinal = 0
            ),
            index = 0
    )
    private Matrix4f ffbox$captureSkyProjection(Matrix4f projection) {
        if (CitadelClient.inSky() || PraetorClient.inSky()) {
            CitadelProjection.capture(projection);
        }
        return projection;
    }
}
