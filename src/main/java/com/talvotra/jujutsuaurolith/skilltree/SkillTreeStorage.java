/*
 * Keeps a player's skill-tree progress in one compound tag inside the player's persistent NBT, and
 * offers clamped readers and writers over it. Every per-player accessor goes through getData,
 * which creates the compound if it is absent and runs the whole migration chain on every call, so
 * each migration step must leave already-migrated data unchanged. The readers that take a
 * CompoundTag apply caps derived from the prestige level. Curse-power bookkeeping keys sit in the
 * same compound beside the stats and nodes. Missing ints, doubles and booleans read as zero or
 * false, so an absent key and a zero value are treated alike.
 */
package com.talvotra.jujutsuaurolith.skilltree;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class SkillTreeStorage {
    static final String ROOT_TAG = "KronosSkillTree";
    static final String AVAILABLE_POINTS_KEY = "AvailablePoints";
    static final String INSIGHT_KEY = "Insight";
    static final String SKILL_POINTS_KEY = "SkillPoints";
    static final String LEGACY_LESS_FATIGUE_KEY = "less_fatigue";
    static final String LEGACY_TECHNIQUE_REVERSAL_KEY = "technique_reversal";
    static final String PRESTIGE_LEVEL_KEY = "PrestigeLevel";
    static final String INNATE_TECHNIQUE_XP_KEY = "InnateTechniqueXp";
    /**
     * Set once the over-cap innate refund in migrateInnateTechniqueLevelData has run, so that
     * refund is never granted twice.
     */
    static final String INNATE_TECHNIQUE_LEVEL_SYSTEM_MIGRATED_KEY = "_innateTechniqueLevelSystemMigrated";
    static final String FORGE_DATA_TAG = "ForgeData";
    static final String KUSAKABE_BATTO_KEY = "kusakabe_batto";
    static final String KUSAKABE_EVENING_MOON_KEY = "kusakabe_evening_moon";
    static final String EVENING_MOON_BLACK_FLASH_UNLOCK_KEY = "evening_moon_black_flash_unlock";
    static final String APPLIED_CURSE_POWER_MAX_BONUS_KEY = "_appliedCursePowerMaxBonus";
    static final String CURSE_POWER_BASE_MAX_KEY = "_cursePowerBaseMax";
    static final String MANUAL_CURSE_POWER_BASE_MAX_KEY = "_manualCursePowerBaseMax";
    static final String MANUAL_CURSE_POWER_TECHNIQUE_KEY = "_manualCursePowerTechnique";
    static final String SIMPLE_DOMAIN_MASTERY_SYNC_SUPPRESSED_KEY = "_simpleDomainMasterySyncSuppressed";
    /**
     * Marks the STRIKE-to-FLYING_KICK move as done; without it, any STRIKE level gained later
     * would be moved again.
     */
    static final String PHYSICAL_STRIKE_SPLIT_MIGRATED_KEY = "_physicalStrikeSplitMigrated";
    static final String CE_MAX_BONUS_MIGRATED_KEY = "_ceMaxBonusMigrated";
    static final int INNATE_TECHNIQUE_MAX_LEVEL = 100;
    static final int INNATE_TECHNIQUE_BASE_XP_TO_LEVEL = 50;
    static final int INNATE_TECHNIQUE_XP_STEP_PER_LEVEL = 10;

    private SkillTreeStorage() {
    }

    /**
     * Reads the raw compound without creating or migrating it, so checking a player with no data
     * writes no empty tag; a present compound counts only if hasMeaningfulData finds some positive
     * value, including an unmigrated less_fatigue entry.
     */
    public static boolean hasStoredData(Player player) {
        return player.getPersistentData().m_128425_(ROOT_TAG, 10) && hasMeaningfulData(player.getPersistentData().m_128469_(ROOT_TAG));
    }

    /**
     * Creates the root compound on first access and returns the live child, so writes through the
     * returned tag land in the player's persistent data.
     */
    static CompoundTag getData(Player player) {
        CompoundTag persistentData = player.getPersistentData();
        if (!persistentData.m_128425_(ROOT_TAG, 10)) {
            persistentData.m_128365_(ROOT_TAG, new CompoundTag());
        }
        CompoundTag data = persistentData.m_128469_(ROOT_TAG);
        // Runs on every call, not once per player; each step is guarded by a flag or removes its
        // source key, so repeating it is harmless.
        migrateLegacyNodeData(data);
        return data;
    }

    /**
     * Reads the raw int (0 when absent) and clamps it to the stat's cap: prestige 2 gives a cap of
     * 110, so a stored 130 reads as 110, while INNATE_TECHNIQUE always caps at 100.
     */
    static int getStatValue(CompoundTag data, SkillTreeStat stat) {
        return clampStat(data, stat, data.m_128451_(stat.id()));
    }

    /**
     * Returns progress toward the next level only: at the max level any stored XP is reported as
     * 0, and negative stored XP is also reported as 0.
     */
    static int getInnateTechniqueXp(CompoundTag data) {
        if (getStatValue(data, SkillTreeStat.INNATE_TECHNIQUE) >= INNATE_TECHNIQUE_MAX_LEVEL) {
            return 0;
        }
        return clampNonNegative(data.m_128451_(INNATE_TECHNIQUE_XP_KEY));
    }

    static int getPrestigeLevel(CompoundTag data) {
        return clampPrestige(data.m_128451_(PRESTIGE_LEVEL_KEY));
    }

    /**
     * Grows by 5 per prestige level from 100: prestige 3 gives 115, and the clamped top prestige
     * of 10 reaches exactly the 150 ceiling.
     */
    static int getMaxStatPoints(CompoundTag data) {
        return Math.min(150, 100 + getPrestigeLevel(data) * 5);
    }

    static int getStatCap(CompoundTag data, SkillTreeStat stat) {
        return stat == SkillTreeStat.INNATE_TECHNIQUE ? INNATE_TECHNIQUE_MAX_LEVEL : getMaxStatPoints(data);
    }

    /**
     * Clamps the level to 0..100 and writes both keys together; reaching 100 discards the XP, so
     * no leftover progress remains at the top level.
     */
    static void setInnateTechniqueLevel(CompoundTag data, int level, int xp) {
        int clampedLevel = Math.max(0, Math.min(level, INNATE_TECHNIQUE_MAX_LEVEL));
        data.m_128405_(SkillTreeStat.INNATE_TECHNIQUE.id(), clampedLevel);
        data.m_128405_(INNATE_TECHNIQUE_XP_KEY, clampedLevel >= INNATE_TECHNIQUE_MAX_LEVEL ? 0 : clampNonNegative(xp));
    }

    static int getStoredNodeLevel(CompoundTag data, SkillTreeNode node) {
        return Math.max(0, Math.min(data.m_128451_(node.id()), node.maxLevel()));
    }

    static boolean getEveningMoonBlackFlashUnlocked(CompoundTag data) {
        return data.m_128471_(EVENING_MOON_BLACK_FLASH_UNLOCK_KEY);
    }

    static void setEveningMoonBlackFlashUnlocked(CompoundTag data, boolean value) {
        data.m_128379_(EVENING_MOON_BLACK_FLASH_UNLOCK_KEY, value);
    }

    static int getTotalInsight(CompoundTag data) {
        return clampNonNegative(data.m_128451_(INSIGHT_KEY));
    }

    static int getSkillPoints(CompoundTag data) {
        return clampNonNegative(data.m_128451_(SKILL_POINTS_KEY));
    }

    /**
     * Removes the key first and writes only a positive total, so zero or negative insight leaves
     * no Insight entry at all.
     */
    static void writeInsight(CompoundTag data, int insight) {
        clearInsightData(data);
        int clamped = clampNonNegative(insight);
        if (clamped > 0) {
            data.m_128405_(INSIGHT_KEY, clamped);
        }
    }

    static void clearInsightData(CompoundTag data) {
        data.m_128473_(INSIGHT_KEY);
    }

    static void clearKusakabePerks(CompoundTag data) {
        data.m_128473_(KUSAKABE_BATTO_KEY);
        data.m_128473_(KUSAKABE_EVENING_MOON_KEY);
    }

    static int clampNonNegative(int value) {
        return Math.max(value, 0);
    }

    static int clampPrestige(int value) {
        return Math.max(0, Math.min(value, 10));
    }

    static int clampStat(CompoundTag data, SkillTreeStat stat, int value) {
        return Math.max(0, Math.min(value, getStatCap(data, stat)));
    }

    /**
     * Returns true at the first positive value found, checking counters and flags before walking
     * every stat and every node; stats and nodes go through the clamped readers, so a negative
     * stored value does not count.
     */
    static boolean hasMeaningfulData(CompoundTag data) {
        if (getPrestigeLevel(data) > 0) {
            return true;
        }
        if (data.m_128451_(LEGACY_LESS_FATIGUE_KEY) > 0) {
            return true;
        }
        if (clampNonNegative(data.m_128451_(AVAILABLE_POINTS_KEY)) > 0) {
            return true;
        }
        if (getTotalInsight(data) > 0) {
            return true;
        }
        if (getSkillPoints(data) > 0) {
            return true;
        }
        if (data.m_128471_(EVENING_MOON_BLACK_FLASH_UNLOCK_KEY)) {
            return true;
        }
        if (getInnateTechniqueXp(data) > 0) {
            return true;
        }
        for (SkillTreeStat stat : SkillTreeStat.values()) {
            if (getStatValue(data, stat) > 0) {
                return true;
            }
        }
        for (SkillTreeNode node : SkillTreeNode.values()) {
            if (getStoredNodeLevel(data, node) > 0) {
                return true;
            }
        }
        return false;
    }

    static double getAppliedCursePowerMaxBonus(Player player) {
        return getData(player).m_128459_(APPLIED_CURSE_POWER_MAX_BONUS_KEY);
    }

    static void setAppliedCursePowerMaxBonus(Player player, double value) {
        CompoundTag data = getData(player);
        // Values within 0.0001 of zero remove the key instead of storing a near-zero double, so
        // the getter reads back 0.0.
        if (Math.abs(value) < 0.0001) {
            data.m_128473_(APPLIED_CURSE_POWER_MAX_BONUS_KEY);
            return;
        }
        data.m_128347_(APPLIED_CURSE_POWER_MAX_BONUS_KEY, value);
    }

    static boolean isCeMaxBonusMigrated(Player player) {
        return getData(player).m_128471_(CE_MAX_BONUS_MIGRATED_KEY);
    }

    static void setCeMaxBonusMigrated(Player player) {
        getData(player).m_128379_(CE_MAX_BONUS_MIGRATED_KEY, true);
    }

    static double getStoredCursePowerBaseMax(Player player) {
        return getData(player).m_128459_(CURSE_POWER_BASE_MAX_KEY);
    }

    static void setStoredCursePowerBaseMax(Player player, double value) {
        CompoundTag data = getData(player);
        if (Math.abs(value) < 0.0001) {
            data.m_128473_(CURSE_POWER_BASE_MAX_KEY);
            return;
        }
        data.m_128347_(CURSE_POWER_BASE_MAX_KEY, value);
    }

    static boolean isSimpleDomainMasterySyncSuppressed(Player player) {
        return getData(player).m_128471_(SIMPLE_DOMAIN_MASTERY_SYNC_SUPPRESSED_KEY);
    }

    /**
     * Writes the SIMPLE_DOMAIN node level directly, clamped to 0..its maxLevel; a null player is
     * ignored.
     */
    static void setSimpleDomainStoredLevel(ServerPlayer player, int level) {
        if (player == null) {
            return;
        }

        CompoundTag data = getData(player);
        int clampedLevel = Math.max(0, Math.min(level, SkillTreeNode.SIMPLE_DOMAIN.maxLevel()));
        data.m_128405_(SkillTreeNode.SIMPLE_DOMAIN.id(), clampedLevel);
    }

    public static boolean hasManualCursePowerBaseMax(Player player) {
        // Checks for a stored double, so an override set to 0.0 still counts as present, unlike
        // the near-zero removal used for the applied bonus.
        return getData(player).m_128425_(MANUAL_CURSE_POWER_BASE_MAX_KEY, 6);
    }

    public static double getManualCursePowerBaseMax(Player player) {
        return Math.max(0.0D, getData(player).m_128459_(MANUAL_CURSE_POWER_BASE_MAX_KEY));
    }

    /**
     * A stored manual base max wins outright; otherwise the base is derived from the live
     * curse-power maximum by taking away the bonus this class recorded as applied.
     */
    public static double resolveEffectiveBaseCursePowerMax(Player player) {
        if (hasManualCursePowerBaseMax(player)) {
            return getManualCursePowerBaseMax(player);
        }
        double currentMax = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(variables -> variables.PlayerCursePowerMAX)
                .orElse(0.0D);
        // A negative recorded bonus counts as 0, and the result is floored at 0: a max of 1200
        // with a 200 bonus gives 1000, and a player without the capability yields 0.
        return Math.max(0.0D, currentMax - Math.max(0.0D, getAppliedCursePowerMaxBonus(player)));
    }

    public static void setManualCursePowerBaseMax(Player player, double value) {
        CompoundTag data = getData(player);
        data.m_128347_(MANUAL_CURSE_POWER_BASE_MAX_KEY, Math.max(0.0D, value));
    }

    /**
     * Drops the technique key as well, so clearing the base override also forgets the stored
     * technique value.
     */
    public static void clearManualCursePowerBaseMax(Player player) {
        CompoundTag data = getData(player);
        data.m_128473_(MANUAL_CURSE_POWER_BASE_MAX_KEY);
        data.m_128473_(MANUAL_CURSE_POWER_TECHNIQUE_KEY);
    }

    public static boolean hasManualCursePowerTechnique(Player player) {
        return getData(player).m_128425_(MANUAL_CURSE_POWER_TECHNIQUE_KEY, 6);
    }

    public static double getManualCursePowerTechnique(Player player) {
        return getData(player).m_128459_(MANUAL_CURSE_POWER_TECHNIQUE_KEY);
    }

    public static void setManualCursePowerTechnique(Player player, double value) {
        getData(player).m_128347_(MANUAL_CURSE_POWER_TECHNIQUE_KEY, value);
    }

    /**
     * Order matters: tier insight is merged first, so the +1 grants below add to the merged total
     * instead of being swallowed by that step's max.
     */
    static void migrateLegacyNodeData(CompoundTag data) {
        migrateLegacyInsightData(data);
        migrateLegacyKusakabeNodeData(data);
        migrateLegacyLessFatigueNodeData(data);
        migrateRemovedTechniqueReversalNodeData(data);
        migrateHealingEfficiencySplitData(data);
        migratePhysicalStrikeSplitData(data);
        migrateInnateTechniqueLevelData(data);
    }

    static void migrateLegacyInsightData(CompoundTag data) {
        int storedInsight = clampNonNegative(data.m_128451_(INSIGHT_KEY));
        int tieredInsight = 0;
        boolean hasTieredInsight = false;

        // Only int-typed InsightTier1..maxTier keys count; each one is summed and removed, so the
        // next call finds none.
        for (int tier = 1; tier <= SkillTreeNode.maxTier(); tier++) {
            String key = "InsightTier" + tier;
            if (data.m_128425_(key, 3)) {
                hasTieredInsight = true;
                tieredInsight += clampNonNegative(data.m_128451_(key));
                data.m_128473_(key);
            }
        }

        // Takes the larger of the flat value and the tier sum rather than adding them: Insight 4
        // with tiers of 2 and 3 ends as 5.
        writeInsight(data, hasTieredInsight ? Math.max(storedInsight, tieredInsight) : storedInsight);
    }

    static void migrateLegacyKusakabeNodeData(CompoundTag data) {
        // A set flag guarantees at least level 1 on the matching node without lowering a higher
        // level; both flags are removed afterwards in every case.
        if (data.m_128471_(KUSAKABE_BATTO_KEY)) {
            data.m_128405_(SkillTreeNode.BATTO_SWORD_DRAWING.id(), Math.max(data.m_128451_(SkillTreeNode.BATTO_SWORD_DRAWING.id()), 1));
        }
        if (data.m_128471_(KUSAKABE_EVENING_MOON_KEY)) {
            data.m_128405_(SkillTreeNode.EVENING_MOON_SWORD_DRAWING.id(), Math.max(data.m_128451_(SkillTreeNode.EVENING_MOON_SWORD_DRAWING.id()), 1));
        }
        clearKusakabePerks(data);
    }

    static void migrateLegacyLessFatigueNodeData(CompoundTag data) {
        // A zero or negative entry is just removed; a positive one of any size converts into
        // exactly one insight.
        if (data.m_128451_(LEGACY_LESS_FATIGUE_KEY) <= 0) {
            data.m_128473_(LEGACY_LESS_FATIGUE_KEY);
            return;
        }
        writeInsight(data, getTotalInsight(data) + 1);
        data.m_128473_(LEGACY_LESS_FATIGUE_KEY);
    }

    static void migrateRemovedTechniqueReversalNodeData(CompoundTag data) {
        // As with less_fatigue, any positive level, whether 1 or 3, refunds a single insight
        // before the key is removed.
        int legacyLevel = Math.max(0, data.m_128451_(LEGACY_TECHNIQUE_REVERSAL_KEY));
        if (legacyLevel <= 0) {
            data.m_128473_(LEGACY_TECHNIQUE_REVERSAL_KEY);
            return;
        }

        writeInsight(data, getTotalInsight(data) + 1);
        data.m_128473_(LEGACY_TECHNIQUE_REVERSAL_KEY);
    }

    /**
     * Moves HEALING levels above its cap into HEALING_EFFICIENCY, limited by that node's own cap:
     * with a HEALING cap of 3, raw 5 and efficiency 1 become 3 and min(3, efficiency cap). It
     * writes only when something changed, and once both are within their caps a later call changes
     * nothing.
     */
    static void migrateHealingEfficiencySplitData(CompoundTag data) {
        int rawHealingLevel = Math.max(0, data.m_128451_(SkillTreeNode.HEALING.id()));
        int rawHealingEfficiencyLevel = Math.max(0, data.m_128451_(SkillTreeNode.HEALING_EFFICIENCY.id()));
        int migratedHealingLevel = Math.min(rawHealingLevel, SkillTreeNode.HEALING.maxLevel());
        int migratedHealingEfficiencyLevel = Math.min(
                rawHealingEfficiencyLevel + Math.max(0, rawHealingLevel - SkillTreeNode.HEALING.maxLevel()),
                SkillTreeNode.HEALING_EFFICIENCY.maxLevel()
        );
        if (migratedHealingLevel != rawHealingLevel || migratedHealingEfficiencyLevel != rawHealingEfficiencyLevel) {
            data.m_128405_(SkillTreeNode.HEALING.id(), migratedHealingLevel);
            data.m_128405_(SkillTreeNode.HEALING_EFFICIENCY.id(), migratedHealingEfficiencyLevel);
        }
    }

    static void migratePhysicalStrikeSplitData(CompoundTag data) {
        if (data.m_128471_(PHYSICAL_STRIKE_SPLIT_MIGRATED_KEY)) {
            return;
        }

        // STRIKE's level carries over to FLYING_KICK only where it is higher than what FLYING_KICK
        // already holds; STRIKE is then zeroed whether or not anything moved.
        int legacyFlyingKickLevel = Math.max(0, data.m_128451_(SkillTreeNode.STRIKE.id()));
        if (legacyFlyingKickLevel > 0) {
            data.m_128405_(
                    SkillTreeNode.FLYING_KICK.id(),
                    Math.max(data.m_128451_(SkillTreeNode.FLYING_KICK.id()), legacyFlyingKickLevel)
            );
        }

        data.m_128405_(SkillTreeNode.STRIKE.id(), 0);
        data.m_128379_(PHYSICAL_STRIKE_SPLIT_MIGRATED_KEY, true);
    }

    static void migrateInnateTechniqueLevelData(CompoundTag data) {
        if (!data.m_128471_(INNATE_TECHNIQUE_LEVEL_SYSTEM_MIGRATED_KEY)) {
            // Before the flag is set, innate levels above 100 are refunded into AvailablePoints: a
            // stored 120 with 4 points leaves 24 points, and the clamp below then cuts the level
            // to 100.
            int storedLevel = Math.max(0, data.m_128451_(SkillTreeStat.INNATE_TECHNIQUE.id()));
            if (storedLevel > INNATE_TECHNIQUE_MAX_LEVEL) {
                data.m_128405_(
                        AVAILABLE_POINTS_KEY,
                        clampNonNegative(data.m_128451_(AVAILABLE_POINTS_KEY) + (storedLevel - INNATE_TECHNIQUE_MAX_LEVEL))
                );
            }

            data.m_128379_(INNATE_TECHNIQUE_LEVEL_SYSTEM_MIGRATED_KEY, true);
        }

        // Runs on every call, re-clamping the level to 0..100, zeroing XP at the cap and lifting
        // negative XP to 0.
        setInnateTechniqueLevel(
                data,
                data.m_128451_(SkillTreeStat.INNATE_TECHNIQUE.id()),
                data.m_128451_(INNATE_TECHNIQUE_XP_KEY)
        );
    }

}
