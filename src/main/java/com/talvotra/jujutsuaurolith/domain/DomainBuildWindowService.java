/*
 * Stores the build start tick in the entity's persistent data and derives how many ticks of the
 * build remain, using GenericBarrierService.getBuildTicks as the window length. The window counts
 * as closed when the key is missing, the entity is not in a server level, the "cnt1" value has
 * reached the build ticks, or the elapsed time has used up the window.
 */
package com.talvotra.jujutsuaurolith.domain;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Tracks the game tick at which a domain build began and how many ticks of the build window remain.
 */
public final class DomainBuildWindowService {
	public static final String DOMAIN_BUILD_START_KEY = "jujutsucraft_aurelionite:domain_build_start";
	public static final double CHARGE_TO_BUILD_GATE = 20.0D;

	private DomainBuildWindowService() {
	}

	public static void markBuildStart(LivingEntity player) {
		if (player == null || player.m_9236_() == null) {
			return;
		}
		// Overwrites any earlier start, so calling this again restarts the full window.
		player.getPersistentData().m_128356_(DOMAIN_BUILD_START_KEY, player.m_9236_().m_46467_());
	}

	public static void clearBuildWindow(LivingEntity player) {
		if (player != null) {
			player.getPersistentData().m_128473_(DOMAIN_BUILD_START_KEY);
		}
	}

	public static boolean hasWindow(LivingEntity player) {
		// Type 4 is the NBT long tag, which is the type markBuildStart writes.
		return player != null && player.getPersistentData().m_128425_(DOMAIN_BUILD_START_KEY, 4);
	}

	public static boolean isBuildWindowOpen(LivingEntity player) {
		return remainingTicks(player) > 0;
	}

	public static int remainingTicks(LivingEntity player) {
		if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
			return 0;
		}
		CompoundTag data = player.getPersistentData();
		if (!data.m_128425_(DOMAIN_BUILD_START_KEY, 4)) {
			return 0;
		}
		if (isNativeBuildComplete(data, level)) {
			return 0;
		}
		long startTick = data.m_128454_(DOMAIN_BUILD_START_KEY);
		long elapsed = level.m_46467_() - startTick;
		long buildTicks = GenericBarrierService.getBuildTicks(level);
		// For example, with 200 build ticks, a start at 1000 and the current tick at 1150, 50
		// ticks remain; from tick 1200 on, the result is 0.
		long remaining = buildTicks - elapsed;
		if (remaining <= 0L) {
			return 0;
		}
		// Clamped so a very large window cannot overflow the int result.
		return (int) Math.min(Integer.MAX_VALUE, remaining);
	}

	public static boolean isNativeBuildComplete(CompoundTag data, ServerLevel level) {
		// Lets the "cnt1" counter end the window early, even when time is left.
		return data.m_128459_("cnt1") >= GenericBarrierService.getBuildTicks(level);
	}
}
