/*
 * Drives a player's space animation from server ticks while self anti-gravity is active, keeping a
 * phase and an optional end time in the player's persistent data. Each end-phase player tick
 * compares the stored phase with the pose implied by sneaking and sprinting, and sends a new
 * animation name only when the phase changes. Start, reverse and out phases last TRANSIENT_TICKS
 * before the next phase is chosen, while idle, sprint and sneak loops hold until the pose or the
 * activity changes. Logout, clone and death reset to no phase, and the rock-pull service reads
 * isControllingPlayerAnimation to yield to this one.
 */
package com.talvotra.jujutsuaurolith.kaori;

import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KaoriSpaceAnimationService {
	static final String PHASE_SPACE = "aurolithKaiSpacePhase";
	static final String PHASE_SPACE_UNTIL = "aurolithKaiSpacePhaseUntil";
	static final int P_NONE = 0, P_START = 1, P_IDLE = 2, P_SPRINT = 3,
			P_SPRINT_REV = 4, P_SNEAK = 5, P_SNEAK_REV = 6, P_OUT = 7;
	/**
	 * TRANSIENT_TICKS counts game time: a start at 200 stores 205 and ends on the tick at 205.
	 */
	private static final int POSE_IDLE = 0, POSE_SPRINT = 1, POSE_SNEAK = 2, TRANSIENT_TICKS = 5;
	private static final String SPACE_START = "space_start", SPACE_IDLE = "space_idle_loop";
	private static final String SPACE_SPRINT = "space_sprint", SPACE_SPRINT_REV = "space_sprint_rev";
	private static final String SPACE_SNEAK = "space_sneak", SPACE_SNEAK_REV = "space_sneak_rev";
	private static final String SPACE_OUT = "space_out", EMPTY = "empty";

	private KaoriSpaceAnimationService() {}

	@SubscribeEvent
	public static void onPlayerTick(final TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		if (!(event.player instanceof ServerPlayer player) || player.m_9236_().m_5776_())
			return;
		tick(player);
	}

	private static void tick(final ServerPlayer player) {
		long now = player.m_9236_().m_46467_();
		boolean active = KaoriSkillService.isSelfAntiGravityActive(player);
		boolean sneaking = player.m_6144_();
		// Sneaking wins over sprinting, so a sneaking sprinter gets the sneak pose.
		boolean sprinting = player.m_20142_() && !sneaking;
		int desired = desiredPose(sneaking, sprinting);
		int phase = getPhase(player);
		if (!active && phase == P_NONE)
			return;
		// Going inactive plays SPACE_OUT once, then after TRANSIENT_TICKS sends EMPTY and clears
		// the phase.
		if (!active) {
			if (phase != P_OUT) {
				setPhase(player, P_OUT, now + TRANSIENT_TICKS);
				send(player, SPACE_OUT);
			}
			if (now >= getUntil(player)) {
				setPhase(player, P_NONE, 0L);
				send(player, EMPTY);
			}
			return;
		}
		// Reactivating during the out phase restarts from SPACE_START instead of resuming a loop.
		if (phase == P_NONE || phase == P_OUT) {
			setPhase(player, P_START, now + TRANSIENT_TICKS);
			send(player, SPACE_START);
			return;
		}
		switch (phase) {
			case P_START -> {
				if (now >= getUntil(player))
					enterDesired(player, desired, now);
			}
			// Idle switches straight into sprint or sneak; only leaving sprint or sneak plays a
			// reverse clip.
			case P_IDLE -> {
				if (desired != POSE_IDLE)
					enterDesired(player, desired, now);
			}
			case P_SPRINT -> {
				if (desired != POSE_SPRINT) {
					setPhase(player, P_SPRINT_REV, now + TRANSIENT_TICKS);
					send(player, SPACE_SPRINT_REV);
				}
			}
			// After the reverse clip the pose is read again, so a resumed sprint goes back to
			// P_SPRINT.
			case P_SPRINT_REV -> {
				if (now >= getUntil(player))
					enterDesired(player, desired, now);
			}
			case P_SNEAK -> {
				if (desired != POSE_SNEAK) {
					setPhase(player, P_SNEAK_REV, now + TRANSIENT_TICKS);
					send(player, SPACE_SNEAK_REV);
				}
			}
			case P_SNEAK_REV -> {
				if (now >= getUntil(player))
					enterDesired(player, desired, now);
			}
			// P_NONE and P_OUT never reach this switch, as both are handled above.
			default -> {}
		}
	}

	private static int desiredPose(final boolean sneaking, final boolean sprinting) {
		if (sneaking)
			return POSE_SNEAK;
		if (sprinting)
			return POSE_SPRINT;
		return POSE_IDLE;
	}

	private static void enterDesired(final ServerPlayer player, final int desired, final long now) {
		switch (desired) {
			case POSE_SPRINT -> {
				setPhase(player, P_SPRINT, 0L);
				send(player, SPACE_SPRINT);
			}
			case POSE_SNEAK -> {
				setPhase(player, P_SNEAK, 0L);
				send(player, SPACE_SNEAK);
			}
			default -> {
				setPhase(player, P_IDLE, 0L);
				send(player, SPACE_IDLE);
			}
		}
	}

	private static int getPhase(final ServerPlayer player) {
		return player.getPersistentData().m_128451_(PHASE_SPACE);
	}

	private static long getUntil(final ServerPlayer player) {
		return player.getPersistentData().m_128454_(PHASE_SPACE_UNTIL);
	}

	private static void setPhase(final ServerPlayer player, final int phase, final long until) {
		player.getPersistentData().m_128405_(PHASE_SPACE, phase);
		// Loop phases pass 0, so their stored end time is removed.
		if (phase == P_NONE || until <= 0L)
			player.getPersistentData().m_128473_(PHASE_SPACE_UNTIL);
		else
			player.getPersistentData().m_128356_(PHASE_SPACE_UNTIL, until);
	}

	private static void send(final ServerPlayer player, final String name) {
		AurolithNetwork.syncKaoriSpaceAnimation(player, name);
	}

	@SubscribeEvent
	public static void onPlayerLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clearAndEmpty(player);
	}

	@SubscribeEvent
	public static void onPlayerClone(final PlayerEvent.Clone event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clearAndEmpty(player);
	}

	@SubscribeEvent
	public static void onLivingDeath(final LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clearAndEmpty(player);
	}

	private static void clearAndEmpty(final ServerPlayer player) {
		setPhase(player, P_NONE, 0L);
		send(player, EMPTY);
	}

	/**
	 * True in every phase but P_NONE, including the out phase, so other animations wait until
	 * EMPTY has been sent.
	 */
	public static boolean isControllingPlayerAnimation(final ServerPlayer player) {
		return player != null && getPhase(player) != P_NONE;
	}
}
