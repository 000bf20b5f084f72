/*
 * Assembles a SkillTreeSnapshot for one player from the stored skill tree tag, the player
 * variables capability and queries on the skill tree services. Stat values come from the stored
 * tag and node levels from SkillTreeService. Both maps keep only positive entries, matching the
 * snapshot's rule that a missing key reads as 0.
 */
package com.talvotra.jujutsuaurolith.skilltree;

import com.talvotra.jujutsuaurolith.integration.jjc.JjcTechniqueLabelUtil;
import com.talvotra.jujutsuaurolith.kusakabe.KusakabeSimpleDomainMode;

import java.util.EnumMap;
import java.util.Map;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class SkillTreeSnapshotBuilder {
	private SkillTreeSnapshotBuilder() {
	}

	public static SkillTreeSnapshot build(Player player) {
		CompoundTag data = SkillTreeStorage.getData(player);
		int prestigeLevel = SkillTreeStorage.getPrestigeLevel(data);
		int maxStatPoints = SkillTreeStorage.getMaxStatPoints(data);
		int currentMaxCurseEnergy = resolveCurrentMaxCurseEnergy(player);
		int currentMaxCurseEnergyBonus = (int)Math.round(SkillTreeStorage.getAppliedCursePowerMaxBonus(player));
		int outputLevel = SkillTreeService.getNodeLevel(player, SkillTreeNode.OUTPUT);
		// The raw OUTPUT level is read first and handed to the passive service, which returns the
		// level that actually applies.
		int effectiveOutputLevel = SkillTreePassiveService.getEffectiveOutputLevel(player, outputLevel);
		int totalInsight = SkillTreeStorage.getTotalInsight(data);
		// PlayerLevel is a double rounded to int; without the capability it defaults to 1, as in
		// SkillTreeSnapshot.empty().
		int playerLevel = (int)Math.round(player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
			.map(vars -> vars.PlayerLevel)
			.orElse(1.0));

		Map<SkillTreeStat, Integer> stats = new EnumMap<>(SkillTreeStat.class);
		for (SkillTreeStat stat : SkillTreeStat.values()) {
			int value = SkillTreeStorage.getStatValue(data, stat);
			if (value > 0) {
				stats.put(stat, value);
			}
		}

		Map<SkillTreeNode, Integer> nodes = new EnumMap<>(SkillTreeNode.class);
		for (SkillTreeNode node : SkillTreeNode.values()) {
			int level = SkillTreeService.getNodeLevel(player, node);
			if (level > 0) {
				nodes.put(node, level);
			}
		}

		return new SkillTreeSnapshot(
			SkillTreeStorage.clampNonNegative(data.m_128451_("AvailablePoints")),
			totalInsight,
			SkillTreeStorage.getSkillPoints(data),
			prestigeLevel,
			maxStatPoints,
			playerLevel,
			SkillTreeStorage.getInnateTechniqueXp(data),
			currentMaxCurseEnergy,
			currentMaxCurseEnergyBonus,
			effectiveOutputLevel,
			JjcTechniqueLabelUtil.getActiveTechniqueLabel(player),
			player instanceof ServerPlayer serverPlayer && SkillTreeJjcSyncService.hasBasicReverseCursedTechniqueUnlock(serverPlayer),
			SkillTreeService.hasEveningMoonBlackFlashUnlock(player),
			SkillTreeService.hasKusakabeAdvancedSimpleDomainTechnique(player, KusakabeSimpleDomainMode.BATTO_SWORD_DRAWING),
			SkillTreeService.hasKusakabeAdvancedSimpleDomainTechnique(player, KusakabeSimpleDomainMode.EVENING_MOON_SWORD_DRAWING),
			nodes,
			stats
		);
	}

	/**
	 * Adds the CursePowerMaxUtil bonus to the base, floors at 0 and rounds: 95.6 plus 10 gives
	 * 106. Without the capability the result is 0.
	 */
	private static int resolveCurrentMaxCurseEnergy(Player player) {
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
			.map(vars -> (int)Math.round(Math.max(0.0, vars.PlayerCursePowerMAX + CursePowerMaxUtil.getBonus(player))))
			.orElse(0);
	}
}
