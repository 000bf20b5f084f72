/*
 * Picks the living entity nearest the caster inside a cube reaching twice the domain radius and
 * stores its UUID as the caster's sphere target.
 */
package com.talvotra.jujutsuaurolith.domain.domainactive;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class YorozuDomainActive {

	public static void execute(LevelAccessor world, Entity entity) {
		if (world instanceof Level level) {
			// The doubled radius is used as the cube's half-width, so corner entities farther than
			// that radius can still be chosen.
			double radius = (JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius) * 2.0;
			Vec3 center = entity.m_20182_();
			// Find nearest entity to set as sphere target
			LivingEntity nearest = null;
			double nearestDist = Double.MAX_VALUE;
			for (Entity target : level.m_45976_(LivingEntity.class, new AABB(center, center).m_82400_(radius))) {
				if (target == entity)
					continue;
				// Squared distance is enough, because it is only compared and never used as a
				// length.
				double dist = target.m_20238_(center);
				if (dist < nearestDist) {
					nearestDist = dist;
					nearest = (LivingEntity) target;
				}
			}
			// When no other living entity is found, any previously stored sphere target is left
			// unchanged.
			if (nearest != null) {
				entity.getPersistentData().m_128362_("aurolith:sphere_target", nearest.m_20148_());
			}
		}
	}
}
