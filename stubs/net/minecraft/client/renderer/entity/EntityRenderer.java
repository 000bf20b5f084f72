// Host stand-in (not shipped with the mod): Minecraft's base entity renderer; drawing does nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    /** For host subclasses the stand-in builds without a context. */
    protected EntityRenderer() {
    }

    /** render(entity, yaw, partialTick, pose, buffers, light). */
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
    }

    /** getTextureLocation: none unless a subclass names one. */
    public ResourceLocation m_5478_(T entity) {
        return null;
    }
}
