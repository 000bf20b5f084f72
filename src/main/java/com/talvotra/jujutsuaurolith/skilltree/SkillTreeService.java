/*
 * Manages a player's skill-tree progression on the server: stat points, innate technique level and
 * XP, prestige, insight, skill points and node levels, all kept in one CompoundTag fetched through
 * SkillTreeStorage.getData. Each public mutator first checks the skill-tree game rule, then edits
 * that tag and ends with a sync: either a full snapshot through syncToPlayer, or a compact delta
 * through syncDeltaAfter, which compares against a snapshot taken before the edit. Node levels
 * combine stored levels with external unlocks reported by SkillTreeJjcSyncService, and node edits
 * cascade to descendant nodes and to stat requirements through clampNodeLevels. Liquidation
 * refunds spent currencies for online players and for offline player files on disk, and Forge
 * event handlers carry the data across clones and resync it on login, respawn and dimension
 * change.
 */
package com.talvotra.jujutsuaurolith.skilltree;

import com.talvotra.jujutsuaurolith.kusakabe.KusakabeSimpleDomainMode;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SkillTreeService {

	/**
	 * Post-damage health must be at or below this share of max health for the critical-health
	 * auto-RCT roll in onLivingDamage; with max health 20 the threshold is 2.0.
	 */
	private static final float AUTO_RCT_CRITICAL_HEALTH_FRACTION = 0.1F;
	/**
	 * Chance per qualifying hit that onLivingDamage grants the auto-RCT unlock; a random float
	 * below 0.2 passes.
	 */
	private static final float AUTO_RCT_CRITICAL_UNLOCK_CHANCE = 0.2F;

	private SkillTreeService() {
	}

	public static boolean isEnabled(Level level) {
		return AurolithGameRules.enableSkillTree(level);
	}

	public static boolean isEnabled(Player player) {
		return isEnabled(player.m_9236_());
	}

	public static SkillTreeSnapshot getSnapshot(Player player) {
		return SkillTreeSnapshotBuilder.build(player);
	}

	public static boolean spendPoint(ServerPlayer player, SkillTreeStat stat) {
		return spendPoints(player, stat, 1);
	}

	/**
	 * Succeeds only if the rule is on, the stat's root is not concealed, the stat is not
	 * INNATE_TECHNIQUE (that one levels through XP), amount is positive, points are available and
	 * the stat is below its cap. Partial spends are allowed: the amount is trimmed to what fits.
	 */
	public static boolean spendPoints(ServerPlayer player, SkillTreeStat stat, int amount) {
		if (!isEnabled(player)) {
			return false;
		}
		if (SkillTreeRules.isRootConcealed(getSnapshot(player), stat)) {
			return false;
		}

		if (stat == SkillTreeStat.INNATE_TECHNIQUE) {
			return false;
		}
		if (amount <= 0) {
			return false;
		}

		CompoundTag data = SkillTreeStorage.getData(player);
		int availablePoints = SkillTreeStorage.clampNonNegative(data.m_128451_("AvailablePoints"));
		int currentValue = SkillTreeStorage.getStatValue(data, stat);
		int statCap = SkillTreeStorage.getStatCap(data, stat);
		if (availablePoints <= 0 || currentValue >= statCap) {
			return false;
		}

		// Trims to the smallest of request, balance and headroom: amount 4, available 5, value 8,
		// cap 10 gives min(4, min(5, 2)) = 2, leaving 3 points and the stat at 10.
		int spendAmount = Math.min(amount, Math.min(availablePoints, statCap - currentValue));
		if (spendAmount <= 0) {
			return false;
		}

		// The snapshot must be taken before the two writes so that syncDeltaAfter can see which
		// stats changed.
		SkillTreeSnapshot before = getSnapshot(player);
		data.m_128405_("AvailablePoints", availablePoints - spendAmount);
		data.m_128405_(stat.id(), currentValue + spendAmount);
		syncDeltaAfter(player, before);
		return true;
	}

	public static int getStatValue(Player player, SkillTreeStat stat) {
		return SkillTreeStorage.getStatValue(SkillTreeStorage.getData(player), stat);
	}

	public static int getPrestigeLevel(Player player) {
		return SkillTreeStorage.getPrestigeLevel(SkillTreeStorage.getData(player));
	}

	public static int getInnateTechniqueMaxLevel() {
		return 100;
	}

	public static int getInnateTechniqueXp(Player player) {
		return SkillTreeStorage.getInnateTechniqueXp(SkillTreeStorage.getData(player));
	}

	/**
	 * XP needed to go from level to level + 1, with the input clamped to 0..100: level 0 needs 50,
	 * level 10 needs 150, level 99 needs 1040, and 100 (max) returns 0.
	 */
	public static int getInnateTechniqueXpForNextLevel(int level) {
		int clampedLevel = Math.max(0, Math.min(level, 100));
		if (clampedLevel >= 100) {
			return 0;
		}
		return 50 + clampedLevel * 10;
	}

	/**
	 * Grants at least 1 XP per hit, using the floored damage, and can climb several levels in one
	 * call. Excess XP carries into the next level, and the result goes out as a full sync rather
	 * than a delta.
	 */
	public static boolean addInnateTechniqueXp(ServerPlayer player, float dealtDamage) {
		if (!isEnabled(player) || dealtDamage <= 0.0F) {
			return false;
		}

		CompoundTag data = SkillTreeStorage.getData(player);
		int currentLevel = SkillTreeStorage.getStatValue(data, SkillTreeStat.INNATE_TECHNIQUE);
		if (currentLevel >= 100) {
			return false;
		}

		// Damage of 0.4 still yields 1 XP. For example, level 0 with 40 XP taking 70 damage gives
		// 110 XP, which is spent in the loop below.
		int currentXp = SkillTreeStorage.getInnateTechniqueXp(data) + Math.max(1, (int) Math.floor(dealtDamage));
		int nextLevelRequirement = getInnateTechniqueXpForNextLevel(currentLevel);
		// Continuing the example: 110 minus 50 reaches level 1 with 60 left, which exactly meets
		// level 1's requirement of 60, so the result is level 2 with 0 XP toward 70. At level 100
		// the loop stops and any leftover XP is passed to storage as is.
		while (currentLevel < 100 && currentXp >= nextLevelRequirement) {
			currentXp -= nextLevelRequirement;
			currentLevel++;
			nextLevelRequirement = getInnateTechniqueXpForNextLevel(currentLevel);
		}

		SkillTreeStorage.setInnateTechniqueLevel(data, currentLevel, currentXp);
		syncToPlayer(player, false);
		return true;
	}

	public static boolean addPrestigeLevel(ServerPlayer player, int delta) {
		if (!isEnabled(player)) {
			return false;
		}
		// The sum is not range-checked here; setPrestigeLevel clamps it through
		// SkillTreeStorage.clampPrestige.
		return setPrestigeLevel(player, getPrestigeLevel(player) + delta);
	}

	public static boolean setPrestigeLevel(ServerPlayer player, int value) {
		if (!isEnabled(player)) {
			return false;
		}

		CompoundTag data = SkillTreeStorage.getData(player);
		int clampedPrestige = SkillTreeStorage.clampPrestige(value);
		data.m_128405_("PrestigeLevel", clampedPrestige);
		// After the new prestige value is written, every stat is re-clamped against the tag that
		// now holds it. Innate technique goes through setInnateTechniqueLevel with its current XP
		// kept, and the other stats go through clampStat.
		for (SkillTreeStat stat : SkillTreeStat.values()) {
			if (stat == SkillTreeStat.INNATE_TECHNIQUE) {
				SkillTreeStorage.setInnateTechniqueLevel(data, data.m_128451_(stat.id()), SkillTreeStorage.getInnateTechniqueXp(data));
			} else {
				data.m_128405_(stat.id(), SkillTreeStorage.clampStat(data, stat, data.m_128451_(stat.id())));
			}
		}
		// Lowered stats may no longer meet node requirements, so stored node levels are rechecked
		// after the stats settle.
		clampNodeLevels(player, data);
		syncToPlayer(player, false);
		return true;
	}

	public static int getMaxStatPoints(Player player) {
		return SkillTreeStorage.getMaxStatPoints(SkillTreeStorage.getData(player));
	}

	public static boolean addAvailablePoints(ServerPlayer player, int delta) {
		if (!isEnabled(player)) {
			return false;
		}

		CompoundTag data = SkillTreeStorage.getData(player);
		// Adds delta and floors the total at zero, so a large negative delta empties the balance
		// instead of making it negative.
		data.m_128405_("AvailablePoints", SkillTreeStorage.clampNonNegative(data.m_128451_("AvailablePoints") + delta));
		syncToPlayer(player, false);
		return true;
	}

	public static int getInsight(Player player) {
		return SkillTreeStorage.getTotalInsight(SkillTreeStorage.getData(player));
	}

	public static boolean addInsight(ServerPlayer player, int delta) {
		if (!isEnabled(player)) {
			return false;
		}

		CompoundTag data = SkillTreeStorage.getData(player);
		data.m_128405_("Insight", SkillTreeStorage.clampNonNegative(SkillTreeStorage.getTotalInsight(data) + delta));
		syncToPlayer(player, false);
		return true;
	}

	public static int getSkillPoints(Player player) {
		return SkillTreeStorage.getSkillPoints(SkillTreeStorage.getData(player));
	}

	public static boolean addSkillPoints(ServerPlayer player, int delta) {
		if (!isEnabled(player)) {
			return false;
		}

		CompoundTag data = SkillTreeStorage.getData(player);
		data.m_128405_("SkillPoints", SkillTreeStorage.clampNonNegative(SkillTreeStorage.getSkillPoints(data) + delta));
		syncToPlayer(player, false);
		return true;
	}

	public static boolean setSkillPoints(ServerPlayer player, int value) {
		if (!isEnabled(player)) {
			return false;
		}

		CompoundTag data = SkillTreeStorage.getData(player);
		data.m_128405_("SkillPoints", SkillTreeStorage.clampNonNegative(value));
		syncToPlayer(player, false);
		return true;
	}

	public static boolean setInsight(ServerPlayer player, int value) {
		if (!isEnabled(player)) {
			return false;
		}

		CompoundTag data = SkillTreeStorage.getData(player);
		data.m_128405_("Insight", SkillTreeStorage.clampNonNegative(value));
		syncToPlayer(player, false);
		return true;
	}

	public static boolean setAvailablePoints(ServerPlayer player, int value) {
		if (!isEnabled(player)) {
			return false;
		}

		CompoundTag data = SkillTreeStorage.getData(player);
		data.m_128405_("AvailablePoints", SkillTreeStorage.clampNonNegative(value));
		syncToPlayer(player, false);
		return true;
	}

	/**
	 * Unlike spendPoints, this costs nothing and does not look at available points. The new value
	 * is clamped per stat, and for INNATE_TECHNIQUE the XP toward the next level is reset to 0.
	 */
	public static boolean addStatPoints(ServerPlayer player, SkillTreeStat stat, int delta) {
		if (!isEnabled(player)) {
			return false;
		}

		CompoundTag data = SkillTreeStorage.getData(player);
		if (stat == SkillTreeStat.INNATE_TECHNIQUE) {
			SkillTreeStorage.setInnateTechniqueLevel(data, data.m_128451_(stat.id()) + delta, 0);
		} else {
			data.m_128405_(stat.id(), SkillTreeStorage.clampStat(data, stat, data.m_128451_(stat.id()) + delta));
		}
		clampNodeLevels(player, data);
		syncToPlayer(player, false);
		return true;
	}

	/**
	 * Same flow as addStatPoints, but with an absolute value in place of a delta.
	 */
	public static boolean setStatPoints(ServerPlayer player, SkillTreeStat stat, int value) {
		if (!isEnabled(player)) {
			return false;
		}

		CompoundTag data = SkillTreeStorage.getData(player);
		if (stat == SkillTreeStat.INNATE_TECHNIQUE) {
			SkillTreeStorage.setInnateTechniqueLevel(data, value, 0);
		} else {
			data.m_128405_(stat.id(), SkillTreeStorage.clampStat(data, stat, value));
		}
		clampNodeLevels(player, data);
		syncToPlayer(player, false);
		return true;
	}

	public static boolean unlockNode(ServerPlayer player, SkillTreeNode node) {
		if (!isEnabled(player)) {
			return false;
		}

		CompoundTag data = SkillTreeStorage.getData(player);
		// Read before the cost check because the cost is priced for the next level. It comes from
		// getNodeLevel, so it includes external unlocks.
		int currentLevel = getNodeLevel(player, node);
		if (!canUnlockNode(player, node)) {
			return false;
		}

		// Cost for level currentLevel + 1. spendNodeCost checks every entry before deducting any,
		// so a failed check leaves currencies unchanged.
		List<SkillTreeNode.CurrencyCost> cost = node.nodeCost(currentLevel + 1);
		if (!spendNodeCost(data, cost)) {
			return false;
		}

		// Captured after the cost is paid. The delta still reports the new currency totals,
		// because syncDeltaAfter always sends them from the after snapshot.
		SkillTreeSnapshot before = getSnapshot(player);
		// For HEALING the stored level is lifted past the effective level, which may come from
		// external unlocks. With stored 0 and external 2 the cost is for level 3, and the stored
		// level becomes 3 through a delta of 3 - 0.
		if (node == SkillTreeNode.HEALING) {
			int base = Math.max(SkillTreeStorage.getStoredNodeLevel(data, node), currentLevel);
			mutateNodeLevel(player, data, node, (base + 1) - SkillTreeStorage.getStoredNodeLevel(data, node));
		} else {
			mutateNodeLevel(player, data, node, 1);
		}
		SkillTreeJjcSyncService.grantSharedMoveUnlock(player, node);
		syncDeltaAfter(player, before);
		return true;
	}

	/**
	 * Unlocks SIMPLE_DOMAIN level 1 for a player who passed the Kusakabe exam. The node stays
	 * concealed until owned, so the screen's canUnlock would refuse it; apart from concealment the
	 * same rules as unlockNode apply (not yet owned, stat requirement, insight cost), and the cost
	 * is paid and the level stored the same way.
	 */
	public static boolean unlockInitialSimpleDomainFromTrainer(ServerPlayer player) {
		if (!isEnabled(player)) {
			return false;
		}

		SkillTreeNode node = SkillTreeNode.SIMPLE_DOMAIN;
		SkillTreeSnapshot current = getSnapshot(player);
		if (current.nodeLevel(node) > 0 || !SkillTreeRules.meetsNodeRequirements(current, node)) {
			return false;
		}

		CompoundTag data = SkillTreeStorage.getData(player);
		if (!spendNodeCost(data, node.nodeCost(1))) {
			return false;
		}

		SkillTreeSnapshot before = getSnapshot(player);
		mutateNodeLevel(player, data, node, 1);
		SkillTreeJjcSyncService.grantSharedMoveUnlock(player, node);
		syncDeltaAfter(player, before);
		return true;
	}

	/**
	 * On the client side (not a ServerPlayer) only the stored level counts. On the server the
	 * stored and external levels are combined per node, and the result never exceeds maxLevel.
	 */
	public static int getNodeLevel(Player player, SkillTreeNode node) {
		CompoundTag data = SkillTreeStorage.getData(player);
		int storedLevel = SkillTreeStorage.getStoredNodeLevel(data, node);
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return storedLevel;
		}

		int externalLevel = SkillTreeJjcSyncService.getExternalNodeLevel(serverPlayer, node);
		// These three nodes take the higher of the two sources. Stored 1 and external 2 give 2;
		// they are not added.
		if (node == SkillTreeNode.HEALING || node == SkillTreeNode.SIMPLE_DOMAIN || node == SkillTreeNode.NEW_SHADOW_STYLE) {
			return Math.min(node.maxLevel(), Math.max(storedLevel, externalLevel));
		}
		// Domain amplification and auto-RCT count only the external source, so stored levels for
		// them do not affect the effective level.
		if (node == SkillTreeNode.DOMAIN_AMPLIFICATION) {
			return Math.min(node.maxLevel(), externalLevel);
		}
		if (node == SkillTreeNode.AUTO_RCT) {
			return Math.min(node.maxLevel(), externalLevel);
		}

		// All other nodes add both sources and cap the total. With max 3, stored 2 and external 2
		// give 3.
		return Math.min(node.maxLevel(), storedLevel + externalLevel);
	}

	public static int getStoredNodeLevel(Player player, SkillTreeNode node) {
		return SkillTreeStorage.getStoredNodeLevel(SkillTreeStorage.getData(player), node);
	}

	/**
	 * Zeroes only the stored auto-RCT entry. It sends no sync and does not touch external unlocks.
	 */
	public static void clearStoredAutoRctUnlock(ServerPlayer player) {
		if (player == null) {
			return;
		}
		SkillTreeStorage.getData(player).m_128405_(SkillTreeNode.AUTO_RCT.id(), 0);
	}

	/**
	 * Modes that need no unlock tag always return false. Otherwise either an owned matching node
	 * or, on the server, the mode's unlock tag on the player counts as having the technique.
	 */
	public static boolean hasKusakabeAdvancedSimpleDomainTechnique(Player player, KusakabeSimpleDomainMode mode) {
		if (mode == null || !mode.requiresUnlockTag()) {
			return false;
		}

		SkillTreeNode node = switch (mode) {
			case BATTO_SWORD_DRAWING -> SkillTreeNode.BATTO_SWORD_DRAWING;
			case EVENING_MOON_SWORD_DRAWING -> SkillTreeNode.EVENING_MOON_SWORD_DRAWING;
			default -> null;
		};
		if (node != null && getNodeLevel(player, node) > 0) {
			return true;
		}

		return player instanceof ServerPlayer serverPlayer
				&& serverPlayer.m_19880_().contains(mode.unlockTag());
	}

	/**
	 * Ten per tier, with a floor of 10: tier 0 or 1 gives 10, and tier 3 gives 30.
	 */
	public static int getTierUnlockInterval(SkillTreeNode node) {
		return Math.max(10, node.tier() * 10);
	}

	/**
	 * Returns the player's total insight for any positive tier. The tree argument is not read, and
	 * a null player or a tier of 0 or less gives 0.
	 */
	public static int getTierUnlockCapacity(Player player, SkillTreeStat tree, int tier) {
		if (player == null || tier <= 0) {
			return 0;
		}
		return getInsight(player);
	}

	/**
	 * Counts nodes of the tier with an effective level above 0. A null tree counts nodes from
	 * every tree.
	 */
	public static int getTierUnlockedNodeCount(Player player, SkillTreeStat tree, int tier) {
		if (player == null || tier <= 0) {
			return 0;
		}
		int count = 0;
		for (SkillTreeNode node : SkillTreeNode.values()) {
			if ((tree == null || node.tree() == tree)
					&& node.tier() == tier
					&& getNodeLevel(player, node) > 0) {
				count++;
			}
		}
		return count;
	}

	public static int getTierAvailableUnlocks(Player player, SkillTreeStat tree, int tier) {
		// Floored at 0. With insight 2 and three unlocked nodes in the tier, the result is 0
		// rather than -1.
		return Math.max(0, getTierUnlockCapacity(player, tree, tier) - getTierUnlockedNodeCount(player, tree, tier));
	}

	/**
	 * Checks only whether the next level's cost is affordable. Concealment and requirement rules
	 * are not applied here, unlike canUnlockNode.
	 */
	public static boolean hasAvailableNodeUnlock(Player player, SkillTreeNode node) {
		if (player == null || node == null) {
			return false;
		}
		SkillTreeSnapshot snapshot = getSnapshot(player);
		return SkillTreeRules.hasNodeCost(snapshot, node.nodeCost(snapshot.nodeLevel(node) + 1));
	}

	public static boolean hasEveningMoonBlackFlashUnlock(Player player) {
		return SkillTreeStorage.getData(player)
				.m_128471_("evening_moon_black_flash_unlock");
	}

	/**
	 * Sets the stored flag once, when the player carries the simple domain effect and that
	 * instance's m_19564_ value is above zero. Later calls return early because the flag is
	 * already set.
	 */
	public static void handleEveningMoonBlackFlash(ServerPlayer player) {
		if (!isEnabled(player) || hasEveningMoonBlackFlashUnlock(player)) {
			return;
		}

		MobEffectInstance simpleDomain = player.m_21124_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
		if (simpleDomain == null || simpleDomain.m_19564_() <= 0) {
			return;
		}

		SkillTreeStorage.getData(player).m_128379_("evening_moon_black_flash_unlock", true);
		syncToPlayer(player, false);
	}

	public static boolean hasStoredData(Player player) {
		return SkillTreeStorage.hasStoredData(player);
	}

	/**
	 * Wipes progress with no refund: points, insight, skill points, all stats (innate to level 0
	 * with 0 XP), all stored node levels, Kusakabe perks and runtime curse-power keys. It also
	 * clears external unlocks through SkillTreeJjcSyncService.
	 */
	public static boolean reset(ServerPlayer player) {
		if (!isEnabled(player)) {
			return false;
		}

		CompoundTag data = SkillTreeStorage.getData(player);
		clearLiquidationState(data);
		data.m_128405_("AvailablePoints", 0);
		SkillTreeStorage.clearInsightData(data);
		data.m_128473_("SkillPoints");
		for (SkillTreeStat stat : SkillTreeStat.values()) {
			if (stat == SkillTreeStat.INNATE_TECHNIQUE) {
				SkillTreeStorage.setInnateTechniqueLevel(data, 0, 0);
			} else {
				data.m_128405_(stat.id(), 0);
			}
		}
		for (SkillTreeNode node : SkillTreeNode.values()) {
			data.m_128405_(node.id(), 0);
		}
		SkillTreeStorage.clearKusakabePerks(data);
		clearRuntimeState(data);
		SkillTreeJjcSyncService.clearControlledUnlocks(player);
		syncToPlayer(player, false);
		return true;
	}

	/**
	 * Refunds and clears all progress but keeps baseline SIMPLE_DOMAIN and HEALING levels. It does
	 * not check the game rule. The value returned is only the refunded stat points, not insight or
	 * skill points.
	 */
	public static int liquidate(ServerPlayer player) {
		CompoundTag data = SkillTreeStorage.getData(player);
		int refunded = liquidateData(data, true);
		SkillTreeJjcSyncService.clearControlledUnlocks(player);
		SkillTreeJjcSyncService.downgradeHealingUnlocks(player);
		// Writes the baseline node levels and the suppression flag again after the external clear
		// and downgrade calls, right before the healing unlock sync reads them.
		restoreLiquidationBaselineNodes(data);
		SkillTreeJjcSyncService.syncHealingUnlocks(player);
		syncToPlayer(player, false);
		return refunded;
	}

	/**
	 * Puts every stat at the max stat points (innate at 100 with 0 XP) and every node at maxLevel,
	 * then grants each node's shared move. Currencies are zeroed because everything is already
	 * owned.
	 */
	public static boolean fullUnlock(ServerPlayer player) {
		if (!isEnabled(player)) {
			return false;
		}

		CompoundTag data = SkillTreeStorage.getData(player);
		clearLiquidationState(data);
		data.m_128405_("AvailablePoints", 0);
		SkillTreeStorage.clearInsightData(data);
		data.m_128473_("SkillPoints");
		int maxStatPoints = SkillTreeStorage.getMaxStatPoints(data);
		for (SkillTreeStat stat : SkillTreeStat.values()) {
			if (stat == SkillTreeStat.INNATE_TECHNIQUE) {
				SkillTreeStorage.setInnateTechniqueLevel(data, 100, 0);
			} else {
				data.m_128405_(stat.id(), maxStatPoints);
			}
		}
		for (SkillTreeNode node : SkillTreeNode.values()) {
			data.m_128405_(node.id(), node.maxLevel());
		}
		for (SkillTreeNode node : SkillTreeNode.values()) {
			SkillTreeJjcSyncService.grantSharedMoveUnlock(player, node);
		}
		data.m_128379_("evening_moon_black_flash_unlock", true);
		syncToPlayer(player, false);
		return true;
	}

	/**
	 * Online players holding stored data are liquidated live. Then every .dat file in the player
	 * data folder is liquidated on disk, except files whose name matches an online player's id,
	 * since saving that player later would overwrite the file.
	 */
	public static int liquidateAllStoredPlayers(MinecraftServer server) {
		int processed = 0;
		Set<String> onlinePlayerIds = new HashSet<>();
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			onlinePlayerIds.add(player.m_20149_());
			if (hasStoredData(player)) {
				liquidate(player);
				processed++;
			}
		}

		// The advancement file for a player is looked up as advancements/<id>.json next to the
		// player data folder, or is null when that folder has no parent.
		Path playerDataDirectory = server.m_129843_(LevelResource.f_78176_);
		Path advancementsDirectory = playerDataDirectory.getParent() != null
				? playerDataDirectory.getParent().resolve("advancements")
				: null;
		if (!Files.isDirectory(playerDataDirectory)) {
			return processed;
		}

		// An IOException while listing ends the scan, and the count processed so far is returned.
		try (Stream<Path> playerFiles = Files.list(playerDataDirectory)) {
			for (Path playerFile : playerFiles
					.filter(path -> path.getFileName().toString().endsWith(".dat"))
					.toList()) {
				String fileName = playerFile.getFileName().toString();
				// Strips the four-character ".dat" suffix so the id matches the online ids and the
				// advancement file name.
				String uuidString = fileName.substring(0, fileName.length() - 4);
				if (onlinePlayerIds.contains(uuidString)) {
					continue;
				}

				Path advancementFile = advancementsDirectory != null
						? advancementsDirectory.resolve(uuidString + ".json")
						: null;
				if (liquidateStoredPlayerFile(playerFile, advancementFile)) {
					processed++;
				}
			}
		} catch (IOException ignored) {
		}
		return processed;
	}

	public static boolean openTree(ServerPlayer player) {
		if (!isEnabled(player)) {
			player.m_5661_(Component.m_237115_("message.jujutsucraft_aurelionite.skilltree_disabled"), true);
			return false;
		}

		syncToPlayer(player, true);
		return true;
	}

	public static boolean openTreeEditor(ServerPlayer viewer, ServerPlayer target) {
		// Needs a non-null viewer and target, and the viewer must pass m_20310_(2). The rule check
		// runs on the target, and its failure message goes to the viewer.
		if (viewer == null || target == null || !viewer.m_20310_(2)) {
			return false;
		}
		if (!isEnabled(target)) {
			viewer.m_5661_(Component.m_237115_("message.jujutsucraft_aurelionite.skilltree_disabled"), true);
			return false;
		}

		syncSnapshotToViewer(viewer, target, true, true);
		return true;
	}

	public static boolean openTreeEditor(ServerPlayer viewer) {
		return openTreeEditor(viewer, viewer);
	}

	/**
	 * Raises the target's stored level by one at no cost. It fails once the stored level (not the
	 * effective level) has reached maxLevel.
	 */
	public static boolean adminUnlockNode(ServerPlayer editor, ServerPlayer target, SkillTreeNode node) {
		if (editor == null || target == null || node == null || !editor.m_20310_(2) || !isEnabled(target)) {
			return false;
		}

		SkillTreeSnapshot before = getSnapshot(target);
		CompoundTag data = SkillTreeStorage.getData(target);
		int storedLevel = SkillTreeStorage.getStoredNodeLevel(data, node);
		if (storedLevel >= node.maxLevel()) {
			return false;
		}

		mutateNodeLevel(target, data, node, 1);
		SkillTreeJjcSyncService.grantSharedMoveUnlock(target, node);
		syncAfterAdminEdit(editor, target, before);
		return true;
	}

	/**
	 * When a stored level exists, lowers it by one; reaching 0 cascades through mutateNodeLevel.
	 * With no stored level it revokes the external unlock and tags instead, and cascades only to
	 * descendants' external unlocks, since their stored levels are not touched on this path.
	 */
	public static boolean adminLockNode(ServerPlayer editor, ServerPlayer target, SkillTreeNode node) {
		if (editor == null || target == null || node == null || !editor.m_20310_(2) || !isEnabled(target)) {
			return false;
		}

		SkillTreeSnapshot before = getSnapshot(target);
		CompoundTag data = SkillTreeStorage.getData(target);
		int storedLevel = SkillTreeStorage.getStoredNodeLevel(data, node);
		boolean changed = false;
		if (storedLevel > 0) {
			mutateNodeLevel(target, data, node, -1);
			changed = true;
		} else {
			changed = forceClearExternalUnlock(target, node);
			if (changed) {
				clearDescendantExternalUnlocks(target, node);
			}
		}

		if (!changed) {
			return false;
		}

		syncAfterAdminEdit(editor, target, before);
		return true;
	}

	/**
	 * Compares the clamped result with the raw stored value, so a delta that clamping fully
	 * absorbs returns false and sends nothing. Innate technique XP resets to 0 on any change.
	 */
	public static boolean adminAdjustStatPoints(ServerPlayer editor, ServerPlayer target, SkillTreeStat stat, int delta) {
		if (editor == null || target == null || stat == null || delta == 0 || !editor.m_20310_(2) || !isEnabled(target)) {
			return false;
		}

		SkillTreeSnapshot before = getSnapshot(target);
		CompoundTag data = SkillTreeStorage.getData(target);
		int currentValue = data.m_128451_(stat.id());
		int nextValue = SkillTreeStorage.clampStat(data, stat, currentValue + delta);
		if (nextValue == currentValue) {
			return false;
		}

		if (stat == SkillTreeStat.INNATE_TECHNIQUE) {
			SkillTreeStorage.setInnateTechniqueLevel(data, nextValue, 0);
		} else {
			data.m_128405_(stat.id(), nextValue);
		}
		clampNodeLevels(target, data);
		syncAfterAdminEdit(editor, target, before);
		return true;
	}

	/**
	 * Rejects negative values before clamping. A value equal to the current one after clamping is
	 * a no-op.
	 */
	public static boolean adminSetStatPoints(ServerPlayer editor, ServerPlayer target, SkillTreeStat stat, int value) {
		if (editor == null || target == null || stat == null || value < 0 || !editor.m_20310_(2) || !isEnabled(target)) {
			return false;
		}

		SkillTreeSnapshot before = getSnapshot(target);
		CompoundTag data = SkillTreeStorage.getData(target);
		int clampedValue = SkillTreeStorage.clampStat(data, stat, value);
		int currentValue = data.m_128451_(stat.id());
		if (clampedValue == currentValue) {
			return false;
		}

		if (stat == SkillTreeStat.INNATE_TECHNIQUE) {
			SkillTreeStorage.setInnateTechniqueLevel(data, clampedValue, 0);
		} else {
			data.m_128405_(stat.id(), clampedValue);
		}
		clampNodeLevels(target, data);
		syncAfterAdminEdit(editor, target, before);
		return true;
	}

	public static void syncPlayers(Collection<ServerPlayer> players, boolean openScreen) {
		for (ServerPlayer player : players) {
			syncToPlayer(player, openScreen);
		}
	}

	/**
	 * Controlled unlocks and passives are synced before the snapshot is built, so the snapshot
	 * sent reflects what those calls applied.
	 */
	public static void syncToPlayer(ServerPlayer player, boolean openScreen) {
		syncControlledUnlocks(player);
		SkillTreePassiveService.sync(player);
		AurolithNetwork.syncSkillTreeSnapshot(player, getSnapshot(player), openScreen);
	}

	/**
	 * Same order as syncToPlayer, but the target's snapshot goes to a different viewer, along with
	 * the target's UUID and name and the edit-mode flag.
	 */
	private static void syncSnapshotToViewer(
			ServerPlayer viewer,
			ServerPlayer target,
			boolean openScreen,
			boolean editMode
	) {
		syncControlledUnlocks(target);
		SkillTreePassiveService.sync(target);
		AurolithNetwork.syncSkillTreeSnapshot(
				viewer,
				getSnapshot(target),
				openScreen,
				editMode,
				target.m_20148_(),
				target.m_36316_().getName()
		);
	}

	/**
	 * The target receives a delta while the editor receives the full snapshot in edit mode. When
	 * an admin edits themselves, both messages go to the same player.
	 */
	private static void syncAfterAdminEdit(ServerPlayer editor, ServerPlayer target, SkillTreeSnapshot before) {
		syncDeltaAfter(target, before);
		AurolithNetwork.syncSkillTreeSnapshot(
				editor,
				getSnapshot(target),
				false,
				true,
				target.m_20148_(),
				target.m_36316_().getName()
		);
	}

	/**
	 * Requires a snapshot taken before the edit. Only nodes and stats whose values differ are
	 * sent, each with its new value, while the currency totals and output level are always sent in
	 * full from the after snapshot.
	 */
	private static void syncDeltaAfter(ServerPlayer player, SkillTreeSnapshot before) {
		syncControlledUnlocks(player);
		SkillTreePassiveService.sync(player);
		SkillTreeSnapshot after = getSnapshot(player);
		Map<SkillTreeNode, Integer> nodeDeltas = new EnumMap<>(SkillTreeNode.class);
		for (SkillTreeNode node : SkillTreeNode.values()) {
			int previous = before.nodeLevel(node);
			int current = after.nodeLevel(node);
			if (previous != current) {
				nodeDeltas.put(node, current);
			}
		}

		Map<SkillTreeStat, Integer> statDeltas = new EnumMap<>(SkillTreeStat.class);
		for (SkillTreeStat stat : SkillTreeStat.values()) {
			int previous = before.statValue(stat);
			int current = after.statValue(stat);
			if (previous != current) {
				statDeltas.put(stat, current);
			}
		}

		AurolithNetwork.syncSkillTreeDelta(player, new SkillTreeDelta(
				nodeDeltas,
				statDeltas,
				after.availablePoints(),
				after.insight(),
				after.skillPoints(),
				after.effectiveOutputLevel()
		));
	}

	/**
	 * Pushes each skill-tree-controlled unlock to the other mod's state. Every sync path calls
	 * this before building a snapshot.
	 */
	private static void syncControlledUnlocks(ServerPlayer player) {
		SkillTreeJjcSyncService.syncSimpleBarrierUnlock(player);
		SkillTreeJjcSyncService.syncSimpleDomainUnlock(player);
		SkillTreeJjcSyncService.syncBattoNewShadowStyleLevel(player);
		SkillTreeJjcSyncService.syncDomainExpansionUnlock(player);
		SkillTreeJjcSyncService.syncDomainAmplificationUnlock(player);
		SkillTreeJjcSyncService.syncAutoRctUnlock(player);
		SkillTreeJjcSyncService.syncHealingUnlocks(player);
		SkillTreeJjcSyncService.syncBurnoutHealUnlock(player);
	}

	/**
	 * Reads the second technique value when SecondTechnique is set and the primary one otherwise.
	 * Returns 0.0 when the player has no variables capability.
	 */
	public static double getActiveTechniqueId(Player player) {
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(capability -> {
					JujutsucraftModVariables.PlayerVariables variables = capability;
					return variables.SecondTechnique
							? variables.PlayerCurseTechnique2
							: variables.PlayerCurseTechnique;
				})
				.orElse(0.0D);
	}

	public static boolean hasManualCursePowerBaseMax(Player player) {
		return SkillTreeStorage.hasManualCursePowerBaseMax(player);
	}

	public static double getManualCursePowerBaseMax(Player player) {
		return SkillTreeStorage.getManualCursePowerBaseMax(player);
	}

	public static double resolveEffectiveBaseCursePowerMax(Player player) {
		return SkillTreeStorage.resolveEffectiveBaseCursePowerMax(player);
	}

	public static void setManualCursePowerBaseMax(Player player, double value) {
		SkillTreeStorage.setManualCursePowerBaseMax(player, value);
	}

	public static void clearManualCursePowerBaseMax(Player player) {
		SkillTreeStorage.clearManualCursePowerBaseMax(player);
	}

	public static boolean hasManualCursePowerTechnique(Player player) {
		return SkillTreeStorage.hasManualCursePowerTechnique(player);
	}

	public static double getManualCursePowerTechnique(Player player) {
		return SkillTreeStorage.getManualCursePowerTechnique(player);
	}

	public static void setManualCursePowerTechnique(Player player, double value) {
		SkillTreeStorage.setManualCursePowerTechnique(player, value);
	}

	/**
	 * Returns true if any step changed something: the external revoke, or for the two
	 * sword-drawing nodes, the call on the matching Kusakabe unlock tag.
	 */
	private static boolean forceClearExternalUnlock(ServerPlayer player, SkillTreeNode node) {
		boolean changed = SkillTreeJjcSyncService.forceRevokeExternalNodeUnlock(player, node);
		switch (node) {
			case BATTO_SWORD_DRAWING -> changed |= player.m_20137_(KusakabeSimpleDomainMode.BATTO_SWORD_DRAWING.unlockTag());
			case EVENING_MOON_SWORD_DRAWING -> changed |= player.m_20137_(KusakabeSimpleDomainMode.EVENING_MOON_SWORD_DRAWING.unlockTag());
			default -> {
			}
		}
		return changed;
	}

	/**
	 * Clamps the new stored level to 0..maxLevel and does nothing if it is unchanged, so +1 at max
	 * or -1 at 0 is a no-op. Only a negative delta that lands on 0 triggers the cascade: external
	 * unlock, descendant stored levels, descendant external unlocks, and the black-flash flag for
	 * EVENING_MOON_SWORD_DRAWING.
	 */
	private static void mutateNodeLevel(ServerPlayer player, CompoundTag data, SkillTreeNode node, int delta) {
		int current = SkillTreeStorage.getStoredNodeLevel(data, node);
		int target = Math.max(0, Math.min(current + delta, node.maxLevel()));
		if (target == current) {
			return;
		}

		data.m_128405_(node.id(), target);
		if (delta < 0 && target <= 0) {
			forceClearExternalUnlock(player, node);
			clearDescendantNodes(data, node);
			clearDescendantExternalUnlocks(player, node);
			if (node == SkillTreeNode.EVENING_MOON_SWORD_DRAWING) {
				SkillTreeStorage.setEveningMoonBlackFlashUnlocked(data, false);
			}
		}
	}

	/**
	 * Recurses depth-first through every node whose unlockParent chain leads back to parent,
	 * zeroing stored levels. It sends no sync and does not revoke external unlocks.
	 */
	private static void clearDescendantNodes(CompoundTag data, SkillTreeNode parent) {
		for (SkillTreeNode node : SkillTreeNode.values()) {
			if (node.unlockParent() == parent) {
				data.m_128405_(node.id(), 0);
				clearDescendantNodes(data, node);
			}
		}
	}

	private static void clearDescendantExternalUnlocks(ServerPlayer player, SkillTreeNode parent) {
		for (SkillTreeNode node : SkillTreeNode.values()) {
			if (node.unlockParent() == parent) {
				forceClearExternalUnlock(player, node);
				clearDescendantExternalUnlocks(player, node);
			}
		}
	}

	/**
	 * Zeroes the stored level of every node whose requirements fail, and repeats with a fresh
	 * snapshot until a pass changes nothing. Zeroing one node can break a child's requirement, and
	 * that shows only in the next snapshot. External unlocks are left alone.
	 */
	private static void clampNodeLevels(ServerPlayer player, CompoundTag data) {
		boolean changed;
		do {
			changed = false;
			SkillTreeSnapshot snapshot = getSnapshot(player);
			for (SkillTreeNode node : SkillTreeNode.values()) {
				if (SkillTreeRules.meetsNodeRequirements(snapshot, node)) {
					continue;
				}
				if (SkillTreeStorage.getStoredNodeLevel(data, node) > 0) {
					data.m_128405_(node.id(), 0);
					changed = true;
				}
			}
		} while (changed);
	}

	/**
	 * Clears the suppression flag first, then totals refunds: available points plus every
	 * non-innate stat value, current insight, and current skill points. Innate technique resets to
	 * level 0 with no refund.
	 */
	private static int liquidateData(CompoundTag data, boolean preserveSimpleDomainLevelOne) {
		clearLiquidationState(data);

		int refundedPoints = SkillTreeStorage.clampNonNegative(data.m_128451_("AvailablePoints"));
		int refundedInsight = SkillTreeStorage.getTotalInsight(data);
		int refundedSkillPoints = SkillTreeStorage.getSkillPoints(data);
		for (SkillTreeStat stat : SkillTreeStat.values()) {
			if (stat == SkillTreeStat.INNATE_TECHNIQUE) {
				SkillTreeStorage.setInnateTechniqueLevel(data, 0, 0);
			} else {
				refundedPoints += SkillTreeStorage.getStatValue(data, stat);
				data.m_128405_(stat.id(), 0);
			}
		}

		// For each stored level from 1 up, insight costs are refunded unless the node is AUTO_RCT,
		// and skill-point costs are always refunded. For example, stored level 2 with level 1
		// costing 1 insight and level 2 costing 2 skill points refunds 1 insight and 2 skill
		// points.
		for (SkillTreeNode node : SkillTreeNode.values()) {
			// Read before this node's level is overwritten below, so the SIMPLE_DOMAIN branch
			// still knows whether it was owned.
			boolean storedUnlocked = SkillTreeStorage.getStoredNodeLevel(data, node) > 0;
			for (int level = 1; level <= SkillTreeStorage.getStoredNodeLevel(data, node); level++) {
				for (SkillTreeNode.CurrencyCost entry : node.nodeCost(level)) {
					if (isInsightCost(entry) && refundsInsightOnLiquidation(node, level)) {
						refundedInsight += entry.amount();
					} else if (isSkillPointCost(entry)) {
						refundedSkillPoints += entry.amount();
					}
				}
			}

			// SIMPLE_DOMAIN stays at its baseline level with the mastery-sync suppression flag
			// set. If it was owned, one insight is taken back out of the refund because the
			// baseline level stays owned.
			if (preserveSimpleDomainLevelOne && node == SkillTreeNode.SIMPLE_DOMAIN) {
				data.m_128405_(node.id(), getBaselineNodeLevel(node));
				data.m_128379_("_simpleDomainMasterySyncSuppressed", true);
				if (storedUnlocked) {
					refundedInsight--;
				}
			} else if (preserveSimpleDomainLevelOne && node == SkillTreeNode.HEALING) {
				data.m_128405_(node.id(), getBaselineNodeLevel(node));
			} else {
				data.m_128405_(node.id(), 0);
			}
		}
		SkillTreeStorage.clearKusakabePerks(data);
		clearRuntimeState(data);

		// Totals are written only after every node is processed, replacing the balances read at
		// the start.
		data.m_128405_("AvailablePoints", refundedPoints);
		SkillTreeStorage.writeInsight(data, refundedInsight);
		data.m_128405_("SkillPoints", refundedSkillPoints);
		return refundedPoints;
	}

	/**
	 * Sets SIMPLE_DOMAIN and HEALING to their baseline and sets the suppression flag, without
	 * refunding or checking prior levels.
	 */
	private static void restoreLiquidationBaselineNodes(CompoundTag data) {
		data.m_128405_(SkillTreeNode.SIMPLE_DOMAIN.id(), getBaselineNodeLevel(SkillTreeNode.SIMPLE_DOMAIN));
		data.m_128405_(SkillTreeNode.HEALING.id(), getBaselineNodeLevel(SkillTreeNode.HEALING));
		data.m_128379_("_simpleDomainMasterySyncSuppressed", true);
	}

	/**
	 * Level 1, or 0 for a node whose maxLevel is 0.
	 */
	private static int getBaselineNodeLevel(SkillTreeNode node) {
		return Math.min(1, node.maxLevel());
	}

	/**
	 * The anyMatch check makes a level with no insight cost refund no insight, and AUTO_RCT never
	 * refunds insight.
	 */
	private static boolean refundsInsightOnLiquidation(SkillTreeNode node, int level) {
		return node != SkillTreeNode.AUTO_RCT && node.nodeCost(level).stream().anyMatch(SkillTreeService::isInsightCost);
	}

	/**
	 * Reads the player's NBT file, liquidates its skill-tree tag in place, writes the whole file
	 * back, then clears the matching advancement file. Returns false when there is no tree, when
	 * the data is not meaningful after migration, or on any IOException.
	 */
	private static boolean liquidateStoredPlayerFile(Path playerFile, Path advancementFile) {
		try (InputStream inputStream = Files.newInputStream(playerFile)) {
			CompoundTag playerTag = NbtIo.m_128939_(inputStream);
			CompoundTag holder = getStoredSkillTreeHolder(playerTag);
			if (holder == null || !holder.m_128425_("KronosSkillTree", 10)) {
				return false;
			}

			CompoundTag data = holder.m_128469_("KronosSkillTree");
			// Migration runs before the meaningful-data check so that legacy-format node data
			// counts toward it.
			SkillTreeStorage.migrateLegacyNodeData(data);
			if (!SkillTreeStorage.hasMeaningfulData(data)) {
				return false;
			}

			liquidateData(data, true);
			holder.m_128365_("KronosSkillTree", data);
			// When the tree sat under ForgeData, the edited holder is stored under ForgeData again
			// before the file is written.
			if (holder != playerTag) {
				playerTag.m_128365_("ForgeData", holder);
			}

			try (OutputStream outputStream = Files.newOutputStream(playerFile)) {
				NbtIo.m_128947_(playerTag, outputStream);
			}

			SkillTreeJjcSyncService.clearControlledUnlocks(advancementFile);
			SkillTreeJjcSyncService.downgradeHealingUnlocks(advancementFile);
			return true;
		} catch (IOException ignored) {
			return false;
		}
	}

	/**
	 * Prefers a ForgeData compound that contains KronosSkillTree and falls back to a tree at the
	 * root. Returns null if neither exists; 10 is the NBT compound type id.
	 */
	private static CompoundTag getStoredSkillTreeHolder(CompoundTag playerTag) {
		if (playerTag.m_128425_("ForgeData", 10)) {
			CompoundTag forgeData = playerTag.m_128469_("ForgeData");
			if (forgeData.m_128425_("KronosSkillTree", 10)) {
				return forgeData;
			}
		}

		if (playerTag.m_128425_("KronosSkillTree", 10)) {
			return playerTag;
		}
		return null;
	}

	private static boolean canUnlockNode(ServerPlayer player, SkillTreeNode node) {
		return SkillTreeRules.canUnlock(getSnapshot(player), node);
	}

	/**
	 * Checks each entry against the full balance on its own. Currencies other than INSIGHT and
	 * SKILL_POINT are not checked and always pass.
	 */
	private static boolean hasNodeCost(CompoundTag data, List<SkillTreeNode.CurrencyCost> cost) {
		for (SkillTreeNode.CurrencyCost entry : cost) {
			if (entry.currency() == SkillTreeNodeCurrency.INSIGHT) {
				if (SkillTreeStorage.getTotalInsight(data) < entry.amount()) {
					return false;
				}
			} else if (entry.currency() == SkillTreeNodeCurrency.SKILL_POINT) {
				if (SkillTreeStorage.getSkillPoints(data) < entry.amount()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Checks every entry before deducting any, so a failure leaves the balances unchanged.
	 */
	private static boolean spendNodeCost(CompoundTag data, List<SkillTreeNode.CurrencyCost> cost) {
		if (!hasNodeCost(data, cost)) {
			return false;
		}

		for (SkillTreeNode.CurrencyCost entry : cost) {
			if (entry.currency() == SkillTreeNodeCurrency.INSIGHT) {
				data.m_128405_("Insight", SkillTreeStorage.getTotalInsight(data) - entry.amount());
			} else if (entry.currency() == SkillTreeNodeCurrency.SKILL_POINT) {
				data.m_128405_("SkillPoints", SkillTreeStorage.getSkillPoints(data) - entry.amount());
			}
		}
		return true;
	}

	private static boolean isInsightCost(SkillTreeNode.CurrencyCost entry) {
		return entry.currency() == SkillTreeNodeCurrency.INSIGHT;
	}

	private static boolean isSkillPointCost(SkillTreeNode.CurrencyCost entry) {
		return entry.currency() == SkillTreeNodeCurrency.SKILL_POINT;
	}

	/**
	 * Removes derived curse-power keys and the black-flash flag, so they are recomputed or earned
	 * again after a reset or liquidation.
	 */
	private static void clearRuntimeState(CompoundTag data) {
		data.m_128473_("_appliedCursePowerMaxBonus");
		data.m_128473_("_cursePowerBaseMax");
		data.m_128473_("evening_moon_black_flash_unlock");
	}

	private static void clearLiquidationState(CompoundTag data) {
		data.m_128473_("_simpleDomainMasterySyncSuppressed");
	}

	/**
	 * Copies the tree from the old player entity to the new one on clone, only when the old data
	 * holds a KronosSkillTree compound.
	 */
	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		if (!(event.getEntity() instanceof ServerPlayer newPlayer)) {
			return;
		}

		CompoundTag originalData = event.getOriginal().getPersistentData();
		if (!originalData.m_128425_("KronosSkillTree", 10)) {
			return;
		}

		newPlayer.getPersistentData().m_128365_("KronosSkillTree", originalData.m_128469_("KronosSkillTree").m_6426_());
	}

	/**
	 * Gives players who own HEALING but not AUTO_RCT a chance at auto-RCT when a hit leaves them
	 * alive at or below 10% max health. For example, at max 20 and health 5, a hit of 3.5 leaves
	 * 1.5, which is at or below 2.0 and qualifies; a hit of 5 leaves 0 and does not.
	 */
	@SubscribeEvent
	public static void onLivingDamage(LivingDamageEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0.0F) {
			return;
		}
		if (!isEnabled(player)
				|| getNodeLevel(player, SkillTreeNode.AUTO_RCT) > 0
				|| getNodeLevel(player, SkillTreeNode.HEALING) <= 0) {
			return;
		}

		float maxHealth = player.m_21233_();
		if (maxHealth <= 0.0F) {
			return;
		}

		float remainingHealth = player.m_21223_() - event.getAmount();
		if (remainingHealth <= 0.0F || remainingHealth > maxHealth * AUTO_RCT_CRITICAL_HEALTH_FRACTION) {
			return;
		}

		// Returns when the random float is 0.2 or higher, so about one qualifying hit in five
		// grants the unlock.
		if (player.m_217043_().m_188501_() >= AUTO_RCT_CRITICAL_UNLOCK_CHANCE) {
			return;
		}

		// The grant goes through the external sync service, not stored node data. After that,
		// getNodeLevel reports AUTO_RCT from the external source, which stops further rolls.
		SkillTreeJjcSyncService.grantAutoRctUnlock(player);
		syncToPlayer(player, false);
		player.m_5661_(
				Component.m_237115_("message.jujutsucraft_aurelionite.auto_rct_awakened"),
				true
		);
	}

	/**
	 * Sends a full snapshot on login without opening the screen, so the client has current data.
	 */
	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			syncToPlayer(player, false);
		}
	}

	@SubscribeEvent
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			syncToPlayer(player, false);
		}
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			syncToPlayer(player, false);
		}
	}
}
