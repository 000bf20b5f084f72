package com.talvotra.jujutsuaurolith.limb;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Regrowth layer for players. {@link LimbRenderHandler} hides a player's REVERSING limbs and, for
 * the clothing delay after regrowth, the regrown limb with its overlay; this layer draws in their
 * place the growing limb (bones first, then flesh) and afterwards the bare limb without overlay.
 */
public class LimbRegrowthLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final ResourceLocation BONE_TEXTURE = new ResourceLocation("textures/block/bone_block_side.png");
    private static final ResourceLocation BRAIN_TEXTURE = new ResourceLocation("textures/block/brain_coral_block.png");

    /**
     * The bones climb this much faster than regrowth progress, so the skeleton (last segment at
     * about 0.94, full 0.18 later) is complete at about 0.9.
     */
    private static final float BONE_CLIMB_RATE = 1.25f;
    /** Flesh starts at this progress and its boxes have all popped in near the end. */
    private static final float FLESH_START = 0.10f;
    private static final float FLESH_SPAN = 0.75f;
    /** The brain appears once the spine has started. */
    private static final float BRAIN_START = 0.20f;

    public LimbRegrowthLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int light,
                        AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks, float headYaw, float headPitch) {
        int id = player.m_19879_();
        ClientLimbCache.EntityLimbSnapshot snap = ClientLimbCache.get(id);
        // Same test as LimbRenderHandler: nothing is hidden without a snapshot or a delay.
        if (snap == null && !LimbRegrowthClientState.hasAnyDelay(id)) return;

        ResourceLocation skin = player.m_108560_();
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        for (LimbType type : LimbType.values()) {
            LimbState state = snap != null ? snap.getState(type) : LimbState.INTACT;
            ModelPart part = LimbRenderHandler.getModelPart(model, type);
            if (state == LimbState.REVERSING) {
                renderArmRegrowth(poseStack, buffer, light, part, type, id, snap.getRegenProgress(type), false, skin);
            } else if (state == LimbState.INTACT && LimbRegrowthClientState.isInClothingDelay(id, type)) {
                renderBareLimb(poseStack, buffer, light, part, skin);
            }
        }
    }

    /**
     * Draws one regrowing limb over {@code part}, following its pose. The bones climb out of the
     * stump first; a head also grows its spine and then its brain. With {@code npc} false the part
     * itself is hidden, so the flesh is drawn too, as boxes of {@code texture} that pop in and fuse.
     * With {@code npc} true the entity's own part is still drawn, shrunk to the progress, and the
     * bones are drawn at full size around it. The drawing does not depend on {@code entityId}.
     */
    public static void renderArmRegrowth(PoseStack poseStack, MultiBufferSource buffer, int light, ModelPart part,
                                         LimbType type, int entityId, float progress, boolean npc,
                                         ResourceLocation texture) {
        if (part == null) return;
        float p = Math.max(0f, Math.min(1f, progress));

        RegrowthBoneModel.Skeleton skeleton = RegrowthBoneModel.get(type);
        if (skeleton != null) {
            follow(skeleton.root(), part);
            RegrowthBoneModel.renderClimb(skeleton, poseStack, buffer.m_6299_(RenderType.m_110458_(BONE_TEXTURE)),
                    light, p * BONE_CLIMB_RATE);
        }

        if (type == LimbType.HEAD) {
            ModelPart spine = RegrowthHeadAnatomy.spine();
            follow(spine, part);
            spine.m_104306_(poseStack, buffer.m_6299_(RenderType.m_110458_(BONE_TEXTURE)), light,
                    OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
            if (p >= BRAIN_START) {
                ModelPart brain = RegrowthHeadAnatomy.brain();
                follow(brain, part);
                brain.m_104306_(poseStack, buffer.m_6299_(RenderType.m_110458_(BRAIN_TEXTURE)), light,
                        OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
            }
        }

        if (!npc && texture != null) {
            RegrowthBoxPatchModel.render(poseStack, buffer, light, part, type, (p - FLESH_START) / FLESH_SPAN, texture);
        }
    }

    /**
     * Takes the owner part's pose but not its scale, and is shown even when the owner is hidden.
     */
    private static void follow(ModelPart piece, ModelPart owner) {
        piece.m_104315_(owner);
        piece.f_233553_ = 1.0F;
        piece.f_233554_ = 1.0F;
        piece.f_233555_ = 1.0F;
        piece.f_104207_ = true;
    }

    /** The regrown part in the bare skin; it is shown only for this draw. */
    private static void renderBareLimb(PoseStack poseStack, MultiBufferSource buffer, int light, ModelPart part,
                                       ResourceLocation skin) {
        boolean visible = part.f_104207_;
        part.f_104207_ = true;
        part.m_104306_(poseStack, buffer.m_6299_(RenderType.m_110458_(skin)), light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
        part.f_104207_ = visible;
    }
}
