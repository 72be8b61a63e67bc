// Stand-in for Mojang's BufferUploader (not the real class): a draw call, which does nothing here.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {}

    /** drawWithShader: discarded, as nothing is rendered */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
    }

    /** drawWithShader, by its plain name */
    public static void drawWithShader(BufferBuilder.RenderedBuffer buffer) { m_231202_(buffer); }
}
