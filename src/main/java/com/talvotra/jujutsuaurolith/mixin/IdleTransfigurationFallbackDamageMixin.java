package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.mahito.IdleTransfigurationBandaidService;

import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * <p><b>[PT-BR]</b> Aplica fallback depois do acerto base, cobrindo mobs que o hook de dano bloqueia como imunes.</p>
 * <p><b>[EN]</b> Applies a fallback after base hit resolution, covering mobs that damage hooks block as immune.</p>
 */
@Mixin(value = RangeAttackProcedure.class, remap = false)
public class IdleTransfigurationFallbackDamageMixin {
	/**
	 * ordinal = 1 intercepts only the second m_6469_ call, and other calls keep their behavior.
	 * require = 0 leaves the procedure as is if the call is not found.
	 */
	@Redirect(
			method = "execute",
			// EN: Targets the second hurt call in the procedure.
			// PT-BR: Intercepta a segunda chamada de dano do procedimento.
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/world/entity/Entity;m_6469_(Lnet/minecraft/world/damagesource/DamageSource;F)Z",
					ordinal = 1
			),
			require = 0
	)
	private static boolean aurolith$applyFallbackDamageForImmuneMobHits(
			Entity victim,
			DamageSource damageSource,
			float amount,
			LevelAccessor world,
			double x,
			double y,
			double z,
			Entity entity
	) {
		// Health is read before the hit so the service can compare it afterwards; -1 marks a
		// victim that is not a LivingEntity.
		float oldHealth = victim instanceof LivingEntity livingVictim ? livingVictim.m_21223_() : -1.0F;
		boolean hurt = victim.m_6469_(damageSource, amount);
		if (!IdleTransfigurationBandaidService.shouldApplyMahitoFallbackDamage(entity, victim, amount, oldHealth)) {
			return hurt;
		}
		// The fallback call comes first so that || cannot skip it. The result is true if either
		// call returned true.
		return IdleTransfigurationBandaidService.applyMahitoFallbackDamage(victim, amount) || hurt;
	}
}
