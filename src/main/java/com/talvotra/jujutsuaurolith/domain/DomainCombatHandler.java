/*
 * Raises non-physical damage dealt by a living attacker that holds a domain effect: ×1.2 with
 * domain expansion, otherwise ×1.1 with simple domain. Self-inflicted hits and attacks by server
 * players with the skill tree enabled keep their damage. With both effects, only the 1.2 factor
 * applies; 10 damage becomes 12.
 */
package com.talvotra.jujutsuaurolith.domain;

import com.talvotra.jujutsuaurolith.armor.TechniqueDamageSourceUtil;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DomainCombatHandler {
	private static final float DOMAIN_EXPANSION_DAMAGE_MULTIPLIER = 1.2F;
	private static final float SIMPLE_DOMAIN_DAMAGE_MULTIPLIER = 1.1F;

	private DomainCombatHandler() {
	}

	@SubscribeEvent
	public static void onLivingHurt(LivingHurtEvent event) {
		Entity attacker = event.getSource().m_7639_();
		// Sources without a living attacker, and entities hurting themselves, leave the damage
		// unchanged.
		if (!(attacker instanceof LivingEntity livingAttacker) || livingAttacker == event.getEntity()) {
			return;
		}

		if (livingAttacker instanceof ServerPlayer player && SkillTreeService.isEnabled(player)) {
			return;
		}

		// Physical attacks get no domain amplification.
		if (TechniqueDamageSourceUtil.isPhysicalAttackOrigin(event.getSource(), event.getEntity().m_9236_())) {
			return;
		}

		// Domain expansion is checked first and returns, so the two multipliers never stack.
		if (livingAttacker.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
			event.setAmount(event.getAmount() * DOMAIN_EXPANSION_DAMAGE_MULTIPLIER);
			return;
		}

		if (livingAttacker.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) {
			event.setAmount(event.getAmount() * SIMPLE_DOMAIN_DAMAGE_MULTIPLIER);
		}
	}
}
