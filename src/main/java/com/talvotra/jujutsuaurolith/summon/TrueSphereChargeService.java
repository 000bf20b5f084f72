package com.talvotra.jujutsuaurolith.summon;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.cycler.CyclerCustomizationService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueTrueSphereProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 20-tick charge for the Cycler True Sphere technique.
 *
 * Shows a shrinking box bar and broken-glass particles while charging.
 * Movement is frozen for the full duration. On completion the summon cost is
 * spent, the technique fires and a cooldown is recorded.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite")
public final class TrueSphereChargeService {
	private static final String CHARGE_ACTIVE_KEY = "jujutsucraft_aurelionite:ts_charging";
	private static final String CHARGE_TIMER_KEY = "jujutsucraft_aurelionite:ts_charge_timer";
	private static final String LAST_SOUND_TICK_KEY = "jujutsucraft_aurelionite:ts_last_sound";

	static final int CHARGE_TICKS = 20;
	public static final int TRUE_SPHERE_FULL_COOLDOWN_TICKS = 250;
	public static final int TRUE_SPHERE_CANCEL_COOLDOWN_TICKS = 125;

	private TrueSphereChargeService() {}

	/** Begin the charge. No-op if already charging. */
	public static void startCharge(ServerPlayer player) {
		if (player.getPersistentData().m_128471_(CHARGE_ACTIVE_KEY))
			return;
		player.getPersistentData().m_128379_(CHARGE_ACTIVE_KEY, true);
		// The timer restarts at 0 on every new charge.
		player.getPersistentData().m_128405_(CHARGE_TIMER_KEY, 0);
		// Charge-start sound (replay only if >5 ticks since last)
		int lastSound = player.getPersistentData().m_128451_(LAST_SOUND_TICK_KEY);
		// An unset key reads 0, so a start while the player's f_19797_ is 5 or less plays no
		// sound.
		if (player.f_19797_ - lastSound > 5) {
			player.getPersistentData().m_128405_(LAST_SOUND_TICK_KEY, player.f_19797_);
			player.m_9236_().m_5594_(null, player.m_20183_(),
					SoundEvents.f_144054_, SoundSource.PLAYERS, 0.8f, 1.5f);
		}
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player)
			tickCharging(player);
	}

	/**
	 * Server-tick driver: increments the timer, freezes movement, draws the bar
	 * and particles, and fires the technique on completion. Cancels if the
	 * player dies, goes invalid, gets stunned or releases the key mid-charge.
	 */
	public static void tickCharging(ServerPlayer player) {
		if (!player.getPersistentData().m_128471_(CHARGE_ACTIVE_KEY))
			return;

		// Cancel checks run before the timer is read, so a cancelled tick neither draws nor
		// advances.
		if (shouldCancel(player)) {
			cancelCharge(player);
			return;
		}

		// Cancel if player stops holding/pressing the technique key mid-charge.
		if (!player.getPersistentData().m_128471_("PRESS_Z")) {
			cancelCharge(player);
			return;
		}

		// The bar and particles use the value before the increment, so they see 0 to 19.
		int timer = player.getPersistentData().m_128451_(CHARGE_TIMER_KEY);

		// Freeze movement for the entire charge.
		holdPlayerStill(player);

		showChargeBar(player, timer);
		spawnChargeParticles(player, timer);

		timer++;
		player.getPersistentData().m_128405_(CHARGE_TIMER_KEY, timer);

		// Completes on the 20th tick call, when the timer goes from 19 to 20.
		if (timer >= CHARGE_TICKS) {
			completeCharge(player);
		}
	}

	private static boolean shouldCancel(ServerPlayer player) {
		return !player.m_6084_() || player.m_213877_()
				|| player.m_21023_(JujutsucraftModMobEffects.STUN.get());
	}

	private static void completeCharge(ServerPlayer player) {
		// A charge the player can't pay for ends as a cancel, with the shorter cooldown.
		if (!trySpendTrueSphereSummonCost(player)) {
			cancelCharge(player);
			return;
		}

		// Charge state is cleared before the technique runs, so isCharging is already false during
		// it.
		clearCharge(player);

		// Impact sound.
		if (player.m_9236_() instanceof ServerLevel svl) {
			svl.m_5594_(null, player.m_20183_(),
					SoundEvents.f_276532_, SoundSource.PLAYERS, 1.0f, 0.8f);
		}

		TechniqueTrueSphereProcedure.execute(player.m_9236_(), player);
		TechniqueCooldownService.recordImmediateNativeMoveCooldown(
				player, 39, 15, TRUE_SPHERE_FULL_COOLDOWN_TICKS);
		syncOwnershipDisplay(player);
	}

	public static boolean trySpendTrueSphereSummonCost(ServerPlayer player) {
		// Missing capability fails the spend. Players passing m_7500_ pay nothing.
		var capability = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(null);
		if (capability == null)
			return false;
		if (player.m_7500_())
			return true;

		// The cost falls back from used_technique_cost to the selected technique cost; if both are
		// zero or less the spend is free.
		double cost = player.getPersistentData().m_128459_("used_technique_cost");
		if (cost <= 0.0)
			cost = capability.PlayerSelectCurseTechniqueCost;
		if (cost <= 0.0)
			return true;
		// Power is never taken below zero; too little power fails without deducting.
		if (capability.PlayerCursePower < cost)
			return false;

		capability.PlayerCursePower -= cost;
		capability.syncPlayerVariables(player);
		return true;
	}

	static void clearCharge(ServerPlayer player) {
		player.getPersistentData().m_128473_(CHARGE_ACTIVE_KEY);
		player.getPersistentData().m_128473_(CHARGE_TIMER_KEY);
		// Clear any leftover bar text
		player.m_5661_(Component.m_237113_(""), true);
	}

	/** Cancel the charge, record the shorter cooldown and reset the technique state. */
	public static void cancelCharge(ServerPlayer player) {
		TechniqueCooldownService.recordImmediateNativeMoveCooldown(
				player, 39, 15, TRUE_SPHERE_CANCEL_COOLDOWN_TICKS);
		clearCharge(player);
		// Cancelling also resets skill to 0 and removes the CURSED_TECHNIQUE effect.
		player.getPersistentData().m_128347_("skill", 0.0);
		player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
		ResetCounterProcedure.execute(player);
		syncOwnershipDisplay(player);
	}

	public static void syncOwnershipDisplay(ServerPlayer player) {
		if (player == null)
			return;
		CyclerCustomizationService.syncToPlayer(player, false);
	}

	public static boolean isCharging(ServerPlayer player) {
		return player.getPersistentData().m_128471_(CHARGE_ACTIVE_KEY);
	}

	// ── Helpers ──────────────────────────────────────────────────

	private static void holdPlayerStill(ServerPlayer player) {
		// Heavy slowness freezes the player.
		player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 9, false, false, false));
		// Both effects last 5 ticks and are reapplied every tick, so they lapse shortly after the
		// charge ends.
		player.m_7292_(new MobEffectInstance(
				JujutsucraftModMobEffects.ATTACKING.get(), 5, 9, false, false));
		// Drop horizontal and upward velocity.
		Vec3 mot = player.m_20184_();
		// Downward velocity is kept, so the player still falls.
		player.m_20334_(0, Math.min(mot.f_82480_, 0), 0);
	}

	/** Show a box bar whose squares on each side shrink as the charge progresses. */
	private static void showChargeBar(ServerPlayer player, int timer) {
		// Timer 0 gives round(5.0) = 5 squares per side, timer 18 gives round(0.5) = 1, timer 19
		// gives round(0.25) = 0.
		int squares = Math.max(0, Math.round((CHARGE_TICKS - timer) * 0.25f));
		String name = "True Sphere";
		for (int i = 0; i < squares; i++)
			name = "■" + name + "■";
		player.m_5661_(Component.m_237113_(name), true);
	}

	/** Spawn broken-glass particles scaled by charge progress. */
	private static void spawnChargeParticles(ServerPlayer player, int timer) {
		if (!(player.m_9236_() instanceof ServerLevel svl)) return;
		var particle = JujutsucraftModParticleTypes.PARTICLE_BROKEN_GLASS.get();
		Vec3 pos = player.m_20182_();
		// Timer is 0 to 19 here, so progress stays below 1: count runs 1 to 3 (timer 14 gives 1 +
		// (int) 2.1 = 3) and radius 0.5 to 1.45.
		float progress = Math.min(1.0f, timer / (float) CHARGE_TICKS);
		int count = 1 + (int) (progress * 3); // 1-4 particles per tick
		for (int i = 0; i < count; i++) {
			double angle = player.m_9236_().f_46441_.m_188500_() * Math.PI * 2;
			double radius = 0.5 + progress * 1.0; // wider scatter as charge builds
			double px = pos.f_82479_ + Math.cos(angle) * radius;
			double pz = pos.f_82481_ + Math.sin(angle) * radius;
			double py = pos.f_82480_ + 0.5 + player.m_9236_().f_46441_.m_188500_() * 1.5;
			// With count 0 the offsets act as motion; all zero, so the particle appears without
			// drifting.
			svl.m_8767_(particle, px, py, pz, 0, 0, 0, 0, 0.05);
		}
	}
}
