/*
 * Only doors carrying the counter flag are passed to HakariDoorCounterService. Other doors take
 * hits through the normal hurt path. When the service handles the hit, hurt returns false, which
 * reports that no damage was taken.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.hakari.HakariDoorCounterService;

import net.mcreator.jujutsucraft.entity.EntityDoorsEntity;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 카운터 문 태그가 있는 EntityDoorsEntity#hurt 선두에서 판정을 {@link HakariDoorCounterService}에 맡기고,
 * 처리되면 피격을 무효화한다.
 */
@Mixin(EntityDoorsEntity.class)
public class HakariDoorCounterHurtMixin {

	@Inject(method = "hurt", at = @At("HEAD"), cancellable = true, require = 1)
	private void aurolith$onDoorHurt(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
		EntityDoorsEntity door = (EntityDoorsEntity) (Object) this;
		if (!door.getPersistentData().m_128471_("aurolith:hakari_counter_door"))
			return;
		// A false result from the service leaves the original hurt body to run.
		if (HakariDoorCounterService.handleDoorHurt(door, source, amount))
			cir.setReturnValue(false);
	}
}
