package net.dorvavan.ffbox.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The planetary annihilation beam, drawn by NemesisWorldRenderer while the beam is on: a haze, a
 * burning body and a white core, each a tapered ribbon turned toward the camera, with twisting
 * filaments (one more per severity) and camera-facing flares at the hardpoint and the impact.
 * Positions are drawn relative to the camera, as the scanner beams beside it are.
 */
public final class NemesisPlanetaryBeamRenderer {
    private static final ResourceLocation BEAM_TEXTURE =
            new ResourceLocation("ffbox", "textures/effect/nemesis_beam_soft.png");

    private NemesisPlanetaryBeamRenderer() {
    }

    /**
     * The caller sets up the render state (depth test on, no depth writes, blending, no culling).
     * ageTicks drives the flicker, the twist and the bands running down the beam; eventId sets
     * their phase, so each event's beam moves out of step with the last one.
     */
    public static void render(PoseStack poseStack, MultiBufferSource.BufferSource buffers, Vec3 cameraPosition,
                              Vec3 sourceWorld, Vec3 endpointWorld, Vec3 cameraRight, Vec3 cameraUp,
                              float startWidth, float endWidth, float intensity, int severity,
                              double ageTicks, long eventId) {
        Vec3 start = sourceWorld.m_82546_(cameraPosition);
        Vec3 end = endpointWorld.m_82546_(cameraPosition);
        if (intensity <= 0.004F || start.m_82557_(end) < 0.01) {
            return;
        }
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        double seed = Math.floorMod(eventId * 0x9E3779B97F4A7C15L, 1L << 24) / (double) (1L << 24) * Math.PI * 2.0;
        float flicker = (float) (0.90 + 0.06 * Math.sin(ageTicks * 0.43 + seed) + 0.04 * Math.sin(ageTicks * 1.37 + seed * 2.0));
        float strength = intensity * flicker;
        float scroll = (float) (ageTicks * 0.035 % 1.0);
        Vec3 side = side(start, end);

        RenderType type = RenderType.m_110473_(BEAM_TEXTURE);
        VertexConsumer consumer = buffers.m_6299_(type);
        ribbon(consumer, pose, start, end, side, startWidth * 2.2F, endWidth * 1.9F,
                255, 122, 46, alpha(34.0F, strength, 60), scroll);
        ribbon(consumer, pose, start, end, side, startWidth, endWidth,
                255, 170, 84, alpha(120.0F, strength, 200), scroll * 2.0F);
        ribbon(consumer, pose, start, end, side, startWidth * 0.30F, endWidth * 0.22F,
                255, 246, 228, alpha(230.0F, strength, 255), scroll * 3.0F);

        int strands = Mth.m_14045_(severity, 1, 3) + 1;
        for (int index = 0; index < strands; index++) {
            double twist = Math.cos(ageTicks * 0.11 + seed + index * Math.PI * 2.0 / strands);
            Vec3 filamentStart = start.m_82549_(side.m_82490_(twist * startWidth * 0.28));
            Vec3 filamentEnd = end.m_82549_(side.m_82490_(twist * endWidth * 0.28));
            ribbon(consumer, pose, filamentStart, filamentEnd, side, startWidth * 0.10F, endWidth * 0.06F,
                    255, 214, 150, alpha(150.0F, strength, 200), scroll * 4.0F);
        }

        flare(consumer, pose, start, cameraRight, cameraUp, startWidth * 1.6F * flicker,
                255, 214, 160, alpha(150.0F, strength, 220));
        flare(consumer, pose, end, cameraRight, cameraUp, endWidth * 0.9F * flicker,
                255, 150, 70, alpha(110.0F, strength, 180));
        buffers.m_109912_(type);
    }

    private static int alpha(float base, float strength, int max) {
        return Mth.m_14045_((int) (base * strength), 0, max);
    }

    /**
     * The direction across the beam as the camera sees it; for a beam pointing straight at the
     * camera a fixed world axis is used instead.
     */
    private static Vec3 side(Vec3 start, Vec3 end) {
        Vec3 forward = end.m_82546_(start).m_82541_();
        Vec3 toViewer = start.m_82549_(end).m_82490_(-0.5);
        Vec3 side = toViewer.m_82556_() < 1.0E-8 ? Vec3.f_82478_ : forward.m_82537_(toViewer.m_82541_());
        if (side.m_82556_() < 1.0E-8) {
            side = forward.m_82537_(Math.abs(forward.f_82480_) < 0.92 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0));
        }
        return side.m_82541_();
    }

    /** A tapered quad from start to end; the texture runs down its length, shifted by scroll. */
    private static void ribbon(VertexConsumer consumer, Matrix4f pose, Vec3 start, Vec3 end, Vec3 side,
                               float startWidth, float endWidth, int red, int green, int blue, int alpha,
                               float scroll) {
        if (alpha <= 0) {
            return;
        }
        Vec3 startSide = side.m_82490_(Math.max(0.02F, startWidth) * 0.5);
        Vec3 endSide = side.m_82490_(Math.max(0.02F, endWidth) * 0.5);
        vertex(consumer, pose, start.m_82546_(startSide), red, green, blue, alpha, 0.0F, scroll);
        vertex(consumer, pose, start.m_82549_(startSide), red, green, blue, alpha, 1.0F, scroll);
        vertex(consumer, pose, end.m_82549_(endSide), red, green, blue, alpha, 1.0F, scroll + 1.0F);
        vertex(consumer, pose, end.m_82546_(endSide), red, green, blue, alpha, 0.0F, scroll + 1.0F);
    }

    /** A square facing the camera, size blocks across, centred on the given point. */
    private static void flare(VertexConsumer consumer, Matrix4f pose, Vec3 center, Vec3 right, Vec3 up,
                              float size, int red, int green, int blue, int alpha) {
        if (alpha <= 0) {
            return;
        }
        Vec3 across = right.m_82490_(size * 0.5);
        Vec3 upward = up.m_82490_(size * 0.5);
        vertex(consumer, pose, center.m_82546_(across).m_82546_(upward), red, green, blue, alpha, 0.0F, 0.0F);
        vertex(consumer, pose, center.m_82549_(across).m_82546_(upward), red, green, blue, alpha, 1.0F, 0.0F);
        vertex(consumer, pose, center.m_82549_(across).m_82549_(upward), red, green, blue, alpha, 1.0F, 1.0F);
        vertex(consumer, pose, center.m_82546_(across).m_82549_(upward), red, green, blue, alpha, 0.0F, 1.0F);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f pose, Vec3 position,
                               int red, int green, int blue, int alpha, float u, float v) {
        consumer.m_252986_(pose, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_6122_(red, green, blue, alpha).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880).m_5601_(0.0F, 1.0F, 0.0F).m_5752_();
    }
}
