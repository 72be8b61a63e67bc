// Stand-in for Mojang's RenderSystem (not the real class): GL state calls do nothing; the shader colour, fog range and projection given are kept and read back.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.function.Supplier;

import org.joml.Matrix4f;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static float shaderFogStart;
    private static float shaderFogEnd = 1.0F;
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = new VertexSorting() {};

    private RenderSystem() {}

    /**
     * Blend, depth, cull and shader calls do nothing in this stub, unlike Minecraft's
     * RenderSystem, which changes OpenGL state.
     */
    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthMask(boolean write) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void setShader(Supplier<ShaderInstance> shader) {
    }

    /** Binds a texture to a sampler slot: nothing is sampled here. */
    public static void setShaderTexture(int slot, ResourceLocation texture) {
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    public static float getShaderFogStart() { return shaderFogStart; }

    public static void setShaderFogStart(float start) { shaderFogStart = start; }

    public static float getShaderFogEnd() { return shaderFogEnd; }

    public static void setShaderFogEnd(float end) { shaderFogEnd = end; }

    public static Matrix4f getProjectionMatrix() { return projectionMatrix; }

    public static VertexSorting getVertexSorting() { return vertexSorting; }

    public static void setProjectionMatrix(Matrix4f projection, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(projection);
        vertexSorting = sorting;
    }
}
