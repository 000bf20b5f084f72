/*
 * The 30.0 double constant in AITrueSphereProcedure.execute is replaced with
 * AurolithBalanceTuning.trueSphereBaseDamage(). Because require = 1 is set, Mixin fails at load
 * time if that constant is not found.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;

import net.mcreator.jujutsucraft.procedures.AITrueSphereProcedure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * <p><b>[PT-BR]</b> Aumenta o dano base do True Sphere.</p>
 * <p><b>[EN]</b> Increases True Sphere base damage.</p>
 */
@Mixin(value = AITrueSphereProcedure.class, remap = false)
public class AITrueSphereBaseDamageMixin {
	@ModifyConstant(
			method = "execute",
			constant = @Constant(doubleValue = 30.0D),
			require = 1
	)
	private static double aurolith$increaseTrueSphereBaseDamage(double original) {
		// The original value is ignored, so the tuned number replaces the base damage outright
		// instead of scaling it.
		return AurolithBalanceTuning.trueSphereBaseDamage();
	}
}
