/*
 * Adds a fullscreen lighting pass after the level is drawn, for the citadel's red phase. The pass
 * runs only while CitadelClient reports the sky, a shader is set, the pass is not disabled, Iris
 * is idle, and the cached exposure is true. Its intensity is the timeline's red value times
 * CitadelClient.atmosphere. Each draw copies the main target into a private depth target, draws
 * one quad with additive blending, and always restores the render state. All state is static:
 * shader() re-arms the pass, a runtime failure disables it, and logout releases the depth target.
 */
package net.dorvavan.ffbox.client.citadel;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.dorvavan.ffbox.common.citadel.CitadelTimeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Fullscreen terrain lighting pass for the citadel's red phase, drawn with a
 * copy of the main depth buffer.
 *
 * <p>The pass is skipped while Iris uses a shader pack or renders its shadow
 * pass, and is disabled for the session after a rendering failure.
 */
@Mod.EventBusSubscriber(modid = "ffbox", value = Dist.CLIENT)
public final class CitadelAtmosphere {
    private static ShaderInstance shader;
    /**
     * Created on first draw, sized again when the main target changes size, and freed by
     * release().
     */
    private static TextureTarget depth;
    /**
     * Set once a draw throws; stays set until shader() installs a new shader.
     */
    private static boolean disabled;
    private static boolean irisChecked;
    private static Object iris;
    private static Method shaderEnabled;
    private static Method shadowPass;
    /**
     * Long.MIN_VALUE means no sample yet, so exposure is read on the next draw.
     */
    private static long lastExposureTick = Long.MIN_VALUE;
    private static boolean exposed;

    private CitadelAtmosphere() {}

    public static void shader(ShaderInstance value) {
        // Releasing first frees the old depth target and clears the exposure cache before the new
        // shader is used.
        release();
        shader = value;
        disabled = false;
    }

    /** True while an optional Iris shadow pass is being rendered in this client. */
    public static boolean shadowPass() {
        checkIris();
        try {
            // iris is non-null only when getInstance and both method lookups succeeded, so
            // shadowPass is set whenever it is invoked.
            return iris != null && (Boolean) shadowPass.invoke(iris);
        } catch (ReflectiveOperationException ignored) {
            return true; // Fail closed when inspection fails.
        }
    }

    public static boolean shaderPack() {
        checkIris();
        try {
            return iris != null && (Boolean) shaderEnabled.invoke(iris);
        } catch (ReflectiveOperationException ignored) {
            return true; // Fail closed when Iris is present but inspection fails.
        }
    }

    private static void checkIris() {
        if (irisChecked) return;
        // Set before the lookup, so a missing or failing Iris is probed only once per session.
        irisChecked = true;
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            iris = api.getMethod("getInstance").invoke(null);
            shaderEnabled = api.getMethod("isShaderPackInUse");
            shadowPass = api.getMethod("isRenderingShadowPass");
        } catch (ReflectiveOperationException ignored) {
            iris = null;
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || !CitadelClient.inSky() || disabled || shader == null
                || shadowPass() || shaderPack()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        double ms = CitadelClient.elapsed();
        long impact = CitadelClient.state().impact();
        float strength = (float) CitadelTimeline.red(ms, impact,
                CitadelClient.state().audioLead()) * CitadelClient.atmosphere;
        // Below 0.02 the pass is skipped entirely.
        if (strength < 0.02) return;
        long tick = mc.f_91073_.m_46467_();
        // The explicit sentinel test is needed: tick - Long.MIN_VALUE overflows to a negative
        // number and fails the >= 10 check. A tick that goes backwards also forces a new sample;
        // otherwise exposure is read again every 10 ticks.
        if (tick < lastExposureTick || tick - lastExposureTick >= 10
                || lastExposureTick == Long.MIN_VALUE) {
            lastExposureTick = tick;
            exposed = mc.f_91073_.m_45527_(mc.f_91074_.m_20183_().m_7494_());
        }
        if (!exposed) return;

        RenderTarget target = mc.m_91385_();
        try {
            // This return is inside the try, so the finally block still restores the render state.
            if (target.m_83980_() < 0) return;
            if (depth == null) {
                depth = new TextureTarget(target.f_83915_, target.f_83916_, true, Minecraft.f_91002_);
            } else if (depth.f_83915_ != target.f_83915_ || depth.f_83916_ != target.f_83916_) {
                depth.m_83941_(target.f_83915_, target.f_83916_, Minecraft.f_91002_);
            }
            depth.m_83945_(target);
            // The copy leaves another target bound, so the main target is bound again before
            // drawing onto it.
            target.m_83947_(false);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            // ONE, ONE blending adds the shader's output to the existing image and never darkens
            // it.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE);
            RenderSystem.setShader(() -> shader);
            shader.m_173350_("DepthSampler", depth.m_83980_());
            Uniform intensity = shader.m_173348_("Intensity");
            if (intensity != null) intensity.m_5985_(strength);
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            // Four corners from -1 to 1 with UVs from 0 to 1 cover the whole view in one quad.
            buffer.m_5483_(-1, -1, 0).m_7421_(0, 0).m_5752_();
            buffer.m_5483_(1, -1, 0).m_7421_(1, 0).m_5752_();
            buffer.m_5483_(1, 1, 0).m_7421_(1, 1).m_5752_();
            buffer.m_5483_(-1, 1, 0).m_7421_(0, 1).m_5752_();
            BufferUploader.m_231202_(buffer.m_231175_());
        } catch (RuntimeException failure) {
            // Any runtime failure turns the pass off for the rest of the session rather than
            // failing on every frame.
            disabled = true;
            LogUtils.getLogger().warn(
                    "Citadel terrain lighting disabled; sky presentation remains active", failure);
        } finally {
            // Runs on every path, including early returns and failures, and sets depth testing,
            // the depth mask, culling and blending back to their defaults.
            target.m_83947_(false);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    private static void release() {
        if (depth != null) depth.m_83930_();
        depth = null;
        lastExposureTick = Long.MIN_VALUE;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        release();
    }
}
