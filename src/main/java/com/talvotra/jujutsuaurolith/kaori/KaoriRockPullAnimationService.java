/*
 * Drives a player's rock-pull animation from server ticks, keeping a phase and an optional end
 * time in the player's persistent data. Each end-phase player tick first fires any deferred
 * release that has come due, then moves the phase between none, charge and get depending on
 * whether skill 4112 is selected. onRockCastReleased and onCastResolved push the phase from
 * outside. Animation names go out on the same call the space animation uses and are held back
 * while self anti-gravity, the space animation or the guard animation controls the player. Logout,
 * clone and death reset everything.
 */
package com.talvotra.jujutsuaurolith.kaori;

import com.talvotra.jujutsuaurolith.bifrost.BifrostRouter;
import com.talvotra.jujutsuaurolith.guard.GuardAnimationService;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KaoriRockPullAnimationService {
	static final String PHASE_ROCK = "aurolithKaiRockPhase";
	static final String PHASE_ROCK_UNTIL = "aurolithKaiRockPhaseUntil";
	/**
	 * Phase values stored under PHASE_ROCK; a player with no stored phase reads as 0, which is
	 * R_NONE.
	 */
	static final int R_NONE = 0, R_CHARGE = 1, R_GET = 2;
	private static final String ROCK_CHARGE = "rock_charge", ROCK_GET = "rock_get", EMPTY = "empty";

	private KaoriRockPullAnimationService() {}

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
		CompoundTag data = player.getPersistentData();
		int phase = getPhase(player);
		// A deferred release fires once its game time is reached, only if skill 4112 is still selected.
		if (data.m_128441_("aurolith:agp_deferred_release")) {
			long due = data.m_128454_("aurolith:agp_deferred_release");
			if (now >= due) {
				data.m_128473_("aurolith:agp_deferred_release");
				if (data.m_128459_("skill") == 4112.0D)
					BifrostRouter.routeRelease(player);
				// Returns even when the skill was changed, so phase handling waits until the next
				// tick.
				return;
			}
		}

		boolean active = data.m_128459_("skill") == 4112.0D;
		// Deselecting the skill drops a pending charge, while R_GET is left to run out its short
		// timer below.
		if (!active && phase == R_CHARGE) {
			setPhase(player, R_NONE, 0L);
			if (canSend(player))
				send(player, EMPTY);
			phase = R_NONE;
		}
		if (!active && phase != R_GET)
			return;

		// R_CHARGE has no case here: it holds until onCastResolved or skill deselection ends it.
		switch (phase) {
			case R_NONE -> {
				// Charge starts only when the rock variant flag is set and no other animation is
				// in control.
				if (active && canSend(player) && data.m_128471_("aurolith:agp_rock_variant")) {
					setPhase(player, R_CHARGE, 0L);
					send(player, ROCK_CHARGE);
				}
			}
			case R_GET -> {
				if (now >= getUntil(player)) {
					setPhase(player, R_NONE, 0L);
					if (canSend(player))
						send(player, EMPTY);
				}
			}
		}
	}

	/**
	 * When this is false the phase still advances; only the client animation is skipped.
	 */
	private static boolean canSend(final ServerPlayer player) {
		return !KaoriSkillService.isSelfAntiGravityActive(player)
				&& !KaoriSpaceAnimationService.isControllingPlayerAnimation(player)
				&& !GuardAnimationService.isControllingPlayerAnimation(player);
	}

	public static void onRockCastReleased(final ServerPlayer player) {
		// R_GET lasts four game ticks: a release at game time 1000 stores 1004, and the tick at
		// 1004 returns to R_NONE.
		setPhase(player, R_GET, player.m_9236_().m_46467_() + 4L);
		if (canSend(player))
			send(player, ROCK_GET);
	}

	public static void onCastResolved(final ServerPlayer player) {
		if (getPhase(player) != R_CHARGE)
			return;
		setPhase(player, R_NONE, 0L);
		if (canSend(player))
			send(player, EMPTY);
	}

	private static int getPhase(final ServerPlayer player) {
		return player.getPersistentData().m_128451_(PHASE_ROCK);
	}

	private static long getUntil(final ServerPlayer player) {
		return player.getPersistentData().m_128454_(PHASE_ROCK_UNTIL);
	}

	private static void setPhase(final ServerPlayer player, final int phase, final long until) {
		player.getPersistentData().m_128405_(PHASE_ROCK, phase);
		// R_NONE or a non-positive time removes the stored end time, which then reads as 0.
		if (phase == R_NONE || until <= 0L)
			player.getPersistentData().m_128473_(PHASE_ROCK_UNTIL);
		else
			player.getPersistentData().m_128356_(PHASE_ROCK_UNTIL, until);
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
		setPhase(player, R_NONE, 0L);
		player.getPersistentData().m_128473_("aurolith:agp_deferred_release");
		// EMPTY is sent without the canSend check, and any deferred release is dropped so it
		// cannot fire later.
		send(player, EMPTY);
	}
}
