/*
 * Runs server-side guard, stun and guard-break body animations for each player as small phase
 * machines kept in the player's persistent data. The request and on* entry points start a phase
 * and send its enter animation. tick picks one owner per call, in the order amber burnout,
 * guard-break stun, generic stun, then guard, advances that phase, and resets the rest. Each phase
 * key holds IDLE, ENTER, HOLD or EXIT, with an optional deadline key. sendAnimation skips a name
 * equal to the stored current animation, while forceAnimation always resends. Death, logout and
 * clone reset every key.
 */
package com.talvotra.jujutsuaurolith.guard;

import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;

import net.mcreator.jujutsucraft.JujutsucraftMod;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.SetupAnimationsProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GuardAnimationService {
	/**
	 * Each *_PHASE key stores one PHASE_* int and its *_UNTIL key a tick deadline, both in the
	 * player's persistent data.
	 */
	private static final String GUARD_PHASE_KEY = "aurolithGuardAnimPhase";
	private static final String GUARD_PHASE_UNTIL_KEY = "aurolithGuardAnimPhaseUntil";
	private static final String STUN_PHASE_KEY = "aurolithStunAnimPhase";
	private static final String STUN_PHASE_UNTIL_KEY = "aurolithStunAnimPhaseUntil";
	private static final String BREAK_PHASE_KEY = "aurolithGuardBreakAnimPhase";
	private static final String BREAK_PHASE_UNTIL_KEY = "aurolithGuardBreakAnimPhaseUntil";
	/**
	 * Name of the last animation sent; sendAnimation compares against it, so removing it lets the
	 * next send of the same name go out again.
	 */
	private static final String CURRENT_ANIMATION_KEY = "aurolithCurrentAnimation";
	/**
	 * Tick before which a STUN effect counts as a guard-break stun rather than a generic one.
	 */
	private static final String GUARD_BREAK_VISUAL_UNTIL_KEY = "aurolithGuardBreakVisualUntil";
	private static final int PHASE_IDLE = 0;
	private static final int PHASE_ENTER = 1;
	private static final int PHASE_HOLD = 2;
	private static final int PHASE_EXIT = 3;
	/**
	 * Phase lengths in ticks; a phase moves on at the first tick where now reaches its deadline.
	 */
	private static final int GUARD_ENTER_TICKS = 4;
	private static final int GUARD_EXIT_TICKS = 4;
	private static final int STUN_ENTER_TICKS = 2;
	private static final int GUARD_BREAK_ENTER_TICKS = 4;
	private static final String GUARD_ENTER_ANIMATION = "guard_enter";
	private static final String GUARD_HOLD_ANIMATION = "guard_hold";
	private static final String GUARD_EXIT_ANIMATION = "guard_exit";
	private static final String STUN_ENTER_ANIMATION = "stun_enter";
	private static final String STUN_HOLD_ANIMATION = "stun_hold";
	private static final String GUARD_BREAK_ENTER_ANIMATION = "guard_break_enter";
	private static final String GUARD_BREAK_HOLD_ANIMATION = "guard_break_hold";
	private static final String EMPTY_ANIMATION = "empty";

	private GuardAnimationService() {
	}

	/**
	 * Ignored while any stun applies. A repeat request during ENTER or HOLD returns, so a held
	 * press never restarts the enter animation. From IDLE or EXIT it enters ENTER, e.g. now 100
	 * gives deadline 104.
	 */
	public static void requestGuardStart(ServerPlayer player) {
		if (player == null || !player.m_6084_()) {
			return;
		}
		long now = player.m_9236_().m_46467_();
		if (isGuardBreakStunned(player, now) || StunStateUtil.hasAnyStun(player)) {
			return;
		}
		// With sendEmpty false no empty packet is sent, but a stun or break phase that was active
		// still drops the stored animation name, so the guard packet below is not deduplicated
		// away.
		clearStunState(player, false);
		clearBreakState(player, false, false);
		int phase = getPhase(player, GUARD_PHASE_KEY);
		if (phase == PHASE_ENTER || phase == PHASE_HOLD) {
			return;
		}
		setPhase(player, GUARD_PHASE_KEY, GUARD_PHASE_UNTIL_KEY, PHASE_ENTER, now + GUARD_ENTER_TICKS);
		sendAnimation(player, GUARD_ENTER_ANIMATION);
	}

	/**
	 * Guard is cancelled without an exit animation; a stun phase that is already running is left
	 * untouched rather than restarted.
	 */
	public static void requestGenericStunStart(ServerPlayer player) {
		if (player == null || !player.m_6084_()) {
			return;
		}
		long now = player.m_9236_().m_46467_();
		if (isGuardBreakStunned(player, now)) {
			return;
		}
		clearGuardState(player, false);
		if (getPhase(player, STUN_PHASE_KEY) != PHASE_IDLE) {
			return;
		}
		setPhase(player, STUN_PHASE_KEY, STUN_PHASE_UNTIL_KEY, PHASE_ENTER, now + STUN_ENTER_TICKS);
		sendAnimation(player, STUN_ENTER_ANIMATION);
	}

	/**
	 * The visual window lasts at least one tick, e.g. stunTicks 0 at now 200 gives 201. Unlike the
	 * request methods this runs for any non-null player.
	 */
	public static void onGuardBreakStarted(ServerPlayer player, int stunTicks) {
		if (player == null) {
			return;
		}
		long now = player.m_9236_().m_46467_();
		clearGuardState(player, false);
		clearStunState(player, false);
		player.getPersistentData().m_128356_(GUARD_BREAK_VISUAL_UNTIL_KEY, now + Math.max(stunTicks, 1));
		setPhase(player, BREAK_PHASE_KEY, BREAK_PHASE_UNTIL_KEY, PHASE_ENTER, now + Math.max(GUARD_BREAK_ENTER_TICKS, 1));
		sendAnimation(player, GUARD_BREAK_ENTER_ANIMATION);
	}

	/**
	 * Burnout skips ENTER and goes straight to HOLD with a forced hold packet; a non-positive
	 * duration does nothing.
	 */
	public static void onAmberBurnoutStarted(ServerPlayer player, int burnoutTicks) {
		if (player == null || burnoutTicks <= 0) {
			return;
		}
		long now = player.m_9236_().m_46467_();
		clearGuardState(player, false);
		clearStunState(player, false);
		player.getPersistentData().m_128356_(GUARD_BREAK_VISUAL_UNTIL_KEY, now + burnoutTicks);
		setPhase(player, BREAK_PHASE_KEY, BREAK_PHASE_UNTIL_KEY, PHASE_HOLD, 0L);
		forceAnimation(player, GUARD_BREAK_HOLD_ANIMATION);
	}

	public static void tick(ServerPlayer player) {
		if (player == null || !player.m_6084_()) {
			return;
		}

		long now = player.m_9236_().m_46467_();
		boolean amberBurnout = player.m_21023_(AurolithMobEffects.AMBER_BURNOUT.get());
		boolean breakStunned = isGuardBreakStunned(player, now);
		// A STUN effect inside the break window goes down the break path only, never both.
		boolean genericStunned = StunStateUtil.hasAnyStun(player) && !breakStunned;
		// Guarding also needs the hotkey held, and while stunned it stays false.
		boolean guarding = GuardHotkeyService.isHeld(player) && !breakStunned && !genericStunned;
		if (amberBurnout) {
			clearGuardState(player, false);
			clearStunState(player, false);
			clearBreakState(player, false, false);
			tickBurnout(player, now);
			return;
		}

		if (breakStunned) {
			clearGuardState(player, false);
			clearStunState(player, false);
			tickBreak(player, now);
			return;
		} else {
			// Outside the break window any leftover break phase is reset every tick, without an
			// empty packet.
			clearBreakState(player, false, false);
		}

		if (genericStunned) {
			clearGuardState(player, false);
			tickStun(player, now);
			return;
		}

		clearStunState(player, false);

		// tickGuard never starts guarding from IDLE; only requestGuardStart moves guard to ENTER.
		if (guarding) {
			tickGuard(player, now);
			return;
		}

		// Leaving guard from ENTER or HOLD starts EXIT and sends guard_exit; ensureEmpty then
		// sends nothing until EXIT expires and a later call here sets IDLE.
		clearGuardState(player, true);
		ensureEmpty(player);
	}

	/**
	 * Logout and clone reset state silently; only death sends the empty animation.
	 */
	@SubscribeEvent
	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			clearAll(player, false);
		}
	}

	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			clearAll(player, false);
		}
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			clearAll(player, true);
		}
	}

	/**
	 * Example: entered at tick 100, at tick 104 the phase becomes HOLD. HOLD resends the hold
	 * animation every tick through forceAnimation. An EXIT reached while the key is held again
	 * finishes at its deadline.
	 */
	private static void tickGuard(ServerPlayer player, long now) {
		int phase = getPhase(player, GUARD_PHASE_KEY);
		if (phase == PHASE_ENTER && now >= player.getPersistentData().m_128454_(GUARD_PHASE_UNTIL_KEY)) {
			setPhase(player, GUARD_PHASE_KEY, GUARD_PHASE_UNTIL_KEY, PHASE_HOLD, 0L);
			forceAnimation(player, GUARD_HOLD_ANIMATION);
			return;
		}

		if (phase == PHASE_HOLD) {
			forceAnimation(player, GUARD_HOLD_ANIMATION);
			return;
		}

		if (phase == PHASE_EXIT && now >= player.getPersistentData().m_128454_(GUARD_PHASE_UNTIL_KEY)) {
			setPhase(player, GUARD_PHASE_KEY, GUARD_PHASE_UNTIL_KEY, PHASE_IDLE, 0L);
			ensureEmpty(player);
		}
	}

	/**
	 * The stun hold uses sendAnimation, so it goes out once; a stun phase has no EXIT and stays in
	 * HOLD until cleared.
	 */
	private static void tickStun(ServerPlayer player, long now) {
		int phase = getPhase(player, STUN_PHASE_KEY);
		if (phase == PHASE_IDLE) {
			return;
		}
		if (phase == PHASE_ENTER && now >= player.getPersistentData().m_128454_(STUN_PHASE_UNTIL_KEY)) {
			setPhase(player, STUN_PHASE_KEY, STUN_PHASE_UNTIL_KEY, PHASE_HOLD, 0L);
			sendAnimation(player, STUN_HOLD_ANIMATION);
		}
	}

	/**
	 * The break hold is forced every tick, like the guard hold.
	 */
	private static void tickBreak(ServerPlayer player, long now) {
		int phase = getPhase(player, BREAK_PHASE_KEY);
		if (phase == PHASE_IDLE) {
			return;
		}
		if (phase == PHASE_ENTER && now >= player.getPersistentData().m_128454_(BREAK_PHASE_UNTIL_KEY)) {
			setPhase(player, BREAK_PHASE_KEY, BREAK_PHASE_UNTIL_KEY, PHASE_HOLD, 0L);
			forceAnimation(player, GUARD_BREAK_HOLD_ANIMATION);
			return;
		}
		if (phase == PHASE_HOLD) {
			forceAnimation(player, GUARD_BREAK_HOLD_ANIMATION);
		}
	}

	/**
	 * A burnout seen while the break phase is IDLE still shows the hold at once. The hold is
	 * forced on every tick whatever the phase.
	 */
	private static void tickBurnout(ServerPlayer player, long now) {
		int phase = getPhase(player, BREAK_PHASE_KEY);
		if (phase == PHASE_IDLE) {
			setPhase(player, BREAK_PHASE_KEY, BREAK_PHASE_UNTIL_KEY, PHASE_HOLD, 0L);
			forceAnimation(player, GUARD_BREAK_HOLD_ANIMATION);
			return;
		}
		if (phase == PHASE_ENTER && now >= player.getPersistentData().m_128454_(BREAK_PHASE_UNTIL_KEY)) {
			setPhase(player, BREAK_PHASE_KEY, BREAK_PHASE_UNTIL_KEY, PHASE_HOLD, 0L);
		}
		forceAnimation(player, GUARD_BREAK_HOLD_ANIMATION);
	}

	/**
	 * Unlike clearStunForExpiry, this also removes the break visual window, so a STUN effect that
	 * outlives it counts as a generic stun.
	 */
	private static void clearAll(ServerPlayer player, boolean sendEmpty) {
		clearGuardState(player, false);
		clearStunState(player, false);
		clearBreakState(player, false, true);
		player.getPersistentData().m_128473_(GUARD_BREAK_VISUAL_UNTIL_KEY);
		player.getPersistentData().m_128473_(CURRENT_ANIMATION_KEY);
		if (sendEmpty) {
			sendAnimation(player, EMPTY_ANIMATION);
		}
	}

	private static void clearGuardState(ServerPlayer player, boolean sendEmpty) {
		int phase = getPhase(player, GUARD_PHASE_KEY);
		// The exit animation plays only if guard was entering or holding and no stun or break
		// phase owns the animation. A running exit is kept until its deadline passes. Otherwise
		// the phase drops straight to IDLE with no packet.
		if (sendEmpty && phase == PHASE_EXIT
				&& player.m_9236_().m_46467_() < player.getPersistentData().m_128454_(GUARD_PHASE_UNTIL_KEY)) {
			return;
		}
		if (sendEmpty && phase != PHASE_IDLE && phase != PHASE_EXIT
				&& getPhase(player, STUN_PHASE_KEY) == PHASE_IDLE
				&& getPhase(player, BREAK_PHASE_KEY) == PHASE_IDLE) {
			long now = player.m_9236_().m_46467_();
			setPhase(player, GUARD_PHASE_KEY, GUARD_PHASE_UNTIL_KEY, PHASE_EXIT, now + GUARD_EXIT_TICKS);
			sendAnimation(player, GUARD_EXIT_ANIMATION);
			return;
		}
		setPhase(player, GUARD_PHASE_KEY, GUARD_PHASE_UNTIL_KEY, PHASE_IDLE, 0L);
	}

	/**
	 * Passing true sends empty only if no other phase is still active.
	 */
	private static void clearStunState(ServerPlayer player, boolean sendEmpty) {
		boolean wasActive = getPhase(player, STUN_PHASE_KEY) != PHASE_IDLE;
		setPhase(player, STUN_PHASE_KEY, STUN_PHASE_UNTIL_KEY, PHASE_IDLE, 0L);
		if (sendEmpty) {
			ensureEmpty(player);
		} else if (wasActive) {
			player.getPersistentData().m_128473_(CURRENT_ANIMATION_KEY);
		}
	}

	/**
	 * Resets all three phases and the stored name without sending any packet and without touching
	 * the break visual window.
	 */
	public static void clearStunForExpiry(ServerPlayer player) {
		setPhase(player, STUN_PHASE_KEY, STUN_PHASE_UNTIL_KEY, PHASE_IDLE, 0L);
		setPhase(player, BREAK_PHASE_KEY, BREAK_PHASE_UNTIL_KEY, PHASE_IDLE, 0L);
		setPhase(player, GUARD_PHASE_KEY, GUARD_PHASE_UNTIL_KEY, PHASE_IDLE, 0L);
		player.getPersistentData().m_128473_(CURRENT_ANIMATION_KEY);
	}

	/**
	 * Removing the stored name only when the phase was active keeps an unrelated current animation
	 * deduplicated.
	 */
	private static void clearBreakState(ServerPlayer player, boolean sendEmpty, boolean clearVisualWindow) {
		boolean wasActive = getPhase(player, BREAK_PHASE_KEY) != PHASE_IDLE;
		setPhase(player, BREAK_PHASE_KEY, BREAK_PHASE_UNTIL_KEY, PHASE_IDLE, 0L);
		if (clearVisualWindow) {
			player.getPersistentData().m_128473_(GUARD_BREAK_VISUAL_UNTIL_KEY);
		}
		if (sendEmpty) {
			ensureEmpty(player);
		} else if (wasActive) {
			player.getPersistentData().m_128473_(CURRENT_ANIMATION_KEY);
		}
	}

	private static int getPhase(ServerPlayer player, String key) {
		return player.getPersistentData().m_128451_(key);
	}

	/**
	 * IDLE or a non-positive deadline removes the until key, so HOLD phases, set with 0, have no
	 * deadline.
	 */
	private static void setPhase(ServerPlayer player, String phaseKey, String untilKey, int phase, long until) {
		player.getPersistentData().m_128405_(phaseKey, phase);
		if (phase == PHASE_IDLE || until <= 0L) {
			player.getPersistentData().m_128473_(untilKey);
		} else {
			player.getPersistentData().m_128356_(untilKey, until);
		}
	}

	/**
	 * Blank names are dropped. The name is stored before sending, and the same message goes to the
	 * player and to every client tracking them.
	 */
	private static void sendAnimation(ServerPlayer player, String animationName) {
		if (animationName == null || animationName.isBlank()) {
			return;
		}
		String currentAnimation = player.getPersistentData().m_128461_(CURRENT_ANIMATION_KEY);
		if (animationName.equals(currentAnimation)) {
			return;
		}

		player.getPersistentData().m_128359_(CURRENT_ANIMATION_KEY, animationName);
		SetupAnimationsProcedure.JujutsucraftModAnimationMessage message =
				new SetupAnimationsProcedure.JujutsucraftModAnimationMessage(animationName, player.m_19879_(), true);
		JujutsucraftMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), message);
		JujutsucraftMod.PACKET_HANDLER.send(PacketDistributor.TRACKING_ENTITY.with(() -> player), message);
	}

	/**
	 * Same as sendAnimation but with no duplicate check, so it sends on every call.
	 */
	private static void forceAnimation(ServerPlayer player, String animationName) {
		if (animationName == null || animationName.isBlank()) {
			return;
		}

		player.getPersistentData().m_128359_(CURRENT_ANIMATION_KEY, animationName);
		SetupAnimationsProcedure.JujutsucraftModAnimationMessage message =
				new SetupAnimationsProcedure.JujutsucraftModAnimationMessage(animationName, player.m_19879_(), true);
		JujutsucraftMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), message);
		JujutsucraftMod.PACKET_HANDLER.send(PacketDistributor.TRACKING_ENTITY.with(() -> player), message);
	}

	/**
	 * Needs both the STUN effect and an open visual window; either alone is not a guard-break
	 * stun.
	 */
	private static boolean isGuardBreakStunned(ServerPlayer player, long now) {
		return player.m_21023_(JujutsucraftModMobEffects.STUN.get())
				&& player.getPersistentData().m_128454_(GUARD_BREAK_VISUAL_UNTIL_KEY) > now;
	}

	/**
	 * Sends empty only when no phase owns the animation, so an EXIT in progress is not cut off.
	 */
	private static void ensureEmpty(ServerPlayer player) {
		if (getPhase(player, GUARD_PHASE_KEY) == PHASE_IDLE
				&& getPhase(player, STUN_PHASE_KEY) == PHASE_IDLE
				&& getPhase(player, BREAK_PHASE_KEY) == PHASE_IDLE) {
			sendAnimation(player, EMPTY_ANIMATION);
		}
	}

	/**
	 * Also true during a guard EXIT, because any non-IDLE phase counts.
	 */
	public static boolean isControllingPlayerAnimation(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		return getPhase(player, GUARD_PHASE_KEY) != PHASE_IDLE
				|| getPhase(player, STUN_PHASE_KEY) != PHASE_IDLE
				|| getPhase(player, BREAK_PHASE_KEY) != PHASE_IDLE;
	}
}
