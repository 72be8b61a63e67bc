// Stand-in for Mojang's BufferBuilder (not the real class): counts the vertices of one draw, which the host then discards.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private int vertices;

    /** begin */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        building = true;
        vertices = 0;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) { return this; }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) { return this; }

    @Override
    public void m_5752_() {
        if (!building) throw new IllegalStateException("Not building!");
        vertices++;
    }

    /** begin, by its plain name */
    public void begin(VertexFormat.Mode mode, VertexFormat format) { m_166779_(mode, format); }

    /** end, by its plain name */
    public RenderedBuffer end() { return m_231175_(); }

    /** end: the finished draw */
    public RenderedBuffer m_231175_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return new RenderedBuffer(vertices);
    }

    /** A finished draw: only its vertex count is kept. */
    public record RenderedBuffer(int vertexCount) {}
}
