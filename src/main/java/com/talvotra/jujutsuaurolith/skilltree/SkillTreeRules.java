/*
 * Yes/no checks over a SkillTreeSnapshot that decide whether a node or stat root is hidden,
 * whether its parent and stat requirements hold, and whether the player can pay for it. No state
 * is kept. canUnlock combines the others in this order: visibility, level cap, next-level cost,
 * then requirements.
 */
package com.talvotra.jujutsuaurolith.skilltree;

import java.util.List;

public final class SkillTreeRules {
	private SkillTreeRules() {
	}

	public static boolean isNodeConcealed(SkillTreeSnapshot snapshot, SkillTreeNode node) {
		// A node the player owns, or whose next-level stat requirement is met, goes to the
		// per-node rules below; any other node stays concealed.
		if (snapshot.nodeLevel(node) > 0 || meetsStatRequirement(snapshot, node)) {
			return switch (node) {
				case SIMPLE_DOMAIN -> snapshot.nodeLevel(SkillTreeNode.SIMPLE_DOMAIN) <= 0;
				// Shadow foundations: invisible until Simple Domain is purchased.
				case NEW_SHADOW_STYLE -> snapshot.nodeLevel(node) <= 0 && snapshot.nodeLevel(SkillTreeNode.SIMPLE_DOMAIN) <= 0;
				case BATTO_SWORD_DRAWING -> snapshot.nodeLevel(node) <= 0 && snapshot.nodeLevel(SkillTreeNode.NEW_SHADOW_STYLE) <= 0;
				// Once owned, Evening Moon is shown; until then it needs both a New Shadow Style
				// level and the Evening Moon Black Flash flag.
				case EVENING_MOON_SWORD_DRAWING -> snapshot.nodeLevel(node) <= 0 && (snapshot.nodeLevel(SkillTreeNode.NEW_SHADOW_STYLE) <= 0 || !snapshot.eveningMoonBlackFlashUnlocked());
				// Healing Efficiency is hidden only while Auto RCT is unowned and itself
				// concealed, so it appears as soon as Auto RCT would.
				case HEALING_EFFICIENCY -> snapshot.nodeLevel(SkillTreeNode.AUTO_RCT) <= 0 && isNodeConcealed(snapshot, SkillTreeNode.AUTO_RCT);
				default -> node.concealedUntilUnlocked() && snapshot.nodeLevel(node) <= 0;
			};
		}
		return true;
	}

	public static boolean isRootConcealed(SkillTreeSnapshot snapshot, SkillTreeStat stat) {
		// Only the reverse curse technique root can be hidden: while its stat is zero or less and
		// basic RCT is not unlocked.
		return stat == SkillTreeStat.REVERSE_CURSE_TECHNIQUE
				&& snapshot.statValue(SkillTreeStat.REVERSE_CURSE_TECHNIQUE) <= 0
				&& !snapshot.basicReverseCursedTechniqueUnlocked();
	}

	public static boolean meetsStatRequirement(SkillTreeSnapshot snapshot, SkillTreeNode node) {
		SkillTreeStat requiredStat = node.requiredStat();
		if (requiredStat == null) {
			return true;
		}
		// Checked for the next level, capped at maxLevel: level 1 of 3 checks level 2, and a maxed
		// node at 3 of 3 checks level 3 again.
		int requirementLevel = Math.min(snapshot.nodeLevel(node) + 1, node.maxLevel());
		return snapshot.statValue(requiredStat) >= node.requiredStatPointsForLevel(requirementLevel);
	}

	public static boolean meetsSecondStatRequirement(SkillTreeSnapshot snapshot, SkillTreeNode node) {
		SkillTreeStat secondRequiredStat = node.secondRequiredStat();
		if (secondRequiredStat == null) {
			return true;
		}
		int requirementLevel = Math.min(snapshot.nodeLevel(node) + 1, node.maxLevel());
		return snapshot.statValue(secondRequiredStat) >= node.secondRequiredStatPointsForLevel(requirementLevel);
	}

	public static boolean meetsNodeRequirements(SkillTreeSnapshot snapshot, SkillTreeNode node) {
		SkillTreeNode parent = node.unlockParent();
		if (parent != null && snapshot.nodeLevel(parent) <= 0) {
			return false;
		}
		SkillTreeStat requiredStat = node.requiredStat();
		if (requiredStat != null && !meetsStatRequirement(snapshot, node)) {
			return false;
		}
		SkillTreeStat secondRequiredStat = node.secondRequiredStat();
		if (secondRequiredStat != null && !meetsSecondStatRequirement(snapshot, node)) {
			return false;
		}
		return true;
	}

	public static boolean hasNodeCost(SkillTreeSnapshot snapshot, List<SkillTreeNode.CurrencyCost> costs) {
		// Only INSIGHT and SKILL_POINT are compared; other currencies and an empty list pass.
		// Entries are checked alone, so two SKILL_POINT entries of 3 each pass with 4 points.
		for (SkillTreeNode.CurrencyCost entry : costs) {
			if (entry.currency() == SkillTreeNodeCurrency.INSIGHT) {
				if (snapshot.insight() < entry.amount()) {
					return false;
				}
				continue;
			}
			if (entry.currency() == SkillTreeNodeCurrency.SKILL_POINT && snapshot.skillPoints() < entry.amount()) {
				return false;
			}
		}
		return true;
	}

	public static boolean canUnlock(SkillTreeSnapshot snapshot, SkillTreeNode node) {
		// The level cap short-circuits before the cost lookup, so nodeCost is never asked for a
		// level above maxLevel.
		return !isNodeConcealed(snapshot, node)
				&& snapshot.nodeLevel(node) < node.maxLevel()
				&& hasNodeCost(snapshot, node.nodeCost(snapshot.nodeLevel(node) + 1))
				&& meetsNodeRequirements(snapshot, node);
	}

	public static boolean canRefund(SkillTreeSnapshot snapshot, SkillTreeNode node) {
		return snapshot.nodeLevel(node) > 0;
	}
}
