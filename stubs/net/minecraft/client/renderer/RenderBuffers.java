// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.renderer;

public class RenderBuffers {
    public RenderBuffers() {}
    /** bufferSource */
    public MultiBufferSource.BufferSource m_110104_() { return new MultiBufferSource.BufferSource(); }
    /** crumblingBufferSource */
    public MultiBufferSource.BufferSource m_110108_() { return new MultiBufferSource.BufferSource(); }
}
