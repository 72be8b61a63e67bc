// Stand-in for Minecraft's RenderType (not the real class): a named way of drawing (vertex format, shader, texture, blending) whose GL state is set up and cleared around each batch drawn; nothing is drawn here.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final RenderType CUTOUT = new RenderType("cutout");
    private static final RenderType TRANSLUCENT = new RenderType("translucent");
    private static final RenderType LIGHTNING = new RenderType("lightning");

    private final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    /** The game's own types: their GL state is not kept here. */
    private RenderType(String name) {
        this(name, null, null, 0, false, false, () -> {}, () -> {});
    }

    /** cutout: block faces with see-through holes */
    public static RenderType m_110463_() { return CUTOUT; }

    /** translucent: blended block faces (fluids, glass) */
    public static RenderType m_110466_() { return TRANSLUCENT; }

    /** lightning: untextured position+colour quads, blended */
    public static RenderType m_110502_() { return LIGHTNING; }

    /** entityTranslucent: a texture's quads, blended */
    public static RenderType m_110473_(ResourceLocation texture) { return new RenderType("entity_translucent[" + texture + "]"); }

    /** setupRenderState: before a batch of this type is drawn */
    public void m_110185_() { setupState.run(); }

    /** clearRenderState: after a batch of this type is drawn */
    public void m_110188_() { clearState.run(); }

    @Override
    public String toString() { return name; }
}
