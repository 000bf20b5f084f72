/*
 * Lets an attack between two entities that share a nonzero friend_num go through by writing 0 over
 * that tag value on both, then restores the saved values when the matching end call runs. A
 * thread-local stack holds one entry per begin call, so calls can nest and each end undoes the
 * most recent begin. The query methods read only the top entry, and they change results only while
 * that entry is active.
 */
package com.talvotra.jujutsuaurolith.friendlyfire;

import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class JjcFriendlyFireRuleService {
	/**
	 * One stack per thread, removed once it empties so an idle thread keeps no entry.
	 */
	private static final ThreadLocal<Deque<FriendNumBypassState>> ACTIVE_BYPASS = ThreadLocal.withInitial(ArrayDeque::new);

	private JjcFriendlyFireRuleService() {
	}

	/**
	 * Always pushes exactly one entry, even the inactive marker when no bypass applies, so each
	 * call must be matched by one endFriendlyFireBypass on the same thread or later queries see a
	 * stale top.
	 */
	public static void beginFriendlyFireBypass(Level level, Entity target, Entity source) {
		if (!shouldBypass(level, target, source)) {
			ACTIVE_BYPASS.get().push(FriendNumBypassState.INACTIVE);
			return;
		}

		// The current friend_num values are saved before being overwritten with 0 so the end call
		// can write them back.
		FriendNumBypassState state = new FriendNumBypassState(
				target,
				source,
				target.getPersistentData().m_128459_("friend_num"),
				source.getPersistentData().m_128459_("friend_num")
		);
		ACTIVE_BYPASS.get().push(state);
		target.getPersistentData().m_128347_("friend_num", 0);
		if (target != source) {
			source.getPersistentData().m_128347_("friend_num", 0);
		}
	}

	/**
	 * Pops the top entry, and an extra call on an empty stack does nothing. Only an active entry
	 * restores the saved values.
	 */
	public static void endFriendlyFireBypass() {
		Deque<FriendNumBypassState> stack = ACTIVE_BYPASS.get();
		if (stack.isEmpty()) {
			return;
		}

		FriendNumBypassState state = stack.pop();
		if (state.active()) {
			state.target().getPersistentData().m_128347_("friend_num", state.targetFriendNum());
			if (state.target() != state.source()) {
				state.source().getPersistentData().m_128347_("friend_num", state.sourceFriendNum());
			}
		}

		if (stack.isEmpty()) {
			ACTIVE_BYPASS.remove();
		}
	}

	/**
	 * Null mob or level gives false. Otherwise the result is true only while the top entry is
	 * active and the game rule still allows it.
	 */
	public static boolean shouldBypassMobTargetCheck(Level level, Mob mob) {
		if (mob == null || level == null) {
			return false;
		}

		return !ACTIVE_BYPASS.get().isEmpty()
				&& ACTIVE_BYPASS.get().peek().active()
				&& AurolithGameRules.allowJjcMobFriendlyFire(level);
	}

	/**
	 * When the top entry is active and this mob is its source, the entry's target is returned, and
	 * the reverse when the mob is the target. Every other case returns m_5448_ unchanged.
	 */
	public static LivingEntity resolveBypassedMobTarget(Level level, Mob mob) {
		if (mob == null || level == null) {
			return null;
		}

		Deque<FriendNumBypassState> stack = ACTIVE_BYPASS.get();
		if (stack.isEmpty()) {
			return mob.m_5448_();
		}

		FriendNumBypassState state = stack.peek();
		if (!state.active() || !AurolithGameRules.allowJjcMobFriendlyFire(level)) {
			return mob.m_5448_();
		}

		if (state.source() == mob && state.target() instanceof LivingEntity livingTarget) {
			return livingTarget;
		}

		if (state.target() == mob && state.source() instanceof LivingEntity livingSource) {
			return livingSource;
		}

		return mob.m_5448_();
	}

	/**
	 * Null means no override. Tags are compared by reference, so only the two entities' own
	 * persistent tags read 0.0 for friend_num or 7.0 for cnt_target.
	 */
	public static Double overridePersistentDouble(CompoundTag tag, String key) {
		if (tag == null || key == null) {
			return null;
		}

		Deque<FriendNumBypassState> stack = ACTIVE_BYPASS.get();
		if (stack.isEmpty()) {
			return null;
		}

		FriendNumBypassState state = stack.peek();
		if (!state.active()) {
			return null;
		}

		if (key.equals("friend_num")) {
			if (tag == state.target().getPersistentData() || tag == state.source().getPersistentData()) {
				return 0.0D;
			}
			return null;
		}

		if (key.equals("cnt_target") && (tag == state.target().getPersistentData() || tag == state.source().getPersistentData())) {
			return 7.0D;
		}

		return null;
	}

	public static boolean shouldSuppressLateFriendlyFireCancel() {
		Deque<FriendNumBypassState> stack = ACTIVE_BYPASS.get();
		return !stack.isEmpty() && stack.peek().active();
	}

	private static boolean shouldBypass(Level level, Entity target, Entity source) {
		if (level == null || target == null || source == null) {
			return false;
		}
		if (!AurolithGameRules.allowJjcMobFriendlyFire(level)) {
			return false;
		}
		if (target == source) {
			return false;
		}
		if (target instanceof Player && source instanceof Player) {
			return false;
		}

		// Example: values 3.0 and 3.0 bypass, while 0.0 and 0.0 or 3.0 and 4.0 do not. The same
		// entity on both sides, or two players, is rejected before this.
		double targetFriendNum = target.getPersistentData().m_128459_("friend_num");
		double sourceFriendNum = source.getPersistentData().m_128459_("friend_num");
		return targetFriendNum != 0.0D && targetFriendNum == sourceFriendNum;
	}

	/**
	 * INACTIVE holds null entities, which is what makes active() return false.
	 */
	private record FriendNumBypassState(Entity target, Entity source, double targetFriendNum, double sourceFriendNum) {
		private static final FriendNumBypassState INACTIVE = new FriendNumBypassState(null, null, 0.0D, 0.0D);

		private boolean active() {
			return target != null && source != null;
		}
	}
}
