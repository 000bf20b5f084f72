/*
 * Renews a short self-buff on each server-side call, so the effect stays up only while this keeps
 * being called.
 */
package com.talvotra.jujutsuaurolith.domain.domainactive;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

// 高羽 · 领域效果：给自身 2 秒（40 刻）COMEDIAN，等级参数 10。
public class TakabaDomainActive {
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null || world.m_5776_())
			return;

		if (entity instanceof LivingEntity self) {
			// Both trailing flags are false, so the effect is not ambient and its particles are
			// hidden.
			self.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COMEDIAN.get(), 40, 10, false, false));
		}
	}
}
