// Stand-in for Minecraft's MultiBufferSource (not the real interface): where renderers get their vertex buffers, one per render type; the vertices are discarded here.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public interface MultiBufferSource {
    /** getBuffer: the buffer of a render type */
    VertexConsumer m_6299_(RenderType type);

    /** The frame's buffers, drawn in batches: ending a batch sets up its render type's state, draws nothing and clears the state. */
    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer DISCARD = new VertexConsumer() {
            @Override
            public VertexConsumer m_5483_(double x, double y, double z) { return this; }

            @Override
            public VertexConsumer m_6122_(int red, int green, int blue, int alpha) { return this; }

            @Override
            public void m_5752_() {
            }
        };

        private final Set<RenderType> pending = new LinkedHashSet<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            pending.add(type);
            return DISCARD;
        }

        /** endBatch: draws every pending batch */
        public void m_109911_() {
            for (RenderType type : new ArrayList<>(pending)) m_109912_(type);
        }

        /** endBatch of one render type */
        public void m_109912_(RenderType type) {
            if (!pending.remove(type)) return;
            type.m_110185_();
            type.m_110188_();
        }
    }
}
