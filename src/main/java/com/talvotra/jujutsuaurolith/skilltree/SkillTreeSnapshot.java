/*
 * Immutable view of one player's skill tree: point currencies, levels, curse energy figures,
 * unlock flags, and sparse maps of node levels and stat values. Lookups treat a missing key as 0,
 * so the maps only need positive entries. Every "with" method and applyDelta returns a new
 * snapshot. The ones that change a map copy it into a fresh EnumMap first, while withCurrency,
 * withPlayerLevel and withBasicReverseCursedTechnique hand the existing map objects to the new
 * snapshot.
 */
package com.talvotra.jujutsuaurolith.skilltree;

import java.util.EnumMap;
import java.util.Map;

public record SkillTreeSnapshot(
	int availablePoints,
	int insight,
	int skillPoints,
	int prestigeLevel,
	int maxStatPoints,
	int playerLevel,
	int innateTechniqueXp,
	int currentMaxCurseEnergy,
	int currentMaxCurseEnergyBonus,
	int effectiveOutputLevel,
	String innateTechniqueLabel,
	boolean basicReverseCursedTechniqueUnlocked,
	boolean eveningMoonBlackFlashUnlocked,
	boolean kusakabeBattoUnlocked,
	boolean kusakabeEveningMoonUnlocked,
	Map<SkillTreeNode, Integer> nodeLevels,
	Map<SkillTreeStat, Integer> statValues
) {
	/**
	 * Baseline with no points, level 1, the default stat cap SkillTreeStat.MAX_POINTS (100), the
	 * label "Potential", every flag false and empty immutable maps, which the copy methods copy
	 * before changing.
	 */
	public static SkillTreeSnapshot empty() {
		return new SkillTreeSnapshot(0, 0, 0, 0, SkillTreeStat.MAX_POINTS, 1, 0, 0, 0, 0, "Potential", false, false, false, false, Map.of(), Map.of());
	}

	public int statValue(SkillTreeStat stat) {
		// getOrDefault turns a missing stat into 0, which is how a removed or never-set stat
		// reads.
		return this.statValues.getOrDefault(stat, 0);
	}

	public int nodeLevel(SkillTreeNode node) {
		return this.nodeLevels.getOrDefault(node, 0);
	}

	public int innateTechnique() {
		return this.statValue(SkillTreeStat.INNATE_TECHNIQUE);
	}

	public int controlLevel() {
		return this.nodeLevel(SkillTreeNode.CONTROL);
	}

	public int fasterCeRegenLevel() {
		return this.nodeLevel(SkillTreeNode.FASTER_CE_REGEN);
	}

	public int reducedCostLevel() {
		return this.nodeLevel(SkillTreeNode.REDUCED_COST);
	}

	/**
	 * A level of 0 or below deletes the key instead of storing it, keeping the map sparse, so
	 * withNodeLevel(CONTROL, 0) followed by controlLevel() gives 0.
	 */
	public SkillTreeSnapshot withNodeLevel(SkillTreeNode node, int level) {
		// Copying into a new EnumMap leaves this snapshot's map untouched, which matters because
		// the source may be the immutable Map.of() from empty().
		Map<SkillTreeNode, Integer> nextNodes = new EnumMap<>(SkillTreeNode.class);
		nextNodes.putAll(this.nodeLevels);
		if (level <= 0) {
			nextNodes.remove(node);
		} else {
			nextNodes.put(node, level);
		}
		return this.copyWith(nextNodes, this.statValues);
	}

	/**
	 * Same rule as withNodeLevel: a value of 0 or below removes the stat, so statValue falls back
	 * to 0.
	 */
	public SkillTreeSnapshot withStatValue(SkillTreeStat stat, int value) {
		Map<SkillTreeStat, Integer> nextStats = new EnumMap<>(SkillTreeStat.class);
		nextStats.putAll(this.statValues);
		if (value <= 0) {
			nextStats.remove(stat);
		} else {
			nextStats.put(stat, value);
		}
		return this.copyWith(this.nodeLevels, nextStats);
	}

	public SkillTreeSnapshot withCurrency(int newAvailablePoints, int newInsight, int newSkillPoints) {
		return new SkillTreeSnapshot(
			newAvailablePoints,
			newInsight,
			newSkillPoints,
			this.prestigeLevel,
			this.maxStatPoints,
			this.playerLevel,
			this.innateTechniqueXp,
			this.currentMaxCurseEnergy,
			this.currentMaxCurseEnergyBonus,
			this.effectiveOutputLevel,
			this.innateTechniqueLabel,
			this.basicReverseCursedTechniqueUnlocked,
			this.eveningMoonBlackFlashUnlocked,
			this.kusakabeBattoUnlocked,
			this.kusakabeEveningMoonUnlocked,
			this.nodeLevels,
			this.statValues
		);
	}

	public SkillTreeSnapshot withPlayerLevel(int newPlayerLevel) {
		return new SkillTreeSnapshot(
			this.availablePoints,
			this.insight,
			this.skillPoints,
			this.prestigeLevel,
			this.maxStatPoints,
			newPlayerLevel,
			this.innateTechniqueXp,
			this.currentMaxCurseEnergy,
			this.currentMaxCurseEnergyBonus,
			this.effectiveOutputLevel,
			this.innateTechniqueLabel,
			this.basicReverseCursedTechniqueUnlocked,
			this.eveningMoonBlackFlashUnlocked,
			this.kusakabeBattoUnlocked,
			this.kusakabeEveningMoonUnlocked,
			this.nodeLevels,
			this.statValues
		);
	}

	/**
	 * Grade text is derived from the player level alone.
	 */
	public String grade() {
		return SkillTreeGrade.abbreviation(this.playerLevel);
	}

	public SkillTreeSnapshot withBasicReverseCursedTechnique(boolean unlocked) {
		return new SkillTreeSnapshot(
			this.availablePoints,
			this.insight,
			this.skillPoints,
			this.prestigeLevel,
			this.maxStatPoints,
			this.playerLevel,
			this.innateTechniqueXp,
			this.currentMaxCurseEnergy,
			this.currentMaxCurseEnergyBonus,
			this.effectiveOutputLevel,
			this.innateTechniqueLabel,
			unlocked,
			this.eveningMoonBlackFlashUnlocked,
			this.kusakabeBattoUnlocked,
			this.kusakabeEveningMoonUnlocked,
			this.nodeLevels,
			this.statValues
		);
	}

	/**
	 * Merges a partial update. Node and stat entries in the delta replace the current entry, or
	 * remove it when 0 or below, and entries the delta leaves out are kept. For the four scalars
	 * taken from the delta, a negative value means "keep current": delta.insight() of -1 keeps
	 * insight, while 0 sets it to 0. Every other field comes from this snapshot.
	 */
	public SkillTreeSnapshot applyDelta(SkillTreeDelta delta) {
		Map<SkillTreeNode, Integer> nextNodes = new EnumMap<>(SkillTreeNode.class);
		nextNodes.putAll(this.nodeLevels);
		delta.nodeLevels().forEach((node, level) -> {
			if (level > 0) {
				nextNodes.put(node, level);
			} else {
				nextNodes.remove(node);
			}
		});

		Map<SkillTreeStat, Integer> nextStats = new EnumMap<>(SkillTreeStat.class);
		nextStats.putAll(this.statValues);
		delta.statValues().forEach((stat, value) -> {
			if (value > 0) {
				nextStats.put(stat, value);
			} else {
				nextStats.remove(stat);
			}
		});

		return new SkillTreeSnapshot(
			delta.availablePoints() >= 0 ? delta.availablePoints() : this.availablePoints,
			delta.insight() >= 0 ? delta.insight() : this.insight,
			delta.skillPoints() >= 0 ? delta.skillPoints() : this.skillPoints,
			this.prestigeLevel,
			this.maxStatPoints,
			this.playerLevel,
			this.innateTechniqueXp,
			this.currentMaxCurseEnergy,
			this.currentMaxCurseEnergyBonus,
			delta.effectiveOutputLevel() >= 0 ? delta.effectiveOutputLevel() : this.effectiveOutputLevel,
			this.innateTechniqueLabel,
			this.basicReverseCursedTechniqueUnlocked,
			this.eveningMoonBlackFlashUnlocked,
			this.kusakabeBattoUnlocked,
			this.kusakabeEveningMoonUnlocked,
			nextNodes,
			nextStats
		);
	}

	/**
	 * Shared by withNodeLevel and withStatValue; every scalar and flag is carried over and only
	 * the two maps change.
	 */
	private SkillTreeSnapshot copyWith(Map<SkillTreeNode, Integer> nodeLevels, Map<SkillTreeStat, Integer> statValues) {
		return new SkillTreeSnapshot(
			this.availablePoints,
			this.insight,
			this.skillPoints,
			this.prestigeLevel,
			this.maxStatPoints,
			this.playerLevel,
			this.innateTechniqueXp,
			this.currentMaxCurseEnergy,
			this.currentMaxCurseEnergyBonus,
			this.effectiveOutputLevel,
			this.innateTechniqueLabel,
			this.basicReverseCursedTechniqueUnlocked,
			this.eveningMoonBlackFlashUnlocked,
			this.kusakabeBattoUnlocked,
			this.kusakabeEveningMoonUnlocked,
			nodeLevels,
			statValues
		);
	}
}
