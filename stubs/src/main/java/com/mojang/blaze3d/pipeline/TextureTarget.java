// Stand-in for Mojang's TextureTarget (not the real class): an off-screen frame buffer of a given size.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        super(useDepth);
        m_83941_(width, height, onOsx);
    }
}
