/*
 * Shared helpers for domain sure-hit effects: where the domain is centred, how far it reaches, and
 * when a periodic effect should fire. They also decide whether a caster may damage or affect a
 * target, which is handed to library procedures. openDamageWindow and closeDamageWindow are a
 * pair: the record returned by the first must be passed to the second to restore DomainAttack and
 * onlyLiving.
 */
package com.talvotra.jujutsuaurolith.domain.domainactive;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicAttackDomainProcedure;
import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public final class SureHitTargeting {
	private SureHitTargeting() {
	}

	/** 领域中心：caster 存储坐标（x_pos_doma/y_pos_doma/z_pos_doma），缺省回退实体脚位置 */
	public static Vec3 center(Entity caster) {
		Vec3 stored = new Vec3(
				caster.getPersistentData().m_128459_("x_pos_doma"),
				caster.getPersistentData().m_128459_("y_pos_doma"),
				caster.getPersistentData().m_128459_("z_pos_doma"));
		// Missing keys read as 0, so a squared length within 1e-6 means there is no stored centre
		// and the feet position is used. A domain placed exactly at the world origin also falls
		// back to the feet position.
		return stored.m_82556_() <= 1.0e-6 ? caster.m_20182_() : stored;
	}

	/**
	 * 判定半径：<code>DomainExpansionRadius</code>，开放领域（DOMAIN_EXPANSION 等级 > 0）时 ×3。
	 */
	public static double radius(LevelAccessor world, LivingEntity caster) {
		double base = JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius;
		// With a radius of 22, an open domain reaches 66.
		return base * (isOpenDomain(caster) ? 3.0 : 1.0);
	}

	public static boolean isOpenDomain(LivingEntity caster) {
		MobEffectInstance de = caster.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		// Amplifier 0 counts as a closed domain; only a higher level makes it open.
		return de != null && de.m_19564_() > 0;
	}

	/**
	 * Holds the caster's flag values from before the window opened.
	 */
	public record DamageWindow(boolean domainAttack, boolean onlyLiving) {
	}

	/** 开启结算窗：把 DomainAttack 与 onlyLiving 置为 true，返回原值供 closeDamageWindow 恢复 */
	public static DamageWindow openDamageWindow(Entity caster) {
		DamageWindow saved = new DamageWindow(
				caster.getPersistentData().m_128471_("DomainAttack"),
				caster.getPersistentData().m_128471_("onlyLiving"));
		caster.getPersistentData().m_128379_("DomainAttack", true);
		caster.getPersistentData().m_128379_("onlyLiving", true);
		return saved;
	}

	public static void closeDamageWindow(Entity caster, DamageWindow saved) {
		caster.getPersistentData().m_128379_("DomainAttack", saved.domainAttack());
		caster.getPersistentData().m_128379_("onlyLiving", saved.onlyLiving());
	}

	/** 伤害判定：交给原版 LogicAttackProcedure */
	public static boolean damageVerdict(LevelAccessor world, Entity caster, Entity target) {
		return LogicAttackProcedure.execute(world, caster, target);
	}

	/** 状态效果判定：交给原版 LogicAttackDomainProcedure */
	public static boolean statusVerdict(LevelAccessor world, Entity caster, Entity target) {
		return LogicAttackDomainProcedure.execute(world, caster, target);
	}

	/**
	 * 领域 tick 定频：无 DOMAIN_EXPANSION 时为假；StartDomainAttack 标记存在时消耗标记并返回真，
	 * 否则在效果剩余时长为 period 的整数倍时为真。
	 */
	public static boolean shouldFireTick(LivingEntity caster, int period) {
		MobEffectInstance de = caster.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		if (de == null)
			return false;
		// This flag makes the first check fire whatever the remaining duration is, and clearing it
		// means it fires only once.
		if (caster.getPersistentData().m_128471_("StartDomainAttack")) {
			caster.getPersistentData().m_128379_("StartDomainAttack", false);
			return true;
		}
		// period must be nonzero. With a period of 20, a remaining duration of 1200 fires and 1199
		// does not.
		return de.m_19557_() % period == 0;
	}
}
