/*
 * Grows a per-weapon ledger of cursed-technique uses and can turn a qualifying weapon into one
 * that casts a single stored technique. markTechniqueActivation records a pending activation in
 * the player's persistent data, and finalizeTechniqueActivation later adds it to the stack's
 * ledger and raises an imbue chance. tryImbueOnPhysicalAttack rolls that chance and, on success,
 * fixes the most-used move as the imbued one; adminImbueHeldWeaponWithSelectedMove does the same
 * at once. handleHotkey then casts the stored move by briefly rewriting stack or player variables
 * around StartCursedTechniqueProcedure and restoring them in finally blocks. Item right-click and
 * tooltip events suppress normal use of imbued stacks and show the ledger.
 */
package com.talvotra.jujutsuaurolith.weapon;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.cycler.CyclerCustomizationService;
import com.talvotra.jujutsuaurolith.integration.jjc.JjcCursePowerUtil;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreePassiveService;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WeaponTechniqueImbueService {
	/**
	 * Compound on the item stack's tag that holds the whole ledger and imbue state;
	 * sanitizeUnsupportedWeaponData and clearImbueData remove it by this key alone.
	 */
	private static final String ROOT_KEY = "jujutsucraft_aurelionite:weapon_imbue";
	/**
	 * Per-move usage counts, keyed by nativeMoveKey strings such as "native:12:7".
	 */
	private static final String COUNTS_KEY = "UsageCounts";
	/**
	 * Per-move compounds built by createNativeMeta, keyed the same way as the counts.
	 */
	private static final String META_KEY = "UsageMeta";
	private static final String FOCUS_KEY = "FocusMove";
	private static final String PROGRESS_KEY = "Progress";
	private static final String IMBUED_KEY = "Imbued";
	private static final String IMBUED_KIND_KEY = "ImbuedKind";
	private static final String IMBUED_MOVE_KEY = "ImbuedMoveKey";
	private static final String IMBUED_NAME_KEY = "ImbuedName";
	private static final String IMBUED_TECHNIQUE_KEY = "ImbuedTechnique";
	private static final String IMBUED_SELECT_KEY = "ImbuedSelect";
	private static final String IMBUED_COST_KEY = "ImbuedCost";
	/**
	 * Technique id the ledger currently belongs to; a different technique resets counts, meta and
	 * progress in finalizeTechniqueActivation.
	 */
	private static final String TRACKED_TECHNIQUE_KEY = "TrackedTechnique";
	private static final String META_KIND_KEY = "Kind";
	private static final String META_NAME_KEY = "Name";
	private static final String META_TECHNIQUE_KEY = "Technique";
	private static final String META_SELECT_KEY = "Select";
	private static final String META_COST_KEY = "Cost";
	private static final String MOVE_KIND_NATIVE = "native";
	/**
	 * The next three keys are written to the stack tag only for one cast in
	 * useImbuedTechniqueFromWeapon and then restored.
	 */
	private static final String USED_ITEM_KEY = "used_item";
	private static final String SKILL_KEY = "skill";
	private static final String COOLDOWN_TICKS_KEY = "COOLDOWN_TICKS";
	/**
	 * Also read from the player's persistent data: together with a non-zero SKILL_KEY it marks a
	 * technique as running.
	 */
	private static final String PRESS_Z_KEY = "PRESS_Z";
	/**
	 * Set when a hotkey cast starts so that releasing the key clears PRESS_Z only for casts this
	 * class began.
	 */
	private static final String IMBUED_HOLD_ACTIVE_KEY = "jujutsucraft_aurelionite:imbued_weapon_hold_active";
	/**
	 * The pending keys live in player persistent data between markTechniqueActivation and
	 * finalizeTechniqueActivation.
	 */
	private static final String PENDING_ACTIVATION_KEY = "jujutsucraft_aurelionite:weapon_pending_activation";
	private static final String PENDING_SKILL_KEY = "jujutsucraft_aurelionite:weapon_pending_skill";
	private static final String PENDING_COST_KEY = "jujutsucraft_aurelionite:weapon_pending_cost";
	private static final String PENDING_NAME_KEY = "jujutsucraft_aurelionite:weapon_pending_name";
	private static final String PENDING_FIRED_KEY = "jujutsucraft_aurelionite:weapon_pending_fired";
	/**
	 * Chance added per finalized activation at or below IMBUE_COST_BASELINE; reaching
	 * MAX_IMBUE_CHANCE from zero takes 0.1 / 0.00005 = 2000 such activations.
	 */
	private static final double IMBUE_CHANCE_INCREMENT = 0.00005D;
	/**
	 * Serves as the cost threshold for scaling the increment and as the minimum effective power
	 * former in resolveWeaponCursePowerCap.
	 */
	private static final double IMBUE_COST_BASELINE = 100.0D;
	private static final double MAX_IMBUE_CHANCE = 0.1D;
	/**
	 * Applied both to the native cooldown through TechniqueCooldownService and to the fallback
	 * item cooldown, doubling either.
	 */
	private static final double IMBUED_MOVE_COOLDOWN_MULTIPLIER = 2.0D;
	/**
	 * Tolerance so a stored CursePower a hair below the cap still counts as maxed.
	 */
	private static final double CURSE_POWER_EPSILON = 0.0001D;
	/**
	 * Move keys rejected at every stage: recording, rolling, admin imbue and casting, where a
	 * match also wipes the stack's imbue data.
	 */
	private static final Set<String> NON_IMBUABLE_MOVES = Set.of(
			"native:2:5",
			"native:7:15",
			"native:9:10",
			"native:10:18",
			"native:10:19",
			"native:15:11",
			"native:15:15",
			"native:16:10",
			"native:16:11",
			"native:39:14",
			"native:41:5",
			"native:41:7"
	);

	/**
	 * Static-only holder; the private constructor prevents instances.
	 */
	private WeaponTechniqueImbueService() {
	}

	/**
	 * Records the technique just activated as pending, without touching the stack's ledger. The
	 * skill value in persistent data encodes technique * 100 + select, so 1207 gives technique 12
	 * and select 7. A repeated call for the same skill only re-sets the fired flag instead of
	 * overwriting the pending name and cost. Returns early for non-eligible or already imbued
	 * stacks, passive techniques, non-positive values, select 20 and listed moves.
	 */
	public static void markTechniqueActivation(ServerPlayer player) {
		if (player == null) {
			return;
		}

		ItemStack stack = player.m_21205_();
		sanitizeUnsupportedWeaponData(stack);
		// Sanitizing first strips stale imbue data from built-in ability items before the imbued
		// check reads it.
		if (!isEligibleWeapon(stack, player) || isImbued(stack)) {
			return;
		}

		JujutsucraftModVariables.PlayerVariables variables = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (variables == null || variables.PassiveTechnique) {
			return;
		}

		int skill = (int) Math.round(player.getPersistentData().m_128459_(SKILL_KEY));
		int technique = Math.floorDiv(skill, 100);
		int select = Math.floorMod(skill, 100);
		// Prefers the origin cost and falls back to the current cost when the origin is zero or
		// negative.
		int baseCost = (int) Math.round(variables.PlayerSelectCurseTechniqueCostOrgin > 0.0
				? variables.PlayerSelectCurseTechniqueCostOrgin
				: variables.PlayerSelectCurseTechniqueCost);
		if (skill <= 0 || technique <= 0 || select == 20 || baseCost <= 0) {
			return;
		}
		if (isNonImbuableMove(nativeMoveKey(technique, select))) {
			return;
		}

		// Pending data is stored on the player, not on the stack.
		CompoundTag pending = player.getPersistentData();
		if (pending.m_128471_(PENDING_ACTIVATION_KEY)
				&& (int) Math.round(pending.m_128459_(PENDING_SKILL_KEY)) == skill) {
			pending.m_128379_(PENDING_FIRED_KEY, true);
			return;
		}

		pending.m_128379_(PENDING_ACTIVATION_KEY, true);
		pending.m_128347_(PENDING_SKILL_KEY, skill);
		pending.m_128347_(PENDING_COST_KEY, baseCost);
		pending.m_128359_(PENDING_NAME_KEY,
				variables.PlayerSelectCurseTechniqueName == null ? "" : variables.PlayerSelectCurseTechniqueName);
		pending.m_128379_(PENDING_FIRED_KEY, true);
	}

	/**
	 * Consumes the pending activation recorded by markTechniqueActivation. State is cleared before
	 * any check, so a rejected activation never lingers into the next call. If the stack still
	 * qualifies, the move's count grows by ledgerStacksForCost(cost), its meta is overwritten, and
	 * progress rises by resolveImbueChanceIncrement(cost), capped at 0.1. For example, cost 400
	 * adds 18 counts and 0.000025 progress. The alwaysSuccessfulWeaponImbue rule sets progress to
	 * 1.0 instead.
	 */
	public static void finalizeTechniqueActivation(ServerPlayer player) {
		if (player == null) {
			return;
		}

		CompoundTag pending = player.getPersistentData();
		if (!pending.m_128471_(PENDING_ACTIVATION_KEY)) {
			return;
		}

		int skill = (int) Math.round(pending.m_128459_(PENDING_SKILL_KEY));
		// A stored cost below 1 is raised to 1, so the ledger and increment math always see a
		// positive cost.
		int cost = Math.max(1, (int) Math.round(pending.m_128459_(PENDING_COST_KEY)));
		String displayName = pending.m_128461_(PENDING_NAME_KEY);
		boolean fired = pending.m_128471_(PENDING_FIRED_KEY);
		clearActivationState(player);

		// Returns without touching the ledger when the fired flag is absent.
		if (!fired) {
			return;
		}

		// Eligibility is checked again because the stack may have changed since the activation was
		// marked.
		ItemStack stack = player.m_21205_();
		sanitizeUnsupportedWeaponData(stack);
		if (!isEligibleWeapon(stack, player) || isImbued(stack) || skill <= 0) {
			return;
		}

		int technique = Math.floorDiv(skill, 100);
		int select = Math.floorMod(skill, 100);
		if (technique <= 0 || select == 20) {
			return;
		}
		if (isNonImbuableMove(nativeMoveKey(technique, select))) {
			return;
		}

		CompoundTag root = getRoot(stack);
		int trackedTechnique = root.m_128451_(TRACKED_TECHNIQUE_KEY);
		CompoundTag counts = root.m_128469_(COUNTS_KEY);
		CompoundTag meta = root.m_128469_(META_KEY);
		String moveKey = nativeMoveKey(technique, select);

		if (trackedTechnique > 0 && trackedTechnique != technique) {
			// Keep the ledger scoped to a single technique id for this weapon.
			counts = new CompoundTag();
			meta = new CompoundTag();
			root.m_128347_(PROGRESS_KEY, 0.0D);
		}

		counts.m_128405_(moveKey, counts.m_128451_(moveKey) + ledgerStacksForCost(cost));
		meta.m_128365_(moveKey, createNativeMeta(technique, select, displayName, cost));
		root.m_128405_(TRACKED_TECHNIQUE_KEY, technique);
		// The compounds are written back because counts and meta may be freshly created
		// replacements after a technique change.
		root.m_128365_(COUNTS_KEY, counts);
		root.m_128365_(META_KEY, meta);

		double progress = AurolithGameRules.alwaysSuccessfulWeaponImbue(player.m_9236_())
				? 1.0D
				: Math.min(MAX_IMBUE_CHANCE, root.m_128459_(PROGRESS_KEY) + resolveImbueChanceIncrement(cost));
		root.m_128347_(PROGRESS_KEY, progress);
	}

	/**
	 * Rolls a random double against stored progress, so progress 0.1 gives a 10% chance per call.
	 * A successful roll turns the most-used move into the imbued move. Ties go to whichever key
	 * resolveMostUsedMoveKey sees first, since no preferred key is passed. The roll is spent even
	 * when the winning move is then rejected as listed or not native. On success FOCUS, PROGRESS
	 * and TRACKED_TECHNIQUE are removed, while counts and meta stay for the tooltip.
	 */
	public static void tryImbueOnPhysicalAttack(ServerPlayer player) {
		if (player == null) {
			return;
		}

		ItemStack stack = player.m_21205_();
		sanitizeUnsupportedWeaponData(stack);
		if (!isEligibleWeapon(stack, player) || isImbued(stack)) {
			return;
		}

		CompoundTag root = getExistingRoot(stack);
		// Returns without rolling when there is no root, when progress is zero, or when the counts
		// compound is empty.
		if (root == null || root.m_128459_(PROGRESS_KEY) <= 0.0D || root.m_128469_(COUNTS_KEY).m_128456_()) {
			return;
		}

		if (player.m_217043_().m_188500_() >= root.m_128459_(PROGRESS_KEY)) {
			return;
		}

		CompoundTag counts = root.m_128469_(COUNTS_KEY);
		CompoundTag meta = root.m_128469_(META_KEY);
		String dominantMoveKey = resolveMostUsedMoveKey(counts, "");
		if (isNonImbuableMove(dominantMoveKey)) {
			return;
		}
		CompoundTag dominantMeta = meta.m_128469_(dominantMoveKey);

		if (!MOVE_KIND_NATIVE.equals(dominantMeta.m_128461_(META_KIND_KEY))) {
			return;
		}

		root.m_128379_(IMBUED_KEY, true);
		root.m_128359_(IMBUED_KIND_KEY, MOVE_KIND_NATIVE);
		root.m_128359_(IMBUED_MOVE_KEY, dominantMoveKey);
		root.m_128359_(IMBUED_NAME_KEY, dominantMeta.m_128461_(META_NAME_KEY));
		root.m_128405_(IMBUED_TECHNIQUE_KEY, dominantMeta.m_128451_(META_TECHNIQUE_KEY));
		root.m_128405_(IMBUED_SELECT_KEY, dominantMeta.m_128451_(META_SELECT_KEY));
		root.m_128405_(IMBUED_COST_KEY, dominantMeta.m_128451_(META_COST_KEY));
		root.m_128473_(FOCUS_KEY);
		root.m_128473_(PROGRESS_KEY);
		root.m_128473_(TRACKED_TECHNIQUE_KEY);
	}

	/**
	 * Removes all five pending keys so the next markTechniqueActivation starts fresh.
	 */
	public static void clearActivationState(ServerPlayer player) {
		if (player == null) {
			return;
		}
		CompoundTag data = player.getPersistentData();
		data.m_128473_(PENDING_ACTIVATION_KEY);
		data.m_128473_(PENDING_SKILL_KEY);
		data.m_128473_(PENDING_COST_KEY);
		data.m_128473_(PENDING_NAME_KEY);
		data.m_128473_(PENDING_FIRED_KEY);
	}

	/**
	 * Larger costs add fewer counts: each full 100 above a cost of 100 removes one from 20, with a
	 * floor of 1. Cost 100 gives 20, cost 350 gives 20 - 250 / 100 = 18, and cost 2500 gives 1.
	 */
	private static int ledgerStacksForCost(int cost) {
		return Math.max(1, 20 - Math.max(0, cost - 100) / 100);
	}

	/**
	 * Imbues the stack with the player's currently selected move straight away, without the
	 * curse-power check and without a roll. It uses the second technique when SecondTechnique is
	 * set. Returns false on passive techniques, non-positive ids, select 20, a blank name or a
	 * listed move. Unlike a rolled imbue, it keeps FOCUS set to the move and PROGRESS at 1.0.
	 */
	public static boolean adminImbueHeldWeaponWithSelectedMove(ServerPlayer player) {
		if (player == null) {
			return false;
		}

		ItemStack stack = player.m_21205_();
		sanitizeUnsupportedWeaponData(stack);
		if (!isAdminEligibleWeapon(stack)) {
			return false;
		}

		JujutsucraftModVariables.PlayerVariables variables = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (variables == null || variables.PassiveTechnique) {
			return false;
		}

		int technique = (int) Math.round(variables.SecondTechnique
				? variables.PlayerCurseTechnique2
				: variables.PlayerCurseTechnique);
		int select = (int) Math.round(variables.PlayerSelectCurseTechnique);
		String displayName = variables.PlayerSelectCurseTechniqueName;
		int baseCost = (int) Math.round(variables.PlayerSelectCurseTechniqueCostOrgin > 0.0
				? variables.PlayerSelectCurseTechniqueCostOrgin
				: variables.PlayerSelectCurseTechniqueCost);
		if (technique <= 0 || select <= 0 || select == 20 || displayName == null || displayName.isBlank()) {
			return false;
		}
		String moveKey = nativeMoveKey(technique, select);
		if (isNonImbuableMove(moveKey)) {
			return false;
		}

		CompoundTag root = getRoot(stack);
		CompoundTag counts = root.m_128469_(COUNTS_KEY);
		CompoundTag meta = root.m_128469_(META_KEY);

		// Keeps an existing count but ensures the imbued move has at least 1, so the tooltip's
		// leader lookup finds it.
		counts.m_128405_(moveKey, Math.max(1, counts.m_128451_(moveKey)));
		meta.m_128365_(moveKey, createNativeMeta(technique, select, displayName, baseCost));
		root.m_128365_(COUNTS_KEY, counts);
		root.m_128365_(META_KEY, meta);

		root.m_128379_(IMBUED_KEY, true);
		root.m_128359_(IMBUED_KIND_KEY, MOVE_KIND_NATIVE);
		root.m_128359_(IMBUED_MOVE_KEY, moveKey);
		root.m_128359_(IMBUED_NAME_KEY, displayName);
		root.m_128405_(IMBUED_TECHNIQUE_KEY, technique);
		root.m_128405_(IMBUED_SELECT_KEY, select);
		// A negative base cost is stored as 0, which later makes useImbuedTechnique take the
		// legacy spoof path.
		root.m_128405_(IMBUED_COST_KEY, Math.max(0, baseCost));
		root.m_128359_(FOCUS_KEY, moveKey);
		root.m_128347_(PROGRESS_KEY, 1.0D);
		return true;
	}

	/**
	 * Cancels main-hand right-click use of imbued stacks and reports SUCCESS, so the item's own
	 * use action does not run; casting goes through handleHotkey instead.
	 */
	@SubscribeEvent
	public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
		if (event.getHand() != InteractionHand.MAIN_HAND) {
			return;
		}

		ItemStack stack = event.getItemStack();
		// Sanitizing runs only when the entity is a ServerPlayer, so a non-ServerPlayer entity
		// never has the stack tag stripped here.
		if (event.getEntity() instanceof ServerPlayer) {
			sanitizeUnsupportedWeaponData(stack);
		}
		if (!shouldHandleImbuedUse(stack)) {
			return;
		}

		event.setCancellationResult(InteractionResult.SUCCESS);
		event.setCanceled(true);
	}

	/**
	 * Imbued stacks always get the gold awakened line when a name is stored. The ledger stats are
	 * appended only when an entity is present and the showWeaponImbueStats rule is on, whether or
	 * not the stack is imbued.
	 */
	@SubscribeEvent
	public static void onTooltip(ItemTooltipEvent event) {
		ItemStack stack = event.getItemStack();
		sanitizeUnsupportedWeaponData(stack);
		if (!stack.m_41782_()) {
			return;
		}

		CompoundTag root = getExistingRoot(stack);
		if (root == null || root.m_128456_()) {
			return;
		}

		if (root.m_128471_(IMBUED_KEY)) {
			String imbuedName = root.m_128461_(IMBUED_NAME_KEY);
			if (!imbuedName.isBlank()) {
				event.getToolTip().add(Component.m_237110_("item.jujutsucraft_aurelionite.weapon_imbue.awakened", imbuedName)
						.m_130940_(ChatFormatting.GOLD));
			}
		} else if (event.getEntity() == null || !AurolithGameRules.showWeaponImbueStats(event.getEntity().m_9236_())) {
			return;
		}

		// Reached by imbued stacks too, so their stats are also gated on the rule.
		if (event.getEntity() == null || !AurolithGameRules.showWeaponImbueStats(event.getEntity().m_9236_())) {
			return;
		}

		appendImbueStatsTooltip(event.getToolTip(), root);
	}

	/**
	 * Releasing the key clears the hold started here. A press casts only when the stack is imbued,
	 * m_36335_().m_41519_ is false for the item and no technique is running per
	 * hasActiveTechnique. A successful cast sets both the hold marker and PRESS_Z.
	 */
	public static void handleHotkey(ServerPlayer player, boolean held, boolean pressed) {
		if (player == null) {
			return;
		}
		if (!held) {
			releaseHeldTechnique(player);
			return;
		}

		ItemStack stack = player.m_21205_();
		sanitizeUnsupportedWeaponData(stack);
		if (!pressed || !shouldHandleImbuedUse(stack) || player.m_36335_().m_41519_(stack.m_41720_()) || hasActiveTechnique(player)) {
			return;
		}

		if (!useImbuedTechnique(player, stack)) {
			return;
		}
		player.getPersistentData().m_128379_(IMBUED_HOLD_ACTIVE_KEY, true);
		player.getPersistentData().m_128379_(PRESS_Z_KEY, true);
	}

	/**
	 * Built-in ability items are excluded even if they somehow carry an imbued flag.
	 */
	public static boolean shouldHandleImbuedUse(ItemStack stack) {
		return stack != null
				&& !stack.m_41619_()
				&& !hasBuiltInWeaponAbility(stack)
				&& isImbued(stack);
	}

	/**
	 * Reads the stored move and sends it to the cost-driven path when the stored cost is positive,
	 * otherwise to the player-variable spoof. A stored move that has since become listed as
	 * non-imbuable has its whole imbue compound deleted and the cast refused.
	 */
	private static boolean useImbuedTechnique(ServerPlayer player, ItemStack stack) {
		if (player == null || stack == null || stack.m_41619_()) {
			return false;
		}

		CompoundTag root = getExistingRoot(stack);
		if (root == null || !root.m_128471_(IMBUED_KEY) || !MOVE_KIND_NATIVE.equals(root.m_128461_(IMBUED_KIND_KEY))) {
			return false;
		}

		int storedTechnique = root.m_128451_(IMBUED_TECHNIQUE_KEY);
		int storedSelect = root.m_128451_(IMBUED_SELECT_KEY);
		int storedCost = resolveStoredMoveCost(root);
		if (storedTechnique <= 0 || storedSelect <= 0) {
			return false;
		}
		if (isNonImbuableMove(nativeMoveKey(storedTechnique, storedSelect))) {
			clearImbueData(stack);
			return false;
		}

		return storedCost > 0
				? useImbuedTechniqueFromWeapon(player, stack, storedTechnique, storedSelect, storedCost)
				: useImbuedTechniqueLegacySpoof(player, stack, storedTechnique, storedSelect);
	}

	/**
	 * Touches PRESS_Z only if this class set the hold marker, so releases never cancel techniques
	 * started elsewhere; returns whether anything was released.
	 */
	private static boolean releaseHeldTechnique(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		if (!player.getPersistentData().m_128471_(IMBUED_HOLD_ACTIVE_KEY)) {
			return false;
		}

		player.getPersistentData().m_128473_(IMBUED_HOLD_ACTIVE_KEY);
		player.getPersistentData().m_128379_(PRESS_Z_KEY, false);
		return true;
	}

	/**
	 * Treats a non-zero skill value or a set PRESS_Z as a technique in progress; the cast paths
	 * use the same test afterwards to decide whether a cast started.
	 */
	private static boolean hasActiveTechnique(ServerPlayer player) {
		return player != null
				&& (player.getPersistentData().m_128459_(SKILL_KEY) != 0.0D
				|| player.getPersistentData().m_128471_(PRESS_Z_KEY));
	}

	/**
	 * Requires a non-empty stack for which m_41763_ holds, no built-in ability, one of the listed
	 * tool or weapon types, no positive skill value on the stack tag, and stored CursePower at the
	 * player's cap.
	 */
	private static boolean isEligibleWeapon(ItemStack stack, ServerPlayer player) {
		if (stack == null || stack.m_41619_() || player == null || !stack.m_41763_() || hasBuiltInWeaponAbility(stack)) {
			return false;
		}

		Item item = stack.m_41720_();
		if (!(item instanceof SwordItem
				|| item instanceof AxeItem
				|| item instanceof PickaxeItem
				|| item instanceof ShovelItem
				|| item instanceof HoeItem
				|| item instanceof TridentItem
				|| item instanceof TieredItem)) {
			return false;
		}

		CompoundTag stackTag = stack.m_41783_();
		if (stackTag != null && stackTag.m_128459_(SKILL_KEY) > 0.0D) {
			return false;
		}

		// Non-imbued weapons only progress once their CursePower has reached
		// resolveWeaponCursePowerCap.
		return isAtMaxCursePower(stack, player);
	}

	/**
	 * Items with built-in abilities are excluded from imbuing everywhere and have any imbue data
	 * stripped.
	 */
	private static boolean hasBuiltInWeaponAbility(ItemStack stack) {
		Item item = stack.m_41720_();
		return item == JujutsucraftModItems.PLAYFUL_CLOUD.get()
				|| item == JujutsucraftModItems.FESTER_LIFE_BLADE.get()
				|| item == JujutsucraftModItems.SPLIT_SOUL_KATANA.get()
				|| item == JujutsucraftModItems.INVERTED_SPEAR_OF_HEAVEN.get()
				|| item == JujutsucraftModItems.BLACK_ROPE.get()
				|| item == JujutsucraftModItems.DAITENGU_FAN.get()
				|| item == JujutsucraftModItems.GARUDA_ITEM.get()
				|| item == JujutsucraftModItems.GARUDA_ITEM_BALL.get()
				|| item == JujutsucraftModItems.HITEN.get()
				|| item == JujutsucraftModItems.EXECUTIONERS_SWORD.get();
	}

	/**
	 * Same type checks as isEligibleWeapon but without the stack skill test or the curse-power
	 * requirement.
	 */
	private static boolean isAdminEligibleWeapon(ItemStack stack) {
		if (stack == null || stack.m_41619_() || !stack.m_41763_() || hasBuiltInWeaponAbility(stack)) {
			return false;
		}

		Item item = stack.m_41720_();
		return item instanceof SwordItem
				|| item instanceof AxeItem
				|| item instanceof PickaxeItem
				|| item instanceof ShovelItem
				|| item instanceof HoeItem
				|| item instanceof TridentItem
				|| item instanceof TieredItem;
	}

	/**
	 * Deletes the imbue compound from built-in ability items and removes the stack tag entirely
	 * when nothing else remains.
	 */
	private static void sanitizeUnsupportedWeaponData(ItemStack stack) {
		if (stack == null || stack.m_41619_() || !hasBuiltInWeaponAbility(stack)) {
			return;
		}

		CompoundTag stackTag = stack.m_41783_();
		if (stackTag == null || !stackTag.m_128441_(ROOT_KEY)) {
			return;
		}

		stackTag.m_128473_(ROOT_KEY);
		if (stackTag.m_128456_()) {
			stack.m_41751_(null);
		}
	}

	/**
	 * Stacks with no CursePower key never qualify, and a cap of zero or less also fails.
	 */
	private static boolean isAtMaxCursePower(ItemStack stack, ServerPlayer player) {
		if (stack == null || player == null) {
			return false;
		}

		CompoundTag stackTag = stack.m_41783_();
		if (stackTag == null || !stackTag.m_128441_("CursePower")) {
			return false;
		}

		double cap = resolveWeaponCursePowerCap(player);
		if (cap <= 0.0D) {
			return false;
		}

		return stackTag.m_128459_("CursePower") + CURSE_POWER_EPSILON >= cap;
	}

	/**
	 * Returns sqrt(effectivePowerFormer * PlayerLevel) * 0.1, or 0 when the effective former is
	 * below 100 or variables are missing. Example: former 400 at level 25 gives sqrt(10000) * 0.1
	 * = 10.
	 */
	public static double resolveWeaponCursePowerCap(ServerPlayer player) {
		if (player == null) {
			return 0.0D;
		}

		JujutsucraftModVariables.PlayerVariables variables = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (variables == null) {
			return 0.0D;
		}

		double effectivePowerFormer = JjcCursePowerUtil.effectiveCursePowerFormer(variables.PlayerCursePowerFormer);
		if (effectivePowerFormer < IMBUE_COST_BASELINE) {
			return 0.0D;
		}
		return Math.sqrt(effectivePowerFormer * variables.PlayerLevel) * 0.1D;
	}

	private static boolean isImbued(ItemStack stack) {
		CompoundTag root = getExistingRoot(stack);
		return root != null && root.m_128471_(IMBUED_KEY);
	}

	/**
	 * Prefers the cost saved at imbue time and otherwise falls back to the cost in the imbued
	 * move's meta; a blank move key gives 0.
	 */
	private static int resolveStoredMoveCost(CompoundTag root) {
		if (root == null) {
			return 0;
		}

		int storedCost = root.m_128451_(IMBUED_COST_KEY);
		if (storedCost > 0) {
			return storedCost;
		}

		String moveKey = root.m_128461_(IMBUED_MOVE_KEY);
		if (moveKey.isBlank()) {
			return 0;
		}

		return root.m_128469_(META_KEY).m_128469_(moveKey).m_128451_(META_COST_KEY);
	}

	/**
	 * Casts by making the stack itself look like a skill item. It snapshots used_item, skill and
	 * COOLDOWN_TICKS, writes used_item = true, skill = technique * 100 + select and COOLDOWN_TICKS
	 * = cost, then runs StartCursedTechniqueProcedure with the 2.0 native cooldown multiplier
	 * pending. The finally block clears the multiplier and restores the three tags even if the
	 * procedure throws. Success is judged by the player's persistent data afterwards, and only
	 * then is the item cooldown applied.
	 */
	private static boolean useImbuedTechniqueFromWeapon(ServerPlayer player, ItemStack stack, int storedTechnique,
			int storedSelect, int storedCost) {
		if (player == null || stack == null || stack.m_41619_() || storedCost <= 0) {
			return false;
		}

		// m_41784_ is used here instead of the nullable tag read, since the temporary keys must be
		// written.
		CompoundTag stackTag = stack.m_41784_();
		boolean hadUsedItem = stackTag.m_128441_(USED_ITEM_KEY);
		Tag oldUsedItemTag = hadUsedItem ? stackTag.m_128423_(USED_ITEM_KEY).m_6426_() : null;
		boolean hadSkill = stackTag.m_128441_(SKILL_KEY);
		Tag oldSkillTag = hadSkill ? stackTag.m_128423_(SKILL_KEY).m_6426_() : null;
		boolean hadCooldown = stackTag.m_128441_(COOLDOWN_TICKS_KEY);
		Tag oldCooldownTag = hadCooldown ? stackTag.m_128423_(COOLDOWN_TICKS_KEY).m_6426_() : null;
		String moveKey = nativeMoveKey(storedTechnique, storedSelect);

		try {
			stackTag.m_128379_(USED_ITEM_KEY, true);
			stackTag.m_128347_(SKILL_KEY, storedTechnique * 100.0D + storedSelect);
			stackTag.m_128347_(COOLDOWN_TICKS_KEY, storedCost);
			TechniqueCooldownService.markPendingNativeCooldownMultiplier(player, moveKey, IMBUED_MOVE_COOLDOWN_MULTIPLIER);
			CyclerCustomizationService.runBypassingCustomization(() ->
					StartCursedTechniqueProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player));
		} finally {
			TechniqueCooldownService.clearPendingNativeCooldownMultiplier(player);
			restoreTemporaryItemUseData(stack, hadUsedItem, oldUsedItemTag, hadSkill, oldSkillTag, hadCooldown, oldCooldownTag);
		}

		boolean started = player.getPersistentData().m_128459_(SKILL_KEY) != 0.0D
				|| player.getPersistentData().m_128471_(PRESS_Z_KEY);
		if (started) {
			applyImbuedItemCooldown(player, stack, storedCost);
			player.m_5661_(stack.m_41786_(), true);
		}

		return started;
	}

	/**
	 * Casts by temporarily switching the player to the stored technique and select as their
	 * primary technique, then restoring the old values. After restoring, it sets
	 * noChangeTechnique, runs KeyChangeTechniqueOnKeyPressedProcedure and resyncs the cycler so
	 * the client sees the restored selection. This path is reached only with a stored cost of zero
	 * or less, so the fallback item cooldown yields 0. Any item cooldown then comes solely from
	 * the native cooldown ticks.
	 */
	private static boolean useImbuedTechniqueLegacySpoof(ServerPlayer player, ItemStack stack, int storedTechnique, int storedSelect) {
		JujutsucraftModVariables.PlayerVariables variables = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (variables == null) {
			return false;
		}

		boolean oldSecond = variables.SecondTechnique;
		double oldPrimaryTechnique = variables.PlayerCurseTechnique;
		double oldSelect = variables.PlayerSelectCurseTechnique;
		int storedCost = resolveStoredMoveCost(getExistingRoot(stack));
		String moveKey = nativeMoveKey(storedTechnique, storedSelect);

		try {
			TechniqueCooldownService.markPendingNativeCooldownMultiplier(player, moveKey, IMBUED_MOVE_COOLDOWN_MULTIPLIER);
			variables.SecondTechnique = false;
			variables.PlayerCurseTechnique = storedTechnique;
			variables.PlayerSelectCurseTechnique = storedSelect;
			variables.syncPlayerVariables(player);
			CyclerCustomizationService.runBypassingCustomization(() ->
					StartCursedTechniqueProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player));
		} finally {
			TechniqueCooldownService.clearPendingNativeCooldownMultiplier(player);
			variables.SecondTechnique = oldSecond;
			variables.PlayerCurseTechnique = oldPrimaryTechnique;
			variables.PlayerSelectCurseTechnique = oldSelect;
			variables.noChangeTechnique = true;
			variables.syncPlayerVariables(player);
			CyclerCustomizationService.runBypassingCustomization(() ->
					KeyChangeTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player));
			CyclerCustomizationService.syncToPlayer(player, false);
		}

		boolean started = player.getPersistentData().m_128459_(SKILL_KEY) != 0.0D || player.getPersistentData().m_128471_(PRESS_Z_KEY);
		if (started) {
			applyImbuedItemCooldown(player, stack, storedCost);
			player.m_5661_(stack.m_41786_(), true);
		}
		return started;
	}

	/**
	 * Uses the current native cooldown ticks when positive and otherwise the cost-based fallback;
	 * when both are zero, no item cooldown is set.
	 */
	private static void applyImbuedItemCooldown(ServerPlayer player, ItemStack stack, int storedCost) {
		if (player == null || stack == null || stack.m_41619_()) {
			return;
		}
		int itemCooldownTicks = TechniqueCooldownService.getCurrentNativeCooldownTicks(player);
		if (itemCooldownTicks <= 0) {
			itemCooldownTicks = resolveFallbackImbuedItemCooldownTicks(player, storedCost);
		}
		if (itemCooldownTicks <= 0) {
			return;
		}
		player.m_36335_().m_41524_(stack.m_41720_(), itemCooldownTicks);
	}

	/**
	 * Fallback is cost * 2 ticks, at least 1, so cost 150 gives 300 ticks. It is adjusted through
	 * the skill-tree passive service unless m_7500_ holds for the player.
	 */
	private static int resolveFallbackImbuedItemCooldownTicks(ServerPlayer player, int storedCost) {
		if (storedCost <= 0) {
			return 0;
		}
		int cooldownTicks = Math.max(1, (int) Math.round(storedCost * IMBUED_MOVE_COOLDOWN_MULTIPLIER));
		if (player == null || player.m_7500_()) {
			return cooldownTicks;
		}
		return SkillTreePassiveService.getEffectiveSpellCooldownTicks(player, cooldownTicks);
	}

	/**
	 * Restores each of the three keys to its snapshot, or removes it if it was absent. The stack
	 * tag is then dropped entirely when it ends up empty, so a cast leaves an untagged stack
	 * untagged.
	 */
	private static void restoreTemporaryItemUseData(ItemStack stack, boolean hadUsedItem, Tag oldUsedItemTag,
			boolean hadSkill, Tag oldSkillTag, boolean hadCooldown, Tag oldCooldownTag) {
		if (stack == null || stack.m_41619_()) {
			return;
		}

		CompoundTag stackTag = stack.m_41783_();
		if (stackTag == null) {
			return;
		}

		restoreTag(stackTag, USED_ITEM_KEY, hadUsedItem, oldUsedItemTag);
		restoreTag(stackTag, SKILL_KEY, hadSkill, oldSkillTag);
		restoreTag(stackTag, COOLDOWN_TICKS_KEY, hadCooldown, oldCooldownTag);
		if (stackTag.m_128456_()) {
			stack.m_41751_(null);
		}
	}

	/**
	 * A key that existed before is put back from its snapshot; any other key is removed, erasing
	 * the temporary value.
	 */
	private static void restoreTag(CompoundTag stackTag, String key, boolean hadTag, Tag previousTag) {
		if (hadTag && previousTag != null) {
			stackTag.m_128365_(key, previousTag);
			return;
		}
		stackTag.m_128473_(key);
	}

	/**
	 * Negative costs are stored as 0 in the meta, matching the clamp used for IMBUED_COST_KEY.
	 */
	private static CompoundTag createNativeMeta(int technique, int select, String displayName, int baseCost) {
		CompoundTag meta = new CompoundTag();
		meta.m_128359_(META_KIND_KEY, MOVE_KIND_NATIVE);
		meta.m_128359_(META_NAME_KEY, displayName);
		meta.m_128405_(META_TECHNIQUE_KEY, technique);
		meta.m_128405_(META_SELECT_KEY, select);
		meta.m_128405_(META_COST_KEY, Math.max(0, baseCost));
		return meta;
	}

	/**
	 * Adds up to three lines: the leader move with its count, the focus move if FOCUS names a move
	 * in meta, and progress as a percentage clamped to 0–100, so 0.1 shows as "10.00". The leader
	 * lookup prefers the imbued move on ties.
	 */
	private static void appendImbueStatsTooltip(List<Component> tooltip, CompoundTag root) {
		if (tooltip == null || root == null) {
			return;
		}

		CompoundTag counts = root.m_128469_(COUNTS_KEY);
		CompoundTag meta = root.m_128469_(META_KEY);

		String leaderKey = resolveMostUsedMoveKey(counts, root.m_128461_(IMBUED_MOVE_KEY));
		String leaderName = resolveMetaName(meta, leaderKey);
		if (!leaderName.isBlank()) {
			tooltip.add(Component.m_237110_(
					"item.jujutsucraft_aurelionite.weapon_imbue.leader",
					leaderName,
					counts.m_128451_(leaderKey)
			).m_130940_(ChatFormatting.DARK_AQUA));
		}

		String focusKey = root.m_128461_(FOCUS_KEY);
		String focusName = resolveMetaName(meta, focusKey);
		if (!focusName.isBlank()) {
			tooltip.add(Component.m_237110_("item.jujutsucraft_aurelionite.weapon_imbue.focus", focusName)
					.m_130940_(ChatFormatting.BLUE));
		}

		double progress = Math.max(0.0D, Math.min(1.0D, root.m_128459_(PROGRESS_KEY)));
		tooltip.add(Component.m_237110_(
				"item.jujutsucraft_aurelionite.weapon_imbue.progress",
				String.format(Locale.ROOT, "%.2f", progress * 100.0D)
		).m_130940_(ChatFormatting.GRAY));
	}

	private static String resolveMetaName(CompoundTag meta, String moveKey) {
		// 10 is the compound tag type id
		if (meta == null || moveKey == null || moveKey.isBlank() || !meta.m_128425_(moveKey, 10)) {
			return "";
		}
		return meta.m_128469_(moveKey).m_128461_(META_NAME_KEY);
	}

	/**
	 * Costs at or below 100 get the full 0.00005. Higher costs scale it by sqrt(100 / cost), so
	 * cost 400 gives 0.00005 * 0.5 = 0.000025.
	 */
	private static double resolveImbueChanceIncrement(int baseCost) {
		if (baseCost <= 0 || baseCost <= IMBUE_COST_BASELINE) {
			return IMBUE_CHANCE_INCREMENT;
		}

		double scale = Math.sqrt(IMBUE_COST_BASELINE / baseCost);
		return IMBUE_CHANCE_INCREMENT * Math.max(0.0D, Math.min(1.0D, scale));
	}

	/**
	 * Returns the key with the highest count, starting from -1 so any key beats the initial state.
	 * An equal count replaces the current best only when the key equals preferredKey, so otherwise
	 * the first maximum seen wins. Empty counts return "".
	 */
	private static String resolveMostUsedMoveKey(CompoundTag counts, String preferredKey) {
		String bestKey = "";
		int bestCount = -1;

		for (String key : counts.m_128431_()) {
			int count = counts.m_128451_(key);
			if (count > bestCount || (count == bestCount && Objects.equals(key, preferredKey))) {
				bestKey = key;
				bestCount = count;
			}
		}
		return bestKey;
	}

	/**
	 * Builds keys in the form "native:<technique>:<select>", the same form listed in
	 * NON_IMBUABLE_MOVES and used throughout counts and meta.
	 */
	private static String nativeMoveKey(int technique, int select) {
		return MOVE_KIND_NATIVE + ":" + technique + ":" + select;
	}

	/**
	 * True only when both keys parse to the same positive technique id, so "native:12:3" and
	 * "native:12:9" match.
	 */
	private static boolean isSameNativeTechnique(String leftMoveKey, String rightMoveKey) {
		if (leftMoveKey == null || rightMoveKey == null) {
			return false;
		}

		int leftTechnique = parseNativeTechniqueNumber(leftMoveKey);
		int rightTechnique = parseNativeTechniqueNumber(rightMoveKey);
		return leftTechnique > 0 && leftTechnique == rightTechnique;
	}

	/**
	 * Extracts the technique segment: "native:12:7" gives 12, while a missing prefix, an empty
	 * segment such as "native::3", a key lacking the second colon or a non-numeric segment gives
	 * -1.
	 */
	private static int parseNativeTechniqueNumber(String moveKey) {
		if (moveKey == null || !moveKey.startsWith(MOVE_KIND_NATIVE + ":")) {
			return -1;
		}

		int techniqueStart = (MOVE_KIND_NATIVE + ":").length();
		int techniqueEnd = moveKey.indexOf(':', techniqueStart);
		if (techniqueEnd <= techniqueStart) {
			return -1;
		}

		try {
			return Integer.parseInt(moveKey.substring(techniqueStart, techniqueEnd));
		} catch (NumberFormatException exception) {
			return -1;
		}
	}

	private static boolean isNonImbuableMove(String moveKey) {
		return moveKey != null && NON_IMBUABLE_MOVES.contains(moveKey);
	}

	/**
	 * Removes the whole imbue compound, ledger included, and drops an emptied stack tag.
	 */
	private static void clearImbueData(ItemStack stack) {
		if (stack == null || stack.m_41619_()) {
			return;
		}

		CompoundTag stackTag = stack.m_41783_();
		if (stackTag == null) {
			return;
		}

		stackTag.m_128473_(ROOT_KEY);
		if (stackTag.m_128456_()) {
			stack.m_41751_(null);
		}
	}

	/**
	 * Used wherever the ledger is written; its result is written to without a null check.
	 */
	private static CompoundTag getRoot(ItemStack stack) {
		return stack.m_41698_(ROOT_KEY);
	}

	/**
	 * May return null when the stack has no imbue compound, so every caller checks for null.
	 */
	private static CompoundTag getExistingRoot(ItemStack stack) {
		return stack.m_41737_(ROOT_KEY);
	}
}
