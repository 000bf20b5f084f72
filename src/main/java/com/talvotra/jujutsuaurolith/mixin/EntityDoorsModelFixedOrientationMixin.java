/*
 * Pins a door entity's body bone to zero X and Y rotation after the model's own custom animation
 * code has run, only for entities whose persistent data has aurolithFixedHakariDoor set. Unflagged
 * doors, and models with no body bone, keep their normal animation.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.entity.EntityDoorsEntity;
import net.mcreator.jujutsucraft.entity.model.EntityDoorsModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;

@Mixin(EntityDoorsModel.class)
public abstract class EntityDoorsModelFixedOrientationMixin {
	@Inject(method = "setCustomAnimations", at = @At("TAIL"), remap = false)
	private void aurolith$clearFixedDoorBoneRotation(EntityDoorsEntity animatable, long instanceId, AnimationState<?> animationState, CallbackInfo ci) {
		if (!animatable.getPersistentData().m_128471_("aurolithFixedHakariDoor")) {
			return;
		}

		// The double cast is needed because the mixin class is not a subtype of EntityDoorsModel
		// at compile time, while at runtime this is the model instance.
		EntityDoorsModel model = (EntityDoorsModel) (Object) this;
		CoreGeoBone body = model.getAnimationProcessor().getBone("body");
		if (body == null) {
			return;
		}

		// TAIL injection means these zeros overwrite any rotation set earlier in the method; Z
		// rotation is left as animated.
		body.setRotX(0.0F);
		body.setRotY(0.0F);
	}
}
