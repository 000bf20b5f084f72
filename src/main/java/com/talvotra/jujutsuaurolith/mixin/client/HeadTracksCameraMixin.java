package com.talvotra.jujutsuaurolith.mixin.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After the animation applier updates the {@code head} part, adds the
 * body's animated pitch, minus the body's bend, to the head's X rotation.
 */
@Mixin(value = AnimationApplier.class, remap = false)
public abstract class HeadTracksCameraMixin {

    /**
     * At TAIL the head part has already been updated by the applier, so this is added on top of
     * its rotation.
     */
    @Inject(method = {"updatePart"}, at = @At("TAIL"), require = 1)
    private void aurolith$cancelBodyRotationOnHead(String partName, ModelPart part, CallbackInfo ci) {
        if (!"head".equals(partName)) return;
        AnimationApplier self = (AnimationApplier) (Object) this;
        // The body's animated X rotation.
        float bodyPitch = self.get3DTransform("body", TransformType.ROTATION, Vec3f.ZERO).getX();
        Pair<Float, Float> bodyBend = self.getBend("body");
        // For example, a body pitch of 0.5 with a bend right value of 0.2 adds 0.3 to the head's X
        // rotation.
        part.f_104203_ += bodyPitch - bodyBend.getRight();
    }
}
