/*
 * Changes how grade level and curse power are read and written for players while the game rule
 * that disables grade benefits is on. Under that rule, grade level reads as 0 and curse-power
 * writes keep the existing values. The exception is a player respawn event, where the given values
 * are written as-is.
 */
package com.talvotra.jujutsuaurolith.passive;

import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;

public final class RespawnCursePowerService {
	private RespawnCursePowerService() {
	}

	/**
	 * Non-player entities, and players with the rule off, get originalValue back unchanged.
	 */
	public static double resolvePlayerLevel(double originalValue, Entity entity) {
		if (shouldBlockGradeLevel(entity)) {
			return 0.0D;
		}
		return originalValue;
	}

	/**
	 * Outside respawn, under the rule, the max can only rise: a stored 500 with value 300 stays
	 * 500, while value 800 writes 800.
	 */
	public static void writeCursePowerMax(JujutsucraftModVariables.PlayerVariables playerVariables, double value,
			Event event, Entity entity) {
		if (shouldPreserveExistingCursePower(event, entity)) {
			playerVariables.PlayerCursePowerMAX = Math.max(playerVariables.PlayerCursePowerMAX, value);
			return;
		}
		playerVariables.PlayerCursePowerMAX = value;
	}

	public static void writeCursePower(JujutsucraftModVariables.PlayerVariables playerVariables, double value,
			Event event, Entity entity) {
		// Under the same condition the current curse power is left as it is instead of being
		// overwritten.
		if (shouldPreserveExistingCursePower(event, entity)) {
			return;
		}
		playerVariables.PlayerCursePower = value;
	}

	private static boolean shouldBlockGradeLevel(Entity entity) {
		return entity instanceof Player player && AurolithGameRules.disableGradeBenefits(player.m_9236_());
	}

	private static boolean shouldPreserveExistingCursePower(Event event, Entity entity) {
		// Respawn is excluded, so a respawn event writes its values even while the rule is on.
		return shouldBlockGradeLevel(entity) && !(event instanceof PlayerEvent.PlayerRespawnEvent);
	}
}
