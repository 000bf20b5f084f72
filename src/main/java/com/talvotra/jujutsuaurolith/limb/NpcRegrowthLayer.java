/*
 * Draws regrowth on NPCs from each entity's client-side limb snapshot, looked up by entity id,
 * using the texture the entity's own renderer reports. Each REVERSING limb's part from the parent
 * humanoid model, with its progress, the id and the texture, goes to
 * LimbRegrowthLayer.renderArmRegrowth.
 */
package com.talvotra.jujutsuaurolith.limb;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Regrowth layer for NPCs. For every limb whose cached state is {@link LimbState#REVERSING},
 * draws the regrowth effect over the matching part of the entity renderer's own humanoid model,
 * using the entity's texture.
 */
public class NpcRegrowthLayer extends RenderLayer<LivingEntity, HumanoidModel<LivingEntity>> {

    private final EntityRenderer<? super LivingEntity> entityRenderer;

    public NpcRegrowthLayer(LivingEntityRenderer<?, ?> renderer) {
        // The raw casts accept a renderer of any generic type, but getModelPart then reads its
        // model's limb, head and body fields, so the renderer's model must be a HumanoidModel.
        super((RenderLayerParent) renderer);
        this.entityRenderer = (EntityRenderer) renderer;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int light,
                        LivingEntity entity, float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks, float headYaw, float headPitch) {
        int id = entity.m_19879_();
        ClientLimbCache.EntityLimbSnapshot snap = ClientLimbCache.get(id);
        // Without a snapshot this entity id has no cached limb data, so nothing is drawn.
        if (snap == null) return;

        ResourceLocation skin = entityRenderer.m_5478_(entity);
        if (skin == null) return;

        // the parent model the living-entity renderer already posed for this frame.
        HumanoidModel<LivingEntity> parent = m_117386_();

        // Several limbs can be reversing at once, and each gets its own renderArmRegrowth call.
        for (LimbType type : LimbType.values()) {
            if (snap.getState(type) != LimbState.REVERSING) continue;

            float progress = snap.getRegenProgress(type);

            ModelPart part = getModelPart(parent, type);
            LimbRegrowthLayer.renderArmRegrowth(poseStack, buffer, light, part, type, id, progress, true, skin);
        }
    }

    /**
     * This switch expression has no default, so it compiles only while it names every LimbType
     * constant.
     */
    private static ModelPart getModelPart(HumanoidModel<LivingEntity> model, LimbType limbType) {
        return switch (limbType) {
            case LEFT_ARM -> model.f_102812_;
            case RIGHT_ARM -> model.f_102811_;
            case LEFT_LEG -> model.f_102814_;
            case RIGHT_LEG -> model.f_102813_;
            case HEAD -> model.f_102808_;
            case BODY -> model.f_102810_;
        };
    }
}
