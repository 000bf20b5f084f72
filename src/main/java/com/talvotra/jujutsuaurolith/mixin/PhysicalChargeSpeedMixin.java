/*
 * Adds a skill-tree bonus to the fixed 0.125 charge increment of both attack procedures. The HEAD
 * injection computes the bonus into a ThreadLocal, the constant modifier reads it each time 0.125
 * is loaded, and the RETURN injection clears it. The constant modifier relies on HEAD having run
 * first in the same call.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.skilltree.SkillTreePassiveService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeStat;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Inyecta la velocidad de carga bonus en AttackWeakProcedure y
 * AttackStrongProcedure. Lee el charge speed bonus del stat PHYSICAL (SkillTree)
 * y lo suma al incremento fijo de 0.125 de la carga.
 */
@Mixin(targets = {
    "net.mcreator.jujutsucraft.procedures.AttackWeakProcedure",
    "net.mcreator.jujutsucraft.procedures.AttackStrongProcedure"
}, remap = false)
public class PhysicalChargeSpeedMixin {

	// Holds the bonus per thread for the duration of one execute call. It is null when the entity
	// is not a skill-tree-enabled ServerPlayer or when PHYSICAL is zero or less.
	@Unique
	private static final ThreadLocal<Double> AURIOLITH_CHARGE_BONUS = new ThreadLocal<>();

	// The injected parameters must match execute's LevelAccessor, three doubles and Entity
	// signature in both target classes, or the injection fails.
	@Inject(method = "execute", at = @At("HEAD"), require = 1)
	private static void aurolith$setChargeBonus(LevelAccessor world, double x, double y, double z,
	                                             Entity entity, CallbackInfo ci) {
		// Clears first so a value left behind by a call that ended without reaching RETURN, such
		// as one that threw, cannot carry into this one.
		AURIOLITH_CHARGE_BONUS.remove();
		// Only server-side players with the skill tree enabled get a bonus. Client calls and
		// non-player entities keep the plain increment.
		if (entity instanceof ServerPlayer player && SkillTreeService.isEnabled(player)) {
			int phys = SkillTreeService.getStatValue(player, SkillTreeStat.PHYSICAL);
			// A PHYSICAL value of zero or less leaves the ThreadLocal empty, so the modifier
			// returns 0.125 unchanged.
			if (phys > 0) {
				AURIOLITH_CHARGE_BONUS.set(SkillTreePassiveService.getPhysicalChargeSpeedBonus(phys));
			}
		}
	}

	// Without an ordinal, every 0.125 double constant in execute is replaced. For example, a bonus
	// of 0.025 turns each increment into 0.15.
	@ModifyConstant(method = "execute", constant = @Constant(doubleValue = 0.125), require = 1)
	private static double aurolith$boostChargeIncrement(double original) {
		Double bonus = AURIOLITH_CHARGE_BONUS.get();
		// Null or non-positive bonuses leave the constant as is, so a negative bonus from the
		// passive service can never slow charging.
		if (bonus != null && bonus > 0) {
			return original + bonus;
		}
		return original;
	}

	// Runs at each normal return of execute. Paths that throw skip this, which is why HEAD also
	// clears.
	@Inject(method = "execute", at = @At("RETURN"), require = 1)
	private static void aurolith$clearChargeBonus(CallbackInfo ci) {
		AURIOLITH_CHARGE_BONUS.remove();
	}
}
