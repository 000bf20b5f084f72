/*
 * Forces the "Damage" persistent NBT value of pure love cannon entities to a fixed base before
 * DamageFixProcedure runs. This injection does not cancel, so the procedure then works on the
 * overwritten value.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.procedures.DamageFixProcedure;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Damage override for the PureLoveCannonEntity: at the HEAD of
 * DamageFixProcedure.execute(entity) the Damage NBT is overwritten with a fixed base value.
 */
@Mixin(value = DamageFixProcedure.class, remap = false)
public class PureLoveDamageOverrideMixin {

	/**
	 * Matched against getClass().getName(), so only that exact class qualifies and subclasses with
	 * other names are ignored.
	 */
	private static final String PURE_LOVE_CANNON = "net.mcreator.jujutsucraft.entity.PureLoveCannonEntity";
	/**
	 * Written as a double on every execute call, replacing whatever Damage value the entity held
	 * before.
	 */
	private static final double BASE_DAMAGE = 22.0D;

	@Inject(method = "execute(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), require = 1)
	private static void aurolith$overridePureLoveDamage(Entity entity, CallbackInfo ci) {
		if (entity == null) {
			return;
		}
		// Compares by name string, so the target entity class is never referenced directly by this
		// mixin.
		if (!PURE_LOVE_CANNON.equals(entity.getClass().getName())) {
			return;
		}
		// m_128347_ stores BASE_DAMAGE under the "Damage" key of getPersistentData(), and
		// DamageFixProcedure's own body then reads it.
		entity.getPersistentData().m_128347_("Damage", BASE_DAMAGE);
	}
}
