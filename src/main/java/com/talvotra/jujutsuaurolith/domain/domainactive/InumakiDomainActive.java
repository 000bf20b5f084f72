/*
 * Fires one of five cycling speech techniques each time the entity's tick counter reaches a
 * multiple of 60. It writes attack parameters into the caster's persistent data and calls the
 * library's RangeAttackProcedure around the caster. skill and COOLDOWN_TICKS are saved before the
 * call and written back after it. The caster then takes 2 damage and gets a short effect.
 */
package com.talvotra.jujutsuaurolith.domain.domainactive;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

/**
 * 犬卷 · 领域效果：每 3 秒（60 刻）按顺序循环五种咒言术式之一，
 * 以领域半径 ×2 为范围发动一次原版范围攻击；施放者自身同时获得效果并受到少量伤害。
 */
public class InumakiDomainActive {
	/** 五种咒言对应的术式 id，按顺序循环 */
	private static final double[] SPEECH_SKILLS = { 305, 306, 307, 308, 309 };
	/** 各术式对应的伤害 */
	private static final double[] SPEECH_DAMAGE = { 42.0, 33.0, 50.0, 1.0, 27.0 };

	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null || world.m_5776_())
			return;
		if (entity.f_19797_ % 60 != 0)
			return;
		if (!(world instanceof ServerLevel serverLevel))
			return;

		// The index counts firings, not ticks: at tick 120 it is 2 % 5 = 2, which picks skill 307
		// with 50 damage, and at tick 300 it wraps back to 0. The two arrays must stay the same
		// length and in matching order.
		int index = (int) Math.floor(entity.f_19797_ / 60.0) % SPEECH_SKILLS.length;
		double skill = SPEECH_SKILLS[index];
		double damage = SPEECH_DAMAGE[index];

		// 临时改写技能参数调用原版范围攻击，范围 = 领域展开半径 ×2，结束后恢复 skill 与 COOLDOWN_TICKS
		double oldSkill = entity.getPersistentData().m_128459_("skill");
		double oldCooldown = entity.getPersistentData().m_128459_("COOLDOWN_TICKS");
		// With a domain radius of 16 the range is 32, and the particles below use the same value
		// as their horizontal spread.
		double range = JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius * 2.0;

		entity.getPersistentData().m_128347_("skill", skill);
		entity.getPersistentData().m_128347_("COOLDOWN_TICKS", 40);
		entity.getPersistentData().m_128347_("Damage", damage);
		entity.getPersistentData().m_128347_("effect", 1);
		entity.getPersistentData().m_128347_("effectConfirm", 2);
		entity.getPersistentData().m_128347_("Range", range);
		// 只有术式 309 附带击退
		entity.getPersistentData().m_128347_("knockback", skill == 309 ? 4.0 : 0.0);
		entity.getPersistentData().m_128379_("DomainAttack", true);
		entity.getPersistentData().m_128379_("attack", false);
		RangeAttackProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);
		// Restored straight after the call, so only that attack sees the temporary skill and
		// cooldown.
		entity.getPersistentData().m_128347_("skill", oldSkill);
		entity.getPersistentData().m_128347_("COOLDOWN_TICKS", oldCooldown);

		// The 36 particles spread range blocks along both horizontal axes and 1 block vertically.
		serverLevel.m_8767_(ParticleTypes.f_123808_, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 36, range, 1, range, 0.0);

		// 施放者自身：短暂效果 + 2 点伤害
		if (entity instanceof LivingEntity self) {
			// This runs on every firing, so the caster takes 2 damage per spell cast.
			// The damage comes first: Resistance V (amplifier 4) would take all of it.
			self.m_6469_(self.m_269291_().m_269425_(), 2);
			self.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 10, 4, false, false));
		}
	}
}
