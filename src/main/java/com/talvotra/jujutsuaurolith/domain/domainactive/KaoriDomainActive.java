/*
 * Runs a hold-and-hit pass on every call, with no tick gate. Each living entity within twice the
 * domain radius of the caster, apart from the skipped ones, has its upward speed cancelled and
 * gets its own small RangeAttackProcedure call centred on its body. skill and COOLDOWN_TICKS are
 * swapped for the pass and restored in a finally block, so they come back even if an attack
 * throws.
 */
package com.talvotra.jujutsuaurolith.domain.domainactive;

import net.mcreator.jujutsucraft.entity.EntityItemEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 香织 · 领域效果：对领域半径 ×2 内的每个目标单独调用一次原版范围攻击（skill 4110、effect 17），
 * 并压住目标的上升速度。
 * <p>
 * 伤害 = (3 + 0.01 × cnt2) × (1 + 0.1 × cnt6)。
 * 跳过自身、处于简易领域中的目标、领域装饰实体、同一主人的实体以及盔甲架。
 */
public class KaoriDomainActive {
	/** 每个目标的单次攻击范围 */
	private static final double PER_TARGET_RANGE = 1.5;
	/** 每个目标生成的粒子数 */
	private static final int PARTICLES_PER_TARGET = 5;

	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null || world.m_5776_())
			return;
		if (!(entity instanceof LivingEntity))
			return;
		if (!(world instanceof ServerLevel serverLevel))
			return;

		// Saved before the loop because every per-target attack reads the temporary values set
		// below.
		double oldSkill = entity.getPersistentData().m_128459_("skill");
		double oldCooldown = entity.getPersistentData().m_128459_("COOLDOWN_TICKS");
		entity.getPersistentData().m_128347_("skill", 4110);
		entity.getPersistentData().m_128347_("COOLDOWN_TICKS", 10);
		// 伤害：(3 + 0.01 × cnt2) × (1 + 0.1 × cnt6)
		double cnt6 = entity.getPersistentData().m_128459_("cnt6");
		double cnt2 = entity.getPersistentData().m_128459_("cnt2");
		// Computed once for all targets: for example, cnt2 = 100 and cnt6 = 5 give (3 + 1) × 1.5 =
		// 6. Missing keys read as 0, which gives the base damage of 3.
		double damage = (3 + cnt2 * 0.01) * (1 + cnt6 * 0.10);
		Vec3 center = entity.m_20182_();
		try {
			// The search box is a single point grown by twice the radius on every side, so the
			// area is a cube rather than a sphere.
			for (Object obj : serverLevel.m_45976_(LivingEntity.class,
					new AABB(center, center).m_82400_(JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius * 2))) {
				Entity target = (Entity) obj;
				if (target == entity)
					continue;
				if ((target instanceof LivingEntity le && le.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()))
						|| (target instanceof EntityItemEntity item && Boolean.TRUE
								.equals(item.m_20088_().m_135370_(EntityItemEntity.DATA_domain_decoration))))
					continue;
				String ownerUuid = target.getPersistentData().m_128461_("OWNER_UUID");
				// A target with no owner tag yields an empty string, so this rule never skips it.
				if (!ownerUuid.isEmpty() && ownerUuid.equals(entity.m_20149_()))
					continue;
				if (target instanceof ArmorStand)
					continue;

				// 取消向上的速度并标记运动已改变
				target.m_20334_(target.m_20184_().f_82479_, Math.min(target.m_20184_().f_82480_, 0),
						target.m_20184_().f_82481_);
				target.f_19864_ = true;

				// Every attack key is rewritten for each target, because effect is set to -1 after
				// each call.
				entity.getPersistentData().m_128347_("Damage", damage);
				entity.getPersistentData().m_128347_("knockback", 0.001); // 极小击退
				entity.getPersistentData().m_128347_("Range", PER_TARGET_RANGE);
				entity.getPersistentData().m_128347_("effect", 17);
				entity.getPersistentData().m_128379_("DomainAttack", true);
				entity.getPersistentData().m_128379_("attack", false);
				// Centred at the target's mid-height with a range of 1.5, so each call covers the
				// area around one target rather than the whole domain.
				RangeAttackProcedure.execute(serverLevel, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(), entity);

				entity.getPersistentData().m_128347_("effect", -1); // 重置 effect，避免影响之后的调用

				// The particles appear at the top of the target's bounding box.
				serverLevel.m_8767_(JujutsucraftModParticleTypes.PARTICLE_GRAVITY.get(), target.m_20185_(),
						target.m_20186_() + target.m_20206_(), target.m_20189_(), PARTICLES_PER_TARGET, 0.5, 0.1, 0.5, 0.6);
			}
		} finally {
			// 恢复 skill 和 COOLDOWN_TICKS
			entity.getPersistentData().m_128347_("skill", oldSkill);
			entity.getPersistentData().m_128347_("COOLDOWN_TICKS", oldCooldown);
		}
	}
}
