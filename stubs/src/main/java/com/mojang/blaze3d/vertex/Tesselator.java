// Stand-in for Mojang's Tesselator (not the real class): the shared buffer builder.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder();

    /** getInstance */
    public static Tesselator m_85913_() { return INSTANCE; }

    /** getBuilder */
    public BufferBuilder m_85915_() { return builder; }

    public static Tesselator getInstance() { return INSTANCE; }

    public BufferBuilder getBuilder() { return builder; }
}
