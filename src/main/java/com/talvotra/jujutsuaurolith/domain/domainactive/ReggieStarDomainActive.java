/*
 * Buffs the caster on each server-side call. It adds a 100-tick effect at amplifier 2, removes the
 * library's fatigue effect, and sets a persistent flag that this method never clears.
 */
package com.talvotra.jujutsuaurolith.domain.domainactive;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

/**
 * 雷吉·斯塔 · 领域效果：给施放者自身附加效果、清除疲劳，并打上疲劳屏蔽标记。
 */
public class ReggieStarDomainActive {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null || world.m_5776_())
			return;

		if (entity instanceof LivingEntity living) {
			// 自身效果 5 秒
			living.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 2, false, false));
			// 清除自身疲劳
			living.m_21195_(JujutsucraftModMobEffects.FATIGUE.get());
			// Stored in the caster's persistent data, so the flag remains after the timed effect
			// runs out.
			living.getPersistentData().m_128379_("aurolith:reggie_fatigue_block", true);
		}
	}
}
