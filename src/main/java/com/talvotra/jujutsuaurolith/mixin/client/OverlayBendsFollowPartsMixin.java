/*
 * Runs at the return of PlayerModel.setupAnim, after the base parts are posed. It passes each
 * overlay part to IBendHelper.INSTANCE.bend with its parent's bend from the player's
 * AnimationApplier, or null when no animation is active. The jacket gets the summed torso and body
 * bend, while each limb overlay gets its own limb's bend.
 */
package com.talvotra.jujutsuaurolith.mixin.client;

import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.impl.animation.IBendHelper;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the animation's bends to the player model's overlay parts
 * (jacket, sleeves, pants) so they follow their parent parts. When no
 * animation is active the overlay bends are cleared.
 */
@Mixin(PlayerModel.class)
public abstract class OverlayBendsFollowPartsMixin {

    @Inject(
            method = {"setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V"},
            at = @At("RETURN"),
            require = 1
    )
    private void aurolith$mirrorParentBendsOntoOverlays(LivingEntity entity,
                                                         float limbSwing, float limbSwingAmount,
                                                         float partialTick,
                                                         float headYaw, float headPitch,
                                                         CallbackInfo ci) {
        // The cast to IAnimatedPlayer below is only made on players; any other living entity
        // returns here untouched.
        if (!(entity instanceof Player player)) return;
        AnimationApplier anim = ((IAnimatedPlayer) player).playerAnimator_getAnimation();
        // Read once, so all five overlay calls in this pass agree on whether the animation is
        // active.
        boolean active = anim.isActive();

        PlayerModel self = (PlayerModel) (Object) this;

        // The jacket takes the combined torso and body bend.
        IBendHelper.INSTANCE.bend(self.f_103378_, active ? sumPair(anim.getBend("torso"), anim.getBend("body")) : null);
        // Each limb overlay takes only its own limb's bend, with no body bend added, unlike the
        // jacket.
        IBendHelper.INSTANCE.bend(self.f_103374_, active ? anim.getBend("leftArm") : null);
        IBendHelper.INSTANCE.bend(self.f_103375_, active ? anim.getBend("rightArm") : null);
        IBendHelper.INSTANCE.bend(self.f_103376_, active ? anim.getBend("leftLeg") : null);
        IBendHelper.INSTANCE.bend(self.f_103377_, active ? anim.getBend("rightLeg") : null);
    }

    /**
     * Adds the two bends component-wise, left to left and right to right. For example, torso (0.2,
     * 0.5) plus body (0.1, -0.3) gives (0.3, 0.2). Both pairs and their values are unboxed, so
     * none may be null.
     */
    private static Pair<Float, Float> sumPair(Pair<Float, Float> bend, Pair<Float, Float> bodyBend) {
        return new Pair<>(bend.getLeft() + bodyBend.getLeft(), bend.getRight() + bodyBend.getRight());
    }

}
