/*
 * Keeps the mod's double-jump effect on server players whose double jump comes from neither a
 * native effect owner nor the skill tree. syncStandaloneDoubleJump stores the highest amplifier
 * seen and the tick it was last seen in the player's persistent NBT. It drops that cache when it
 * goes stale. On the ground it refills the effect one level at a time, and in the air it keeps the
 * effect as a hidden infinite effect. filterDoubleJumpEffect and clampJjskBackjumpEffect screen
 * incoming double-jump effects: they refuse the effect when the skill tree grants dash charges and
 * cap its amplifier at 0.
 */
package com.talvotra.jujutsuaurolith.passive;

import com.talvotra.jujutsuaurolith.skilltree.SkillTreePassiveService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeStat;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class PassiveDoubleJumpService {
	/**
	 * Duration that marks the effect as never expiring; the sync steps compare against it to tell
	 * a refilled effect from one with a finite timer.
	 */
	private static final int INFINITE_DURATION = -1;
	/**
	 * Recharge adds one amplifier level only on game ticks that are a multiple of this value.
	 */
	private static final int DOUBLE_JUMP_RECHARGE_INTERVAL_TICKS = 10;
	/**
	 * Persistent-data key; clearStandaloneDoubleJumpCache removes all four keys together.
	 */
	private static final String STANDALONE_DOUBLE_JUMP_MAX_KEY = "aurolithStandaloneDoubleJumpMax";
	private static final String STANDALONE_DOUBLE_JUMP_SEEN_TICK_KEY = "aurolithStandaloneDoubleJumpSeenTick";
	private static final String STANDALONE_DOUBLE_JUMP_LAST_AMPLIFIER_KEY = "aurolithStandaloneDoubleJumpLastAmplifier";
	private static final String STANDALONE_DOUBLE_JUMP_DEPLETED_KEY = "aurolithStandaloneDoubleJumpDepleted";
	/**
	 * The cache is dropped once the effect has gone unobserved for more than this many ticks.
	 */
	private static final int STANDALONE_DOUBLE_JUMP_TIMEOUT_TICKS = 60;

	private PassiveDoubleJumpService() {
	}

	/**
	 * For the double-jump effect, returns false without applying it when the entity's skill tree
	 * grants dash charges. Any other effect goes to addEffect, and that call's result is returned.
	 */
	public static boolean filterDoubleJumpEffect(LivingEntity entity, MobEffectInstance effect) {
		if (effect.m_19544_() == JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get()
				&& shouldBlockNativeDoubleJump(entity)) {
			return false;
		}
		return entity.m_7292_(effect);
	}

	/**
	 * Null instances, other effects and amplifiers already at or below 0 pass through unchanged.
	 * Otherwise a copy with amplifier 0 is built, keeping duration, ambient, visibility and icon
	 * flags; for example, amplifier 2 becomes a new instance at 0.
	 */
	public static MobEffectInstance clampJjskBackjumpEffect(MobEffectInstance instance) {
		if (instance == null || instance.m_19544_() != JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get()) {
			return instance;
		}

		int clampedAmplifier = clampJjskBackjumpAmplifier(instance.m_19564_());
		if (clampedAmplifier == instance.m_19564_()) {
			return instance;
		}

		return new MobEffectInstance(instance.m_19544_(), instance.m_19557_(), clampedAmplifier, instance.m_19571_(),
				instance.m_19572_(), instance.m_19575_());
	}

	public static int clampJjskBackjumpAmplifier(int amplifier) {
		// Any positive amplifier collapses to the base tier.
		return amplifier > 0 ? 0 : amplifier;
	}

	/**
	 * Blocks only for server players with the skill tree enabled and at least one physical combat
	 * dash charge; all other entities keep the native effect.
	 */
	private static boolean shouldBlockNativeDoubleJump(LivingEntity entity) {
		if (entity instanceof ServerPlayer player) {
			if (SkillTreeService.isEnabled(player)) {
				// Return value unused; only the call itself is kept.
				SkillTreeService.getStatValue(player, SkillTreeStat.PHYSICAL);
				return SkillTreePassiveService.getPhysicalCombatDashCharges(player) > 0;
			}
			return false;
		}
		return false;
	}

	public static void clearExactHiddenInfiniteDoubleJump(Entity entity) {
	}

	/**
	 * The order matters: ownership checks clear the cache first. Then the current effect is
	 * recorded and the cache is expired or dropped. Only after that is the effect refilled on the
	 * ground or made infinite in the air.
	 */
	public static void syncStandaloneDoubleJump(ServerPlayer player) {
		if (player == null || !player.m_6084_()) {
			return;
		}
		if (SkillTreePassiveService.isSkillTreeOwnedDoubleJump(player)) {
			clearStandaloneDoubleJumpCache(player);
			return;
		}

		if (hasNativeDoubleJumpOwner(player) || isSkillTreeDoubleJumpOwnerActive(player)) {
			clearStandaloneDoubleJumpCache(player);
			return;
		}

		MobEffect doubleJump = JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get();
		MobEffectInstance current = player.m_21124_(doubleJump);
		CompoundTag data = player.getPersistentData();
		long now = player.m_9236_().m_46467_();

		// The stored max only grows, so after seeing 2 and then 0 the target stays 2. The depleted
		// flag marks a player who spent the last level mid-air, and it lets the cache survive the
		// effect's removal.
		if (current != null && current.m_19564_() >= 0) {
			int currentAmplifier = current.m_19564_();
			int storedMaxAmplifier = data.m_128441_(STANDALONE_DOUBLE_JUMP_MAX_KEY)
					? data.m_128451_(STANDALONE_DOUBLE_JUMP_MAX_KEY)
					: -1;
			if (currentAmplifier > storedMaxAmplifier) {
				data.m_128405_(STANDALONE_DOUBLE_JUMP_MAX_KEY, currentAmplifier);
			}
			data.m_128356_(STANDALONE_DOUBLE_JUMP_SEEN_TICK_KEY, now);
			data.m_128405_(STANDALONE_DOUBLE_JUMP_LAST_AMPLIFIER_KEY, currentAmplifier);
			if (currentAmplifier == 0 && !player.m_20096_()) {
				data.m_128379_(STANDALONE_DOUBLE_JUMP_DEPLETED_KEY, true);
			} else {
				data.m_128473_(STANDALONE_DOUBLE_JUMP_DEPLETED_KEY);
			}
		}

		// The max and seen-tick keys are written and removed together, so a missing max also
		// covers a missing seen tick. Example: if the effect was seen at tick 100, then at tick
		// 161 the gap is 61, which is above 60, so the cache is cleared.
		int targetAmplifier = data.m_128441_(STANDALONE_DOUBLE_JUMP_MAX_KEY)
				? data.m_128451_(STANDALONE_DOUBLE_JUMP_MAX_KEY)
				: -1;
		long seenTick = data.m_128441_(STANDALONE_DOUBLE_JUMP_SEEN_TICK_KEY)
				? data.m_128454_(STANDALONE_DOUBLE_JUMP_SEEN_TICK_KEY)
				: Long.MIN_VALUE;
		if (targetAmplifier < 0 || now - seenTick > STANDALONE_DOUBLE_JUMP_TIMEOUT_TICKS) {
			clearStandaloneDoubleJumpCache(player);
			return;
		}

		// A vanished effect keeps the cache only if it was marked depleted, so a recharge can
		// restore it after landing.
		if (current == null && !data.m_128471_(STANDALONE_DOUBLE_JUMP_DEPLETED_KEY)) {
			clearStandaloneDoubleJumpCache(player);
			return;
		}

		// On the ground the effect climbs toward the recorded max instead of staying at its
		// current level.
		if (player.m_20096_()) {
			syncStandaloneDoubleJumpRecharge(player, current, targetAmplifier);
			return;
		}

		if (current == null) {
			return;
		}

		// In the air, a finite-duration effect is replaced by an infinite one at the same
		// amplifier.
		if (current.m_19557_() != INFINITE_DURATION) {
			syncStandaloneDoubleJumpEffect(player, current, current.m_19564_());
		}
	}

	/**
	 * A Sukuna or physical-gifted effect means another source supplies the double jump, so the
	 * standalone cache is not used.
	 */
	private static boolean hasNativeDoubleJumpOwner(ServerPlayer player) {
		return player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())
				|| player.m_21023_(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get());
	}

	private static boolean isSkillTreeDoubleJumpOwnerActive(ServerPlayer player) {
		if (!SkillTreeService.isEnabled(player)) {
			return false;
		}
		// Return value unused; only the call itself is kept.
		SkillTreeService.getStatValue(player, SkillTreeStat.PHYSICAL);
		return SkillTreePassiveService.getPhysicalCombatDashCharges(player) > 0;
	}

	private static void clearStandaloneDoubleJumpCache(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		data.m_128473_(STANDALONE_DOUBLE_JUMP_MAX_KEY);
		data.m_128473_(STANDALONE_DOUBLE_JUMP_SEEN_TICK_KEY);
		data.m_128473_(STANDALONE_DOUBLE_JUMP_LAST_AMPLIFIER_KEY);
		data.m_128473_(STANDALONE_DOUBLE_JUMP_DEPLETED_KEY);
	}

	/**
	 * Example with target 2: amplifier 0 becomes 1 on one qualifying tick and 2 on the next, then
	 * stays capped at 2. A missing effect counts as -1 and comes back at 0, and an amplifier above
	 * the target is first lowered to it.
	 */
	private static void syncStandaloneDoubleJumpRecharge(ServerPlayer player, MobEffectInstance current,
			int targetAmplifier) {
		if (targetAmplifier < 0 || !shouldAdvanceDoubleJumpRecharge(player)) {
			return;
		}

		int currentAmplifier = current == null ? -1 : Math.min(current.m_19564_(), targetAmplifier);
		int desiredAmplifier = Math.min(currentAmplifier + 1, targetAmplifier);
		syncStandaloneDoubleJumpEffect(player, current, desiredAmplifier);
	}

	private static void syncStandaloneDoubleJumpEffect(ServerPlayer player, MobEffectInstance current,
			int desiredAmplifier) {
		if (desiredAmplifier < 0) {
			return;
		}

		// Reapplies only when the amplifier differs or the duration is finite, so an infinite
		// effect already at the right level is not re-added on every call.
		if (current == null || current.m_19564_() != desiredAmplifier || current.m_19557_() != INFINITE_DURATION) {
			MobEffect doubleJump = JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get();
			// Restoring the effect ends the depleted state.
			player.getPersistentData().m_128473_(STANDALONE_DOUBLE_JUMP_DEPLETED_KEY);
			// The flags make the effect non-ambient, without particles and without an icon.
			player.m_7292_(new MobEffectInstance(doubleJump, INFINITE_DURATION, desiredAmplifier, false, false, false));
		}
	}

	private static boolean shouldAdvanceDoubleJumpRecharge(ServerPlayer player) {
		// Game time 120 passes because 120 % 10 == 0; time 125 does not.
		return player.m_9236_().m_46467_() % DOUBLE_JUMP_RECHARGE_INTERVAL_TICKS == 0L;
	}
}
