/*
 * Once the caster holds DOMAIN_EXPANSION and is not in an active clash, this runs at most once
 * every 20 game ticks. It drains cursed energy from eligible targets in the sure-hit box and adds
 * the total to the caster's Ishigori pool. Targets must be strictly inside the domain barrier,
 * pass SureHitTargeting.damageVerdict and lack SIMPLE_DOMAIN. Players count only when their drain
 * succeeds; every other living target adds a fixed mob contribution.
 */
package com.talvotra.jujutsuaurolith.domain.domainactive;

import com.talvotra.jujutsuaurolith.domain.DomainBarrierUtil;
import com.talvotra.jujutsuaurolith.domain.DomainClashService;
import com.talvotra.jujutsuaurolith.kaori.KaoriSkillService;
import com.talvotra.jujutsuaurolith.ryu.IshigoriCePoolService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class RyuDomainActive {

	/**
	 * This is the cursed energy taken from each player target per pass, and it is credited only
	 * when the drain succeeds.
	 */
	private static final double DRAIN_PER_TARGET = 100.0;

	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null) return;
		if (world.m_5776_()) return;
		if (!(world instanceof ServerLevel _serverLevel)) return;

		if (!(entity instanceof LivingEntity _le)) return;

		if (_le.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) == null) return;

		// This returns before the timestamp is written, so a clash does not restart the cooldown.
		if (DomainClashService.isInActiveClash(_le)) return;

		long gameTime = _serverLevel.m_46467_();
		// The cooldown uses server game time, not the entity's tick count. A tag that was never
		// written reads as 0, so the first pass runs once game time reaches 20.
		long lastDrain = _le.getPersistentData().m_128454_("aurolith:ryu_surehit_last_drain_tick");

		// 1-second cooldown between drains
		if (gameTime - lastDrain < 20L) return;

		Vec3 center = SureHitTargeting.center(_le);
		double radius = SureHitTargeting.radius(world, _le);

		AABB searchArea = new AABB(center, center).m_82400_(radius);
		double totalDrained = 0;

		for (LivingEntity target : _serverLevel.m_45976_(LivingEntity.class, searchArea)) {
			if (target == _le) continue;
			if (!DomainBarrierUtil.isStrictlyInsideDomain(_le, target)) continue;
			if (!SureHitTargeting.damageVerdict(world, _le, target)) continue;
			if (target.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) continue;

			if (target instanceof Player player) {
				// A failed drain adds nothing for that player, so two players with one failed
				// drain add 100, not 200.
				if (KaoriSkillService.drainCEAmount(player, DRAIN_PER_TARGET)) {
					totalDrained += DRAIN_PER_TARGET;
				}
			} else {
				// Mob target contribution
				totalDrained += IshigoriCePoolService.resolveMobCastContribution(0);
			}
		}

		// The timestamp is written after every pass that reaches the loop, even one with no
		// targets, so the next drain waits another 20 ticks.
		_le.getPersistentData().m_128356_("aurolith:ryu_surehit_last_drain_tick", gameTime);

		// The pool is touched only when something was actually drained or contributed.
		if (totalDrained > 0) {
			IshigoriCePoolService.addToPool(_le, totalDrained);
		}
	}
}
