/*
 * Each call gives the jujutsucraft UNSTABLE effect for 20 ticks at amplifier 0 to every living
 * entity in the sure-hit box that passes SureHitTargeting.statusVerdict and lacks SIMPLE_DOMAIN.
 * The caster is skipped, and nothing here limits how often this runs.
 */
package com.talvotra.jujutsuaurolith.domain.domainactive;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class AngelDomainActive {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		if (world.m_5776_()) return;

		if (world instanceof Level _level && entity instanceof LivingEntity _le) {
			Vec3 center = SureHitTargeting.center(entity);
			double sureHitRadius = SureHitTargeting.radius(world, _le);
			// The search area is a cube, not a sphere: a radius of 10 gives a box 20 blocks wide,
			// so entities in its corners are listed too.
			for (Entity target : _level.m_45976_(LivingEntity.class, new AABB(center, center).m_82400_(sureHitRadius))) {
				if (target == entity) continue;
				if (!SureHitTargeting.statusVerdict(world, entity, target)) continue;
				if (target instanceof LivingEntity _target
						&& _target.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) continue;
				if (target instanceof LivingEntity _target)
					_target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), 20, 0, false, false));
			}
		}
	}
}
