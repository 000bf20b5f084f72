/*
 * Keeps a server player's skill-tree passives in step with the points and node levels reported by
 * SkillTreeService. The sync methods turn those values into fixed-id attribute modifiers,
 * persistent-data tags and markers, a curse-energy maximum bonus, and a double-jump effect that
 * refills over time. When the tree is disabled for the player, they remove all of these instead.
 * The same public formulas also serve combat, regen, cooldown and domain code, and the describe
 * methods reuse them to build colored tooltip lines from a SkillTreeSnapshot. Granted effects are
 * recognised by their exact flags and infinite duration plus an amplifier recorded in persistent
 * data, so effects from other sources stay untouched. Within sync, any stored max bonus is
 * migrated out of the base before the new bonus is worked out, and the reduced-cost level is
 * written before the cost modifier reads it.
 */
package com.talvotra.jujutsuaurolith.skilltree;

import com.talvotra.jujutsuaurolith.init.AurolithAttributes;
import com.talvotra.jujutsuaurolith.integration.combatdash.CombatDashAttributeBridge;
import com.talvotra.jujutsuaurolith.rct.RctAdjustmentHandler;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class SkillTreePassiveService {
    /**
     * Fatigue reduction, in percent points, reached at 150 reverse-curse-technique points before
     * the healing-efficiency multiplier applies. getRctFatigueReduction scales it by the square of
     * progress toward 150.
     */
    private static final int HEALING_MAX_FATIGUE_REDUCTION = 16;
	/**
	 * Effect duration meaning the effect never runs out. The ownership checks compare against this
	 * exact value, so every effect this service grants must keep it to be recognised again on the
	 * next sync.
	 */
	private static final int INFINITE_DURATION = -1;
	/**
	 * Charges refill only on game ticks that are a multiple of this value, so at most one charge
	 * comes back per 10 ticks.
	 */
	private static final int DOUBLE_JUMP_RECHARGE_INTERVAL_TICKS = 10;
	/**
	 * Exclusive upper bound on a double-jump amplifier this service treats as its own; amplifiers
	 * 0 to 2 stand for one to three charges.
	 */
	private static final int MAX_DOUBLE_JUMP_CHARGES = 3;
	/**
	 * Int written by syncControlTags and read back by syncMovesCostLessModifier, so both depend on
	 * this key. Package-private keys can also be used by other classes in this package, and
	 * renaming them changes what is stored on players.
	 */
	static final String REDUCED_COST_LEVEL_KEY = "aurolith_reduced_cost_level";
	/**
	 * Jump-charge state keys, removed together by clearJumpCharge.
	 */
	static final String JUMP_CHARGE_KEY = "aurolith_jump_charge";
	static final String JUMP_DECAY_TIMER_KEY = "aurolith_jump_decay_timer";
	static final String JUMP_WAS_ON_GROUND_KEY = "aurolith_jump_was_on_ground";
	/**
	 * Persistent-data key that clearSprintSpeed removes along with the movement speed modifier.
	 */
	static final String SPRINT_SPEED_KEY = "aurolith_sprint_speed";
	/**
	 * Entity tags read by hasTechniqueDamageUpgradeTag; any one of the three counts.
	 */
	private static final String MOVES_DAMAGE_MORE_TAG = "movesDamageMore";
	private static final String MOVES_DEAL_MORE_DAMAGE_TAG = "movesDealMoreDamage";
	private static final String LEGACY_MOVES_DAMAGE_MORE_TAG = "permaDMGUpgrade";
	/**
	 * Tag added while the faster-CE-regen node has at least one level and removed otherwise.
	 */
	private static final String FASTER_CE_REGEN_TAG = "fasterCERegen";
	/**
	 * Compound in persistent data that maps each effect's registry id to the amplifier this
	 * service last granted for it. The compound is removed once its last entry is cleared.
	 */
	private static final String PASSIVE_MARKER_ROOT = "KronosSkillTreePassiveEffects";
	/**
	 * Int holding the double-jump amplifier this service last set. It is compared with the live
	 * effect to decide whether that effect belongs to the skill tree.
	 */
	private static final String DOUBLE_JUMP_MARKER_KEY = "KronosSkillTreeDoubleJump";
	/**
	 * Number of barrier-branch nodes counted by getSimpleBarrierBranchSteps. Branch steps are
	 * clamped to this count and divided by it to get branch progress.
	 */
	private static final int SIMPLE_BARRIER_BRANCH_NODE_COUNT = 4;
	private static final double MAX_TECHNIQUE_DAMAGE_MULTIPLIER = 1.0D;
	private static final double MAX_TECHNIQUE_DAMAGE_BONUS = 0.0D;
	/**
	 * Clash multiplier reached at the innate-technique level cap, lerped up from 1.0.
	 */
	private static final double MAX_INNATE_TECHNIQUE_CLASH_POWER_MULTIPLIER = 1.2D;
	private static final double CURSE_ENERGY_TECHNIQUE_DAMAGE_BASE_DIVISOR = 4.0D;
	/**
	 * Technique damage scale at the highest output level, lerped up from 1.0.
	 */
	private static final double MAX_OUTPUT_TECHNIQUE_DAMAGE_SCALE = 4.0D;
	/**
	 * Share of spell cooldown removed by a full curse-energy stat alone. Control levels add 0.04
	 * each, and the total is capped at 0.25.
	 */
	private static final double MAX_CURSE_ENERGY_SPELL_COOLDOWN_REDUCTION = 0.05D;
	private static final double CONTROL_NODE_SPELL_COOLDOWN_REDUCTION_PER_LEVEL = 0.04D;
	private static final double MAX_TOTAL_SPELL_COOLDOWN_REDUCTION = 0.25D;
	/**
	 * Fixed modifier ids. Each sync removes the modifier carrying its id before adding a new one,
	 * so bonuses are replaced rather than stacked, and the disabled path can find each one to
	 * remove it.
	 */
	private static final UUID SKILL_TREE_ATTACK_DAMAGE_MODIFIER_ID = UUID.fromString("2f041d09-2b93-4d08-970a-6cfd7847e1b8");
	private static final UUID SKILL_TREE_TECHNIQUE_DAMAGE_MODIFIER_ID = UUID.fromString("e4be5152-6e6d-43c9-af18-9198c6b69bb4");
	private static final UUID LESS_FATIGUE_TAG_MODIFIER_ID = UUID.fromString("f7c3a12b-8d4e-4b2a-9f1c-6e5d7a8b9c0e");
	private static final UUID MOVES_COST_LESS_MODIFIER_ID = UUID.fromString("b8a3e7d1-5f9c-4a2b-8d6e-1c3f7a9b0e4d");
	private static final UUID COOLDOWN_REDUCTION_MODIFIER_ID = UUID.fromString("c9b4f8e2-6a0d-4b3c-9e7f-2d5a8c1b6e3f");
	/**
	 * Package-private so other classes here can add or remove the same movement speed modifier
	 * that clearSprintSpeed removes.
	 */
	static final UUID SKILL_TREE_MOVEMENT_SPEED_MODIFIER_ID = UUID.fromString("af971664-dba2-4daa-b21b-f87921652ac6");
	private static final UUID SKILL_TREE_MAX_HEALTH_MODIFIER_ID = UUID.fromString("ec3d9133-3d67-4fbc-8dfd-1fdd5e645c9f");
	private static final UUID SKILL_TREE_ARMOR_MODIFIER_ID = UUID.fromString("eb250595-2be4-44da-a5e1-bd428deaa025");
	private static final UUID SKILL_TREE_ARMOR_TOUGHNESS_MODIFIER_ID = UUID.fromString("950a8b1d-b8eb-4a13-b682-e9f25b11e160");
	private static final UUID SKILL_TREE_KNOCKBACK_RESISTANCE_MODIFIER_ID = UUID.fromString("c01f763f-089c-46de-bc85-7f1f8de6bb6c");
	private static final UUID SKILL_TREE_CURSE_POWER_MAX_BONUS_MODIFIER_ID = UUID.fromString("d3e8a4f1-6b2c-4d7e-9a5f-8c1d3e7b9a0f");
	/**
	 * Text colors as packed RGB integers, applied as Style colors in styledLine; colorForStat
	 * picks among them by translation key.
	 */
	private static final int BASE_STAT_COLOR = 11056598;
	private static final int CURRENT_STAT_COLOR = 14865407;
	private static final int MODIFIER_STAT_COLOR = 12886015;
	private static final int OUTPUT_COLOR = 15249488;
	private static final int CONTROL_COLOR = 4247760;
	private static final int CE_REGEN_COLOR = 5300384;
	private static final int ATTACK_COLOR = 15231080;
	private static final int PHYSICAL_BASE_COLOR = 8011840;
	private static final int PHYSICAL_CURRENT_COLOR = 10836570;
	private static final int CE_BASE_COLOR = 4868730;
	private static final int CE_CURRENT_COLOR = 7038643;
	private static final int INNATE_BASE_COLOR = 6968108;
	private static final int INNATE_CURRENT_COLOR = 11569738;
	private static final int DASH_CHARGES_COLOR = 12621888;
	private static final int SPEED_COLOR = 16769120;
	private static final int MAX_HEALTH_COLOR = 6342752;
	private static final int ARMOR_COLOR = 5937864;
	private static final int ARMOR_TOUGHNESS_COLOR = 4227256;
	private static final int KNOCKBACK_RESISTANCE_COLOR = 3174560;
	private static final int MAX_CE_COLOR = 8020176;
	private static final int TECHNIQUE_ATTACK_COLOR = 14708928;
	private static final int SPELL_COOLDOWN_COLOR = 6334664;
	private static final int CE_TECHNIQUE_DAMAGE_COLOR = 12615920;
	private static final int JUMP_ENHANCEMENT_COLOR = 15257680;
	private static final int CLASH_POWER_COLOR = 13936714;
	private static final int RCT_DRAIN_COLOR = 6207643;
	private static final int RCT_BURNOUT_COLOR = 5154955;
	private static final int FATIGUE_REDUCTION_COLOR = 7391403;
	private static final int BARRIER_ACTIVE_COLOR = 5284048;
	private static final int DOMAIN_CHARGE_COLOR = 7389416;
	private static final int BARRIER_CLASH_COLOR = 4755648;

	private SkillTreePassiveService() {
	}

	/**
	 * Full refresh against the player's current tree. Migration runs first in both branches, so a
	 * bonus still folded into the stored maximum is taken out before any later step reads that
	 * maximum as the base.
	 */
	public static void sync(ServerPlayer player) {
		migrateCursePowerMaxToBase(player);
		// Disabled tree: every granted effect, tag, marker and modifier is removed, and the
		// control level is written as 0. The three cost and cooldown modifier syncs re-run, see
		// the disabled state and fall back to their neutral values.
		if (!SkillTreeService.isEnabled(player)) {
			clearSkillTreeEffect(player, MobEffects.f_19600_);
			clearSkillTreeEffect(player, MobEffects.f_19606_);
			clearSkillTreeEffect(player, MobEffects.f_19603_);
			clearJumpCharge(player);
			clearSprintSpeed(player);
			clearSkillTreeDoubleJump(player);
			CombatDashAttributeBridge.clearPlayer(player);
			syncControlTags(player, 0, 0);
			syncFatigueCostModifier(player);
			syncMovesCostLessModifier(player);
			syncCooldownReductionModifier(player);
			// Drops the max-bonus modifier, brings current curse power back under the plain
			// capability maximum, and zeroes the stored bonus and base.
			clearCursePowerMaxOverride(player);
			// An amount of 0.0 removes each modifier without adding a new one, because
			// syncAttributeModifier skips amounts within 1e-6 of zero.
			syncAttributeModifier(player, Attributes.f_22281_, SKILL_TREE_ATTACK_DAMAGE_MODIFIER_ID, "skilltree_attack_damage", 0.0D);
			syncAttributeModifier(player, Attributes.f_22276_, SKILL_TREE_MAX_HEALTH_MODIFIER_ID, "skilltree_max_health", 0.0D);
			syncAttributeModifier(player, Attributes.f_22284_, SKILL_TREE_ARMOR_MODIFIER_ID, "skilltree_armor", 0.0D);
			syncAttributeModifier(player, Attributes.f_22285_, SKILL_TREE_ARMOR_TOUGHNESS_MODIFIER_ID, "skilltree_armor_toughness", 0.0D);
			syncAttributeModifier(player, Attributes.f_22278_, SKILL_TREE_KNOCKBACK_RESISTANCE_MODIFIER_ID, "skilltree_knockback_resistance", 0.0D);
			// Technique damage is reset by hand: its skill-tree modifier is removed and its base
			// set back to 3.0, the same base that syncTreeAttributes sets. The base is reset even
			// when no modifier existed.
			AttributeInstance techniqueInstance = player.m_21051_(AurolithAttributes.TECHNIQUE_DAMAGE.get());
			if (techniqueInstance != null) {
				AttributeModifier existing = techniqueInstance.m_22111_(SKILL_TREE_TECHNIQUE_DAMAGE_MODIFIER_ID);
				if (existing != null) {
					techniqueInstance.m_22120_(SKILL_TREE_TECHNIQUE_DAMAGE_MODIFIER_ID);
				}
				techniqueInstance.m_22100_(3.0D);
			}
			return;
		}

		int physicalPoints = SkillTreeService.getStatValue(player, SkillTreeStat.PHYSICAL);
		int curseEnergyPoints = SkillTreeService.getStatValue(player, SkillTreeStat.CURSE_ENERGY);
		// Output level includes temporary domain bonuses. With a domain expansion effect the
		// stored level rises by 2, with only simple domain by 1, capped at the node maximum.
		int outputLevel = getEffectiveOutputLevel(player, SkillTreeService.getNodeLevel(player, SkillTreeNode.OUTPUT));
		int controlLevel = SkillTreeService.getNodeLevel(player, SkillTreeNode.CONTROL);
		int reducedCostLevel = SkillTreeService.getNodeLevel(player, SkillTreeNode.REDUCED_COST);
		int fasterCeRegenLevel = SkillTreeService.getNodeLevel(player, SkillTreeNode.FASTER_CE_REGEN);
		// Removes one vanilla effect, but only if this service owns it; nothing is granted on this
		// path.
		syncCombatPassives(player);
		syncPhysicalDoubleJump(player, physicalPoints);
		// Must run before syncMovesCostLessModifier, which reads the reduced-cost level written
		// here from persistent data.
		syncControlTags(player, reducedCostLevel, fasterCeRegenLevel);
		syncFatigueCostModifier(player);
		syncMovesCostLessModifier(player);
		syncCooldownReductionModifier(player);
		// Runs after the migration above, so the capability maximum it treats as the base no
		// longer holds an older bonus.
		syncCursePowerMax(player, curseEnergyPoints, controlLevel);
		syncTreeAttributes(player, physicalPoints, curseEnergyPoints, outputLevel);
	}

	/**
	 * Lighter refresh that updates only the double-jump or combat-dash charges, for callers that
	 * need mobility updated without the full sync. On a disabled tree it only removes them.
	 */
	public static void syncImmediateMobilityPassives(ServerPlayer player) {
		if (!SkillTreeService.isEnabled(player)) {
			clearSkillTreeDoubleJump(player);
			CombatDashAttributeBridge.clearPlayer(player);
			return;
		}

		syncPhysicalDoubleJump(player, SkillTreeService.getStatValue(player, SkillTreeStat.PHYSICAL));
	}

	/**
	 * Raises, never lowers, the amplifier of an active simple domain effect to the level the tree
	 * grants, keeping its remaining duration and display flags. It does nothing when the tree is
	 * disabled, the effect is absent, or the node has no levels.
	 */
	public static void syncSimpleDomainMastery(ServerPlayer player) {
		if (!SkillTreeService.isEnabled(player)) {
			return;
		}

		MobEffectInstance current = player.m_21124_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
		if (current == null) {
			return;
		}

		if (SkillTreeService.getNodeLevel(player, SkillTreeNode.SIMPLE_DOMAIN) <= 0) {
			return;
		}

		// Math.max keeps a stronger amplifier from another source. For example, current 2 and tree
		// 1 give 2, and the method returns below without changing anything.
		int desiredAmplifier = Math.max(current.m_19564_(), SkillTreeSimpleDomainService.getSkillTreeSimpleDomainAmplifier(player));
		if (current.m_19564_() == desiredAmplifier) {
			return;
		}

		// Re-added with the same duration and flags, so only the amplifier changes.
		player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get(),
				current.m_19557_(), desiredAmplifier, current.m_19571_(), current.m_19572_(), current.m_19575_()));
	}

	/**
	 * True only when the live double-jump effect has the exact shape this service grants and its
	 * amplifier equals the recorded marker. An effect from another source, or one whose amplifier
	 * has moved since it was granted, gives false, as does a null player.
	 */
	public static boolean isSkillTreeOwnedDoubleJump(Player player) {
		if (player == null) {
			return false;
		}

		MobEffectInstance current = player.m_21124_(JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get());
		if (!isSkillTreeDoubleJumpEffect(current)) {
			return false;
		}

		// Type 3 is the NBT int tag, so the marker counts only when stored as an int.
		Integer markedAmplifier = player.getPersistentData().m_128425_(DOUBLE_JUMP_MARKER_KEY, 3)
				? player.getPersistentData().m_128451_(DOUBLE_JUMP_MARKER_KEY) : null;
		return markedAmplifier != null && current.m_19564_() == markedAmplifier;
	}

	private static void syncCombatPassives(ServerPlayer player) {
		clearSkillTreeEffect(player, MobEffects.f_19600_);
	}

	/**
	 * Grants charges as an infinite double-jump effect whose amplifier is charges minus one,
	 * refilled one step per recharge tick while the player is on the ground. When the combat-dash
	 * integration is loaded and accepts the charge count, it takes over, and any double jump
	 * granted here is removed.
	 */
	private static void syncPhysicalDoubleJump(ServerPlayer player, int physicalPoints) {
		int targetCharges = getPhysicalCombatDashCharges(player);
		if (CombatDashAttributeBridge.isLoaded() && CombatDashAttributeBridge.syncPlayer(player, targetCharges)) {
			clearSkillTreeDoubleJump(player);
			return;
		}

		MobEffect doubleJump = JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get();
		MobEffectInstance current = player.m_21124_(doubleJump);
		// Example: 120 physical points give 2 charges and a target amplifier of 1. Below 50 points
		// the target is -1 and the effect is cleared.
		int targetAmplifier = targetCharges > 0 ? targetCharges - 1 : -1;
		if (targetAmplifier < 0) {
			clearSkillTreeDoubleJump(player);
			return;
		}

		// An effect of another shape (other flags, a finite duration, or an amplifier of 3 or
		// more) is overwritten at once with a full-strength owned effect, skipping the gradual
		// refill.
		if (current != null && !isSkillTreeDoubleJumpEffect(current)) {
			setSkillTreeDoubleJumpMarker(player, targetAmplifier);
			player.m_7292_(new MobEffectInstance(doubleJump, INFINITE_DURATION, targetAmplifier, false, false, false));
			return;
		}

		// Starting point for the refill. An owned effect keeps its amplifier, capped at the target
		// so a lower stat shrinks it. With no owned effect the start is -1, meaning no charges.
		int desiredAmplifier = current != null && isSkillTreeDoubleJumpEffect(current)
				? Math.min(current.m_19564_(), targetAmplifier) : -1;
		// Charges refill one at a time while standing on the ground.
		if (player.m_20096_() && shouldAdvanceDoubleJumpRecharge(player)) {
			// One step per recharge tick. For example, with target 2 and no effect, the amplifier
			// becomes 0, then 1, then 2 on three successive multiples of 10 game ticks.
			int currentAmplifier = current == null ? -1 : Math.min(current.m_19564_(), targetAmplifier);
			desiredAmplifier = Math.min(currentAmplifier + 1, targetAmplifier);
		}

		// No effect and no refill on this tick, so there is nothing to grant yet.
		if (desiredAmplifier < 0) {
			return;
		}

		// Already at the desired amplifier with infinite duration, so only the marker is refreshed
		// and the effect is not re-added.
		if (current != null && isSkillTreeDoubleJumpEffect(current) && current.m_19564_() == desiredAmplifier
				&& current.m_19557_() == INFINITE_DURATION) {
			setSkillTreeDoubleJumpMarker(player, desiredAmplifier);
			return;
		}

		// The marker records this amplifier, so isSkillTreeOwnedDoubleJump and
		// clearSkillTreeDoubleJump can later tell the effect belongs to the tree.
		setSkillTreeDoubleJumpMarker(player, desiredAmplifier);
		player.m_7292_(new MobEffectInstance(doubleJump, INFINITE_DURATION, desiredAmplifier, false, false, false));
	}

	/**
	 * Stores the reduced-cost level as an int for syncMovesCostLessModifier and switches the
	 * faster-regen tag on or off.
	 */
	private static void syncControlTags(ServerPlayer player, int reducedCostLevel, int fasterCeRegenLevel) {
		player.getPersistentData().m_128405_(REDUCED_COST_LEVEL_KEY, reducedCostLevel);
		syncTag(player, FASTER_CE_REGEN_TAG, fasterCeRegenLevel > 0);
	}

	/**
	 * Rebuilds the RCT fatigue cost modifier. The old one is removed, then a multiplier is
	 * computed and stored as an ADDITION of the multiplier minus 1.0. A modifier is added even on
	 * a disabled tree, with amount 0.0.
	 */
	public static void syncFatigueCostModifier(ServerPlayer player) {
		AttributeInstance instance = player.m_21051_(AurolithAttributes.RCT_FATIGUE_COST_MODIFIER.get());
		if (instance == null) {
			return;
		}

		AttributeModifier existing = instance.m_22111_(LESS_FATIGUE_TAG_MODIFIER_ID);
		if (existing != null) {
			instance.m_22120_(LESS_FATIGUE_TAG_MODIFIER_ID);
		}

		double finalMult;
		if (!SkillTreeService.isEnabled(player)) {
			finalMult = 1.0D;
		} else {
			int rctStat = SkillTreeService.getStatValue(player, SkillTreeStat.REVERSE_CURSE_TECHNIQUE);
			int healingEffLevel = SkillTreeService.getNodeLevel(player, SkillTreeNode.HEALING_EFFICIENCY);
			// Worked example: 150 RCT points and full healing efficiency give 16 × 3 = 48, so
			// skillMult is 0.52. With the lessFatigue tag it becomes 0.364, and the modifier
			// amount is -0.636.
			double skillReduction = getFullRctFatigueReduction(rctStat, healingEffLevel);
			// The 0.01 floor keeps the multiplier positive even if the reduction reached 100
			// percent.
			double skillMult = Math.max(0.01D, 1.0D - skillReduction / 100.0D);
			double tagMult = player.m_19880_().contains("lessFatigue") ? 0.7D : 1.0D;
			// Clamped into 0..1, so this modifier can only lower fatigue cost, never raise it.
			finalMult = Math.max(0.0D, Math.min(1.0D, skillMult * tagMult));
		}

		instance.m_22118_(new AttributeModifier(LESS_FATIGUE_TAG_MODIFIER_ID, "rct_fatigue_modifier",
				finalMult - 1.0D, AttributeModifier.Operation.ADDITION));
	}

	/**
	 * Sums flat cost reductions from the movesCostLess30 tag and, when the tree is enabled, from
	 * the stored reduced-cost level. It then adds the multiplier minus 1.0 as the modifier. With
	 * no reduction, the old modifier is removed and nothing is added.
	 */
	public static void syncMovesCostLessModifier(ServerPlayer player) {
		AttributeInstance instance = player.m_21051_(AurolithAttributes.MOVES_COST_LESS_MODIFIER.get());
		if (instance == null) {
			return;
		}

		AttributeModifier existing = instance.m_22111_(MOVES_COST_LESS_MODIFIER_ID);
		if (existing != null) {
			instance.m_22120_(MOVES_COST_LESS_MODIFIER_ID);
		}

		double totalReduction = 0.0D;
		if (player.m_19880_().contains("movesCostLess30")) {
			totalReduction += 0.30D;
		}
		if (SkillTreeService.isEnabled(player)) {
			// Reads the level written by syncControlTags; a missing key reads as 0.
			int level = player.getPersistentData().m_128451_(REDUCED_COST_LEVEL_KEY);
			if (level > 0) {
				totalReduction += getReducedCostReduction(level);
			}
		}

		if (totalReduction <= 0.0D) {
			return;
		}

		// Example: the tag's 0.30 plus level 3's 0.25 gives 0.55, so the multiplier is 0.45 and
		// the modifier amount is -0.55. Any total of 0.99 or more stops at the 0.01 floor.
		double finalMult = Math.max(0.01D, 1.0D - totalReduction);
		instance.m_22118_(new AttributeModifier(MOVES_COST_LESS_MODIFIER_ID, "moves_cost_less_modifier",
				finalMult - 1.0D, AttributeModifier.Operation.ADDITION));
	}

	/**
	 * Turns curse-energy points and control level into a spell cooldown multiplier, stored as an
	 * ADDITION of the multiplier minus 1.0. getEffectiveSpellCooldownTicks reads the resulting
	 * attribute value. Disabled trees and zero reduction leave no modifier.
	 */
	public static void syncCooldownReductionModifier(ServerPlayer player) {
		AttributeInstance instance = player.m_21051_(AurolithAttributes.COOLDOWN_REDUCTION_MODIFIER.get());
		if (instance == null) {
			return;
		}

		AttributeModifier existing = instance.m_22111_(COOLDOWN_REDUCTION_MODIFIER_ID);
		if (existing != null) {
			instance.m_22120_(COOLDOWN_REDUCTION_MODIFIER_ID);
		}

		if (!SkillTreeService.isEnabled(player)) {
			return;
		}

		int curseEnergyPoints = SkillTreeService.getStatValue(player, SkillTreeStat.CURSE_ENERGY);
		int controlLevel = SkillTreeService.getNodeLevel(player, SkillTreeNode.CONTROL);
		// Example: 50 of 100 points give 0.025 and control 2 adds 0.08, for a total of 0.105 and a
		// modifier of -0.105.
		double reduction = getCurseEnergyCurrentSpellCooldownReduction(curseEnergyPoints,
				SkillTreeService.getMaxStatPoints(player), controlLevel);
		if (reduction <= 0.0D) {
			return;
		}

		double finalMult = Math.max(0.01D, 1.0D - reduction);
		instance.m_22118_(new AttributeModifier(COOLDOWN_REDUCTION_MODIFIER_ID, "cooldown_reduction_modifier",
				finalMult - 1.0D, AttributeModifier.Operation.ADDITION));
	}

	/**
	 * Quadratic in progress toward 150 points: 75 points give 0.25 × 16 = 4.0, and 150 or more
	 * give the full 16.
	 */
	public static double getRctFatigueReduction(int reverseCurseTechniquePoints) {
		double progress = Mth.m_14008_(reverseCurseTechniquePoints / 150.0D, 0.0D, 1.0D);
		return progress * progress * HEALING_MAX_FATIGUE_REDUCTION;
	}

	/**
	 * Runs from 1.0 at level 0 to 3.0 at the node's max level in even steps; out-of-range levels
	 * are clamped.
	 */
	public static double getHealingEfficiencyMultiplier(int healingEfficiencyLevel) {
		int maxLevel = SkillTreeNode.HEALING_EFFICIENCY.maxLevel();
		int clamped = Mth.m_14045_(healingEfficiencyLevel, 0, maxLevel);
		return 1.0D + clamped * (2.0D / maxLevel);
	}

	/**
	 * Product of the two values above, so the fatigue reduction tops out at 16 × 3 = 48 percent
	 * points.
	 */
	public static double getFullRctFatigueReduction(int reverseCurseTechniquePoints, int healingEfficiencyLevel) {
		return getRctFatigueReduction(reverseCurseTechniquePoints) * getHealingEfficiencyMultiplier(healingEfficiencyLevel);
	}

	/**
	 * Maps a healing level to an effect amplifier. A level of 0 or less gives -1 for none, level 1
	 * gives 0, and levels past the node max are capped.
	 */
	public static int getHealingEffectAmplifier(int healingLevel) {
		if (healingLevel <= 0) {
			return -1;
		}
		int clamped = Mth.m_14045_(healingLevel, 1, SkillTreeNode.HEALING.maxLevel());
		return clamped - 1;
	}

	/**
	 * The cap is 20 minus the full reduction, but never below 14. For example, a reduction of 4
	 * gives 16, and 48 gives 14.
	 */
	public static double getRctFatigueAdditionCap(int reverseCurseTechniquePoints, int healingEfficiencyLevel) {
		return Math.max(14.0D, 20.0D - getFullRctFatigueReduction(reverseCurseTechniquePoints, healingEfficiencyLevel));
	}

	/**
	 * Convenience overload for when the amber effect is not active.
	 */
	public static double getActiveRctFatigueAddition(int reverseCurseTechniquePoints, int healingEfficiencyLevel) {
		return getActiveRctFatigueAddition(reverseCurseTechniquePoints, healingEfficiencyLevel, false);
	}

	/**
	 * Returns the fatigue base held in RctAdjustmentHandler, halved while the mythical beast amber
	 * flag is set; for example, a base of 20 gives 10.
	 */
	public static double getActiveRctFatigueAddition(int reverseCurseTechniquePoints, int healingEfficiencyLevel,
			boolean mythicalBeastAmberActive) {
		double baseDuration = RctAdjustmentHandler.effectiveFatigueBase;
		return mythicalBeastAmberActive ? baseDuration / 2.0D : baseDuration;
	}

	/**
	 * Adds or removes an entity tag only when its state differs, so repeated calls leave the tag
	 * set as it is.
	 */
	private static void syncTag(ServerPlayer player, String tag, boolean enabled) {
		if (enabled) {
			if (!player.m_19880_().contains(tag)) {
				player.m_20049_(tag);
			}
			return;
		}

		if (player.m_19880_().contains(tag)) {
			player.m_20137_(tag);
		}
	}

	// Moves a previously added max bonus out of the stored base maximum, once per player.
	private static void migrateCursePowerMaxToBase(ServerPlayer player) {
		// Setting the flag here and below makes the migration run at most once per player. It is
		// also set when there was no bonus to move.
		if (SkillTreeStorage.isCeMaxBonusMigrated(player)) {
			return;
		}

		double previousBonus = SkillTreeStorage.getAppliedCursePowerMaxBonus(player);
		if (previousBonus <= 0.001D) {
			SkillTreeStorage.setCeMaxBonusMigrated(player);
			return;
		}

		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			// Example: a stored max of 1600 that includes a 600 bonus becomes 1000, and current
			// power of 1200 drops to 1000.
			double baseMax = Math.max(0.0D, capability.PlayerCursePowerMAX - previousBonus);
			capability.PlayerCursePowerMAX = baseMax;
			capability.PlayerCursePower = Math.min(capability.PlayerCursePower, baseMax);
			capability.syncPlayerVariables(player);
		});

		SkillTreeStorage.setCeMaxBonusMigrated(player);
	}

	/**
	 * Sets the curse-energy max bonus for the current points and control level, and shifts current
	 * power so a bonus change takes effect at once. The bonus itself lives on the
	 * CURSE_POWER_MAX_BONUS attribute. Apart from the physically gifted case, the capability
	 * maximum is only read here as the base, never changed.
	 */
	private static void syncCursePowerMax(ServerPlayer player, int curseEnergyPoints, int controlLevel) {
		// Players who have completed the physically gifted advancement get no curse energy.
		// Maximum and current are set to 0, and the bonus modifier and stored values are cleared.
		if (hasPerfectPhysicalGifted(player)) {
			player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
				if (capability.PlayerCursePowerMAX > 0.001D || capability.PlayerCursePower > 0.001D) {
					capability.PlayerCursePowerMAX = 0.0D;
					capability.PlayerCursePower = 0.0D;
					capability.syncPlayerVariables(player);
				}
			});
			clearCursePowerMaxModifier(player);
			SkillTreeStorage.setAppliedCursePowerMaxBonus(player, 0.0D);
			SkillTreeStorage.setStoredCursePowerBaseMax(player, 0.0D);
			return;
		}

		// Six per point plus six more per control level: 100 points at control 2 give 100 × 18 =
		// 1800.
		double targetBonus = getCurseEnergyMaxBonus(curseEnergyPoints, controlLevel);
		double previousBonus = SkillTreeStorage.getAppliedCursePowerMaxBonus(player);
		double cachedBaseMax = SkillTreeStorage.getStoredCursePowerBaseMax(player);
		boolean disableGradeBenefits = AurolithGameRules.disableGradeBenefits(player.m_9236_());
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			double currentBaseMax = Math.max(0.0D, capability.PlayerCursePowerMAX);
			// The stored maximum holds only the base, because the bonus is applied as a modifier.
			// Example: max 1000 gives an observed base of 1000.
			double observedBaseMax = currentBaseMax;
			// With grade benefits disabled, the base is rebuilt from PlayerCursePowerFormer.
			// Otherwise, because a previous bonus of 0 is passed in, resolveBaseCursePowerMax
			// returns the observed maximum.
			double calculatedBaseMax = disableGradeBenefits
					? computeNoGradeBaseCursePowerMax(player, capability)
					: resolveBaseCursePowerMax(currentBaseMax, 0.0D, observedBaseMax, cachedBaseMax);
			// A manual base set through SkillTreeService wins. Otherwise, if the live maximum no
			// longer matches the cached base, the observed value is used, floored by the
			// calculated base when grade benefits are off. When it does match, the calculated base
			// is taken.
			double baseMax = SkillTreeService.hasManualCursePowerBaseMax(player)
					? SkillTreeService.getManualCursePowerBaseMax(player)
					: resolveLiveBaseCursePowerMax(currentBaseMax, 0.0D, cachedBaseMax, observedBaseMax,
							calculatedBaseMax, disableGradeBenefits);
			double effectiveMax = Math.max(0.0D, baseMax + targetBonus);
			double currentPower = capability.PlayerCursePower;
			boolean bonusReduced = targetBonus < previousBonus;

			boolean powerClamped = false;
			// When the bonus shrinks and power is above the new cap, power drops by the lost bonus
			// and is then clamped. Example: base 1000, bonus falling from 1800 to 600, power 2500
			// gives 2500 - 1200 = 1300.
			if (bonusReduced && currentPower > effectiveMax) {
				double cappedPower = Math.max(0.0D, currentPower - (previousBonus - targetBonus));
				capability.PlayerCursePower = Math.max(0.0D, Math.min(cappedPower, effectiveMax));
				capability.syncPlayerVariables(player);
				powerClamped = true;
			} else if (targetBonus > previousBonus) {
				double targetPower = Math.min(effectiveMax, currentPower + (targetBonus - previousBonus));
				capability.PlayerCursePower = targetPower;
				capability.syncPlayerVariables(player);
			}

			// The cached base and applied bonus become the previous values read on the next sync.
			// They are written even when power was not adjusted.
			SkillTreeStorage.setStoredCursePowerBaseMax(player, baseMax);
			SkillTreeStorage.setAppliedCursePowerMaxBonus(player, targetBonus);
		});

		// The modifier is applied outside the capability lambda, so it is set even when the
		// capability is absent.
		syncAttributeModifier(player, AurolithAttributes.CURSE_POWER_MAX_BONUS.get(),
				SKILL_TREE_CURSE_POWER_MAX_BONUS_MODIFIER_ID, "skilltree_curse_power_max_bonus", targetBonus);
	}

	/**
	 * Removes all three jump-charge keys together so no partial charge state is left behind.
	 */
	public static void clearJumpCharge(Player player) {
		CompoundTag data = player.getPersistentData();
		data.m_128473_(JUMP_CHARGE_KEY);
		data.m_128473_(JUMP_DECAY_TIMER_KEY);
		data.m_128473_(JUMP_WAS_ON_GROUND_KEY);
	}

    /**
     * Removes the sprint key and the movement speed modifier with its fixed id.
     */
    public static void clearSprintSpeed(Player player) {
		player.getPersistentData().m_128473_(SPRINT_SPEED_KEY);
		AttributeInstance attr = player.m_21051_(Attributes.f_22279_);
		if (attr != null) {
			attr.m_22120_(SKILL_TREE_MOVEMENT_SPEED_MODIFIER_ID);
		}
	}

	/**
	 * Disabled-tree counterpart of syncCursePowerMax. It drops the bonus modifier and brings
	 * current power back under the capability maximum, allowing 0.001 of slack. It also zeroes the
	 * stored bonus and base, so a later enable starts from nothing.
	 */
	private static void clearCursePowerMaxOverride(ServerPlayer player) {
		clearCursePowerMaxModifier(player);
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			if (capability.PlayerCursePower > capability.PlayerCursePowerMAX + 0.001D) {
				capability.PlayerCursePower = capability.PlayerCursePowerMAX;
				capability.syncPlayerVariables(player);
			}
		});
		SkillTreeStorage.setAppliedCursePowerMaxBonus(player, 0.0D);
		SkillTreeStorage.setStoredCursePowerBaseMax(player, 0.0D);
	}

	/**
	 * Removes only the modifier carrying this service's id from the max-bonus attribute; a missing
	 * attribute or modifier leaves everything as it is.
	 */
	private static void clearCursePowerMaxModifier(ServerPlayer player) {
		AttributeInstance instance = player.m_21051_(AurolithAttributes.CURSE_POWER_MAX_BONUS.get());
		if (instance != null) {
			AttributeModifier existing = instance.m_22111_(SKILL_TREE_CURSE_POWER_MAX_BONUS_MODIFIER_ID);
			if (existing != null) {
				instance.m_22120_(SKILL_TREE_CURSE_POWER_MAX_BONUS_MODIFIER_ID);
			}
		}
	}

	/**
	 * Applies each combined bonus as an ADDITION modifier. Attack damage takes the CE bonus at a
	 * quarter strength, and max health adds the grade bonus. The technique damage base is set to
	 * 3.0 before its modifier is applied.
	 */
	private static void syncTreeAttributes(ServerPlayer player, int physicalPoints, int curseEnergyPoints, int outputLevel) {
		syncAttributeModifier(player, Attributes.f_22281_, SKILL_TREE_ATTACK_DAMAGE_MODIFIER_ID,
				"skilltree_attack_damage",
				getPhysicalAttackDamageBonus(physicalPoints) + getCurseEnergyCurrentAttributeAttackDamageBonus(curseEnergyPoints, outputLevel));
		// Skipped when the attribute is absent, so the base is only set when the modifier can be
		// too.
		AttributeInstance techniqueInstance = player.m_21051_(AurolithAttributes.TECHNIQUE_DAMAGE.get());
		if (techniqueInstance != null) {
			techniqueInstance.m_22100_(3.0D);
			syncAttributeModifier(player, AurolithAttributes.TECHNIQUE_DAMAGE.get(), SKILL_TREE_TECHNIQUE_DAMAGE_MODIFIER_ID,
					"skilltree_technique_damage", getCurseEnergyCurrentTechniqueDamageBonus(curseEnergyPoints, outputLevel));
		}
		syncAttributeModifier(player, Attributes.f_22276_, SKILL_TREE_MAX_HEALTH_MODIFIER_ID,
				"skilltree_max_health",
				getPhysicalMaxHealthBonus(physicalPoints) + getGradeMaxHealthBonus(player));
		syncAttributeModifier(player, Attributes.f_22284_, SKILL_TREE_ARMOR_MODIFIER_ID,
				"skilltree_armor",
				getPhysicalArmorBonus(physicalPoints) + getCurseEnergyCurrentArmorBonus(curseEnergyPoints, outputLevel));
		syncAttributeModifier(player, Attributes.f_22285_, SKILL_TREE_ARMOR_TOUGHNESS_MODIFIER_ID,
				"skilltree_armor_toughness", getPhysicalArmorToughnessBonus(physicalPoints)
						+ getCurseEnergyCurrentArmorToughnessBonus(curseEnergyPoints, outputLevel));
		syncAttributeModifier(player, Attributes.f_22278_, SKILL_TREE_KNOCKBACK_RESISTANCE_MODIFIER_ID,
				"skilltree_knockback_resistance",
				getPhysicalKnockbackResistanceBonus(physicalPoints)
						+ getCurseEnergyCurrentKnockbackResistanceBonus(curseEnergyPoints, outputLevel));
	}

	/**
	 * Replace-by-id helper: it removes any modifier with this id, then adds one only for a nonzero
	 * amount, so an amount of zero means no modifier. After a max health change, current health is
	 * cut down to the new maximum.
	 */
	private static void syncAttributeModifier(ServerPlayer player, Attribute attribute, UUID modifierId, String modifierName, double amount) {
		AttributeInstance instance = player.m_21051_(attribute);
		if (instance == null) {
			return;
		}
		AttributeModifier existing = instance.m_22111_(modifierId);
		if (existing != null) {
			instance.m_22120_(modifierId);
		}
		if (Math.abs(amount) > 1.0E-6D) {
			instance.m_22118_(new AttributeModifier(modifierId, modifierName, amount, AttributeModifier.Operation.ADDITION));
		}
		// Without this clamp, lost max health would leave current health above the maximum.
		if (attribute == Attributes.f_22276_ && player.m_21223_() > player.m_21233_()) {
			player.m_21153_(player.m_21233_());
		}
	}

	/**
	 * Picks the base maximum from a stored max that may include an applied bonus. With no bonus,
	 * the observed value is used. Otherwise the observed value is kept if the max equals cached
	 * base plus bonus within 0.001, or if it is not below the cached base. The cached base is used
	 * only when the max has fallen below it.
	 */
	private static double resolveBaseCursePowerMax(double currentMax, double previousBonus, double observedBaseMax, double cachedBaseMax) {
		if (previousBonus <= 0.0D) {
			return observedBaseMax;
		}

		double expectedMax = cachedBaseMax + previousBonus;
		if (Math.abs(currentMax - expectedMax) <= 0.001D || observedBaseMax >= cachedBaseMax) {
			return observedBaseMax;
		}

		return cachedBaseMax;
	}

	/**
	 * When the live max differs from the cached base plus bonus by more than 0.001, the observed
	 * value is used, floored by the calculated base when the floor flag is set. When it matches
	 * what was cached, the calculated base is used.
	 */
	private static double resolveLiveBaseCursePowerMax(double currentMax, double previousBonus, double cachedBaseMax, double observedBaseMax,
			double calculatedBaseMax, boolean enforceCalculatedFloor) {
		double expectedMax = Math.max(0.0D, cachedBaseMax + previousBonus);
		if (Math.abs(currentMax - expectedMax) > 0.001D) {
			return enforceCalculatedFloor ? Math.max(observedBaseMax, calculatedBaseMax) : observedBaseMax;
		}
		return calculatedBaseMax;
	}

	/**
	 * Base maximum used when grade benefits are off: the former maximum times Math.round(20/11),
	 * which is 2, raised to a floor while the SUKUNA_EFFECT is active. Example: a former of 500
	 * gives 1000.
	 */
	private static double computeNoGradeBaseCursePowerMax(ServerPlayer player,
			JujutsucraftModVariables.PlayerVariables capability) {
		double former = Math.max(0.0D, capability.PlayerCursePowerFormer);
		double multiplier = Math.round(20.0D / 11.0D);
		double baseMax = former * multiplier;
		if (player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) {
			// Level is amplifier plus one, capped at 20. The floor is 3000 plus 300 per level
			// above 1 up to level 9 (5400), then 8000 plus 1000 per level above 10. For example,
			// level 5 gives 4200 and level 20 gives 18000.
			int sukunaLevel = Math.min(player.m_21124_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get()).m_19564_() + 1, 20);
			double sukunaFloor = sukunaLevel <= 9
					? 3000.0D + ((double) sukunaLevel - 1.0D) * 300.0D
					: 8000.0D + ((double) sukunaLevel - 10.0D) * 1000.0D;
			baseMax = Math.max(baseMax, sukunaFloor);
		}
		return Math.max(baseMax, 0.0D);
	}

	/**
	 * Looks the advancement up by id on the server. If it is not registered the result is false;
	 * otherwise the player's progress on it must be complete.
	 */
	private static boolean hasPerfectPhysicalGifted(ServerPlayer player) {
		Advancement advancement = player.f_8924_.m_129889_()
				.m_136041_(ResourceLocation.parse("jujutsucraft:completely_physically_gifted"));
		return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
	}

	/**
	 * One charge per 50 physical points, at most 3: 49 gives 0, 120 gives 2, and 150 or more gives
	 * 3. Negative points count as 0.
	 */
	public static int getPhysicalCombatDashCharges(Player player) {
		if (player == null) {
			return 0;
		}

		int physicalPoints = SkillTreeService.getStatValue(player, SkillTreeStat.PHYSICAL);
		return Math.min(Math.max(physicalPoints, 0) / 50, 3);
	}

	/**
	 * Snapshot form of the same rule, used by the describe methods so tooltips show the charges
	 * that sync grants.
	 */
	public static int getPhysicalCombatDashCharges(SkillTreeSnapshot snapshot) {
		if (snapshot == null) {
			return 0;
		}

		int physicalPoints = snapshot.statValue(SkillTreeStat.PHYSICAL);
		return Math.min(Math.max(physicalPoints, 0) / 50, 3);
	}

	/**
	 * Integer division of the summed non-negative points by 3: 100 physical and 50 CE give 50.
	 */
	public static int getMaxJumpCharge(int physicalPoints, int curseEnergyPoints) {
		return (Math.max(0, physicalPoints) + Math.max(0, curseEnergyPoints)) / 3;
	}

	/**
	 * Scales linearly with charge progress. Physical points weigh 1.5 and CE points 1.0 per 150
	 * points, with no cap on points. Example: charge 25 of 50 with 150 physical and 75 CE gives 1
	 * + 0.25 + 0.75 = 2.0. A zero charge or zero maximum gives 1.0.
	 */
	public static double getJumpChargeMultiplier(int charge, int maxCharge, int physicalPoints, int curseEnergyPoints) {
		if (maxCharge <= 0 || charge <= 0) {
			return 1.0D;
		}
		double progress = (double) charge / (double) maxCharge;
		double ceContribution = progress * (Math.max(0, curseEnergyPoints) / 150.0D) * 1.0D;
		double physContribution = progress * (Math.max(0, physicalPoints) / 150.0D) * 1.5D;
		return 1.0D + ceContribution + physContribution;
	}

	/**
	 * Capped at 150 points: 75 give 0.0625, and 150 or more give 0.125.
	 */
	public static double getPhysicalChargeSpeedBonus(int physicalPoints) {
		return (Math.min(Math.max(physicalPoints, 0), 150) / 150.0D) * 0.125D;
	}

	/**
	 * The bonus as a share of its 0.125 cap, so it runs from 0 to 100; 75 points give 50.
	 */
	public static int getPhysicalChargeSpeedPercent(int physicalPoints) {
		return (int) Math.round((getPhysicalChargeSpeedBonus(physicalPoints) / 0.125D) * 100.0D);
	}

	/**
	 * Works out to the non-negative point count itself, rounded; for example, 90 points give 90.
	 */
	public static int getPhysicalJumpEnhancementPercent(int physicalPoints) {
		return (int) Math.round((Math.max(0, physicalPoints) / 150.0D) * 150.0D);
	}

	/**
	 * One third of the points, rounded and not capped: 90 give 30.
	 */
	public static int getCurseEnergyBaseJumpEnhancementPercent(int curseEnergyPoints) {
		return (int) Math.round((Math.max(0, curseEnergyPoints) / 150.0D) * 50.0D);
	}

	/**
	 * Same base scaled by the output multiplier: 90 points at half the output maximum give 30 ×
	 * 1.5 = 45.
	 */
	public static int getCurseEnergyCurrentJumpEnhancementPercent(int curseEnergyPoints, int outputLevel) {
		double base = (Math.max(0, curseEnergyPoints) / 150.0D) * 50.0D;
		return (int) Math.round(base * outputMultiplier(outputLevel));
	}

	/**
	 * Two thirds of the points, rounded: 90 give 60.
	 */
	public static int getCurseEnergyBaseSprintSpeedPct(int curseEnergyPoints) {
		return (int) Math.round((double) Math.max(0, curseEnergyPoints) * 2.0D / 3.0D);
	}

	public static int getCurseEnergyCurrentSprintSpeedPct(int curseEnergyPoints, int outputLevel) {
		double base = (double) Math.max(0, curseEnergyPoints) * 2.0D / 3.0D;
		return (int) Math.round(base * outputMultiplier(outputLevel));
	}

	/**
	 * 0.002 per physical point; the CE version below gives two thirds of that per point.
	 */
	public static double getPhysicalSprintSpeedBonus(int physicalPoints) {
		return (double) Math.max(0, physicalPoints) * 0.002D;
	}

	public static double getCurseEnergySprintSpeedBonus(int curseEnergyPoints) {
		return (double) Math.max(0, curseEnergyPoints) * 0.002D * (2.0D / 3.0D);
	}

	/**
	 * Twice the physical points: 90 give 180.
	 */
	public static int getSprintSpeedPctPhys(int physicalPoints) {
		return (int) Math.round((double) Math.max(0, physicalPoints) * 2.0D);
	}

	/**
	 * The full rate is lerped from 4.0 to 8.0 by barrier progress, then multiplied by the share of
	 * the four branch nodes taken. Example: 75 of 150 points with 2 steps give 6.0 × 0.5 = 3.0. No
	 * steps give 0.
	 */
	public static double getBarrierDomainChargeBonusPerTick(int barrierPoints, int maxStatPoints, int branchSteps) {
		return getBarrierFullDomainChargeBonusPerTick(barrierPoints, maxStatPoints)
				* getSimpleBarrierBranchProgress(branchSteps);
	}

	/**
	 * Up to 0.11 from barrier points capped at 150, plus 0.11 more once 2 branch steps are reached
	 * and another 0.11 at 3. Example: 150 points with 3 steps give 1.33.
	 */
	public static double getBarrierClashPowerMultiplier(int barrierPoints, int maxStatPoints, int branchSteps) {
		double statBonus = 0.11D * Math.min(barrierPoints, 150) / 150.0D;
		double nodeBonus = 0.0D;
		if (branchSteps >= 2) {
			nodeBonus += 0.11D;
		}
		if (branchSteps >= 3) {
			nodeBonus += 0.11D;
		}
		return 1.0D + statBonus + nodeBonus;
	}

	/**
	 * Lerps from 1.0 to 1.2 over the innate technique level divided by SkillTreeService's max
	 * level, with the level clamped to that range.
	 */
	public static double getInnateTechniqueClashPowerMultiplier(int innateTechniqueLevel) {
		return Mth.m_14139_(
				(double) Mth.m_14045_(innateTechniqueLevel, 0, SkillTreeService.getInnateTechniqueMaxLevel())
						/ (double) SkillTreeService.getInnateTechniqueMaxLevel(),
				1.0D,
				MAX_INNATE_TECHNIQUE_CLASH_POWER_MULTIPLIER);
	}

	/**
	 * Same formula, with points, max stat points and branch steps read from the snapshot.
	 */
	public static double getBarrierDomainChargeBonusPerTick(SkillTreeSnapshot snapshot) {
		return getBarrierDomainChargeBonusPerTick(snapshot.statValue(SkillTreeStat.BARRIER), snapshot.maxStatPoints(),
				getSimpleBarrierBranchSteps(snapshot));
	}

	public static double getBarrierClashPowerMultiplier(SkillTreeSnapshot snapshot) {
		return getBarrierClashPowerMultiplier(snapshot.statValue(SkillTreeStat.BARRIER), snapshot.maxStatPoints(),
				getSimpleBarrierBranchSteps(snapshot));
	}

	public static double getInnateTechniqueClashPowerMultiplier(SkillTreeSnapshot snapshot) {
		if (snapshot == null) {
			return 1.0D;
		}

		return getInnateTechniqueClashPowerMultiplier(snapshot.innateTechnique());
	}

	/**
	 * Player form: a null player gives 0.0; otherwise points, max stat points and branch steps
	 * come from SkillTreeService.
	 */
	public static double getBarrierDomainChargeBonusPerTick(Player player) {
		if (player == null) {
			return 0.0D;
		}
		return getBarrierDomainChargeBonusPerTick(SkillTreeService.getStatValue(player, SkillTreeStat.BARRIER),
				SkillTreeService.getMaxStatPoints(player), getSimpleBarrierBranchSteps(player));
	}

	public static double getBarrierClashPowerMultiplier(Player player) {
		if (player == null) {
			return 1.0D;
		}
		return getBarrierClashPowerMultiplier(SkillTreeService.getStatValue(player, SkillTreeStat.BARRIER),
				SkillTreeService.getMaxStatPoints(player), getSimpleBarrierBranchSteps(player));
	}

	public static double getInnateTechniqueClashPowerMultiplier(Player player) {
		if (player == null) {
			return 1.0D;
		}

		return getInnateTechniqueClashPowerMultiplier(SkillTreeService.getStatValue(player, SkillTreeStat.INNATE_TECHNIQUE));
	}

	/**
	 * Adds the two clash bonuses above 1.0 rather than multiplying them: barrier 1.33 and innate
	 * 1.2 give 1.53.
	 */
	public static double getDomainClashPowerMultiplier(Player player) {
		if (player == null) {
			return 1.0D;
		}

		return getBarrierClashPowerMultiplier(player) + getInnateTechniqueClashPowerMultiplier(player) - 1.0D;
	}

	/**
	 * Barrier slots equal the branch steps, clamped to 0 through 4.
	 */
	public static int getBarrierMaxActiveCount(int branchSteps) {
		return Mth.m_14045_(branchSteps, 0, SIMPLE_BARRIER_BRANCH_NODE_COUNT);
	}

	/**
	 * Having the VEILS node guarantees at least one active barrier even with no branch steps.
	 */
	public static int getBarrierMaxActiveCount(Player player) {
		if (player == null) {
			return 0;
		}
		return Math.max(getBarrierMaxActiveCount(getSimpleBarrierBranchSteps(player)), hasVeilsBarrierAccess(player) ? 1 : 0);
	}

	public static int getBarrierMaxActiveCount(SkillTreeSnapshot snapshot) {
		if (snapshot == null) {
			return 0;
		}
		return Math.max(getBarrierMaxActiveCount(getSimpleBarrierBranchSteps(snapshot)), hasVeilsBarrierAccess(snapshot) ? 1 : 0);
	}

	/**
	 * Barrier progress lerps the per-tick bonus from 4.0 to 8.0; the branch share is applied by
	 * the caller.
	 */
	private static double getBarrierFullDomainChargeBonusPerTick(int barrierPoints, int maxStatPoints) {
		return Mth.m_14139_(getNormalizedStatProgress(barrierPoints, maxStatPoints), 4.0D, 8.0D);
	}

	private static double getSimpleBarrierBranchProgress(int branchSteps) {
		return Mth.m_14045_(branchSteps, 0, SIMPLE_BARRIER_BRANCH_NODE_COUNT) / (double) SIMPLE_BARRIER_BRANCH_NODE_COUNT;
	}

	/**
	 * Points are clamped to 0..max and the max is at least 1, so the result stays within 0..1 and
	 * a zero max cannot cause a division by zero.
	 */
	private static double getNormalizedStatProgress(int statPoints, int maxStatPoints) {
		int clampedMax = Math.max(1, maxStatPoints);
		return Mth.m_14045_(statPoints, 0, clampedMax) / (double) clampedMax;
	}

	/**
	 * Each of the four nodes adds 1 once it has any level, whatever that level is, so the step
	 * count runs from 0 to 4.
	 */
	private static int getSimpleBarrierBranchSteps(Player player) {
		if (player == null) {
			return 0;
		}

		int steps = 0;
		steps += Math.min(SkillTreeService.getNodeLevel(player, SkillTreeNode.SIMPLE_BARRIER), 1);
		steps += Math.min(SkillTreeService.getNodeLevel(player, SkillTreeNode.ADVANCED_BARRIER_TECHNIQUES), 1);
		steps += Math.min(SkillTreeService.getNodeLevel(player, SkillTreeNode.MASTER_OF_BARRIERS), 1);
		steps += Math.min(SkillTreeService.getNodeLevel(player, SkillTreeNode.OPEN_STYLE_BARRIER), 1);
		return steps;
	}

	private static int getSimpleBarrierBranchSteps(SkillTreeSnapshot snapshot) {
		if (snapshot == null) {
			return 0;
		}

		int steps = 0;
		steps += Math.min(snapshot.nodeLevel(SkillTreeNode.SIMPLE_BARRIER), 1);
		steps += Math.min(snapshot.nodeLevel(SkillTreeNode.ADVANCED_BARRIER_TECHNIQUES), 1);
		steps += Math.min(snapshot.nodeLevel(SkillTreeNode.MASTER_OF_BARRIERS), 1);
		steps += Math.min(snapshot.nodeLevel(SkillTreeNode.OPEN_STYLE_BARRIER), 1);
		return steps;
	}

	private static boolean hasVeilsBarrierAccess(Player player) {
		return player != null && SkillTreeService.getNodeLevel(player, SkillTreeNode.VEILS) > 0;
	}

	private static boolean hasVeilsBarrierAccess(SkillTreeSnapshot snapshot) {
		return snapshot != null && snapshot.nodeLevel(SkillTreeNode.VEILS) > 0;
	}

	public static double getCurseEnergyBaseTechniqueDamageMultiplier(int curseEnergyPoints, int maxStatPoints) {
		return 1.0D + getCurseEnergyBaseTechniqueDamageBonus(curseEnergyPoints, maxStatPoints);
	}

	/**
	 * The base bonus is multiplied by the output technique damage scale, which runs from 1.0 to
	 * 4.0, before 1 is added.
	 */
	public static double getCurseEnergyCurrentTechniqueDamageMultiplier(int curseEnergyPoints, int maxStatPoints, int outputLevel) {
		return 1.0D + getCurseEnergyBaseTechniqueDamageBonus(curseEnergyPoints, maxStatPoints)
				* getOutputTechniqueDamageScale(outputLevel);
	}

	/**
	 * When the tree is enabled, the result is at least the CE technique multiplier at the
	 * effective output level. A disabled tree gives 1.0.
	 */
	public static double getEffectiveTechniqueDamageMultiplier(Player player) {
		double multiplier = hasTechniqueDamageUpgradeTag(player) ? 1.0D : 1.0D;
		if (SkillTreeService.isEnabled(player)) {
			multiplier = Math.max(multiplier, getCurseEnergyCurrentTechniqueDamageMultiplier(
					SkillTreeService.getStatValue(player, SkillTreeStat.CURSE_ENERGY),
					SkillTreeService.getMaxStatPoints(player),
					getEffectiveOutputLevel(player, SkillTreeService.getNodeLevel(player, SkillTreeNode.OUTPUT))));
		}
		return multiplier;
	}

	/**
	 * Lerps from 0 to 0.05 by CE progress: 50 of 100 points give 0.025.
	 */
	public static double getCurseEnergySpellCooldownReduction(int curseEnergyPoints, int maxStatPoints) {
		return Mth.m_14139_(getNormalizedStatProgress(curseEnergyPoints, maxStatPoints), 0.0D, MAX_CURSE_ENERGY_SPELL_COOLDOWN_REDUCTION);
	}

	/**
	 * Adds 0.04 per control level, with the level capped at the node max, then caps the total at
	 * 0.25.
	 */
	public static double getCurseEnergyCurrentSpellCooldownReduction(int curseEnergyPoints, int maxStatPoints, int controlLevel) {
		double reduction = getCurseEnergySpellCooldownReduction(curseEnergyPoints, maxStatPoints);
		if (controlLevel > 0) {
			reduction += Math.max(0, Math.min(controlLevel, SkillTreeNode.CONTROL.maxLevel()))
					* CONTROL_NODE_SPELL_COOLDOWN_REDUCTION_PER_LEVEL;
		}
		return Math.min(reduction, MAX_TOTAL_SPELL_COOLDOWN_REDUCTION);
	}

	/**
	 * Assumes a stat maximum of 100 points.
	 */
	public static double getCurseEnergyCurrentSpellCooldownReduction(int curseEnergyPoints, int controlLevel) {
		return getCurseEnergyCurrentSpellCooldownReduction(curseEnergyPoints, 100, controlLevel);
	}

	/**
	 * Applies the cooldown attribute value as a multiplier: 100 ticks at 0.895 round to 90. A
	 * value of 1.0 or more, a null player, or non-positive ticks return the input unchanged. A
	 * reduced cooldown never drops below 1 tick.
	 */
	public static int getEffectiveSpellCooldownTicks(Player player, int originalTicks) {
		if (player == null || originalTicks <= 0) {
			return originalTicks;
		}
		double multiplier = player.m_21133_(AurolithAttributes.COOLDOWN_REDUCTION_MODIFIER.get());
		if (multiplier >= 1.0D) {
			return originalTicks;
		}
		return Math.max(1, (int) Math.round(originalTicks * multiplier));
	}

	/**
	 * 14/30 per point: 30 points give 14, and 150 give 70.
	 */
	public static double getPhysicalAttackDamageBonus(int physicalPoints) {
		return Math.max(0, physicalPoints) * (14.0D / 30.0D);
	}

	/**
	 * 20/150 per point: 150 points give 20.
	 */
	public static double getPhysicalMaxHealthBonus(int physicalPoints) {
		return (double) Math.max(0, physicalPoints) * 20.0D / 150.0D;
	}

	/**
	 * Grade bonus from the capability's PlayerLevel. A missing capability is treated as level 1,
	 * which gives no bonus.
	 */
	private static double getGradeMaxHealthBonus(ServerPlayer player) {
		double playerLevel = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(vars -> vars.PlayerLevel).orElse(1.0D);
		return getGradeMaxHealthBonus(playerLevel);
	}

	/**
	 * Linear from 0 at level 1 to 100 at level 13 and above, rounded: level 7 gives 50.
	 */
	private static double getGradeMaxHealthBonus(double playerLevel) {
		if (playerLevel <= 1.0D) {
			return 0.0D;
		}
		double capped = Math.min(playerLevel, 13.0D);
		return Math.round((capped - 1.0D) / 12.0D * 100.0D);
	}

	/**
	 * 0.16 armor per point: 150 points give 24.
	 */
	public static double getPhysicalArmorBonus(int physicalPoints) {
		return Math.max(0, physicalPoints) * 0.16D;
	}

	public static double getPhysicalArmorToughnessBonus(int physicalPoints) {
		return 0.0D;
	}

	/**
	 * 0.003 per point: 150 points give 0.45.
	 */
	public static double getPhysicalKnockbackResistanceBonus(int physicalPoints) {
		return Math.max(0, physicalPoints) * 0.003D;
	}

	/**
	 * These CE bonuses lerp over points out of a fixed 100, not the player's own maximum: 50
	 * points give 8 attack, and 100 or more give the full 16.
	 */
	public static double getCurseEnergyAttackDamageBonus(int curseEnergyPoints) {
		return Mth.m_14139_(getNormalizedStatProgress(curseEnergyPoints, 100), 0.0D, 16.0D);
	}

	/**
	 * Reaches 25 at 100 points; 40 points give 10.
	 */
	public static double getCurseEnergyTechniqueDamageBonus(int curseEnergyPoints) {
		return Mth.m_14139_(getNormalizedStatProgress(curseEnergyPoints, 100), 0.0D, 25.0D);
	}

	public static double getCurseEnergyCurrentTechniqueDamageBonus(int curseEnergyPoints, int outputLevel) {
		return getCurseEnergyTechniqueDamageBonus(curseEnergyPoints) * outputMultiplier(outputLevel);
	}

	public static double getCurseEnergyArmorBonus(int curseEnergyPoints) {
		return Mth.m_14139_(getNormalizedStatProgress(curseEnergyPoints, 100), 0.0D, 12.0D);
	}

	public static double getCurseEnergyArmorToughnessBonus(int curseEnergyPoints) {
		return Mth.m_14139_(getNormalizedStatProgress(curseEnergyPoints, 100), 0.0D, 4.0D);
	}

	public static double getCurseEnergyKnockbackResistanceBonus(int curseEnergyPoints) {
		// 0.0015 per point with no cap, unlike the lerped CE bonuses above.
		return Math.max(0, curseEnergyPoints) * 0.0015D;
	}

	public static double getCurseEnergyMaxHealthBonus(int curseEnergyPoints) {
		return 0.0D;
	}

	/**
	 * Lerps from 0.0 toward MAX_TECHNIQUE_DAMAGE_BONUS by CE progress against the given maximum.
	 */
	public static double getCurseEnergyBaseTechniqueDamageBonus(int curseEnergyPoints, int maxStatPoints) {
		return Mth.m_14139_(getNormalizedStatProgress(curseEnergyPoints, maxStatPoints), 0.0D, MAX_TECHNIQUE_DAMAGE_BONUS);
	}

	public static double getCurseEnergyCurrentAttackDamageBonus(int curseEnergyPoints, int outputLevel) {
		return getCurseEnergyAttackDamageBonus(curseEnergyPoints) * outputMultiplier(outputLevel);
	}

	/**
	 * A quarter of the output-scaled CE attack; this is the amount actually added to the attack
	 * damage attribute. Example: 100 points at double output give 16 × 2 × 0.25 = 8.
	 */
	public static double getCurseEnergyCurrentAttributeAttackDamageBonus(int curseEnergyPoints, int outputLevel) {
		return getCurseEnergyCurrentAttackDamageBonus(curseEnergyPoints, outputLevel) * 0.25D;
	}

	public static double getCurseEnergyCurrentMaxHealthBonus(int curseEnergyPoints, int outputLevel) {
		return 0.0D;
	}

	public static double getCurseEnergyCurrentArmorBonus(int curseEnergyPoints, int outputLevel) {
		return getCurseEnergyArmorBonus(curseEnergyPoints) * outputMultiplier(outputLevel);
	}

	public static double getCurseEnergyCurrentArmorToughnessBonus(int curseEnergyPoints, int outputLevel) {
		return getCurseEnergyArmorToughnessBonus(curseEnergyPoints) * outputMultiplier(outputLevel);
	}

	public static double getCurseEnergyCurrentKnockbackResistanceBonus(int curseEnergyPoints, int outputLevel) {
		return getCurseEnergyKnockbackResistanceBonus(curseEnergyPoints) * outputMultiplier(outputLevel);
	}

	/**
	 * Each CE point raises max curse energy by 6 before control applies.
	 */
	public static int getCurseEnergyBaseMaxPerPoint() {
		return 6;
	}

	/**
	 * Six more per point for each control level, with the level capped at the node max.
	 */
	public static int getCurseEnergyControlBonusPerPoint(int controlLevel) {
		return Math.max(0, Math.min(controlLevel, SkillTreeNode.CONTROL.maxLevel())) * 6;
	}

	public static int getCurseEnergyMaxPerPoint(int controlLevel) {
		return getCurseEnergyBaseMaxPerPoint() + getCurseEnergyControlBonusPerPoint(controlLevel);
	}

	public static int getCurseEnergyBaseMaxBonus(int curseEnergyPoints) {
		return Math.max(0, curseEnergyPoints) * getCurseEnergyBaseMaxPerPoint();
	}

	/**
	 * Example: 50 points at control 1 give 50 × 12 = 600.
	 */
	public static int getCurseEnergyMaxBonus(int curseEnergyPoints, int controlLevel) {
		return Math.max(0, curseEnergyPoints) * getCurseEnergyMaxPerPoint(controlLevel);
	}

	/**
	 * Ten percent per level.
	 */
	public static int getFasterCeRegenIncreasePercent(int fasterCeRegenLevel) {
		return Math.max(0, fasterCeRegenLevel) * 10;
	}

	/**
	 * One twelfth per level: level 3 gives 0.25, and level 1 about 0.083.
	 */
	public static double getReducedCostReduction(int reducedCostLevel) {
		return Math.max(0, reducedCostLevel) * 25.0D / 300.0D;
	}

	/**
	 * Floored to a whole percent, so level 1 shows 8.
	 */
	public static int getReducedCostPercent(int reducedCostLevel) {
		return (int) Math.floor(getReducedCostReduction(reducedCostLevel) * 100.0D);
	}

	/**
	 * Adds curse energy once per call for non-creative players with an enabled tree and a nonzero
	 * PlayerCurseTechnique. Power rises up to the effective maximum from CursePowerMaxUtil and no
	 * further.
	 */
	public static void applyCurseEnergyRegenBonus(ServerPlayer player) {
		if (player == null || !SkillTreeService.isEnabled(player) || player.m_7500_()) {
			return;
		}
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			if (capability.PlayerCurseTechnique == 0.0D) {
				return;
			}
			double currentPower = Math.max(0.0D, capability.PlayerCursePower);
			double currentMax = CursePowerMaxUtil.getEffectiveMax(player);
			if (currentPower >= currentMax) {
				return;
			}
			// The base grows by 9/13 per level and caps at 10, reached at level 13; level 7 gives
			// about 5.85. The zone effect then multiplies by 1.2 after the cap, so the base can
			// reach 12.
			double cappedBase = Math.min(10.0D, 1.0D + Math.min(30.0D, capability.PlayerLevel) * 9.0D / 13.0D);
			if (player.m_21023_(JujutsucraftModMobEffects.ZONE.get())) {
				cappedBase *= 1.2D;
			}
			int rank = SkillTreeService.getNodeLevel(player, SkillTreeNode.FASTER_CE_REGEN);
			double hpRatio = player.m_21223_() / player.m_21233_();
			// Scaled by the health share and by 10 percent per regen rank. Example: at full
			// health, rank 2 turns 10 into 12; at half health it gives 6.
			double multiplier = hpRatio * (1.0D + rank / 10.0D);
			double attr = CurseEnergyRegenUtil.getRawBonus(player);
			int regen = (int) Math.round((cappedBase + attr) * multiplier);
			if (regen <= 0) {
				return;
			}
			// Capped so regen never pushes power past the effective maximum; a change of 0.001 or
			// less skips the sync.
			double targetPower = Math.min(currentMax, currentPower + regen);
			if (Math.abs(targetPower - currentPower) <= 0.001D) {
				return;
			}
			capability.PlayerCursePower = targetPower;
			capability.syncPlayerVariables(player);
		});
	}

	/**
	 * A disabled tree returns the stored level untouched. Otherwise domain expansion adds 2, or
	 * simple domain alone adds 1, and the sum is clamped to 0 through the node max.
	 */
	public static int getEffectiveOutputLevel(Player player, int outputLevel) {
		if (!SkillTreeService.isEnabled(player)) {
			return outputLevel;
		}

		int bonusLevels = 0;
		if (player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
			bonusLevels = 2;
		} else if (player.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) {
			bonusLevels = 1;
		}

		return Math.max(0, Math.min(outputLevel + bonusLevels, SkillTreeNode.OUTPUT.maxLevel()));
	}

	/**
	 * The heal cost multiplier lerps from 1.0 to 0.6 with RCT progress; the drain refund below
	 * runs from 0 to 0.6.
	 */
	public static double getRctBurnoutHealCostMultiplier(int reverseCurseTechniquePoints, int maxStatPoints) {
		return Mth.m_14139_(getNormalizedStatProgress(reverseCurseTechniquePoints, maxStatPoints), 1.0D, 0.60D);
	}

	public static double getRctActiveDrainRefundFraction(int reverseCurseTechniquePoints, int maxStatPoints) {
		return Mth.m_14139_(getNormalizedStatProgress(reverseCurseTechniquePoints, maxStatPoints), 0.0D, 0.60D);
	}

	/**
	 * The reduction as a whole percent: full progress gives 40.
	 */
	public static int getRctBurnoutHealReductionPercent(int reverseCurseTechniquePoints, int maxStatPoints) {
		return (int) Math.round((1.0D - getRctBurnoutHealCostMultiplier(reverseCurseTechniquePoints, maxStatPoints)) * 100.0D);
	}

	/**
	 * Full progress gives 60.
	 */
	public static int getRctActiveDrainReductionPercent(int reverseCurseTechniquePoints, int maxStatPoints) {
		return (int) Math.round(getRctActiveDrainRefundFraction(reverseCurseTechniquePoints, maxStatPoints) * 100.0D);
	}

	/**
	 * Lets other code keep an effect instance this service granted, judged by its shape and
	 * recorded amplifier. A null instance gives false.
	 */
	public static boolean shouldPreservePassiveEffect(ServerPlayer player, MobEffect effect, MobEffectInstance instance) {
		if (instance == null) {
			return false;
		}
		return isMarkedSkillTreePassiveEffect(player, effect, instance);
	}

	/**
	 * Runs from 1.0 at level 0 to 2.0 at the node max; half of the max gives 1.5.
	 */
	public static double outputMultiplier(int outputLevel) {
		int clampedOutputLevel = Math.max(0, Math.min(outputLevel, SkillTreeNode.OUTPUT.maxLevel()));
		return 1.0D + (double) clampedOutputLevel / SkillTreeNode.OUTPUT.maxLevel();
	}

	/**
	 * Lerps from 1.0 to 4.0 over the same progress, so half of the max gives 2.5.
	 */
	public static double getOutputTechniqueDamageScale(int outputLevel) {
		int clampedOutputLevel = Math.max(0, Math.min(outputLevel, SkillTreeNode.OUTPUT.maxLevel()));
		double progress = (double) clampedOutputLevel / SkillTreeNode.OUTPUT.maxLevel();
		return Mth.m_14139_(progress, 1.0D, MAX_OUTPUT_TECHNIQUE_DAMAGE_SCALE);
	}

	/**
	 * Base lines followed by modified lines, or a single "none" line when both lists are empty.
	 */
	public static List<Component> describePassiveBenefits(SkillTreeSnapshot snapshot, SkillTreeStat stat) {
		List<Component> lines = new ArrayList<>();
		lines.addAll(describeBasePassiveBenefits(snapshot, stat));
		lines.addAll(describeModifiedPassiveBenefits(snapshot, stat));
		if (lines.isEmpty()) {
			lines.add(Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.passive_none"));
		}
		return lines;
	}

	/**
	 * Lines for one stat before output and control modifiers. CE attack is computed at output 0,
	 * so its multiplier is 1.0. Jump and sprint lines are added only when above 0, and stats
	 * without a case give no lines.
	 */
	public static List<Component> describeBasePassiveBenefits(SkillTreeSnapshot snapshot, SkillTreeStat stat) {
		List<Component> lines = new ArrayList<>();
		switch (stat) {
			// Barrier lines: active barrier count, domain charge per tick and clash multiplier,
			// all read from the snapshot.
			case BARRIER -> {
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_active_barriers",
						BASE_STAT_COLOR, getBarrierMaxActiveCount(snapshot)));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_domain_charge_rate",
						BASE_STAT_COLOR, formatTwoDecimals(getBarrierDomainChargeBonusPerTick(snapshot))));
				lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_clash_power",
						formatTwoDecimals(getBarrierClashPowerMultiplier(snapshot))));
			}
			case CURSE_ENERGY -> {
				int curseEnergyPoints = snapshot.statValue(SkillTreeStat.CURSE_ENERGY);
				int baseMaxCurseEnergyBonus = getCurseEnergyBaseMaxBonus(curseEnergyPoints);
				double baseTechniqueDamage = getCurseEnergyBaseTechniqueDamageMultiplier(curseEnergyPoints, snapshot.maxStatPoints());
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_max_curse_energy",
						MAX_CE_COLOR, baseMaxCurseEnergyBonus));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_attack",
						ATTACK_COLOR, formatTwoDecimals(getCurseEnergyCurrentAttackDamageBonus(curseEnergyPoints, 0))));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_technique_attack",
						TECHNIQUE_ATTACK_COLOR, formatTwoDecimals(getCurseEnergyTechniqueDamageBonus(curseEnergyPoints))));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_max_health",
						MAX_HEALTH_COLOR, formatTwoDecimals(getCurseEnergyMaxHealthBonus(curseEnergyPoints))));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_armor",
						ARMOR_COLOR, formatTwoDecimals(getCurseEnergyArmorBonus(curseEnergyPoints))));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_armor_toughness",
						ARMOR_TOUGHNESS_COLOR, formatTwoDecimals(getCurseEnergyArmorToughnessBonus(curseEnergyPoints))));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_knockback_resistance",
						KNOCKBACK_RESISTANCE_COLOR, formatThreeDecimals(getCurseEnergyKnockbackResistanceBonus(curseEnergyPoints))));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_spell_cooldown_reduction",
						SPELL_COOLDOWN_COLOR, formatTwoDecimals(getCurseEnergySpellCooldownReduction(curseEnergyPoints,
								snapshot.maxStatPoints()) * 100.0D)));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_technique_damage",
						CE_TECHNIQUE_DAMAGE_COLOR, formatTwoDecimals(baseTechniqueDamage)));
				int ceJumpBasePct = getCurseEnergyBaseJumpEnhancementPercent(curseEnergyPoints);
				if (ceJumpBasePct > 0) {
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_jump_enhancement_ce",
							JUMP_ENHANCEMENT_COLOR, ceJumpBasePct));
				}
				int ceSprintBasePct = getCurseEnergyBaseSprintSpeedPct(curseEnergyPoints);
				if (ceSprintBasePct > 0) {
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_sprint_speed_ce",
							JUMP_ENHANCEMENT_COLOR, ceSprintBasePct));
				}
			}
			case INNATE_TECHNIQUE -> lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_clash_power",
					formatTwoDecimals(getInnateTechniqueClashPowerMultiplier(snapshot))));
			// Physical lines are listed even with no points spent, except jump and charge speed,
			// which need a value above 0.
			case PHYSICAL -> {
				int physicalPoints = snapshot.statValue(SkillTreeStat.PHYSICAL);
				int combatDashCharges = getPhysicalCombatDashCharges(snapshot);
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_combat_dash_charges",
						DASH_CHARGES_COLOR, combatDashCharges));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_attack",
						ATTACK_COLOR, formatTwoDecimals(getPhysicalAttackDamageBonus(physicalPoints))));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_sprint_speed_physical",
						JUMP_ENHANCEMENT_COLOR, getSprintSpeedPctPhys(physicalPoints)));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_max_health",
						MAX_HEALTH_COLOR, formatTwoDecimals(getPhysicalMaxHealthBonus(physicalPoints))));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_armor",
						ARMOR_COLOR, formatTwoDecimals(getPhysicalArmorBonus(physicalPoints))));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_armor_toughness",
						ARMOR_TOUGHNESS_COLOR, formatTwoDecimals(getPhysicalArmorToughnessBonus(physicalPoints))));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_knockback_resistance",
						KNOCKBACK_RESISTANCE_COLOR, formatThreeDecimals(getPhysicalKnockbackResistanceBonus(physicalPoints))));
				int physJumpPct = getPhysicalJumpEnhancementPercent(physicalPoints);
				if (physJumpPct > 0) {
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_jump_enhancement_physical",
							JUMP_ENHANCEMENT_COLOR, physJumpPct));
				}
				int chargeSpeedPct = getPhysicalChargeSpeedPercent(physicalPoints);
				if (chargeSpeedPct > 0) {
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_charge_speed",
							ATTACK_COLOR, chargeSpeedPct));
				}
			}
			// RCT base lines show the drain refund and burnout heal-cost cut as whole percents,
			// topping out at 60 and 40.
			case REVERSE_CURSE_TECHNIQUE -> {
				int reverseCurseTechniquePoints = snapshot.statValue(SkillTreeStat.REVERSE_CURSE_TECHNIQUE);
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_rct_active_drain_reduction",
						RCT_DRAIN_COLOR, getRctActiveDrainReductionPercent(reverseCurseTechniquePoints, snapshot.maxStatPoints())));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_rct_burnout_heal_cost_reduction",
						RCT_BURNOUT_COLOR, getRctBurnoutHealReductionPercent(reverseCurseTechniquePoints, snapshot.maxStatPoints())));
			}
			default -> {
			}
		}
		return lines;
	}

	/**
	 * Lines for values changed by output, control and other nodes. Most appear only when the
	 * current value differs from the base by more than 0.0001.
	 */
	public static List<Component> describeModifiedPassiveBenefits(SkillTreeSnapshot snapshot, SkillTreeStat stat) {
		List<Component> lines = new ArrayList<>();
		switch (stat) {
			case CURSE_ENERGY -> {
				int curseEnergyPoints = snapshot.statValue(SkillTreeStat.CURSE_ENERGY);
				int maxCurseEnergyBonus = snapshot.currentMaxCurseEnergyBonus();
				int baseMaxCurseEnergyBonus = getCurseEnergyBaseMaxBonus(curseEnergyPoints);
				int currentMaxCurseEnergy = snapshot.currentMaxCurseEnergy();
				double baseAttack = getCurseEnergyCurrentAttackDamageBonus(curseEnergyPoints, 0);
				double baseArmor = getCurseEnergyArmorBonus(curseEnergyPoints);
				double baseArmorToughness = getCurseEnergyArmorToughnessBonus(curseEnergyPoints);
				double baseKnockbackResistance = getCurseEnergyKnockbackResistanceBonus(curseEnergyPoints);
				double currentAttack = getCurseEnergyCurrentAttackDamageBonus(curseEnergyPoints, snapshot.effectiveOutputLevel());
				double currentArmor = getCurseEnergyCurrentArmorBonus(curseEnergyPoints, snapshot.effectiveOutputLevel());
				double currentArmorToughness = getCurseEnergyCurrentArmorToughnessBonus(curseEnergyPoints, snapshot.effectiveOutputLevel());
				double currentKnockbackResistance = getCurseEnergyCurrentKnockbackResistanceBonus(curseEnergyPoints, snapshot.effectiveOutputLevel());
				double baseSpellCooldownReduction = getCurseEnergySpellCooldownReduction(curseEnergyPoints, snapshot.maxStatPoints());
				double currentSpellCooldownReduction = getCurseEnergyCurrentSpellCooldownReduction(curseEnergyPoints,
						snapshot.maxStatPoints(), snapshot.controlLevel());
				double baseTechniqueDamage = getCurseEnergyBaseTechniqueDamageMultiplier(curseEnergyPoints, snapshot.maxStatPoints());
				double currentTechniqueDamage = getCurseEnergyCurrentTechniqueDamageMultiplier(curseEnergyPoints,
						snapshot.maxStatPoints(), snapshot.effectiveOutputLevel());
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_max_health",
						MAX_HEALTH_COLOR, formatTwoDecimals(getCurseEnergyCurrentMaxHealthBonus(curseEnergyPoints, snapshot.effectiveOutputLevel()))));
				if (snapshot.fasterCeRegenLevel() > 0) {
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_ce_regen_increase",
							CE_REGEN_COLOR, getFasterCeRegenIncreasePercent(snapshot.fasterCeRegenLevel())));
				}
				// Shown only when the snapshot's bonus differs from the plain 6 per point, for
				// example once control raises the rate.
				if (maxCurseEnergyBonus != baseMaxCurseEnergyBonus) {
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_max_curse_energy",
							MAX_CE_COLOR, currentMaxCurseEnergy, maxCurseEnergyBonus));
				}
				// Output is shown as the multiplier as a floored percent: 1.5 shows 150.
				if (snapshot.effectiveOutputLevel() > 0) {
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_output",
							OUTPUT_COLOR, (int) Math.floor(outputMultiplier(snapshot.effectiveOutputLevel()) * 100.0D)));
				}
				if (Math.abs(currentAttack - baseAttack) > 0.0001D) {
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_attack",
							ATTACK_COLOR, formatTwoDecimals(currentAttack)));
				}
				getCurseEnergyTechniqueDamageBonus(curseEnergyPoints);
				double currentTechniqueAttack = getCurseEnergyCurrentTechniqueDamageBonus(curseEnergyPoints, snapshot.effectiveOutputLevel());
				// Technique attack is listed even when it equals the base value.
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_technique_attack",
						TECHNIQUE_ATTACK_COLOR, formatTwoDecimals(currentTechniqueAttack)));
				if (Math.abs(currentArmor - baseArmor) > 0.0001D) {
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_armor",
							ARMOR_COLOR, formatTwoDecimals(currentArmor)));
				}
				if (Math.abs(currentArmorToughness - baseArmorToughness) > 0.0001D) {
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_armor_toughness",
							ARMOR_TOUGHNESS_COLOR, formatTwoDecimals(currentArmorToughness)));
				}
				if (Math.abs(currentKnockbackResistance - baseKnockbackResistance) > 0.0001D) {
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_knockback_resistance",
							KNOCKBACK_RESISTANCE_COLOR, formatThreeDecimals(currentKnockbackResistance)));
				}
				if (Math.abs(currentSpellCooldownReduction - baseSpellCooldownReduction) > 0.0001D) {
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_spell_cooldown_reduction",
							SPELL_COOLDOWN_COLOR, formatTwoDecimals(currentSpellCooldownReduction * 100.0D)));
				}
				if (Math.abs(currentTechniqueDamage - baseTechniqueDamage) > 0.0001D) {
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_technique_damage",
							CE_TECHNIQUE_DAMAGE_COLOR, formatTwoDecimals(currentTechniqueDamage)));
				}
				if (snapshot.reducedCostLevel() > 0) {
					int pct = getReducedCostPercent(snapshot.reducedCostLevel());
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_reduced_cost",
							CURRENT_STAT_COLOR, pct));
				}
				if (snapshot.fasterCeRegenLevel() > 0) {
					lines.add(Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.passive_faster_ce_regen"));
				}
				int baseJumpPct = getCurseEnergyBaseJumpEnhancementPercent(curseEnergyPoints);
				int currentJumpPct = getCurseEnergyCurrentJumpEnhancementPercent(curseEnergyPoints, snapshot.effectiveOutputLevel());
				// Percents are ints, so any difference of one point or more shows the line.
				if (Math.abs(currentJumpPct - baseJumpPct) > 0) {
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_jump_enhancement",
							JUMP_ENHANCEMENT_COLOR, currentJumpPct));
				}
				int baseSprintPct = getCurseEnergyBaseSprintSpeedPct(curseEnergyPoints);
				int currentSprintPct = getCurseEnergyCurrentSprintSpeedPct(curseEnergyPoints, snapshot.effectiveOutputLevel());
				if (Math.abs(currentSprintPct - baseSprintPct) > 0) {
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_sprint_speed",
							JUMP_ENHANCEMENT_COLOR, currentSprintPct));
				}
			}
			case INNATE_TECHNIQUE -> lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_clash_power",
					formatTwoDecimals(getInnateTechniqueClashPowerMultiplier(snapshot))));
			case REVERSE_CURSE_TECHNIQUE -> {
				int rctPoints = snapshot.statValue(SkillTreeStat.REVERSE_CURSE_TECHNIQUE);
				int healingEffLevel = snapshot.nodeLevel(SkillTreeNode.HEALING_EFFICIENCY);
				double fatigueReduction = getFullRctFatigueReduction(rctPoints, healingEffLevel);
				// Shown only when some reduction exists, rounded to a whole percent.
				if (fatigueReduction > 0.0D) {
					int pct = (int) Math.round(fatigueReduction);
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_rct_fatigue_reduction",
							FATIGUE_REDUCTION_COLOR, pct));
				}
			}
			default -> {
			}
		}
		return lines;
	}

	/**
	 * Output-node subset of the CE modified lines: the output percent and the values output
	 * scales, each shown only when changed. Technique attack is always shown.
	 */
	public static List<Component> describeOutputPassiveBenefits(SkillTreeSnapshot snapshot) {
		List<Component> lines = new ArrayList<>();
		int curseEnergyPoints = snapshot.statValue(SkillTreeStat.CURSE_ENERGY);
		double baseAttack = getCurseEnergyCurrentAttackDamageBonus(curseEnergyPoints, 0);
		double baseArmor = getCurseEnergyArmorBonus(curseEnergyPoints);
		double baseArmorToughness = getCurseEnergyArmorToughnessBonus(curseEnergyPoints);
		double baseKnockbackResistance = getCurseEnergyKnockbackResistanceBonus(curseEnergyPoints);
		double currentAttack = getCurseEnergyCurrentAttackDamageBonus(curseEnergyPoints, snapshot.effectiveOutputLevel());
		double currentArmor = getCurseEnergyCurrentArmorBonus(curseEnergyPoints, snapshot.effectiveOutputLevel());
		double currentArmorToughness = getCurseEnergyCurrentArmorToughnessBonus(curseEnergyPoints, snapshot.effectiveOutputLevel());
		double currentKnockbackResistance = getCurseEnergyCurrentKnockbackResistanceBonus(curseEnergyPoints, snapshot.effectiveOutputLevel());
		getCurseEnergyTechniqueDamageBonus(curseEnergyPoints);
		double currentTechniqueAttack = getCurseEnergyCurrentTechniqueDamageBonus(curseEnergyPoints, snapshot.effectiveOutputLevel());
		double baseTechniqueDamage = getCurseEnergyBaseTechniqueDamageMultiplier(curseEnergyPoints, snapshot.maxStatPoints());
		double currentTechniqueDamage = getCurseEnergyCurrentTechniqueDamageMultiplier(curseEnergyPoints,
				snapshot.maxStatPoints(), snapshot.effectiveOutputLevel());

		if (snapshot.effectiveOutputLevel() > 0) {
			lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_output",
					OUTPUT_COLOR, (int) Math.floor(outputMultiplier(snapshot.effectiveOutputLevel()) * 100.0D)));
		}
		if (Math.abs(currentAttack - baseAttack) > 0.0001D) {
			lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_attack",
					ATTACK_COLOR, formatTwoDecimals(currentAttack)));
		}
		lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_technique_attack",
				TECHNIQUE_ATTACK_COLOR, formatTwoDecimals(currentTechniqueAttack)));
		if (Math.abs(currentArmor - baseArmor) > 0.0001D) {
			lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_armor",
					ARMOR_COLOR, formatTwoDecimals(currentArmor)));
		}
		if (Math.abs(currentArmorToughness - baseArmorToughness) > 0.0001D) {
			lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_armor_toughness",
					ARMOR_TOUGHNESS_COLOR, formatTwoDecimals(currentArmorToughness)));
		}
		if (Math.abs(currentKnockbackResistance - baseKnockbackResistance) > 0.0001D) {
			lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_knockback_resistance",
					KNOCKBACK_RESISTANCE_COLOR, formatThreeDecimals(currentKnockbackResistance)));
		}
		if (Math.abs(currentTechniqueDamage - baseTechniqueDamage) > 0.0001D) {
			lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_technique_damage",
					CE_TECHNIQUE_DAMAGE_COLOR, formatTwoDecimals(currentTechniqueDamage)));
		}
		return lines;
	}

	/**
	 * Control-node subset: max health, regen increase, max CE when above the plain rate, and spell
	 * cooldown when control changes it.
	 */
	public static List<Component> describeControlPassiveBenefits(SkillTreeSnapshot snapshot) {
		List<Component> lines = new ArrayList<>();
		int curseEnergyPoints = snapshot.statValue(SkillTreeStat.CURSE_ENERGY);
		int baseMaxCurseEnergyBonus = getCurseEnergyBaseMaxBonus(curseEnergyPoints);
		int maxCurseEnergyBonus = snapshot.currentMaxCurseEnergyBonus();
		double baseSpellCooldownReduction = getCurseEnergySpellCooldownReduction(curseEnergyPoints, snapshot.maxStatPoints());
		double currentSpellCooldownReduction = getCurseEnergyCurrentSpellCooldownReduction(curseEnergyPoints,
				snapshot.maxStatPoints(), snapshot.controlLevel());

		lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_max_health",
				MAX_HEALTH_COLOR, formatTwoDecimals(getCurseEnergyCurrentMaxHealthBonus(curseEnergyPoints, snapshot.effectiveOutputLevel()))));
		if (snapshot.fasterCeRegenLevel() > 0) {
			lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_ce_regen_increase",
					CE_REGEN_COLOR, getFasterCeRegenIncreasePercent(snapshot.fasterCeRegenLevel())));
		}
		if (maxCurseEnergyBonus != baseMaxCurseEnergyBonus) {
			lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_max_curse_energy",
					MAX_CE_COLOR, snapshot.currentMaxCurseEnergy(), maxCurseEnergyBonus));
		}
		if (Math.abs(currentSpellCooldownReduction - baseSpellCooldownReduction) > 0.0001D) {
			lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_spell_cooldown_reduction",
					SPELL_COOLDOWN_COLOR, formatTwoDecimals(currentSpellCooldownReduction * 100.0D)));
		}
		return lines;
	}

	/**
	 * Full current values for one stat, listed whether or not they differ from the base. Remaining
	 * stats fall back to describeModifiedPassiveBenefits.
	 */
	public static List<Component> describeCurrentPassiveBenefits(SkillTreeSnapshot snapshot, SkillTreeStat stat) {
		List<Component> lines = new ArrayList<>();
		switch (stat) {
			case BARRIER -> {
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_active_barriers",
						CURRENT_STAT_COLOR, getBarrierMaxActiveCount(snapshot)));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_domain_charge_rate",
						CURRENT_STAT_COLOR, formatTwoDecimals(getBarrierDomainChargeBonusPerTick(snapshot))));
				lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_clash_power",
						formatTwoDecimals(getBarrierClashPowerMultiplier(snapshot))));
			}
			case CURSE_ENERGY -> {
				int curseEnergyPoints = snapshot.statValue(SkillTreeStat.CURSE_ENERGY);
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_max_curse_energy",
						MAX_CE_COLOR, snapshot.currentMaxCurseEnergy(), snapshot.currentMaxCurseEnergyBonus()));
				// The control line shows the max CE rate per point, for example 18 at control 2.
				if (snapshot.controlLevel() > 0) {
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_control",
							MODIFIER_STAT_COLOR, getCurseEnergyMaxPerPoint(snapshot.controlLevel())));
				}
				if (snapshot.fasterCeRegenLevel() > 0) {
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_ce_regen_increase",
							KNOCKBACK_RESISTANCE_COLOR, getFasterCeRegenIncreasePercent(snapshot.fasterCeRegenLevel())));
				}
				if (snapshot.effectiveOutputLevel() > 0) {
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_output",
							MODIFIER_STAT_COLOR, (int) Math.floor(outputMultiplier(snapshot.effectiveOutputLevel()) * 100.0D)));
				}
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_attack",
						ATTACK_COLOR, formatTwoDecimals(getCurseEnergyCurrentAttackDamageBonus(curseEnergyPoints, snapshot.effectiveOutputLevel()))));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_max_health",
						MAX_HEALTH_COLOR, formatTwoDecimals(getCurseEnergyCurrentMaxHealthBonus(curseEnergyPoints, snapshot.effectiveOutputLevel()))));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_armor",
						ARMOR_COLOR, formatTwoDecimals(getCurseEnergyCurrentArmorBonus(curseEnergyPoints, snapshot.effectiveOutputLevel()))));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_armor_toughness",
						ARMOR_TOUGHNESS_COLOR, formatTwoDecimals(getCurseEnergyCurrentArmorToughnessBonus(curseEnergyPoints, snapshot.effectiveOutputLevel()))));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_knockback_resistance",
						CE_CURRENT_COLOR, formatThreeDecimals(getCurseEnergyCurrentKnockbackResistanceBonus(curseEnergyPoints, snapshot.effectiveOutputLevel()))));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_spell_cooldown_reduction",
						CE_CURRENT_COLOR, formatTwoDecimals(getCurseEnergyCurrentSpellCooldownReduction(curseEnergyPoints,
								snapshot.maxStatPoints(), snapshot.controlLevel()) * 100.0D)));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_technique_damage",
						CE_CURRENT_COLOR, formatTwoDecimals(getCurseEnergyCurrentTechniqueDamageMultiplier(curseEnergyPoints,
								snapshot.maxStatPoints(), snapshot.effectiveOutputLevel()))));
				if (snapshot.reducedCostLevel() > 0) {
					int pct = getReducedCostPercent(snapshot.reducedCostLevel());
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_reduced_cost",
							CURRENT_STAT_COLOR, pct));
				}
				if (snapshot.fasterCeRegenLevel() > 0) {
					lines.add(Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.passive_faster_ce_regen"));
				}
				int ceJumpCurPct = getCurseEnergyCurrentJumpEnhancementPercent(curseEnergyPoints, snapshot.effectiveOutputLevel());
				if (ceJumpCurPct > 0) {
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_jump_enhancement_ce",
							JUMP_ENHANCEMENT_COLOR, ceJumpCurPct));
				}
				int ceSprintCurPct = getCurseEnergyCurrentSprintSpeedPct(curseEnergyPoints, snapshot.effectiveOutputLevel());
				if (ceSprintCurPct > 0) {
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_sprint_speed_ce",
							JUMP_ENHANCEMENT_COLOR, ceSprintCurPct));
				}
			}
			case INNATE_TECHNIQUE -> lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_clash_power",
					formatTwoDecimals(getInnateTechniqueClashPowerMultiplier(snapshot))));
			case PHYSICAL -> {
				int physicalPoints = snapshot.statValue(SkillTreeStat.PHYSICAL);
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_combat_dash_charges",
						DASH_CHARGES_COLOR, getPhysicalCombatDashCharges(snapshot)));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_attack",
						ATTACK_COLOR, formatTwoDecimals(getPhysicalAttackDamageBonus(physicalPoints))));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_sprint_speed_physical",
						JUMP_ENHANCEMENT_COLOR, getSprintSpeedPctPhys(physicalPoints)));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_max_health",
						MAX_HEALTH_COLOR, formatTwoDecimals(getPhysicalMaxHealthBonus(physicalPoints))));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_armor",
						ARMOR_COLOR, formatTwoDecimals(getPhysicalArmorBonus(physicalPoints))));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_armor_toughness",
						ARMOR_TOUGHNESS_COLOR, formatTwoDecimals(getPhysicalArmorToughnessBonus(physicalPoints))));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_knockback_resistance",
						KNOCKBACK_RESISTANCE_COLOR, formatThreeDecimals(getPhysicalKnockbackResistanceBonus(physicalPoints))));
				int physJumpPct = getPhysicalJumpEnhancementPercent(physicalPoints);
				if (physJumpPct > 0) {
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_jump_enhancement_physical",
							JUMP_ENHANCEMENT_COLOR, physJumpPct));
				}
				int chargeSpeedPct = getPhysicalChargeSpeedPercent(physicalPoints);
				if (chargeSpeedPct > 0) {
					lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_base_charge_speed",
							ATTACK_COLOR, chargeSpeedPct));
				}
			}
			case REVERSE_CURSE_TECHNIQUE -> {
				int reverseCurseTechniquePoints = snapshot.statValue(SkillTreeStat.REVERSE_CURSE_TECHNIQUE);
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_rct_active_drain_reduction",
						RCT_DRAIN_COLOR, getRctActiveDrainReductionPercent(reverseCurseTechniquePoints, snapshot.maxStatPoints())));
				lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_rct_burnout_heal_cost_reduction",
						RCT_BURNOUT_COLOR, getRctBurnoutHealReductionPercent(reverseCurseTechniquePoints, snapshot.maxStatPoints())));
				{
					// Same RCT fatigue line as in describeModifiedPassiveBenefits, added after the
					// drain and burnout lines.
					int rctPoints = snapshot.statValue(SkillTreeStat.REVERSE_CURSE_TECHNIQUE);
					int healingEffLevel = snapshot.nodeLevel(SkillTreeNode.HEALING_EFFICIENCY);
					double fatigueReduction = getFullRctFatigueReduction(rctPoints, healingEffLevel);
					if (fatigueReduction > 0.0D) {
						int pct = (int) Math.round(fatigueReduction);
						lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_rct_fatigue_reduction",
								FATIGUE_REDUCTION_COLOR, pct));
					}
				}
			}
			default -> lines.addAll(describeModifiedPassiveBenefits(snapshot, stat));
		}
		return lines;
	}

	/**
	 * Totals across stats for the center panel, each line added only when its total is positive.
	 * The formulas match what sync applies, such as quarter-strength CE attack and grade max
	 * health, so the panel agrees with the live attributes.
	 */
	public static List<Component> describeCenterOverviewStats(SkillTreeSnapshot snapshot) {
		List<Component> lines = new ArrayList<>();
		int curseEnergyPoints = snapshot.statValue(SkillTreeStat.CURSE_ENERGY);
		int physicalPoints = snapshot.statValue(SkillTreeStat.PHYSICAL);
		int rctPoints = snapshot.statValue(SkillTreeStat.REVERSE_CURSE_TECHNIQUE);
		int maxStatPoints = snapshot.maxStatPoints();
		int effectiveOutput = snapshot.effectiveOutputLevel();

		// Uses the attribute-level CE attack, a quarter of the displayed CE attack, to match the
		// attack damage modifier set in syncTreeAttributes.
		double totalAttack = getPhysicalAttackDamageBonus(physicalPoints)
				+ getCurseEnergyCurrentAttributeAttackDamageBonus(curseEnergyPoints, effectiveOutput);
		if (totalAttack > 0.0D) {
			lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_attack",
					formatTwoDecimals(totalAttack)));
		}

		double techniqueAttack = getCurseEnergyCurrentTechniqueDamageBonus(curseEnergyPoints, effectiveOutput);
		if (techniqueAttack > 0.0D) {
			lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_technique_attack",
					formatTwoDecimals(techniqueAttack)));
		}

		// Sums the physical part (2 per point) and the output-scaled CE part: 90 physical and 90
		// CE at output 0 give 180 + 60 = 240.
		int sprintPctPhys = getSprintSpeedPctPhys(physicalPoints);
		int sprintPctCE = getCurseEnergyCurrentSprintSpeedPct(curseEnergyPoints, effectiveOutput);
		int totalSprintPct = sprintPctPhys + sprintPctCE;
		if (totalSprintPct > 0) {
			lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_sprint_speed",
					totalSprintPct));
		}

		// Uses the same 50-points-per-charge rule that sync grants.
		int dashCharges = getPhysicalCombatDashCharges(snapshot);
		if (dashCharges > 0) {
			lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_combat_dash_charges",
					dashCharges));
		}

		// Example: 90 physical and 90 CE at output 0 give 90 + 30 = 120.
		int physJumpPct = getPhysicalJumpEnhancementPercent(physicalPoints);
		int ceJumpPct = getCurseEnergyCurrentJumpEnhancementPercent(curseEnergyPoints, effectiveOutput);
		int totalJumpPct = physJumpPct + ceJumpPct;
		if (totalJumpPct > 0) {
			lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_jump_enhancement",
					totalJumpPct));
		}

		// The multiplier is 1 plus a non-negative term, so this line is always added.
		double techniqueDamage = getCurseEnergyCurrentTechniqueDamageMultiplier(
				curseEnergyPoints, maxStatPoints, effectiveOutput);
		if (techniqueDamage > 0.0D) {
			lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_technique_damage",
					formatTwoDecimals(techniqueDamage)));
		}

		// Same sum-over-1.0 rule as getDomainClashPowerMultiplier.
		double totalClash = getBarrierClashPowerMultiplier(snapshot)
				+ getInnateTechniqueClashPowerMultiplier(snapshot) - 1.0D;
		if (totalClash > 0.0D) {
			lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_clash_power",
					formatTwoDecimals(totalClash)));
		}

		double totalArmor = getPhysicalArmorBonus(physicalPoints)
				+ getCurseEnergyCurrentArmorBonus(curseEnergyPoints, effectiveOutput);
		if (totalArmor > 0.0D) {
			lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_armor",
					formatTwoDecimals(totalArmor)));
		}

		double totalArmorToughness = getPhysicalArmorToughnessBonus(physicalPoints)
				+ getCurseEnergyCurrentArmorToughnessBonus(curseEnergyPoints, effectiveOutput);
		if (totalArmorToughness > 0.0D) {
			lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_armor_toughness",
					formatTwoDecimals(totalArmorToughness)));
		}

		double totalKnockbackResistance = getPhysicalKnockbackResistanceBonus(physicalPoints)
				+ getCurseEnergyCurrentKnockbackResistanceBonus(curseEnergyPoints, effectiveOutput);
		if (totalKnockbackResistance > 0.0D) {
			lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_knockback_resistance",
					formatThreeDecimals(totalKnockbackResistance)));
		}

		// Matches the max health modifier: the physical bonus plus the grade bonus from the
		// snapshot's player level.
		double totalMaxHealth = getPhysicalMaxHealthBonus(physicalPoints)
				+ getGradeMaxHealthBonus(snapshot.playerLevel());
		if (totalMaxHealth > 0.0D) {
			lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_max_health",
					formatTwoDecimals(totalMaxHealth)));
		}

		// The max CE line depends on having any CE points, not on the size of the bonus.
		if (curseEnergyPoints > 0) {
			lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_max_curse_energy",
					snapshot.currentMaxCurseEnergy(), snapshot.currentMaxCurseEnergyBonus()));
		}

		if (snapshot.controlLevel() > 0) {
			lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_control",
					getCurseEnergyMaxPerPoint(snapshot.controlLevel())));
		}

		if (snapshot.fasterCeRegenLevel() > 0) {
			lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_ce_regen_increase",
					getFasterCeRegenIncreasePercent(snapshot.fasterCeRegenLevel())));
		}

		if (effectiveOutput > 0) {
			lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_output",
					(int) Math.floor(outputMultiplier(effectiveOutput) * 100.0D)));
		}

		double cooldownReduction = getCurseEnergyCurrentSpellCooldownReduction(
				curseEnergyPoints, maxStatPoints, snapshot.controlLevel());
		if (cooldownReduction > 0.0D) {
			lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_spell_cooldown_reduction",
					formatTwoDecimals(cooldownReduction * 100.0D)));
		}

		if (snapshot.reducedCostLevel() > 0) {
			int pct = getReducedCostPercent(snapshot.reducedCostLevel());
			lines.add(styledLine("screen.jujutsucraft_aurelionite.skilltree.passive_reduced_cost",
					CURRENT_STAT_COLOR, pct));
		}

		if (snapshot.fasterCeRegenLevel() > 0) {
			lines.add(Component.m_237115_("screen.jujutsucraft_aurelionite.skilltree.passive_faster_ce_regen"));
		}

		// The RCT lines appear together only when RCT points exist; the fatigue line also needs a
		// positive reduction.
		if (rctPoints > 0) {
			lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_rct_active_drain_reduction",
					getRctActiveDrainReductionPercent(rctPoints, maxStatPoints)));
			lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_rct_burnout_heal_cost_reduction",
					getRctBurnoutHealReductionPercent(rctPoints, maxStatPoints)));
			int healingEffLevel = snapshot.nodeLevel(SkillTreeNode.HEALING_EFFICIENCY);
			double fatigueReduction = getFullRctFatigueReduction(rctPoints, healingEffLevel);
			if (fatigueReduction > 0.0D) {
				int pct = (int) Math.round(fatigueReduction);
				lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_rct_fatigue_reduction",
						pct));
			}
		}

		// The active barrier count includes the one guaranteed by VEILS.
		int activeBarriers = getBarrierMaxActiveCount(snapshot);
		if (activeBarriers > 0) {
			lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_active_barriers",
					activeBarriers));
		}

		double domainCharge = getBarrierDomainChargeBonusPerTick(snapshot);
		if (domainCharge > 0.0D) {
			lines.add(styledStatLine("screen.jujutsucraft_aurelionite.skilltree.passive_current_domain_charge_rate",
					formatTwoDecimals(domainCharge)));
		}

		return lines;
	}

	/**
	 * True when any of the three upgrade tags is present.
	 */
	private static boolean hasTechniqueDamageUpgradeTag(Player player) {
		return player.m_19880_().contains(MOVES_DAMAGE_MORE_TAG)
				|| player.m_19880_().contains(MOVES_DEAL_MORE_DAMAGE_TAG)
				|| player.m_19880_().contains(LEGACY_MOVES_DAMAGE_MORE_TAG);
	}

	/**
	 * Grants or removes a passive effect at an amplifier; a negative target removes an owned
	 * instance. The marker is set to the target before the ownership test, so a current-shaped
	 * effect counts as owned only when its amplifier already equals the target. As a result, only
	 * a legacy-shaped effect at another amplifier reaches the remove-and-reapply path at the end.
	 */
	private static void syncEffect(ServerPlayer player, MobEffect effect, int targetAmplifier) {
		MobEffectInstance current = player.m_21124_(effect);
		if (targetAmplifier < 0) {
			boolean marked = hasSkillTreePassiveMarker(player, effect);
			clearSkillTreePassiveMarker(player, effect);
			// Java precedence groups this as (marked and current-shaped) or legacy-shaped, so an
			// unmarked current-shaped effect stays in place.
			if (marked && isSkillTreePassiveEffect(current) || isLegacySkillTreePassiveEffect(current)) {
				player.m_21195_(effect);
			}
			return;
		}

		if (current == null) {
			applyPassiveEffect(player, effect, targetAmplifier);
			return;
		}

		setSkillTreePassiveMarker(player, effect, targetAmplifier);
		if (!(isMarkedSkillTreePassiveEffect(player, effect, current) || isLegacySkillTreePassiveEffect(current))
				|| current.m_19564_() == targetAmplifier) {
			// A stronger effect is kept, and a weaker one is raised to the target.
			if (current.m_19564_() > targetAmplifier) {
				return;
			}
			if (current.m_19564_() < targetAmplifier) {
				applyPassiveEffect(player, effect, targetAmplifier);
				return;
			}
			// A legacy-shaped instance at the target amplifier is replaced by a current-shaped
			// one.
			if (current.m_19564_() == targetAmplifier && isLegacySkillTreePassiveEffect(current)) {
				applyPassiveEffect(player, effect, targetAmplifier);
			}
			return;
		}

		player.m_21195_(effect);
		applyPassiveEffect(player, effect, targetAmplifier);
	}

	/**
	 * Removes the effect only when it is proven to be the tree's: either marked and
	 * current-shaped, or legacy-shaped. The marker is dropped in every case.
	 */
	private static void clearSkillTreeEffect(ServerPlayer player, MobEffect effect) {
		MobEffectInstance current = player.m_21124_(effect);
		boolean marked = hasSkillTreePassiveMarker(player, effect);
		clearSkillTreePassiveMarker(player, effect);
		if (marked && isSkillTreePassiveEffect(current) || isLegacySkillTreePassiveEffect(current)) {
			player.m_21195_(effect);
		}
	}

	/**
	 * Removes the double jump only when its shape and amplifier match the marker, so a changed or
	 * foreign effect stays. The shape check also handles a null effect before its amplifier is
	 * read, and the marker is cleared every time.
	 */
	private static void clearSkillTreeDoubleJump(ServerPlayer player) {
		MobEffectInstance current = player.m_21124_(JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get());
		Integer markedAmplifier = getSkillTreeDoubleJumpMarker(player);
		if (markedAmplifier != null && isSkillTreeDoubleJumpEffect(current) && current.m_19564_() == markedAmplifier) {
			player.m_21195_(JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get());
		}
		clearSkillTreeDoubleJumpMarker(player);
	}

	/**
	 * Marker and effect are set together: infinite duration, not ambient, not visible, icon shown.
	 * This is the shape isSkillTreePassiveEffect recognises.
	 */
	private static void applyPassiveEffect(ServerPlayer player, MobEffect effect, int amplifier) {
		setSkillTreePassiveMarker(player, effect, amplifier);
		player.m_7292_(new MobEffectInstance(effect, INFINITE_DURATION, amplifier, false, false, true));
	}

	private static boolean isMarkedSkillTreePassiveEffect(ServerPlayer player, MobEffect effect, MobEffectInstance instance) {
		if (!isSkillTreePassiveEffect(instance)) {
			return false;
		}
		Integer markedAmplifier = getSkillTreePassiveMarker(player, effect);
		return markedAmplifier != null && instance.m_19564_() == markedAmplifier;
	}

	/**
	 * Matches the shape that applyPassiveEffect creates; a change to either must be made to both.
	 */
	private static boolean isSkillTreePassiveEffect(MobEffectInstance instance) {
		return instance != null
				&& !instance.m_19571_()
				&& !instance.m_19572_()
				&& instance.m_19575_()
				&& instance.m_19557_() == INFINITE_DURATION;
	}

	/**
	 * Matches ambient, visible instances with an icon and 1 to 60 ticks left; these also count as
	 * skill-tree passives. The positive-duration test excludes the infinite -1.
	 */
	private static boolean isLegacySkillTreePassiveEffect(MobEffectInstance instance) {
		return instance != null
				&& instance.m_19571_()
				&& instance.m_19572_()
				&& instance.m_19575_()
				&& instance.m_19557_() > 0
				&& instance.m_19557_() <= 60;
	}

	/**
	 * Matches exactly what syncPhysicalDoubleJump adds: no ambient, particle or icon flags,
	 * infinite duration, and an amplifier from 0 to 2.
	 */
	private static boolean isSkillTreeDoubleJumpEffect(MobEffectInstance instance) {
		return instance != null
				&& instance.m_19544_() == JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get()
				&& !instance.m_19571_()
				&& !instance.m_19572_()
				&& !instance.m_19575_()
				&& instance.m_19557_() == INFINITE_DURATION
				&& instance.m_19564_() >= 0
				&& instance.m_19564_() < MAX_DOUBLE_JUMP_CHARGES;
	}

	/**
	 * Null when no int marker is stored.
	 */
	private static Integer getSkillTreeDoubleJumpMarker(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		return data.m_128425_(DOUBLE_JUMP_MARKER_KEY, 3) ? data.m_128451_(DOUBLE_JUMP_MARKER_KEY) : null;
	}

	private static void setSkillTreeDoubleJumpMarker(ServerPlayer player, int amplifier) {
		player.getPersistentData().m_128405_(DOUBLE_JUMP_MARKER_KEY, amplifier);
	}

	private static void clearSkillTreeDoubleJumpMarker(ServerPlayer player) {
		player.getPersistentData().m_128473_(DOUBLE_JUMP_MARKER_KEY);
	}

	/**
	 * True on game ticks divisible by 10, so all players in the same level share the same recharge
	 * ticks.
	 */
	private static boolean shouldAdvanceDoubleJumpRecharge(ServerPlayer player) {
		return player.m_9236_().m_46467_() % DOUBLE_JUMP_RECHARGE_INTERVAL_TICKS == 0L;
	}

	private static boolean hasSkillTreePassiveMarker(ServerPlayer player, MobEffect effect) {
		return getSkillTreePassiveMarker(player, effect) != null;
	}

	/**
	 * Reads without creating the root compound, so a plain check never adds empty data.
	 */
	private static Integer getSkillTreePassiveMarker(ServerPlayer player, MobEffect effect) {
		CompoundTag data = getPassiveMarkerData(player, false);
		if (data == null) {
			return null;
		}
		String key = passiveMarkerKey(effect);
		return data.m_128425_(key, 3) ? data.m_128451_(key) : null;
	}

	private static void setSkillTreePassiveMarker(ServerPlayer player, MobEffect effect, int amplifier) {
		getPassiveMarkerData(player, true).m_128405_(passiveMarkerKey(effect), amplifier);
	}

	/**
	 * Removes the root compound once its last key is gone.
	 */
	private static void clearSkillTreePassiveMarker(ServerPlayer player, MobEffect effect) {
		CompoundTag data = getPassiveMarkerData(player, false);
		if (data == null) {
			return;
		}
		data.m_128473_(passiveMarkerKey(effect));
		if (data.m_128456_()) {
			player.getPersistentData().m_128473_(PASSIVE_MARKER_ROOT);
		}
	}

	/**
	 * Returns the root marker compound. With create false, a missing root gives null; with create
	 * true, an empty one is stored first. Type 10 is the NBT compound tag.
	 */
	private static CompoundTag getPassiveMarkerData(ServerPlayer player, boolean create) {
		CompoundTag persistentData = player.getPersistentData();
		if (!persistentData.m_128425_(PASSIVE_MARKER_ROOT, 10)) {
			if (!create) {
				return null;
			}
			persistentData.m_128365_(PASSIVE_MARKER_ROOT, new CompoundTag());
		}
		return persistentData.m_128469_(PASSIVE_MARKER_ROOT);
	}

	/**
	 * The effect's key is its registry id string, in the form namespace:path.
	 */
	private static String passiveMarkerKey(MobEffect effect) {
		return BuiltInRegistries.f_256974_.m_7981_(effect).toString();
	}

	/**
	 * Builds a translatable line with the given arguments and sets its text color.
	 */
	private static Component styledLine(String translationKey, int color, Object... args) {
		return Component.m_237110_(translationKey, args).m_6881_().m_130938_(style -> style.m_178520_(color));
	}

	/**
	 * Strips the shared prefix and every "base_" and "current_", so base and current lines share a
	 * color. For example, passive_current_rct_fatigue_reduction maps to rct_fatigue_reduction.
	 * Unknown keys get CURRENT_STAT_COLOR.
	 */
	private static int colorForStat(String translationKey) {
		String key = translationKey.replace("screen.jujutsucraft_aurelionite.skilltree.passive_", "");
		key = key.replace("base_", "").replace("current_", "");
		return switch (key) {
			case "attack" -> ATTACK_COLOR;
			case "technique_attack" -> TECHNIQUE_ATTACK_COLOR;
			case "armor" -> ARMOR_COLOR;
			case "armor_toughness" -> ARMOR_TOUGHNESS_COLOR;
			case "max_health" -> MAX_HEALTH_COLOR;
			case "speed" -> SPEED_COLOR;
			case "knockback_resistance" -> KNOCKBACK_RESISTANCE_COLOR;
			case "combat_dash_charges" -> DASH_CHARGES_COLOR;
			case "max_curse_energy" -> MAX_CE_COLOR;
			case "spell_cooldown_reduction" -> SPELL_COOLDOWN_COLOR;
			case "technique_damage" -> CE_TECHNIQUE_DAMAGE_COLOR;
			case "clash_power" -> CLASH_POWER_COLOR;
			case "rct_active_drain_reduction" -> RCT_DRAIN_COLOR;
			case "rct_burnout_heal_cost_reduction" -> RCT_BURNOUT_COLOR;
			case "rct_fatigue_reduction" -> FATIGUE_REDUCTION_COLOR;
			case "active_barriers" -> BARRIER_ACTIVE_COLOR;
			case "domain_charge_rate" -> DOMAIN_CHARGE_COLOR;
			case "jump_enhancement", "sprint_speed" -> JUMP_ENHANCEMENT_COLOR;
			case "output" -> OUTPUT_COLOR;
			case "control" -> CONTROL_COLOR;
			case "ce_regen_increase" -> CE_REGEN_COLOR;
			default -> CURRENT_STAT_COLOR;
		};
	}

	/**
	 * Colors the line by its translation key instead of a passed-in color.
	 */
	private static Component styledStatLine(String translationKey, Object... args) {
		return styledLine(translationKey, colorForStat(translationKey), args);
	}

	/**
	 * Locale.ROOT keeps a dot as the decimal separator whatever the server locale; 1.333 becomes
	 * "1.33".
	 */
	private static String formatTwoDecimals(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}

	private static String formatThreeDecimals(double value) {
		return String.format(Locale.ROOT, "%.3f", value);
	}
}
