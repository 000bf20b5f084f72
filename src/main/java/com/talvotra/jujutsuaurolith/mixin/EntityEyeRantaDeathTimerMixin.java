/*
 * Cancels the target entity's m_6153_ method at its head whenever that entity's persistent data
 * has the aurolith:domain_eye flag set, so none of that method's body runs for flagged entities.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.entity.EntityEyeRantaEntity", remap = false)
public class EntityEyeRantaDeathTimerMixin {
	@Inject(method = "m_6153_", at = @At("HEAD"), cancellable = true, require = 0)
	private void aurolith$blockDeathTimer(CallbackInfo ci) {
		if (((Entity) (Object) this).getPersistentData().m_128471_("aurolith:domain_eye")) {
			ci.cancel();
		}
	}
}
