/*
 * Decides whether a non-player mob's reverse cursed technique should be suppressed, and resets the
 * effect and persistent counters that track it. shouldDisableMobRct is the one test behind both
 * the start and maintenance checks. hasMobRctStateToClear reports whether clearMobRctState has
 * anything left to reset.
 */
package com.talvotra.jujutsuaurolith.rct;

import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class MobRctRuleHandler {
	private MobRctRuleHandler() {
	}

	/**
	 * The exclusions short-circuit, so the disableMobRct rule is read only for non-player mobs
	 * that are neither BossMob-tagged nor owned; null yields false.
	 */
	public static boolean shouldDisableMobRct(LivingEntity livingEntity) {
		return livingEntity != null
				&& !(livingEntity instanceof Player)
				&& !isBossMobTreatedAsCurse(livingEntity)
				&& !isOwnedSummonOrShikigami(livingEntity)
				&& AurolithGameRules.disableMobRct(livingEntity.m_9236_());
	}

	/**
	 * Start and maintenance share one condition, so a mob is blocked under both or neither.
	 */
	public static boolean shouldBlockMobRctStart(LivingEntity livingEntity) {
		return shouldDisableMobRct(livingEntity);
	}

	public static boolean shouldBlockMobRctMaintenance(LivingEntity livingEntity) {
		return shouldDisableMobRct(livingEntity);
	}

	public static void clearMobRctState(LivingEntity livingEntity) {
		if (livingEntity == null) {
			return;
		}

		livingEntity.m_21195_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
		// PRESS_M is removed outright, while the three counters are zeroed to match the zero
		// checks in hasMobRctStateToClear.
		livingEntity.getPersistentData().m_128473_("PRESS_M");
		livingEntity.getPersistentData().m_128347_("cnt_reverse", 0.0D);
		livingEntity.getPersistentData().m_128347_("cnt_reverse_lim", 0.0D);
		livingEntity.getPersistentData().m_128347_("cnt_reverse_test", 0.0D);
	}

	private static boolean isOwnedSummonOrShikigami(LivingEntity livingEntity) {
		if (livingEntity == null) {
			return false;
		}
		// Any non-blank OWNER_UUID or a true Shikigami flag counts as owned.
		return !livingEntity.getPersistentData().m_128461_("OWNER_UUID").isBlank()
				|| livingEntity.getPersistentData().m_128471_("Shikigami");
	}

	private static boolean isBossMobTreatedAsCurse(LivingEntity livingEntity) {
		return livingEntity != null && livingEntity.m_19880_().contains("BossMob");
	}

	public static boolean hasMobRctStateToClear(LivingEntity livingEntity) {
		if (livingEntity == null) {
			return false;
		}
		// Checks the same five items that clearMobRctState resets, so the two methods must change
		// together.
		return livingEntity.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get())
				|| livingEntity.getPersistentData().m_128441_("PRESS_M")
				|| livingEntity.getPersistentData().m_128459_("cnt_reverse") != 0.0D
				|| livingEntity.getPersistentData().m_128459_("cnt_reverse_lim") != 0.0D
				|| livingEntity.getPersistentData().m_128459_("cnt_reverse_test") != 0.0D;
	}
}
