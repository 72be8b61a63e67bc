// Stand-in for Mojang's GlStateManager (not the real class): the blend factors GL state calls take.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {}

    public enum SourceFactor { ONE }

    public enum DestFactor { ONE }
}
