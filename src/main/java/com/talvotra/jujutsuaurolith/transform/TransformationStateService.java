/*
 * Reconciles a player's transformation state with their techniques and active effects, driven from
 * the player tick or called directly. Each call first decides whether a throttled full pass is
 * due. That pass strips form effects the player has no claim to, normalizes effect amplifiers,
 * pushes the visual mask to the client, mirrors armor attribute modifiers and applies a strength
 * bonus. Amber mobility, Yorozu flight and wing flight then run on every call. Tick stamps, the
 * double-jump ownership flag, the attack base snapshot, the last sent mask and flight switches are
 * all kept in the player's persistent data.
 */
package com.talvotra.jujutsuaurolith.transform;

import com.talvotra.jujutsuaurolith.angel.AngelFlightToggleHandler;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreePassiveService;
import com.talvotra.jujutsuaurolith.util.BackstepChargeUtil;
import com.talvotra.jujutsuaurolith.util.KashimoAmberInventoryUtil;
import com.talvotra.jujutsuaurolith.util.TransformationInventoryCleanupUtil;
import com.talvotra.jujutsuaurolith.util.TransformationVisualState;
import com.talvotra.jujutsuaurolith.yuta.YutaDomainService;
import com.google.common.collect.Multimap;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicStartPassiveProcedure;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.TickEvent;

public final class TransformationStateService {
	/**
	 * Minimum tick gap between full passes. syncYorozuFlight also uses it to size how much flight
	 * time to add.
	 */
	private static final int FULL_SYNC_INTERVAL_TICKS = 5;
	private static final String LAST_FULL_SYNC_TICK_KEY = "jujutsucraft_aurelionite_transform_full_sync_tick";
	/**
	 * Persistent flag marking the current double-jump effect as granted by the amber form, so that
	 * it is never removed when another source owns it.
	 */
	private static final String MBA_DOUBLE_JUMP_KEY = "jujutsucraft_aurelionite_mba_double_jump";
	/**
	 * Persistent key holding the attack-damage base captured by captureKashimoAmberAttackBase and
	 * restored by clearKashimoAmberBonuses.
	 */
	private static final String MBA_ATTACK_BASE_SNAPSHOT_KEY = "jujutsucraft_aurelionite_mba_attack_base_snapshot";
	/**
	 * Persistent key for the last visual mask sent, which lets repeated all-zero masks be skipped.
	 */
	private static final String VISUAL_STATE_SYNC_KEY = "jujutsucraft_aurelionite_visual_state";
	private static final double ANGEL_TECHNIQUE_ID = 28.0D;
	private static final double KASHIMO_TECHNIQUE_ID = 7.0D;
	private static final double MAHITO_TECHNIQUE_ID = 15.0D;
	private static final double YOROZU_TECHNIQUE_ID = 39.0D;
	private static final double CHOSO_TECHNIQUE_ID = 10.0D;
	/**
	 * Name-based UUIDs are the same on every run, so each sync can remove a modifier by this id
	 * and re-add it without stacking copies.
	 */
	private static final UUID FORM_STRENGTH_MODIFIER_ID = UUID.nameUUIDFromBytes("jujutsucraft_aurelionite:form_strength".getBytes(StandardCharsets.UTF_8));
	private static final UUID MBA_SPEED_MODIFIER_ID = UUID.nameUUIDFromBytes("jujutsucraft_aurelionite:mba_speed".getBytes(StandardCharsets.UTF_8));
	private static final double STRENGTH_ATTACK_DAMAGE_PER_LEVEL = 3.0D;
	/**
	 * Applied as MULTIPLY_TOTAL, so the final movement speed is scaled by 1.6.
	 */
	private static final double MBA_SPEED_MULTIPLIER = 0.6D;
	/**
	 * Used both when granting the amber double jump and when checking ownership; a double jump
	 * with any other duration is never treated as amber-owned.
	 */
	private static final int INFINITE_EFFECT_DURATION = -1;
	private static final int MBA_DOUBLE_JUMP_AMPLIFIER = 0;
	/**
	 * Short duration that is topped up while amber is active, so the effects run out on their own
	 * soon after the form ends.
	 */
	private static final int MBA_MOBILITY_EFFECT_DURATION = 10;
	private static final int MBA_SPEED_EFFECT_AMPLIFIER = 2;
	private static final int MBA_JUMP_EFFECT_AMPLIFIER = 1;
	/**
	 * Form effects that need a matching technique, either in one of the two technique slots or as
	 * the active copy technique. The id picks which inventory cleanup runs when the effect is
	 * stripped.
	 */
	private static final List<FormEffectSpec> FORM_EFFECTS = List.of(
		new FormEffectSpec("kashimo", JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT::get, KASHIMO_TECHNIQUE_ID),
		new FormEffectSpec("mahito", JujutsucraftModMobEffects.INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_EFFECT::get, MAHITO_TECHNIQUE_ID),
		new FormEffectSpec("yorozu", JujutsucraftModMobEffects.INSECT_ARMOR_TECHNIQUE::get, YOROZU_TECHNIQUE_ID),
		new FormEffectSpec("wing_king", AurolithMobEffects.WING_KING::get, CHOSO_TECHNIQUE_ID)
	);
	/**
	 * Forms whose armor attribute modifiers are copied onto the player while the form effect is
	 * active, without the armor being worn.
	 */
	private static final List<TransformationSpec> TRANSFORMATIONS = List.of(
		new TransformationSpec(
			"mahito",
			JujutsucraftModMobEffects.INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_EFFECT::get,
			List.of(
				new ArmorPieceSpec("head", EquipmentSlot.HEAD, JujutsucraftModItems.ARMOR_INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_HELMET::get),
				new ArmorPieceSpec("chest", EquipmentSlot.CHEST, JujutsucraftModItems.ARMOR_INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_CHESTPLATE::get),
				new ArmorPieceSpec("legs", EquipmentSlot.LEGS, JujutsucraftModItems.ARMOR_INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_LEGGINGS::get)
			)
		),
		new TransformationSpec(
			"yorozu",
			JujutsucraftModMobEffects.INSECT_ARMOR_TECHNIQUE::get,
			List.of(
				new ArmorPieceSpec("head", EquipmentSlot.HEAD, JujutsucraftModItems.INSECT_ARMOR_HELMET::get),
				new ArmorPieceSpec("chest", EquipmentSlot.CHEST, JujutsucraftModItems.INSECT_ARMOR_CHESTPLATE::get),
				new ArmorPieceSpec("legs", EquipmentSlot.LEGS, JujutsucraftModItems.INSECT_ARMOR_LEGGINGS::get)
			)
		)
	);

	private static final String COMMAND_FLIGHT_KEY = "jujutsucraft_aurelionite:command_flight";

	private TransformationStateService() {
	}

	public static void onPlayerTick(final TickEvent.PlayerTickEvent event) {
		// Acts only at the END phase of the tick and skips the level check that
		// refreshTechniqueVisualAndFlight also guards against.
		if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
			return;
		}

		syncTransformationState(event.player);
	}

	public static void syncTransformationState(final Entity entity) {
		if (entity instanceof Player player && !player.m_9236_().m_5776_()) {
			syncTransformationState(player);
		}
	}

	public static void syncTransformationState(final Player player) {
		// Full-pass steps are throttled, while the mobility and flight steps below run on every
		// call so that short-lived effects are topped up before they expire.
		if (shouldRunFullSync(player)) {
			clearInvalidTransformationEffects(player);
			syncTransformationEffectAmplifiers(player);
			syncTransformationVisualState(player);
			syncTransformationModifiers(player);
			syncTransformationStrengthDamage(player);
		}
		syncKashimoAmberMobility(player);
		// Yorozu flight runs before wing flight. The wing step only strips flight when insect
		// armor is absent, so it cannot undo the flight granted here.
		syncYorozuFlight(player);
		syncTechniqueWingFlight(player);
	}

	/**
	 * 刷新翼视觉状态与翼飞行，不跑完整变身同步。
	 */
	public static void refreshTechniqueVisualAndFlight(final Player player) {
		if (player == null || player.m_9236_().m_5776_()) {
			return;
		}
		syncTransformationVisualState(player);
		syncTechniqueWingFlight(player);
	}

	private static boolean shouldRunFullSync(final Player player) {
		// Example: last stamp 97 at tick 100 gives a gap of 3, which is under 5, so the pass is
		// skipped. At tick 102 the gap is 5, so the pass runs and 102 is stored.
		long now = player.m_9236_().m_46467_();
		long lastFullSync = player.getPersistentData().m_128454_(LAST_FULL_SYNC_TICK_KEY);
		if (now - lastFullSync < FULL_SYNC_INTERVAL_TICKS) {
			return false;
		}
		player.getPersistentData().m_128356_(LAST_FULL_SYNC_TICK_KEY, now);
		return true;
	}

	/**
	 * Undoes all amber bonuses. It removes the shared strength modifier, restores the captured
	 * attack base, drops the speed modifier and the amber-owned double jump, and removes ZONE plus
	 * three vanilla effects whatever their source.
	 */
	public static void clearKashimoAmberBonuses(final Player player) {
		AttributeInstance attackDamage = player.m_21051_(Attributes.f_22281_);
		if (attackDamage != null) {
			attackDamage.m_22120_(FORM_STRENGTH_MODIFIER_ID);
			if (player.getPersistentData().m_128441_(MBA_ATTACK_BASE_SNAPSHOT_KEY)) {
				// The restored base is floored at 1.0, so a snapshot of 0.4 restores 1.0.
				attackDamage.m_22100_(Math.max(1.0D, player.getPersistentData().m_128459_(MBA_ATTACK_BASE_SNAPSHOT_KEY)));
			}
		}
		// The snapshot is deleted even when no attribute exists, so a stale value cannot be
		// restored later.
		player.getPersistentData().m_128473_(MBA_ATTACK_BASE_SNAPSHOT_KEY);

		AttributeInstance movementSpeed = player.m_21051_(Attributes.f_22279_);
		if (movementSpeed != null) {
			movementSpeed.m_22120_(MBA_SPEED_MODIFIER_ID);
		}

		MobEffect doubleJump = JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get();
		MobEffectInstance currentDoubleJump = player.m_21124_(doubleJump);
		// Ownership is checked before the flag is cleared at the end, because isMbaOwnedDoubleJump
		// reads that flag.
		if (isMbaOwnedDoubleJump(player, currentDoubleJump)) {
			player.m_21195_(doubleJump);
		}
		player.m_21195_(JujutsucraftModMobEffects.ZONE.get());
		player.m_21195_(MobEffects.f_19606_);
		player.m_21195_(MobEffects.f_19596_);
		player.m_21195_(MobEffects.f_19603_);
		player.getPersistentData().m_128379_(MBA_DOUBLE_JUMP_KEY, false);
	}

	/**
	 * 记录原始攻击基础值，供解除琥珀加成时恢复。
	 */
	public static void captureKashimoAmberAttackBase(final Player player) {
		if (player == null) {
			return;
		}
		AttributeInstance attackDamage = player.m_21051_(Attributes.f_22281_);
		if (attackDamage == null) {
			return;
		}
		// Overwrites any earlier snapshot. A second capture while bonuses are already applied
		// would therefore record the boosted base.
		player.getPersistentData().m_128347_(MBA_ATTACK_BASE_SNAPSHOT_KEY, attackDamage.m_22115_());
	}

	private static void syncTransformationModifiers(final Player player) {
		for (TransformationSpec transformation : TRANSFORMATIONS) {
			// Activity is read per transformation, and every piece is synced either way, so
			// modifiers are removed once the effect ends.
			boolean active = player.m_21023_(transformation.effect().get());
			for (ArmorPieceSpec piece : transformation.pieces()) {
				syncPieceModifiers(player, transformation.id(), piece, active);
			}
		}
	}

	private static void syncPieceModifiers(
		final Player player,
		final String transformationId,
		final ArmorPieceSpec piece,
		final boolean active
	) {
		Item item = piece.itemSupplier().get();
		// A supplied item that is not an ArmorItem contributes nothing.
		if (!(item instanceof ArmorItem armorItem)) {
			return;
		}

		// Takes the modifier map the armor item returns for the piece's slot and copies each entry
		// with a per-piece, per-attribute id.
		Multimap<Attribute, AttributeModifier> modifiers = armorItem.m_7167_(piece.slot());
		for (var entry : modifiers.entries()) {
			Attribute attribute = entry.getKey();
			AttributeModifier sourceModifier = entry.getValue();
			UUID modifierId = buildModifierId(transformationId, piece.id(), attribute, sourceModifier);
			AttributeInstance instance = player.m_21051_(attribute);
			if (instance == null) {
				continue;
			}

			// Removal always runs first. An inactive form therefore loses its copy, and an active
			// one gets exactly one fresh copy with the source amount and operation.
			instance.m_22120_(modifierId);
			if (active) {
				instance.m_22118_(new AttributeModifier(
					modifierId,
					"jujutsucraft_aurelionite_" + transformationId + "_" + piece.id(),
					sourceModifier.m_22218_(),
					sourceModifier.m_22217_()
				));
			}
		}
	}

	private static void clearInvalidTransformationEffects(final Player player) {
		// While a Yuta domain is active on a server player, no form effect is stripped.
		if (player instanceof ServerPlayer sp && YutaDomainService.isDomainActive(sp)) {
			return;
		}
		// Falls back to fresh default variables when the capability is absent, so hasTechnique
		// still has values to compare.
		JujutsucraftModVariables.PlayerVariables playerVariables = player
			.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
			.orElse(new JujutsucraftModVariables.PlayerVariables());

		int activeCopy = player.getPersistentData().m_128451_("aurolith:active_copy_technique");

		for (FormEffectSpec formEffect : FORM_EFFECTS) {
			MobEffect effect = formEffect.effect().get();
			if (!player.m_21023_(effect)) {
				continue;
			}

			// The integer copy id is compared with the double technique id, so a stored copy of 15
			// keeps a form with id 15.0. Stripping needs both the slots and the copy to miss.
			if (!hasTechnique(playerVariables, formEffect.techniqueId()) && activeCopy != formEffect.techniqueId()) {
				player.m_21195_(effect);
				switch (formEffect.id()) {
					case "mahito" -> TransformationInventoryCleanupUtil.clearMahitoItems(player);
					case "yorozu" -> TransformationInventoryCleanupUtil.clearYorozuItems(player);
					case "kashimo" -> KashimoAmberInventoryUtil.clearEffectItems(player);
					// wing_king has no linked items, so only its effect is removed.
					default -> { }
				}
			}
		}
	}

	private static void syncTransformationEffectAmplifiers(final Player player) {
		int targetAmplifier = TransformationEffectUtil.getFormEffectAmplifier(player);
		for (FormEffectSpec formEffect : FORM_EFFECTS) {
			MobEffect effect = formEffect.effect().get();
			// 琥珀与翼王效果不在此处改写放大等级。
			if (effect == JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get()
				|| effect == AurolithMobEffects.WING_KING.get()) {
				continue;
			}
			MobEffectInstance current = player.m_21124_(effect);
			if (current == null) {
				continue;
			}

			// A present effect is rewritten when its amplifier differs from the target or either
			// checked flag is false. The re-added instance keeps its remaining duration and sets
			// both flags to true.
			boolean flagsOutOfSync = !current.m_19572_() || !current.m_19575_();
			if (current.m_19564_() == targetAmplifier && !flagsOutOfSync) {
				continue;
			}

			player.m_7292_(new MobEffectInstance(
				effect,
				current.m_19557_(),
				targetAmplifier,
				current.m_19571_(),
				true,
				true
			));
		}
	}

	private static void syncTransformationStrengthDamage(final Player player) {
		AttributeInstance attackDamage = player.m_21051_(Attributes.f_22281_);
		if (attackDamage == null) {
			return;
		}

		// The previous bonus is removed before the level is read, so a level of 0 or below leaves
		// no bonus at all.
		attackDamage.m_22120_(FORM_STRENGTH_MODIFIER_ID);
		int strengthLevel = TransformationEffectUtil.getFormStrengthLevel(player);
		if (strengthLevel <= 0) {
			return;
		}

		// Each strength level adds 3.0 flat attack damage, so level 2 gives +6.0.
		attackDamage.m_22118_(new AttributeModifier(
			FORM_STRENGTH_MODIFIER_ID,
			"jujutsucraft_aurelionite_form_strength",
			strengthLevel * STRENGTH_ATTACK_DAMAGE_PER_LEVEL,
			AttributeModifier.Operation.ADDITION
		));
	}

	/**
	 * 服务端计算变身/术式的可视状态掩码并下发客户端；掩码持续为零时跳过。
	 */
	private static void syncTransformationVisualState(final Player player) {
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return;
		}
		byte mask = TransformationVisualState.computeMask(player);
		byte previousMask = (byte) player.getPersistentData().m_128451_(VISUAL_STATE_SYNC_KEY);
		// Only a mask that stays at zero is skipped; a nonzero mask is resent on every full pass.
		// Example: previous 3, now 0 sends 0 and stores it, and the next 0 is then skipped.
		if (mask == previousMask && mask == 0) {
			return;
		}
		AurolithNetwork.syncTransformationVisualState(serverPlayer, mask);
		player.getPersistentData().m_128405_(VISUAL_STATE_SYNC_KEY, mask);
	}

	private static void syncKashimoAmberMobility(final Player player) {
		boolean amberActive = player.m_21023_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get());

		AttributeInstance movementSpeed = player.m_21051_(Attributes.f_22279_);
		if (movementSpeed != null) {
			// The speed modifier is removed and re-added on every call, which keeps one copy while
			// amber is active and none afterwards.
			movementSpeed.m_22120_(MBA_SPEED_MODIFIER_ID);
			if (amberActive) {
				movementSpeed.m_22118_(new AttributeModifier(
					MBA_SPEED_MODIFIER_ID,
					"jujutsucraft_aurelionite_mba_speed",
					MBA_SPEED_MULTIPLIER,
					AttributeModifier.Operation.MULTIPLY_TOTAL
				));
			}
		}

		MobEffect doubleJump = JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get();
		MobEffectInstance currentDoubleJump = player.m_21124_(doubleJump);
		// Once amber is off, the ownership flag is cleared whether or not an amber double jump was
		// present.
		if (!amberActive) {
			if (isMbaOwnedDoubleJump(player, currentDoubleJump)) {
				player.m_21195_(doubleJump);
			}
			player.getPersistentData().m_128379_(MBA_DOUBLE_JUMP_KEY, false);
		} else {
			syncKashimoAmberDoubleJump(player, doubleJump, currentDoubleJump);
		}

		// Both vanilla mobility effects are topped up by refreshAmberMobilityEffect only while
		// amber is active.
		if (amberActive) {
			refreshAmberMobilityEffect(player, MobEffects.f_19596_, MBA_SPEED_EFFECT_AMPLIFIER);
			refreshAmberMobilityEffect(player, MobEffects.f_19603_, MBA_JUMP_EFFECT_AMPLIFIER);
		}
	}

	private static void syncKashimoAmberDoubleJump(
		final Player player,
		final MobEffect doubleJump,
		final MobEffectInstance currentDoubleJump
	) {
		// A double jump from another source is left in place, and amber gives up its ownership
		// claim instead of replacing it.
		if (currentDoubleJump != null && !isMbaOwnedDoubleJump(player, currentDoubleJump)) {
			if (currentDoubleJump.m_19564_() >= 0) {
				player.getPersistentData().m_128379_(MBA_DOUBLE_JUMP_KEY, false);
				return;
			}
		}

		boolean ownsCharge = player.getPersistentData().m_128471_(MBA_DOUBLE_JUMP_KEY);
		if (currentDoubleJump != null && isMbaOwnedDoubleJump(player, currentDoubleJump)) {
			return;
		}

		// After amber has handed out its charge and the effect is gone, a new one is not granted
		// until the player is back on the ground. This keeps a used charge from refilling in
		// mid-air.
		if (ownsCharge && !player.m_20096_()) {
			return;
		}

		player.getPersistentData().m_128379_(MBA_DOUBLE_JUMP_KEY, true);
		// The effect is granted with unlimited duration and amplifier 0, which are the values
		// isMbaOwnedDoubleJump later checks for.
		player.m_7292_(new MobEffectInstance(
			doubleJump,
			INFINITE_EFFECT_DURATION,
			MBA_DOUBLE_JUMP_AMPLIFIER,
			false,
			false,
			false
		));
	}

	/**
	 * All five conditions must hold. A double jump that the skill tree claims, or one with a
	 * finite duration or an amplifier above 0, is never treated as amber's.
	 */
	private static boolean isMbaOwnedDoubleJump(final Player player, final MobEffectInstance currentDoubleJump) {
		return player.getPersistentData().m_128471_(MBA_DOUBLE_JUMP_KEY)
			&& currentDoubleJump != null
			&& !SkillTreePassiveService.isSkillTreeOwnedDoubleJump(player)
			&& currentDoubleJump.m_19557_() == INFINITE_EFFECT_DURATION
			&& currentDoubleJump.m_19564_() <= 0;
	}

	private static void refreshAmberMobilityEffect(
		final Player player,
		final MobEffect effect,
		final int targetAmplifier
	) {
		MobEffectInstance current = player.m_21124_(effect);
		if (current != null) {
			// A stronger effect from another source is never downgraded.
			if (current.m_19564_() > targetAmplifier) {
				return;
			}
			// At the same amplifier, the effect is reapplied only once half the duration or less
			// remains. For example, 6 ticks left is skipped, while 5 ticks left is reset to 10.
			if (current.m_19564_() == targetAmplifier && current.m_19557_() > MBA_MOBILITY_EFFECT_DURATION / 2) {
				return;
			}
		}

		player.m_7292_(new MobEffectInstance(
			effect,
			MBA_MOBILITY_EFFECT_DURATION,
			targetAmplifier,
			false,
			false,
			true
		));
	}

	private static void syncYorozuFlight(final Player player) {
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return;
		}
		// Needs both the insect armor effect and a true result from the passive-start procedure.
		if (!player.m_21023_(JujutsucraftModMobEffects.INSECT_ARMOR_TECHNIQUE.get())
			|| !LogicStartPassiveProcedure.execute(player)) {
			return;
		}

		player.getPersistentData().m_128379_("canFly", true);
		// Clearing fall distance on each call keeps landings after flight from building up fall
		// damage.
		serverPlayer.f_19789_ = 0.0F;

		// Flight time is only added while the player is on the ground or in water, and not once
		// the backstep charge is spent.
		if (!(player.m_20096_() || player.m_20069_())) {
			return;
		}
		if (BackstepChargeUtil.isPlayerBackstepSpent(player)) {
			return;
		}

		MobEffectInstance currentFlight = player.m_21124_(JujutsucraftModMobEffects.FLY_EFFECT.get());
		// Adds 10 ticks to what remains, capped at 60. No flight gives 10, and 55 remaining
		// becomes 60.
		int duration = Math.min((currentFlight == null ? 0 : currentFlight.m_19557_()) + FULL_SYNC_INTERVAL_TICKS * 2, 60);
		player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.FLY_EFFECT.get(), duration, 0, true, true));
	}

	/** 指令飞行开关。 */
	public static boolean isCommandFlightEnabled(final Player player) {
		return player.getPersistentData().m_128471_(COMMAND_FLIGHT_KEY);
	}

	/** 写入 persistentData 并立即刷新视觉/翼飞行。 */
	public static void setCommandFlightEnabled(final Player player, final boolean enabled) {
		// On a server player, the visual mask and wing flight are refreshed at once instead of
		// waiting for the next tick.
		player.getPersistentData().m_128379_(COMMAND_FLIGHT_KEY, enabled);
		if (player instanceof ServerPlayer) {
			refreshTechniqueVisualAndFlight(player);
		}
	}

	/**
	 * 满足以下任一条件时授予翼飞行：
	 * <ul>
	 *   <li>天使术式且开启天使外观飞行</li>
	 *   <li>拥有被动飞行术式</li>
	 *   <li>指令飞行开关 COMMAND_FLIGHT_KEY</li>
	 *   <li>WING_KING 效果生效</li>
	 * </ul>
	 */
	private static void syncTechniqueWingFlight(final Player player) {
		if (!(player instanceof ServerPlayer serverPlayer)) {
			return;
		}

		JujutsucraftModVariables.PlayerVariables playerVariables = player
			.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
			.orElse(null);
		boolean angelFlightEnabled = playerVariables != null
			&& hasTechnique(playerVariables, ANGEL_TECHNIQUE_ID)
			&& AngelFlightToggleHandler.isAngelCosmeticFlightEnabled(player);
		boolean passiveFlightEnabled = playerVariables != null && TransformationFlightTechniqueUtil.hasPassiveFlightTechnique(
			playerVariables.PlayerCurseTechnique,
			playerVariables.PlayerCurseTechnique2
		);
		boolean commandFlightEnabled = player.getPersistentData().m_128471_(COMMAND_FLIGHT_KEY);
		boolean wingKingFlightEnabled = player.m_21023_(AurolithMobEffects.WING_KING.get());

		// With no flight source, flight is only stripped when insect armor is absent, which leaves
		// Yorozu flight from the same tick intact.
		if (!angelFlightEnabled && !passiveFlightEnabled && !commandFlightEnabled && !wingKingFlightEnabled) {
			if (!player.m_21023_(JujutsucraftModMobEffects.INSECT_ARMOR_TECHNIQUE.get())) {
				player.m_21195_(JujutsucraftModMobEffects.FLY_EFFECT.get());
				player.getPersistentData().m_128379_("canFly", false);
			}
			return;
		}

		player.getPersistentData().m_128379_("canFly", true);
		serverPlayer.f_19789_ = 0.0F;

		// Command flight skips both the ground-or-water check and the backstep check, so its time
		// keeps growing even in mid-air.
		if (!commandFlightEnabled && !(player.m_20096_() || player.m_20069_())) {
			return;
		}
		if (!commandFlightEnabled && BackstepChargeUtil.isPlayerBackstepSpent(player)) {
			return;
		}

		MobEffectInstance currentFlight = player.m_21124_(JujutsucraftModMobEffects.FLY_EFFECT.get());
		// Adds 4 ticks to what remains, capped at 60. Since this runs every call, the flight
		// effect outpaces its own countdown while the gates allow it.
		int duration = Math.min((currentFlight == null ? 0 : currentFlight.m_19557_()) + 4, 60);
		player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.FLY_EFFECT.get(), duration, 0, true, true));
	}

	private static boolean hasTechnique(
		final JujutsucraftModVariables.PlayerVariables playerVariables,
		final double techniqueId
	) {
		// Exact double equality against either technique slot.
		return playerVariables.PlayerCurseTechnique == techniqueId || playerVariables.PlayerCurseTechnique2 == techniqueId;
	}

	private static UUID buildModifierId(
		final String transformationId,
		final String pieceId,
		final Attribute attribute,
		final AttributeModifier sourceModifier
	) {
		// Uses the registry id when one exists and falls back to the attribute's own key
		// otherwise. The result is combined with transformation, piece and source modifier into a
		// stable name-based UUID.
		ResourceLocation attributeId = BuiltInRegistries.f_256951_.m_7981_(attribute);
		String attributeKey = attributeId == null ? attribute.m_22087_() : attributeId.toString();
		String uuidSeed = "jujutsucraft_aurelionite:"
			+ transformationId
			+ ":"
			+ pieceId
			+ ":"
			+ attributeKey
			+ ":"
			+ sourceModifier.m_22209_();
		return UUID.nameUUIDFromBytes(uuidSeed.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Links a form effect to the technique id that allows it.
	 */
	private record FormEffectSpec(String id, Supplier<MobEffect> effect, double techniqueId) {
	}

	/**
	 * Links a transformation's effect to the armor pieces whose modifiers it mirrors.
	 */
	private record TransformationSpec(String id, Supplier<MobEffect> effect, List<ArmorPieceSpec> pieces) {
	}

	/**
	 * One armor piece: a short id used in modifier ids and names, the slot whose modifiers are
	 * read, and the item.
	 */
	private record ArmorPieceSpec(String id, EquipmentSlot slot, Supplier<Item> itemSupplier) {
	}
}
