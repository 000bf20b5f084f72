package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.armor.TechniqueDamageRedirectHelper;
import com.talvotra.jujutsuaurolith.mahito.BodyRepelMawGrabService;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.mcreator.jujutsucraft.entity.BodyRepelEntity;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Slice;

/**
 * Envuelve la llamada a {@code hurt} de {@code RangeAttackProcedure.execute} posterior a
 * {@code ChangeDamage2Procedure.execute()}: el dano pasa por
 * {@link TechniqueDamageRedirectHelper} en lugar del {@code hurt} original.
 *
 * Si el dano llega y el atacante es un {@code BodyRepelEntity} sin pasajeros, la victima
 * viva que no monta nada queda montada en el.
 */
@Mixin(value = RangeAttackProcedure.class, remap = false)
public class RangeAttackDamagePipelineMixin {

	/**
	 * The slice starts at the ChangeDamage2Procedure.execute() call, so only hurt calls after it
	 * are wrapped. original is never invoked: the helper fully takes the place of hurt.
	 */
	@WrapOperation(
			method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/world/entity/Entity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z",
					remap = true
			),
			slice = @Slice(
					from = @At(value = "INVOKE", target = "Lnet/mcreator/jujutsucraft/procedures/ChangeDamage2Procedure;execute()D")
			)
	)
	private static boolean aurolith$runTechniqueAndGuardPipeline(
			Entity victim,
			DamageSource damageSource,
			float amount,
			Operation<Boolean> original,
			LevelAccessor world,
			double x, double y, double z,
			Entity entity
	) {
		// -1 marks a non-living victim, whose health cannot be compared afterwards.
		float healthBefore = victim instanceof LivingEntity livingBefore ? livingBefore.m_21223_() : -1.0F;

		boolean applied = TechniqueDamageRedirectHelper.applyTechniqueDamageRedirect(
				victim,
				damageSource,
				amount,
				damageSource,
				victim,
				damageSource.m_7640_(),
				damageSource.m_7639_(),
				world
		);

		// Damage counts as landed if the helper reports it applied or health dropped. For example,
		// 20.0 before and 14.0 after counts as landed even when applied is false.
		boolean damageLanded = applied || (
				healthBefore >= 0.0F
						&& victim instanceof LivingEntity livingAfter
						&& livingAfter.m_21223_() < healthBefore
		);
		// Mounting happens only for a BodyRepelEntity attacker whose m_20197_() is empty, with a
		// living victim whose m_20159_() is false.
		if (damageLanded && entity instanceof BodyRepelEntity bodyRepel
				&& bodyRepel.m_20197_().isEmpty()
				&& victim instanceof LivingEntity livingVictim
				&& !livingVictim.m_20159_()) {
			BodyRepelMawGrabService.mount(bodyRepel, livingVictim);
		}

		// The caller gets the helper's result, not damageLanded, so a health drop alone never
		// makes hurt report success.
		return applied;
	}
}
