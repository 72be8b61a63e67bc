package net.dorvavan.ffbox.client.lighting;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Render types of the Nemesis presentation that vanilla has no match for. */
public final class NemesisRenderTypes {
    /** One decal type per texture, made on first use. */
    private static final Map<ResourceLocation, RenderType> SURFACE_DECALS = new HashMap<>();

    private NemesisRenderTypes() {
    }

    /**
     * Textured, coloured triangles laid on block faces (the reticle under a beam): position, colour
     * and UV per vertex; translucent, depth-tested but never writing depth, and drawn from both
     * sides, since a decal may lie on any face.
     */
    public static RenderType surfaceDecal(ResourceLocation texture) {
        return SURFACE_DECALS.computeIfAbsent(texture, key -> new RenderType("ffbox_surface_decal",
                DefaultVertexFormat.f_85818_, VertexFormat.Mode.TRIANGLES, 256, false, false,
                () -> {
                    RenderSystem.setShader(GameRenderer::m_172814_);
                    RenderSystem.setShaderTexture(0, key);
                    RenderSystem.enableBlend();
                    RenderSystem.defaultBlendFunc();
                    RenderSystem.enableDepthTest();
                    RenderSystem.depthMask(false);
                    RenderSystem.disableCull();
                },
                () -> {
                    RenderSystem.enableCull();
                    RenderSystem.depthMask(true);
                    RenderSystem.disableBlend();
                }) {
        });
    }
}
