/*
 * Two injections cooperate through one per-layer field. The HEAD hook on renderArmorPiece records
 * the entity being drawn, and the TAIL hook on setPartVisibility reads it to switch off the model
 * parts whose limb counts as missing. This relies on renderArmorPiece being entered before
 * setPartVisibility for the same piece. isMissing decides each LimbType, checking the regrowth
 * clothing delay for players first and then the cached limb state. Each hook lists its target
 * under two names with remapping off, and require = 1 means at least one of them must match.
 */
package com.talvotra.jujutsuaurolith.mixin.client;

import com.talvotra.jujutsuaurolith.limb.ClientLimbCache;
import com.talvotra.jujutsuaurolith.limb.LimbRegrowthClientState;
import com.talvotra.jujutsuaurolith.limb.LimbState;
import com.talvotra.jujutsuaurolith.limb.LimbType;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides the vanilla {@link HumanoidArmorLayer}'s armor over body parts that
 * are severed or reversing, or (for players) still in the regrowth clothing
 * delay.
 */
@Mixin(HumanoidArmorLayer.class)
public abstract class HumanoidArmorLayerMixin {

    /**
     * Never cleared in this class, so once set it holds the last entity whose armor piece began
     * rendering on this layer instance. It is null only before the first render.
     */
    @Unique
    private LivingEntity aurelionite$entity;

    /**
     * Stash the entity onto the layer instance at the top of
     * {@code renderArmorPiece} so the visibility override at the tail
     * of {@code setPartVisibility} can read it.
     */
    @Inject(
            method = {
                    "renderArmorPiece",
                    "m_117118_",
            },
            at = @At("HEAD"),
            remap = false,
            require = 1
    )
    private void aurelionite$captureEntity(PoseStack poseStack, MultiBufferSource buffer,
                                           LivingEntity livingEntity, EquipmentSlot slot,
                                           int packedLight, HumanoidModel<?> model,
                                           CallbackInfo ci) {
        // Recorded on every armor piece, so setPartVisibility sees the entity of the piece
        // currently being drawn.
        this.aurelionite$entity = livingEntity;
    }

    /**
     * Force the relevant {@code model.X.visible = false} after the vanilla
     * {@code setPartVisibility} runs.
     */
    @Inject(
            method = {
                    "setPartVisibility",
                    "m_117125_",
            },
            at = @At("TAIL"),
            remap = false,
            require = 1
    )
    private void aurelionite$hideMissingLimbArmor(HumanoidModel<?> model, EquipmentSlot slot, CallbackInfo ci) {
        // Null means no armor piece has rendered on this layer yet, so the vanilla visibility is
        // left as is.
        LivingEntity entity = this.aurelionite$entity;
        if (entity == null) return;
        // Parts are only ever turned off here, never on, so a limb that is present keeps whatever
        // vanilla chose for this slot. HEAD hides two parts (f_102808_ and f_102809_), while each
        // other LimbType hides one.
        if (isMissing(entity, LimbType.HEAD)) {
            model.f_102808_.f_104207_ = false;
            model.f_102809_.f_104207_ = false;
        }
        if (isMissing(entity, LimbType.BODY)) {
            model.f_102810_.f_104207_ = false;
        }
        if (isMissing(entity, LimbType.LEFT_ARM)) {
            model.f_102812_.f_104207_ = false;
        }
        if (isMissing(entity, LimbType.RIGHT_ARM)) {
            model.f_102811_.f_104207_ = false;
        }
        if (isMissing(entity, LimbType.LEFT_LEG)) {
            model.f_102814_.f_104207_ = false;
        }
        if (isMissing(entity, LimbType.RIGHT_LEG)) {
            model.f_102813_.f_104207_ = false;
        }
    }

    /**
     * A player in LimbRegrowthClientState's clothing delay for this limb counts as missing
     * whatever the cache says, so the method returns before reading the snapshot; non-players skip
     * that check. Otherwise only SEVERED or REVERSING count as missing. A missing snapshot or any
     * other state, such as INTACT, leaves the armor shown.
     */
    @Unique
    private static boolean isMissing(LivingEntity entity, LimbType type) {
        if (entity instanceof Player
                && LimbRegrowthClientState.isInClothingDelay(entity.m_19879_(), type)) {
            return true;
        }
        var snap = ClientLimbCache.get(entity.m_19879_());
        if (snap == null) return false;
        LimbState st = snap.getState(type);
        return st == LimbState.SEVERED || st == LimbState.REVERSING;
    }
}
