// Stand-in for Mojang's RenderTarget (not the real class): a frame buffer's size and texture ids; nothing is drawn into it here.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    private static int nextTextureId = 1;

    /** width */
    public int f_83915_;
    /** height */
    public int f_83916_;
    private final boolean useDepth;
    private int depthTextureId = -1;

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    /** resize: new buffers of the new size */
    public void m_83941_(int width, int height, boolean onOsx) {
        m_83930_();
        f_83915_ = width;
        f_83916_ = height;
        if (useDepth) depthTextureId = nextTextureId++;
    }

    /** destroyBuffers */
    public void m_83930_() {
        depthTextureId = -1;
    }

    /** copyDepthFrom: a blit, which does nothing here */
    public void m_83945_(RenderTarget other) {
    }

    /** bindWrite: nothing is bound here */
    public void m_83947_(boolean setViewport) {
    }

    /** getDepthTextureId: -1 without a depth buffer */
    public int m_83980_() { return depthTextureId; }
}
