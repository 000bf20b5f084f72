/*
 * Scales the 0.05 constant in the idle death gamble active procedure by the living entity's domain
 * damage total divided by 200. For example, a total of 100 gives 0.025, 400 gives 0.1 and 0 gives
 * 0. Non-living entities keep 0.05, and every 0.05 in the method is affected.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.hakari.HakariJackpotChanceService;

import net.mcreator.jujutsucraft.procedures.IdleDeathGambleActiveProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(value = IdleDeathGambleActiveProcedure.class, remap = false)
public class IdleDeathGambleScalePityUpgradeMixin {

	@ModifyConstant(
			method = "execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;)V",
			constant = @Constant(doubleValue = 0.05),
			require = 1)
	private static double aurolith$scalePityChance(double original, LevelAccessor world, Entity entity) {
		if (entity instanceof LivingEntity living) {
			double damage = HakariJackpotChanceService.getDomainDamageTotal(living);
			return original * (damage / 200.0);
		}
		return original;
	}
}
