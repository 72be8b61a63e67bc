// Stand-in for Minecraft's OverlayTexture (not the real class): the packed overlay coordinates of a vertex.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** NO_OVERLAY: neither the hurt tint nor the white flash */
    public static final int f_118083_ = 10 << 16;

    private OverlayTexture() {}
}
