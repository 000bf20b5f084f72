// Host stand-in (not shipped with the mod): Minecraft's base of all drawable models; drawing does nothing.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public abstract class Model {
    protected Model() {
    }

    /** renderToBuffer(pose, buffer, light, overlay, red, green, blue, alpha). */
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha) {
    }
}
