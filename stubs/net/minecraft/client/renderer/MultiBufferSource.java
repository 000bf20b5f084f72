// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Hands out a vertex consumer per render type; the stand-in's consumers draw nothing. */
public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType renderType);
    class BufferSource implements MultiBufferSource {
        public BufferSource() {}
        @Override
        public VertexConsumer m_6299_(RenderType renderType) { return new VertexConsumer() {}; }
        /** endBatch */
        public void m_109911_() {}
        /** endBatch */
        public void m_109912_(RenderType renderType) {}
    }
}
