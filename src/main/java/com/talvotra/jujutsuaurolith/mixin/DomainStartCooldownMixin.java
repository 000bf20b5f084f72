/*
 * Removes the COOLDOWN_TIME effect from a living entity once the technique-start procedure has
 * finished, but only when the entity's stored skill number falls in the domain slot.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = StartCursedTechniqueProcedure.class, remap = false)
public class DomainStartCooldownMixin {
	/**
	 * Skill numbers are compared by their last two digits, so 20, 120 and 220 all match this slot.
	 */
	private static final int DOMAIN_SELECT = 20;

	@Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("RETURN"), require = 0)
	private static void aurolith$stripRawDomainCooldownEffect(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		// Entities that are not LivingEntity cannot hold mob effects, and nothing is removed when
		// m_5776_() on the entity's level is true.
		if (!(entity instanceof LivingEntity livingEntity) || livingEntity.m_9236_().m_5776_()) {
			return;
		}
		// The value is rounded before the remainder: 119.6 rounds to 120, and 120 % 100 is 20, so
		// it matches, while -80 % 100 stays -80 and does not.
		if ((int) Math.round(entity.getPersistentData().m_128459_("skill")) % 100 != DOMAIN_SELECT) {
			return;
		}

		// Injected at RETURN, so this removal comes after anything the procedure itself did with
		// the effect.
		livingEntity.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
	}
}
