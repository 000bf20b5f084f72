// Host stand-in (not shipped with the mod): Minecraft's extra drawing pass on a renderer's model; drawing does nothing.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.Entity;

public abstract class RenderLayer<T extends Entity, M extends EntityModel<T>> {
    private final RenderLayerParent<T, M> renderer;

    public RenderLayer(RenderLayerParent<T, M> renderer) {
        this.renderer = renderer;
    }

    /** For host subclasses the stand-in builds without a parent: the parent model is null. */
    protected RenderLayer() {
        this(null);
    }

    /** getParentModel: the model of the renderer this layer was made for. */
    public M m_117386_() {
        return renderer == null ? null : renderer.m_7200_();
    }

    /** render(pose, buffers, light, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks, headYaw, headPitch). */
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
    }
}
