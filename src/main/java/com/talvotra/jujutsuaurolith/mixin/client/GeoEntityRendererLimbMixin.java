/*
 * Before a GeckoLib entity model is drawn, sets each limb bone of a living entity from that
 * entity's client limb snapshot. Severed limbs are hidden, regrowing limbs are shown and scaled by
 * their regen progress, and all others are shown at full size. Non-living entities are left
 * untouched.
 */
package com.talvotra.jujutsuaurolith.mixin.client;

import com.talvotra.jujutsuaurolith.limb.ClientLimbCache;
import com.talvotra.jujutsuaurolith.limb.LimbState;
import com.talvotra.jujutsuaurolith.limb.LimbType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

@Mixin(GeoEntityRenderer.class)
public abstract class GeoEntityRendererLimbMixin {

    /**
     * Hide or scale GeckoLib bones before this LivingEntity is rendered.
     */
    @Inject(
        method = "actuallyRender",
        at = @At("HEAD"),
        remap = false
    )
    private void aurelionite$applyLimbVisibility(
        PoseStack poseStack,
        Entity animatable,
        BakedGeoModel model,
        RenderType renderType,
        MultiBufferSource bufferSource,
        VertexConsumer buffer,
        boolean isReRender,
        float partialTick,
        int packedLight,
        int packedOverlay,
        float red,
        float green,
        float blue,
        float alpha,
        CallbackInfo ci
    ) {
        // Non-living entities return here. Living entities without a snapshot are treated as intact,
        // so their bones are restored to full visibility and scale.
        if (!(animatable instanceof LivingEntity living)) return;

        // The snapshot is looked up by the value of m_19879_; null means no limb data, and every
        // limb is then treated as intact.
        ClientLimbCache.EntityLimbSnapshot snap = ClientLimbCache.get(living.m_19879_());

        // Get the GeoModel to look up bones
        GeoEntityRenderer<?> self = (GeoEntityRenderer<?>)(Object)this;
        GeoModel<?> geoModel = self.getGeoModel();
        // The switch expression has no default, so adding a LimbType constant forces a new
        // bone-name case here.
        for (LimbType type : LimbType.values()) {
            String boneName = switch (type) {
                case LEFT_ARM  -> "left_arm";
                case RIGHT_ARM -> "right_arm";
                case LEFT_LEG  -> "left_leg";
                case RIGHT_LEG -> "right_leg";
                case HEAD      -> "head";
                case BODY      -> "body";
            };

            LimbState state = snap == null ? null : snap.getState(type);
            // Bones are fetched by name from the model's animation processor; a model without that
            // bone is skipped.
            CoreGeoBone bone = geoModel.getAnimationProcessor().getBone(boneName);
            if (bone == null) continue;

            if (state == LimbState.SEVERED) {
                bone.setHidden(true);
            } else if (state == LimbState.REVERSING) {
                bone.setHidden(false);
                // state is non-null only when snap is non-null, so snap is safe to use here.
                // Progress 0 gives scale 0.08, 0.5 gives 0.54 and 1 gives 1.0, so a regrowing limb
                // never fully vanishes.
                float scale = 0.08f + 0.92f * snap.getRegenProgress(type);
                bone.setScaleX(scale);
                bone.setScaleY(scale);
                bone.setScaleZ(scale);
            } else {
                bone.setHidden(false);
                bone.setScaleX(1f);
                bone.setScaleY(1f);
                bone.setScaleZ(1f);
            }
        }
    }
}
