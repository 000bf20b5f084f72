// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.minecraft.client.renderer;

public class RenderBuffers {
    public RenderBuffers() {}
    /** bufferSource */
    public MultiBufferSource.BufferSource m_110104_() { return new MultiBufferSource.BufferSource(); }
    /** crumblingBufferSource */
    public MultiBufferSource.BufferSource m_110108_() { return new MultiBufferSource.BufferSource(); }
}
