// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Takes vertices; the stand-in's consumers draw nothing. */
public interface VertexConsumer {
    /** vertex */
    default VertexConsumer m_5483_(double x, double y, double z) { return this; }
    /** vertex (transformed) */
    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) { return this; }
    /** color */
    default VertexConsumer m_6122_(int red, int green, int blue, int alpha) { return this; }
    /** color */
    default VertexConsumer m_85950_(float red, float green, float blue, float alpha) { return this; }
    /** uv */
    default VertexConsumer m_7421_(float u, float v) { return this; }
    /** overlayCoords */
    default VertexConsumer m_86008_(int overlay) { return this; }
    /** uv2 (light) */
    default VertexConsumer m_85969_(int light) { return this; }
    /** normal (transformed) */
    default VertexConsumer m_252939_(Matrix3f matrix, float x, float y, float z) { return this; }
    /** endVertex */
    default void m_5752_() {}
}
