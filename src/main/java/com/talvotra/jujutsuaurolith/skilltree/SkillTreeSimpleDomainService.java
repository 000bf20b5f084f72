/*
 * Handles the Simple Domain key press once the SIMPLE_DOMAIN node is owned. A press removes an
 * active Simple Domain effect. Otherwise, if nothing blocks it and the player can pay, it applies
 * a new one whose amplifier and length come from the New Shadow Style level. Curse power is
 * deducted through the player variables capability before the effects are added and the animation
 * procedure runs.
 */
package com.talvotra.jujutsuaurolith.skilltree;

import com.talvotra.jujutsuaurolith.integration.jjc.JjcCursePowerUtil;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.PlayAnimationProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.LevelAccessor;

public final class SkillTreeSimpleDomainService {
	private static final int SIMPLE_DOMAIN_BASE_DURATION_TICKS = 100;
	private static final int SIMPLE_DOMAIN_DURATION_PER_NEW_SHADOW_STYLE_LEVEL_TICKS = 400;

	private SkillTreeSimpleDomainService() {
	}

	public static boolean tryHandleRankOneSimpleDomainPress(LevelAccessor world, double x, double y, double z, Entity entity) {
		// False leaves the press unhandled for non-server players, disabled trees or players
		// without Simple Domain; every later path returns true, even when nothing is applied.
		if (!(entity instanceof ServerPlayer player) || !SkillTreeService.isEnabled(player)) return false;
		if (SkillTreeService.getNodeLevel(player, SkillTreeNode.SIMPLE_DOMAIN) <= 0) return false;

		// Pressing again while the effect is active toggles it off.
		MobEffectInstance currentSimpleDomain = player.m_21124_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
		if (currentSimpleDomain != null) {
			player.m_21195_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
			return true;
		}
		// While CURSED_TECHNIQUE or the Simple Domain cooldown effect is present, the press is
		// absorbed with no change.
		if (player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()) || player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_SIMPLE_DOMAIN.get()))
			return true;

		double cost = getSimpleDomainCost(player);
		JujutsucraftModVariables.PlayerVariables variables = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		// When m_7500_ is false, effective former curse power must exceed 50 and current curse
		// power must cover the cost; otherwise the press ends uncharged.
		if (!player.m_7500_() && (!(JjcCursePowerUtil.effectiveCursePowerFormer(variables.PlayerCursePowerFormer) > 50.0) || !(variables.PlayerCursePower >= cost)))
			return true;
		if (!player.m_7500_()) {
			// The new total comes from the value read above and is written through ifPresent, so
			// nothing is deducted when the capability is absent.
			double updatedCursePower = variables.PlayerCursePower - cost;
			player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				capability.PlayerCursePower = updatedCursePower;
				capability.syncPlayerVariables(player);
			});
		}

		int amplifier = getSkillTreeSimpleDomainAmplifier(player);
		player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get(), getSkillTreeSimpleDomainDurationTicks(player), amplifier, true, true));
		player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 30, false, false));
		// Each animation attribute is touched only if the player has it, and both are passed to
		// m_22100_ before PlayAnimationProcedure.execute runs.
		AttributeInstance animation1 = player.m_21051_(JujutsucraftModAttributes.ANIMATION_1.get());
		if (animation1 != null) {
			animation1.m_22100_(-16.0);
		}
		AttributeInstance animation2 = player.m_21051_(JujutsucraftModAttributes.ANIMATION_2.get());
		if (animation2 != null) {
			animation2.m_22100_(0.0);
		}
		PlayAnimationProcedure.execute(world, player);
		return true;
	}

	public static int getSkillTreeSimpleDomainAmplifier(ServerPlayer player) {
		if (player == null) {
			return 0;
		}
		int newShadowStyleLevel = SkillTreeService.getNodeLevel(player, SkillTreeNode.NEW_SHADOW_STYLE);
		// Clamped at zero, and 0 for a null player, so the duration below never falls under its
		// base.
		return Math.max(newShadowStyleLevel, 0);
	}

	public static int getSkillTreeSimpleDomainDurationTicks(ServerPlayer player) {
		// Base 100 ticks plus 400 per New Shadow Style level: level 0 gives 100, level 2 gives
		// 900.
		return SIMPLE_DOMAIN_BASE_DURATION_TICKS + (getSkillTreeSimpleDomainAmplifier(player) * SIMPLE_DOMAIN_DURATION_PER_NEW_SHADOW_STYLE_LEVEL_TICKS);
	}

	private static double getSimpleDomainCost(LivingEntity livingEntity) {
		double cost = 50.0;
		MobEffectInstance sixEyes = livingEntity.m_21124_(JujutsucraftModMobEffects.SIX_EYES.get());
		if (sixEyes != null) {
			// With SIX_EYES value n from m_19564_, cost is round(50 × 0.5^(n+1)): n = 0 gives 25,
			// n = 1 gives 12.5, rounded to 13.
			cost = Math.round(cost * Math.pow(0.5, sixEyes.m_19564_() + 1));
		}
		return cost;
	}
}
