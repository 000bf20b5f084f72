/*
 * On the server, every 100 ticks of the entity's f_19797_ counter, fires six stacked range attacks
 * from a living entity through RangeAttackProcedure. It then plays two sounds and spawns particles
 * on each other living entity nearby. The attack settings are passed in the entity's persistent
 * data. Only "skill" is put back afterwards, and the other keys stay as written.
 */
package com.talvotra.jujutsuaurolith.domain.domainactive;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class CrystalCurseDomainActive {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null || world.m_5776_()) {
			return;
		}
		// Runs only when f_19797_ is a multiple of 100, such as 0, 100 or 200.
		if (entity.f_19797_ % 100 != 0) {
			return;
		}
		if (world instanceof ServerLevel serverLevel) {
			if (!(entity instanceof LivingEntity)) {
				return;
			}
			// The saved value is put back after the attacks, which all run with the temporary
			// skill 4715.
			double oldSkill = entity.getPersistentData().m_128459_("skill");
			// Twice the shared domain radius, so a radius of 16 gives 32.
			double radius = JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius * 2.0;

			entity.getPersistentData().m_128347_("skill", 4715.0);
			entity.getPersistentData().m_128379_("DomainAttack", true);
			entity.getPersistentData().m_128379_("attack", false);
			entity.getPersistentData().m_128347_("effect", 17.0);
			entity.getPersistentData().m_128347_("Range", radius);
			entity.getPersistentData().m_128347_("knockback", 1.0);

			// Six stacked range attacks from top to bottom with alternating vertical knockback
			double yBase = entity.m_20186_();
			double yStep = radius * 0.15;
			for (int i = 0; i < 6; i++) {
				// With a radius of 32, yStep is 4.8 and the layers sit at +16, +11.2, +6.4, +1.6,
				// -3.2 and -8 from the entity's Y. Damage rises from 50 to 75 in steps of 5, and
				// even layers use -0.75 Y knockback.
				double yLevel = yBase + radius * 0.5 - i * yStep;
				entity.getPersistentData().m_128347_("Damage", 50.0 * (1.0 + i * 0.1));
				entity.getPersistentData().m_128347_("y_knockback", i % 2 == 0 ? -0.75 : 0.75);
				RangeAttackProcedure.execute(world, entity.m_20185_(), yLevel, entity.m_20189_(), entity);
			}

			entity.getPersistentData().m_128347_("skill", oldSkill);

			serverLevel.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
					BuiltInRegistries.f_256894_
							.m_7745_(ResourceLocation.parse("block.end_gateway.spawn")),
					SoundSource.NEUTRAL, 2, 0.8f);
			serverLevel.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
					BuiltInRegistries.f_256894_
							.m_7745_(ResourceLocation.parse("jujutsucraft:flame_explode")),
					SoundSource.NEUTRAL, 2, 0.8f);

			Vec3 center = entity.m_20182_();
			// Searches a cube reaching radius on each side of the position, not a sphere. The
			// particle spread grows with each target's width.
			for (Entity target : serverLevel.m_45976_(LivingEntity.class,
					new AABB(center, center).m_82400_(radius))) {
				if (target == entity) {
					continue;
				}
				double bw = target.m_20205_();
				Vec3 tp = target.m_20182_();
				serverLevel.m_8767_(ParticleTypes.f_123813_,
						tp.f_82479_, tp.f_82480_ + 0.5, tp.f_82481_,
						1, bw * 0.5, bw * 0.5, bw * 0.5, 0);
				serverLevel.m_8767_(ParticleTypes.f_123755_,
						tp.f_82479_, tp.f_82480_ + 0.5, tp.f_82481_,
						4, bw * 0.1, bw * 0.1, bw * 0.1, 0.02);
				serverLevel.m_8767_(ParticleTypes.f_123796_,
						tp.f_82479_, tp.f_82480_ + 0.5, tp.f_82481_,
						6, bw * 0.1, bw * 0.1, bw * 0.1, 0.01);
			}
		}
	}
}
