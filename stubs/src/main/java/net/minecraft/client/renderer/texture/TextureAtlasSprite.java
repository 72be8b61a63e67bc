// Stand-in for Minecraft's TextureAtlasSprite (not the real class): a texture's place in an atlas; no atlas is stitched here, so each sprite spans the whole atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation name;

    public TextureAtlasSprite(ResourceLocation name) {
        this.name = name;
    }

    /** getU0 */
    public float m_118409_() { return 0.0F; }

    /** getU1 */
    public float m_118410_() { return 1.0F; }

    /** getV0 */
    public float m_118411_() { return 0.0F; }

    /** getV1 */
    public float m_118412_() { return 1.0F; }

    @Override
    public String toString() { return "TextureAtlasSprite[" + name + "]"; }
}
