/*
 * Draws a full-screen gas fog quad after the level has rendered, using a shader that samples a
 * copy of the main target's depth. At each AFTER_LEVEL stage where ownsFog() holds and the gas
 * exposure is high enough, it creates or resizes a private TextureTarget to match the main target
 * and fills it from the main target. It then sets the depth sampler, inverse projection,
 * Visibility and Density uniforms from PraetorGasClient and draws one quad spanning -1..1. The
 * shader arrives through shader(), which also drops the old depth copy. A runtime failure sets
 * disabled until the next shader() call, and finally restores the render state either way.
 */
package net.dorvavan.ffbox.client.praetor;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import net.dorvavan.ffbox.client.citadel.CitadelAtmosphere;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Full-screen gas fog pass that reads a copy of the main depth buffer. */
@Mod.EventBusSubscriber(modid = "ffbox", value = Dist.CLIENT)
public final class PraetorFog {
    private static ShaderInstance shader;
    private static TextureTarget depth;
    /**
     * Set by a failed pass so ownsFog() returns false; only shader() clears it.
     */
    private static boolean disabled;

    private PraetorFog() {}

    /**
     * Releasing first means the depth copy is rebuilt on the next pass; clearing disabled lets a
     * failed pass try again.
     */
    public static void shader(ShaderInstance value) { release(); shader = value; disabled = false; }

    public static boolean ownsFog() {
        // False when disabled, without a shader, during CitadelAtmosphere's shadow pass or with a
        // shader pack, or while the main target's m_83980_() is negative.
        return !disabled && shader != null && !CitadelAtmosphere.shadowPass() && !CitadelAtmosphere.shaderPack()
            && Minecraft.m_91087_().m_91385_().m_83980_() >= 0;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || !ownsFog()) return;
        Minecraft mc = Minecraft.m_91087_();
        double gas = PraetorGasClient.exposure();
        // Exposure below 0.005 draws nothing, and the pass is skipped unless the m_167685_ fog
        // type is NONE.
        if (gas < 0.005 || mc.f_91063_.m_109153_().m_167685_() != FogType.NONE) return;
        RenderTarget main = mc.m_91385_();
        if (main.m_83980_() < 0) return;
        try {
            // Created on first use and resized whenever f_83915_ or f_83916_ differ from the main
            // target, so the copy matches before it is filled.
            if (depth == null) {
                depth = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            } else if (depth.f_83915_ != main.f_83915_ || depth.f_83916_ != main.f_83916_) {
                depth.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
            }
            depth.m_83945_(main);
            main.m_83947_(false);

            // With depth testing and depth writes off, the quad covers every pixel without
            // changing depth, and blending mixes it over the scene.
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShader(() -> shader);
            shader.m_173350_("DepthSampler", depth.m_83980_());
            shader.m_173356_("InverseProjection")
                .m_5679_(new Matrix4f(RenderSystem.getProjectionMatrix()).invert());
            shader.m_173356_("Visibility").m_5985_(PraetorGasClient.fogDistance(gas));
            // Density is gas·3 capped at 1: exposure 0.1 gives 0.3, and 0.34 or more gives 1.
            shader.m_173356_("Density").m_5985_((float) Math.min(1, gas * 3));

            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            // Corners at -1 and 1 on both axes, with texture coordinates 0..1, form the one quad
            // that covers the view.
            builder.m_5483_(-1, -1, 0).m_7421_(0, 0).m_5752_();
            builder.m_5483_(1, -1, 0).m_7421_(1, 0).m_5752_();
            builder.m_5483_(1, 1, 0).m_7421_(1, 1).m_5752_();
            builder.m_5483_(-1, 1, 0).m_7421_(0, 1).m_5752_();
            BufferUploader.m_231202_(builder.m_231175_());
        } catch (RuntimeException ex) {
            // Later calls to ownsFog() see disabled and return false, so the pass stops until a
            // new shader arrives.
            disabled = true;
            LogUtils.getLogger().warn("PRAETOR depth fog unavailable; vanilla fog remains enabled", ex);
            return;
        } finally {
            // Runs after success, failure and the early return alike, so later passes always get
            // the main target, depth state, culling and default blending back.
            main.m_83947_(false);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            // Restore the render state that later passes expect.
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    /**
     * Frees the depth copy if one exists and nulls it, so the next pass creates it again at the
     * current size.
     */
    private static void release() { if (depth != null) depth.m_83930_(); depth = null; }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { release(); }
}
