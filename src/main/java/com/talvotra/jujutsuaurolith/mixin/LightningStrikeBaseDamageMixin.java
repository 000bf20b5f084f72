package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;

import net.mcreator.jujutsucraft.procedures.LightningStrikeProcedure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * <p><b>[PT-BR]</b> Aumenta o dano base do Lightning Strike mantendo a mesma técnica e sua lógica original.</p>
 * <p><b>[EN]</b> Increases Lightning Strike base damage while keeping the same technique and original logic.</p>
 */
@Mixin(value = LightningStrikeProcedure.class, remap = false)
public class LightningStrikeBaseDamageMixin {
	/**
	 * Replaces every 30.0 double literal in execute with the tuned value, ignoring the original.
	 * require = 1 makes loading fail if none matches.
	 */
	@ModifyConstant(
			method = "execute",
			constant = @Constant(doubleValue = 30.0D),
			require = 1
	)
	private static double aurolith$increaseLightningStrikeBaseDamage(double original) {
		return AurolithBalanceTuning.lightningStrikeBaseDamage();
	}
}
