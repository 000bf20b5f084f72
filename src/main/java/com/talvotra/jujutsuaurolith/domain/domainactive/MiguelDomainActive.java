/*
 * Each call gives the caster one vanilla effect at amplifier 2 for 40 ticks. It then gives a
 * second vanilla effect with the same strength and length to every living entity in the sure-hit
 * box that passes SureHitTargeting.statusVerdict and lacks SIMPLE_DOMAIN.
 */
package com.talvotra.jujutsuaurolith.domain.domainactive;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class MiguelDomainActive {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		if (world.m_5776_()) return;

		if (world instanceof Level _level && entity instanceof LivingEntity _le) {
			// The caster's own effect is applied before the search, whether or not any target is
			// found.
			_le.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 40, 2, false, false));
			double sureHitRadius = SureHitTargeting.radius(world, _le);
			Vec3 center = SureHitTargeting.center(entity);
			// The box is a cube of half-width sureHitRadius around the sure-hit center, and the
			// caster is excluded inside the loop.
			for (Entity target : _level.m_45976_(LivingEntity.class, new AABB(center, center).m_82400_(sureHitRadius))) {
				if (target == entity) continue;
				if (!SureHitTargeting.statusVerdict(world, entity, target)) continue;
				if (target instanceof LivingEntity _target
						&& _target.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) continue;
				if (target instanceof LivingEntity _target)
					_target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 2, false, false));
			}
		}
	}
}
