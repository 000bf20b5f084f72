/*
 * Draws the amber helmet item on a humanoid's head, both arms and both legs, but only while the
 * entity has the amber mob effect. The render callback checks the effect first and then calls
 * renderAttached five times, once per limb, each with its own offset, rotation, scale and display
 * context. Each call starts from that limb's current model part, so the items move with the
 * animated body.
 */
package com.talvotra.jujutsuaurolith.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class KashimoAmberLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    /**
     * A single stack is built once and reused for all five limbs of every entity on every frame.
     */
    private final ItemStack amberStack = new ItemStack(JujutsucraftModItems.MYTHICAL_BEAST_AMBER_HELMET.get());

    public KashimoAmberLayer(RenderLayerParent<T, M> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T livingEntity,
                       float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Without the effect, the layer returns before doing any pose or item work.
        if (!livingEntity.m_21023_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get())) {
            return;
        }

        HumanoidModel<T> model = m_117386_();
        // The head uses offset -0.25 on Y, a 180° Z turn and a 0.6 scale. The arms mirror each
        // other with ±0.05 X offsets and ±90° Z turns. The legs use FIXED with ±90° Y turns and a
        // height scale of 1.3.
        renderAttached(model.f_102808_, poseStack, buffer, packedLight, livingEntity, 0.0, -0.25, 0.0, 0.0f, 0.0f, 180.0f, 0.6f, 0.6f, 0.6f, ItemDisplayContext.HEAD);
        renderAttached(model.f_102811_, poseStack, buffer, packedLight, livingEntity, 0.05, 0.6, 0.0, 90.0f, 0.0f, -90.0f, 1.1f, 1.0f, 1.2f, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND);
        renderAttached(model.f_102812_, poseStack, buffer, packedLight, livingEntity, -0.05, 0.6, 0.0, 90.0f, 0.0f, 90.0f, 1.1f, 1.0f, 1.2f, ItemDisplayContext.THIRD_PERSON_LEFT_HAND);
        renderAttached(model.f_102813_, poseStack, buffer, packedLight, livingEntity, 0.0, 0.4, 0.0, 0.0f, -90.0f, 180.0f, 0.6f, 1.3f, 0.6f, ItemDisplayContext.FIXED);
        renderAttached(model.f_102814_, poseStack, buffer, packedLight, livingEntity, 0.0, 0.4, 0.0, 0.0f, 90.0f, 180.0f, 0.6f, 1.3f, 0.6f, ItemDisplayContext.FIXED);
    }

    private void renderAttached(ModelPart modelPart, PoseStack poseStack, MultiBufferSource buffer, int packedLight, T livingEntity, double x, double y, double z, float xRotation, float yRotation, float zRotation, float scaleX, float scaleY, float scaleZ, ItemDisplayContext displayContext) {
        // The push here and the pop at the end keep each limb's transforms local, so the next limb
        // starts again from the caller's pose.
        poseStack.m_85836_();
        // Applies the part's current pivot and rotation, so the offsets below are relative to the
        // limb as it is posed this frame.
        modelPart.m_104299_(poseStack);
        poseStack.m_85837_(x, y, z);
        // Rotations apply in X, Y, Z order, and changing that order changes the result for the arm
        // and leg angle combinations.
        poseStack.m_252781_(Axis.f_252529_.m_252977_(xRotation));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(yRotation));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(zRotation));
        poseStack.m_85841_(scaleX, scaleY, scaleZ);
        // The item is drawn with no hurt overlay and the entity's level, and the entity id is
        // passed as the seed; false is the left-hand flag.
        Minecraft.m_91087_().m_91291_().m_269491_(livingEntity, amberStack, displayContext, false,
                poseStack, buffer, livingEntity.m_9236_(), packedLight, OverlayTexture.f_118083_, livingEntity.m_19879_());
        poseStack.m_85849_();
    }
}
