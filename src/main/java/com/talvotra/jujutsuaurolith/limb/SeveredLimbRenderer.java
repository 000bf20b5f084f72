package com.talvotra.jujutsuaurolith.limb;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws a {@link SeveredLimbEntity} as the matching part of a player model, skin and overlay,
 * lying flat on its back. The part wears the skin of the entity that lost it: a player's own skin,
 * another entity's renderer texture, or the default skin when the dropper is not known here.
 */
public class SeveredLimbRenderer extends EntityRenderer<SeveredLimbEntity> {
    private static final ResourceLocation DEFAULT_SKIN = new ResourceLocation("textures/entity/player/wide/steve.png");

    private final PlayerModel<LivingEntity> wideModel;
    private final PlayerModel<LivingEntity> slimModel;

    public SeveredLimbRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.wideModel = new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false);
        this.slimModel = new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true);
    }

    @Override
    public void m_7392_(SeveredLimbEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffer, int packedLight) {
        // Resolved first, since it also decides between the wide and slim model.
        ResourceLocation texture = m_5478_(entity);
        LimbType type = entity.getLimbType();
        boolean slim = entity.isSlimSkin();
        PlayerModel<LivingEntity> model = slim ? slimModel : wideModel;

        poseStack.m_85836_();
        // Lifted by half the part's depth, which points up once the part lies flat.
        poseStack.m_85837_(0.0D, (type == LimbType.HEAD ? 4.0D : 2.0D) / 16.0D, 0.0D);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - entityYaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        // Model space points y down, as in every living-entity renderer.
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        // The parts keep their pivots from the full model, so the middle of the part, in model
        // pixels, is moved onto the entity's position.
        float[] centre = partCentre(type, slim);
        poseStack.m_85837_(-centre[0] / 16.0D, -centre[1] / 16.0D, 0.0D);

        VertexConsumer vertices = buffer.m_6299_(RenderType.m_110458_(texture));
        LimbRenderHandler.getModelPart(model, type).m_104306_(poseStack, vertices, packedLight, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        LimbRenderHandler.getOverlayPart(model, type).m_104306_(poseStack, vertices, packedLight, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /**
     * Looked up once per entity and kept on it. The dropper must be known to this client when the
     * part first renders; otherwise the default skin stays.
     */
    @Override
    public ResourceLocation m_5478_(SeveredLimbEntity entity) {
        ResourceLocation texture = entity.getSkinTexture();
        if (texture != null) return texture;
        texture = DEFAULT_SKIN;
        boolean slim = false;
        Entity dropper = entity.m_9236_().m_6815_(entity.getDropperId());
        if (dropper instanceof AbstractClientPlayer player) {
            texture = player.m_108560_();
            slim = "slim".equals(player.m_108564_());
        } else if (dropper != null) {
            ResourceLocation own = Minecraft.m_91087_().m_91290_().m_114382_(dropper).m_5478_(dropper);
            if (own != null) texture = own;
        }
        entity.setSkinTexture(texture, slim);
        return texture;
    }

    /**
     * Middle of each part in model pixels, from its pivot and box: an arm hangs 12 pixels below a
     * pivot 5 pixels out (slim arms are one pixel thinner and half a pixel lower), a leg 12 pixels
     * below the hip, the head 8 pixels above the neck and the body 12 pixels below it.
     */
    private static float[] partCentre(LimbType type, boolean slim) {
        return switch (type) {
            case LEFT_ARM -> slim ? new float[] {5.5F, 6.5F} : new float[] {6.0F, 6.0F};
            case RIGHT_ARM -> slim ? new float[] {-5.5F, 6.5F} : new float[] {-6.0F, 6.0F};
            case LEFT_LEG -> new float[] {1.9F, 18.0F};
            case RIGHT_LEG -> new float[] {-1.9F, 18.0F};
            case HEAD -> new float[] {0.0F, -4.0F};
            case BODY -> new float[] {0.0F, 6.0F};
        };
    }
}
