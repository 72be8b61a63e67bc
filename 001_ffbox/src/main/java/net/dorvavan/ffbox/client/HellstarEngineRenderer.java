/*
 * Draws a spinning, layered star above an engine block entity while the engine reports active.
 * Before the first detonation it shows a charging core; afterwards it shows a large white star and
 * a flat shock disc. Sizes and alphas are recomputed each frame from the engine's progress getters
 * and from age, which is the timer plus partial tick and drives spin and bobbing. Each star goes
 * through drawLayeredStar, which splits it into planes via drawStarPlane, and each plane emits
 * quads via drawQuad into a consumer taken from the buffer.
 */
package net.dorvavan.ffbox.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.dorvavan.ffbox.common.blockentity.HellstarEngineBlockEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public class HellstarEngineRenderer implements BlockEntityRenderer<HellstarEngineBlockEntity> {
    public HellstarEngineRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(HellstarEngineBlockEntity engine, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        if (!engine.isActive()) {
            return;
        }
        float age = engine.getTimer() + partialTick;
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110502_());
        // The branches are exclusive: the core shows only before the first detonation, and the
        // white star and disc replace it from then on.
        if (!engine.hasFirstDetonated()) {
            renderChargeCore(engine, partialTick, poseStack, consumer, age);
        } else {
            renderWhiteStar(engine, partialTick, poseStack, buffer, consumer, age);
        }
    }

    @Override
    public boolean m_5932_(HellstarEngineBlockEntity engine) {
        return engine.isActive();
    }

    @Override
    public int m_142163_() {
        return 256;
    }

    /**
     * Size is 0.28 + charge²·2.15 + pulse·charge·0.22, so it is 0.28 at charge 0 and 2.65 at
     * charge 1 with pulse 1. The pulse frequency also rises with charge, from 0.08 to 0.26.
     */
    private static void renderChargeCore(HellstarEngineBlockEntity engine, float partialTick, PoseStack poseStack, VertexConsumer consumer, float age) {
        float charge = engine.getChargeProgress(partialTick);
        float pulse = 0.5F + 0.5F * Mth.m_14031_(age * (0.08F + charge * 0.18F));
        float size = 0.28F + charge * charge * 2.15F + pulse * charge * 0.22F;
        // At charge 1 and pulse 1 the raw value is 80 + 150 + 35 = 265, which is passed to
        // m_14045_ with bounds 70 and 245.
        int alpha = Mth.m_14045_((int) (80.0F + charge * 150.0F + pulse * 35.0F), 70, 245);
        poseStack.m_85836_();
        poseStack.m_85837_(0.5D, 1.15D + charge * 1.10D + Mth.m_14031_(age * 0.09F) * 0.06D, 0.5D);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(age * (2.0F + charge * 8.0F)));
        // The body comes first, then a brighter core at 0.58 size (alpha 20 higher, capped at
        // 255), then a dark shell at 1.18 size (alpha 105 lower, at least 35).
        drawLayeredStar(consumer, poseStack, size, 255, 142, 52, alpha);
        drawLayeredStar(consumer, poseStack, size * 0.58F, 255, 245, 230, Math.min(255, alpha + 20));
        drawLayeredStar(consumer, poseStack, size * 1.18F, 26, 8, 4, Math.max(35, alpha - 105));
        poseStack.m_85849_();
    }

    /**
     * Size and alpha come from one of three regimes: expansion while implosion progress is zero or
     * less, implosion once it is positive, and the flash after final detonation. Implosion squares
     * its progress, so it starts slowly: implode 0.5 gives an eased value of 0.25.
     */
    private static void renderWhiteStar(HellstarEngineBlockEntity engine, float partialTick, PoseStack poseStack, MultiBufferSource buffer, VertexConsumer consumer, float age) {
        float size;
        int alpha;
        if (!engine.hasFinalDetonated()) {
            float expand = engine.getStarExpansionProgress(partialTick);
            float implode = engine.getStarImplosionProgress(partialTick);
            if (implode <= 0.0F) {
                float eased = easeOutCubic(expand);
                size = Mth.m_14179_(eased, 2.25F, 20.0F);
                alpha = Mth.m_14045_((int) (185.0F + eased * 60.0F), 160, 245);
            } else {
                float eased = implode * implode;
                size = Mth.m_14179_(eased, 20.0F, 2.4F);
                alpha = Mth.m_14045_((int) (245.0F - eased * 35.0F), 170, 245);
            }
        } else {
            float flash = engine.getFinalFlashProgress(partialTick);
            size = Mth.m_14179_(easeOutCubic(flash), 8.0F, 72.0F);
            alpha = Mth.m_14045_((int) (245.0F - flash * 245.0F), 0, 245);
        }
        poseStack.m_85836_();
        poseStack.m_85837_(0.5D, 1.90D + Mth.m_14031_(age * 0.11F) * 0.12D, 0.5D);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(age * 7.5F));
        drawLayeredStar(consumer, poseStack, size, 255, 255, 245, alpha);
        // The inner layers can never be brighter than alpha itself. At alpha 10, for example, both
        // give 10 rather than their floors of 30 and 25, so they fade out with the flash.
        drawLayeredStar(consumer, poseStack, size * 0.62F, 255, 218, 130, Math.min(alpha, Math.max(30, alpha - 25)));
        drawLayeredStar(consumer, poseStack, size * 0.35F, 18, 6, 4, Math.min(alpha, Math.max(25, alpha - 65)));
        poseStack.m_85849_();
        // The disc is drawn after the star's pose is restored, so it uses its own height and
        // counter-rotation instead of the star's bob and spin.
        drawShockDisc(buffer, poseStack, age, engine, partialTick);
    }

    /**
     * Uses the same three regimes as renderWhiteStar but with its own ranges. The raw flash alpha
     * is 170 − flash·170, which reaches zero at flash 1, and the guard below then skips drawing.
     */
    private static void drawShockDisc(MultiBufferSource buffer, PoseStack poseStack, float age, HellstarEngineBlockEntity engine, float partialTick) {
        float radius;
        int alpha;
        if (!engine.hasFinalDetonated()) {
            float expand = engine.getStarExpansionProgress(partialTick);
            float implode = engine.getStarImplosionProgress(partialTick);
            if (implode <= 0.0F) {
                radius = Mth.m_14179_(easeOutCubic(expand), 2.0F, 24.0F);
                alpha = Mth.m_14045_((int) (115.0F - expand * 45.0F), 45, 115);
            } else {
                radius = Mth.m_14179_(implode * implode, 24.0F, 4.0F);
                alpha = Mth.m_14045_((int) (95.0F + implode * 70.0F), 60, 165);
            }
        } else {
            float flash = engine.getFinalFlashProgress(partialTick);
            radius = Mth.m_14179_(easeOutCubic(flash), 18.0F, 96.0F);
            alpha = Mth.m_14045_((int) (170.0F - flash * 170.0F), 0, 170);
        }
        if (alpha <= 0) {
            return;
        }
        poseStack.m_85836_();
        poseStack.m_85837_(0.5D, 1.55D, 0.5D);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-age * 2.4F));
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110502_());
        // Two strips 0.22 wide cross along X and Z out to ±radius. Two diagonal quads reach
        // 0.7–0.86 of radius in a warmer colour, with alpha 40 lower but at least 20. All of them
        // lie at y = 0.
        drawQuad(consumer, matrix, -radius, 0.0F, -0.11F, radius, 0.0F, -0.11F, radius, 0.0F, 0.11F, -radius, 0.0F, 0.11F, 255, 245, 220, alpha);
        drawQuad(consumer, matrix, -0.11F, 0.0F, -radius, 0.11F, 0.0F, -radius, 0.11F, 0.0F, radius, -0.11F, 0.0F, radius, 255, 245, 220, alpha);
        drawQuad(consumer, matrix, -radius * 0.7F, 0.0F, -radius * 0.7F, radius * 0.7F, 0.0F, radius * 0.7F, radius * 0.58F, 0.0F, radius * 0.86F, -radius * 0.86F, 0.0F, -radius * 0.58F, 255, 160, 70, Math.max(20, alpha - 40));
        drawQuad(consumer, matrix, -radius * 0.7F, 0.0F, radius * 0.7F, radius * 0.7F, 0.0F, -radius * 0.7F, radius * 0.86F, 0.0F, -radius * 0.58F, -radius * 0.58F, 0.0F, radius * 0.86F, 255, 160, 70, Math.max(20, alpha - 40));
        poseStack.m_85849_();
    }

    /**
     * Builds one star from five planes: the base plane, two at 0.90 size turned 90 on f_252529_
     * and f_252403_, and two at 0.72 size turned ±45 then 35. Each extra plane has lower alpha,
     * floored at 25 or 20. Every rotated plane has its own m_85836_/m_85849_ pair so the rotations
     * do not accumulate. Zero or negative size or alpha draws nothing.
     */
    private static void drawLayeredStar(VertexConsumer consumer, PoseStack poseStack, float size, int red, int green, int blue, int alpha) {
        if (alpha <= 0 || size <= 0.0F) {
            return;
        }
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        drawStarPlane(consumer, matrix, size, red, green, blue, alpha);
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        drawStarPlane(consumer, poseStack.m_85850_().m_252922_(), size * 0.90F, red, green, blue, Math.max(25, alpha - 20));
        poseStack.m_85849_();
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252403_.m_252977_(90.0F));
        drawStarPlane(consumer, poseStack.m_85850_().m_252922_(), size * 0.90F, red, green, blue, Math.max(25, alpha - 20));
        poseStack.m_85849_();
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(45.0F));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(35.0F));
        drawStarPlane(consumer, poseStack.m_85850_().m_252922_(), size * 0.72F, red, green, blue, Math.max(20, alpha - 45));
        poseStack.m_85849_();
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-45.0F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(35.0F));
        drawStarPlane(consumer, poseStack.m_85850_().m_252922_(), size * 0.72F, red, green, blue, Math.max(20, alpha - 45));
        poseStack.m_85849_();
    }

    /**
     * Draws two crossing bars of half-width 0.22·size in the y = 0 plane, plus two diagonal
     * slivers with alpha 36 lower (at least 20). At size 1 the bars reach ±1, and the slivers span
     * corners at 0.58 and 0.46/0.72.
     */
    private static void drawStarPlane(VertexConsumer consumer, Matrix4f matrix, float size, int red, int green, int blue, int alpha) {
        float inner = size * 0.22F;
        drawQuad(consumer, matrix, -size, 0.0F, -inner, size, 0.0F, -inner, size, 0.0F, inner, -size, 0.0F, inner, red, green, blue, alpha);
        drawQuad(consumer, matrix, -inner, 0.0F, -size, inner, 0.0F, -size, inner, 0.0F, size, -inner, 0.0F, size, red, green, blue, alpha);
        drawQuad(consumer, matrix, -size * 0.58F, 0.0F, -size * 0.58F, size * 0.58F, 0.0F, size * 0.58F, size * 0.46F, 0.0F, size * 0.72F, -size * 0.72F, 0.0F, -size * 0.46F, red, green, blue, Math.max(20, alpha - 36));
        drawQuad(consumer, matrix, -size * 0.58F, 0.0F, size * 0.58F, size * 0.58F, 0.0F, -size * 0.58F, size * 0.72F, 0.0F, -size * 0.46F, -size * 0.46F, 0.0F, size * 0.72F, red, green, blue, Math.max(20, alpha - 36));
    }

    /**
     * Callers pass the four corners in order around the quad's edge. Each vertex is transformed by
     * the matrix, gets the same colour, and is ended with m_5752_ before the next one begins.
     */
    private static void drawQuad(VertexConsumer consumer, Matrix4f matrix, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4, int red, int green, int blue, int alpha) {
        consumer.m_252986_(matrix, x1, y1, z1).m_6122_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(matrix, x2, y2, z2).m_6122_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(matrix, x3, y3, z3).m_6122_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(matrix, x4, y4, z4).m_6122_(red, green, blue, alpha).m_5752_();
    }

    /**
     * With an inverse of 0.5 the result is 1 − 0.125 = 0.875, so the curve rises fast and flattens
     * near 1. The input first passes through m_14036_ with bounds 0 and 1.
     */
    private static float easeOutCubic(float value) {
        float inverse = 1.0F - Mth.m_14036_(value, 0.0F, 1.0F);
        return 1.0F - inverse * inverse * inverse;
    }
}
