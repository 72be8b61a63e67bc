// Stand-in for Mojang's VertexConsumer (not the real interface): takes vertices one field at a time.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public interface VertexConsumer {
    /** vertex */
    VertexConsumer m_5483_(double x, double y, double z);

    /** color */
    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    /** uv: texture coordinates, which are discarded */
    default VertexConsumer m_7421_(float u, float v) { return this; }

    /** overlayCoords: the hurt/white-flash overlay, which is discarded */
    default VertexConsumer m_86008_(int overlay) { return this; }

    /** uv2: the packed light, which is discarded */
    default VertexConsumer m_85969_(int packedLight) { return this; }

    /** normal, which is discarded */
    default VertexConsumer m_5601_(float x, float y, float z) { return this; }

    /** endVertex */
    void m_5752_();

    /** vertex through a matrix, by its plain name */
    default VertexConsumer vertex(Matrix4f matrix, float x, float y, float z) { return m_252986_(matrix, x, y, z); }

    /** color, by its plain name */
    default VertexConsumer color(int red, int green, int blue, int alpha) { return m_6122_(red, green, blue, alpha); }

    /** endVertex, by its plain name */
    default void endVertex() { m_5752_(); }

    /** vertex through a matrix */
    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        Vector4f v = matrix.transform(new Vector4f(x, y, z, 1.0F));
        return m_5483_(v.x(), v.y(), v.z());
    }
}
