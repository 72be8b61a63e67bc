/*
 * Draws depth-aware projected lights as additive full-screen passes over the main render target,
 * smoothing each light, keyed by caller id, between frames. Each frame the caller runs beginFrame,
 * which checks and inverts the combined projection-view matrix and stores the camera position,
 * then submit for each light, then render, which advances smoothing, copies scene depth and draws
 * one clip-space quad per visible light. All state is static and shared: the light map, a frame
 * counter that tells which lights were submitted this frame, and a disable flag that render
 * failures set. Only setShader clears that flag, so lighting stays off until a shader is supplied
 * again.
 */
package net.dorvavan.ffbox.client.lighting;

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

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.slf4j.Logger;

public final class NemesisProjectedLightApi {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Entries persist across frames while their sequence stays active; they are dropped once faded
     * after they stop being submitted, or all at once by clear, setShader, a sequence change or
     * disableForSession.
     */
    private static final Map<Integer, ProjectedLight> LIGHTS = new HashMap<>();
    /**
     * Reused every frame so beginFrame allocates only the combined product; its contents mean
     * something only while frameReady is true.
     */
    private static final Matrix4f inverseViewProjection = new Matrix4f();

    private static Vec3 cameraPosition = Vec3.f_82478_;
    /**
     * Long.MIN_VALUE marks a reset, so the next beginFrame with any other id starts a new
     * sequence; if the id is also Long.MIN_VALUE the map is already empty anyway.
     */
    private static long activeSequence = Long.MIN_VALUE;
    /**
     * Incremented once per beginFrame; a light whose seenFrame equals it was submitted during the
     * current frame.
     */
    private static long frameSerial;
    private static long lastFrameNanos = System.nanoTime();
    /**
     * Set only at the end of a successful beginFrame and cleared by render on every path, so
     * submit and render act only between a valid beginFrame and the following render.
     */
    private static boolean frameReady;
    private static boolean disabledForResourceSession;
    private static boolean failureLogged;
    private static @Nullable ShaderInstance shader;
    private static @Nullable TextureTarget depthCopy;

    private NemesisProjectedLightApi() {
    }

    /**
     * Supplying a shader resets every session flag, including the disable flag and the log-once
     * guard, and drops all lights so nothing carries over from before.
     */
    public static void setShader(final ShaderInstance loadedShader) {
        shader = loadedShader;
        disabledForResourceSession = false;
        failureLogged = false;
        frameReady = false;
        LIGHTS.clear();
        activeSequence = Long.MIN_VALUE;
        lastFrameNanos = System.nanoTime();
    }

    public static void beginFrame(final long sequenceId,
                                  final Matrix4f viewMatrix,
                                  final Matrix4f projectionMatrix,
                                  final Vec3 currentCameraPosition) {
        frameSerial++;
        frameReady = false;

        // A new sequence id drops all lights and restarts the timer so the first smoothing step is
        // not measured from the old sequence; the same id keeps lights smoothing across frames.
        if (activeSequence != sequenceId) {
            LIGHTS.clear();
            activeSequence = sequenceId;
            lastFrameNanos = System.nanoTime();
        }

        // The counter and sequence bookkeeping above still run when the frame is rejected here, so
        // lights from a rejected frame count as unseen.
        if (disabledForResourceSession || shader == null
                || viewMatrix == null || projectionMatrix == null || !isFinite(currentCameraPosition)) {
            return;
        }

        final Matrix4f combined = new Matrix4f(projectionMatrix).mul(viewMatrix);
        // A determinant near zero would make the inverse huge or non-finite; such frames leave
        // frameReady false and nothing is drawn.
        if (!combined.isFinite() || Math.abs(combined.determinant()) < 1.0e-10F) {
            return;
        }

        // The inverse is uploaded as InverseViewProjection during render.
        inverseViewProjection.set(combined).invert();
        if (!inverseViewProjection.isFinite()) {
            return;
        }

        cameraPosition = currentCameraPosition;
        frameReady = true;
    }

    public static void submit(final int id,
                              final Vec3 sourceWorld,
                              final Vec3 targetWorld,
                              final float targetRadius,
                              final int red,
                              final int green,
                              final int blue,
                              final float intensity,
                              final boolean fastResponse) {
        // Submissions are ignored unless beginFrame succeeded since the last render; non-finite
        // points and pairs whose m_82557_ result is below 0.01 are also rejected.
        if (!frameReady || !isFinite(sourceWorld) || !isFinite(targetWorld)
                || sourceWorld.m_82557_(targetWorld) < 0.01D) {
            return;
        }

        final float clampedIntensity = Mth.m_14036_(intensity, 0.0F, 1.5F);
        if (clampedIntensity <= 0.001F || targetRadius <= 0.01F) {
            return;
        }

        // A new id starts at the submitted positions with radius and intensity zero, so it grows
        // in through update; a second submit of the same id in one frame just overwrites the
        // targets.
        final ProjectedLight light = LIGHTS.computeIfAbsent(id, ignored -> new ProjectedLight(sourceWorld, targetWorld));
        light.targetSource = sourceWorld;
        light.targetEndpoint = targetWorld;
        light.targetRadius = Math.max(0.05F, targetRadius);
        light.targetIntensity = clampedIntensity;
        light.red = Mth.m_14045_(red, 0, 255);
        light.green = Mth.m_14045_(green, 0, 255);
        light.blue = Mth.m_14045_(blue, 0, 255);
        // The response sets the per-step blend in update: at dt = 1/60, 15 gives 1 − e^−0.25 ≈
        // 0.22 and 42 gives 1 − e^−0.7 ≈ 0.50.
        light.response = fastResponse ? 42.0F : 15.0F;
        light.seenFrame = frameSerial;
    }

    public static void render() {
        final ShaderInstance activeShader = shader;
        // frameReady is cleared even on this early exit, so a second render without a new
        // beginFrame draws nothing.
        if (!frameReady || disabledForResourceSession || activeShader == null || LIGHTS.isEmpty()) {
            frameReady = false;
            return;
        }

        frameReady = false;
        final long now = System.nanoTime();
        // Elapsed time since the last render or reset, converted from nanoseconds (16,666,667 ns
        // is about 0.0167 s), goes through Mth.m_14008_ with 1/240 and 0.1 before driving the
        // smoothing.
        final double deltaSeconds = Mth.m_14008_((now - lastFrameNanos) / 1_000_000_000.0D, 1.0D / 240.0D, 0.1D);
        lastFrameNanos = now;
        updateLights(deltaSeconds);
        // updateLights may have removed every faded light.
        if (LIGHTS.isEmpty()) {
            return;
        }

        final Minecraft minecraft = Minecraft.m_91087_();
        final RenderTarget mainTarget = minecraft.m_91385_();
        // A target without size disables lighting for the whole session rather than skipping one
        // frame.
        if (mainTarget == null || mainTarget.f_83915_ <= 0 || mainTarget.f_83916_ <= 0) {
            disableForSession("The active Minecraft render target has no usable dimensions.", null);
            return;
        }

        // The finally block also runs for the early returns inside this try, restoring cull, depth
        // test, depth mask and blend state.
        try {
            if (mainTarget.m_83980_() < 0) {
                disableForSession("The active Minecraft render target exposes no usable depth texture.", null);
                return;
            }

            // Sample a copy of the scene depth so the main target can be drawn into while reading it.
            ensureDepthCopy(mainTarget.f_83915_, mainTarget.f_83916_);
            if (depthCopy == null || depthCopy.m_83980_() < 0) {
                disableForSession("The Nemesis depth-copy target could not be allocated.", null);
                return;
            }
            // The copy is refreshed on every render, after ensureDepthCopy has matched its size to
            // the main target.
            depthCopy.m_83945_(mainTarget);

            // Additive blending, no depth test: occlusion is resolved in the shader from the depth copy.
            mainTarget.m_83947_(false);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
            RenderSystem.setShader(() -> activeShader);

            activeShader.m_173350_("DepthSampler", depthCopy.m_83980_());
            setMatrix(activeShader, "InverseViewProjection", inverseViewProjection);
            // Each light is a separate full-screen pass; with ONE/ONE blending the passes add, so
            // overlapping lights brighten each other.
            for (final ProjectedLight light : LIGHTS.values()) {
                // Lights at or below 0.004 are skipped, the same threshold updateLights uses for
                // removal, but submitted lights that faint are kept in the map.
                if (!(light.intensity <= 0.004F)) {
                    drawLight(activeShader, light);
                }
            }
            activeShader.m_173362_();
        } catch (final RuntimeException failure) {
            disableForSession("Depth-aware Nemesis lighting failed and has been disabled until resources reload.", failure);
        } finally {
            mainTarget.m_83947_(false);
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
    }

    /**
     * Leaves the shader and the disable flag untouched, unlike setShader.
     */
    public static void clear() {
        LIGHTS.clear();
        activeSequence = Long.MIN_VALUE;
        frameReady = false;
        lastFrameNanos = System.nanoTime();
    }

    /**
     * The count includes unsubmitted lights still fading out.
     */
    public static int activeCount() {
        return LIGHTS.size();
    }

    public static boolean available() {
        return shader != null && !disabledForResourceSession;
    }

    /**
     * An unseen light gets a zero target before its step, so it fades this frame; removal is
     * checked after the step, never for a light submitted this frame.
     */
    private static void updateLights(final double deltaSeconds) {
        final Iterator<Map.Entry<Integer, ProjectedLight>> iterator = LIGHTS.entrySet().iterator();
        while (iterator.hasNext()) {
            final ProjectedLight light = iterator.next().getValue();
            final boolean seen = light.seenFrame == frameSerial;
            // Lights not submitted this frame fade out and are dropped once dark.
            if (!seen) {
                light.targetIntensity = 0.0F;
            }
            light.update(deltaSeconds);
            if (!seen && light.intensity <= 0.004F) {
                iterator.remove();
            }
        }
    }

    /**
     * One copy target is kept; m_83941_ runs only when the main target's width or height differs
     * from it.
     */
    private static void ensureDepthCopy(final int width, final int height) {
        if (depthCopy == null) {
            depthCopy = new TextureTarget(width, height, true, Minecraft.f_91002_);
        } else if (depthCopy.f_83915_ != width || depthCopy.f_83916_ != height) {
            depthCopy.m_83941_(width, height, Minecraft.f_91002_);
        }
    }

    /**
     * Positions are combined with cameraPosition through m_82546_ before upload, then re-checked
     * with the same finiteness and 0.01 test as submit.
     */
    private static void drawLight(final ShaderInstance activeShader, final ProjectedLight light) {
        final Vec3 source = light.source.m_82546_(cameraPosition);
        final Vec3 endpoint = light.endpoint.m_82546_(cameraPosition);
        if (!isFinite(source) || !isFinite(endpoint) || source.m_82557_(endpoint) < 0.01D) {
            return;
        }

        setVector(activeShader, "LightSource", source);
        setVector(activeShader, "LightTarget", endpoint);
        setVector(activeShader, "LightColor", light.red / 255.0F, light.green / 255.0F, light.blue / 255.0F);
        setFloat(activeShader, "LightRadius", light.radius);
        // A floor applies for small radii: radius 20 gives 0.36, radius 5 gives 0.09, which
        // becomes 0.2.
        setFloat(activeShader, "LightSourceRadius", Math.max(0.2F, light.radius * 0.018F));
        setFloat(activeShader, "LightIntensity", light.intensity);

        // Full-screen quad in clip space.
        final BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // Corners at clip −1..1 carry texture coordinates 0..1 in the same order, so (−1,−1) maps
        // to (0,0) and (1,1) to (1,1).
        buffer.m_5483_(-1.0D, -1.0D, 0.0D).m_7421_(0.0F, 0.0F).m_5752_();
        buffer.m_5483_(1.0D, -1.0D, 0.0D).m_7421_(1.0F, 0.0F).m_5752_();
        buffer.m_5483_(1.0D, 1.0D, 0.0D).m_7421_(1.0F, 1.0F).m_5752_();
        buffer.m_5483_(-1.0D, 1.0D, 0.0D).m_7421_(0.0F, 1.0F).m_5752_();
        // Each light issues its own draw call with the uniforms set just above.
        BufferUploader.m_231202_(buffer.m_231175_());
    }

    private static void setMatrix(final ShaderInstance activeShader, final String name, final Matrix4f value) {
        // When m_173348_ gives null the upload is skipped, so a shader lacking this uniform still
        // draws.
        final Uniform uniform = activeShader.m_173348_(name);
        if (uniform != null) {
            uniform.m_5679_(value);
        }
    }

    private static void setVector(final ShaderInstance activeShader, final String name, final Vec3 value) {
        setVector(activeShader, name, (float) value.f_82479_, (float) value.f_82480_, (float) value.f_82481_);
    }

    private static void setVector(final ShaderInstance activeShader,
                                  final String name,
                                  final float x,
                                  final float y,
                                  final float z) {
        final Uniform uniform = activeShader.m_173348_(name);
        if (uniform != null) {
            uniform.m_5889_(x, y, z);
        }
    }

    private static void setFloat(final ShaderInstance activeShader, final String name, final float value) {
        final Uniform uniform = activeShader.m_173348_(name);
        if (uniform != null) {
            uniform.m_5985_(value);
        }
    }

    /**
     * Only the first message is logged; later ones stay silent until setShader resets
     * failureLogged.
     */
    private static void disableForSession(final String message, final @Nullable RuntimeException exception) {
        disabledForResourceSession = true;
        LIGHTS.clear();
        if (!failureLogged) {
            failureLogged = true;
            if (exception == null) {
                LOGGER.warn("[FFBOX_NEMESIS_LIGHTING] {} Cone geometry remains enabled; no decal fallback will be used.", message);
            } else {
                LOGGER.warn("[FFBOX_NEMESIS_LIGHTING] {} Cone geometry remains enabled; no decal fallback will be used.", message, exception);
            }
        }
    }

    private static boolean isFinite(final Vec3 value) {
        // A null vector counts as not finite, so every finiteness check also rejects null.
        return value != null
                && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    /**
     * Current source, endpoint, radius and intensity chase the target values that submit writes,
     * one update per render.
     */
    private static final class ProjectedLight {
        private Vec3 source;
        private Vec3 targetSource;
        private Vec3 endpoint;
        private Vec3 targetEndpoint;
        private float radius;
        private float targetRadius;
        private float intensity;
        private float targetIntensity;
        private int red = 255;
        private int green = 255;
        private int blue = 255;
        private float response = 15.0F;
        private long seenFrame;

        private ProjectedLight(final Vec3 source, final Vec3 endpoint) {
            this.source = source;
            this.targetSource = source;
            this.endpoint = endpoint;
            this.targetEndpoint = endpoint;
        }

        private void update(final double deltaSeconds) {
            // The blend depends on elapsed time rather than frame count, with response floored at
            // 1; for response 15 and dt 0.1 it is 1 − e^−1.5 ≈ 0.78.
            double blend = 1.0D - Math.exp(-Math.max(1.0F, this.response) * deltaSeconds);
            // Large jumps snap almost immediately instead of sweeping across the scene.
            if (this.source.m_82557_(this.targetSource) > 96.0D * 96.0D
                    || this.endpoint.m_82557_(this.targetEndpoint) > 96.0D * 96.0D) {
                // When either m_82557_ result exceeds 9216 (96 × 96), the blend is raised to at
                // least 0.90.
                blend = Math.max(blend, 0.90D);
            }
            this.source = this.source.m_165921_(this.targetSource, blend);
            this.endpoint = this.endpoint.m_165921_(this.targetEndpoint, blend);
            this.radius = (float) Mth.m_14139_(blend, this.radius, this.targetRadius);
            this.intensity = (float) Mth.m_14139_(blend, this.intensity, this.targetIntensity);
        }
    }
}
