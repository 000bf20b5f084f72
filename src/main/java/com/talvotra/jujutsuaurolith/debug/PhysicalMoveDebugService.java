/*
 * Writes diagnostic log lines about physical moves, but only for players carrying a debug tag.
 * Each public entry point checks the tag and its own move filter, then logs a one-line snapshot of
 * position, velocity, persistent counters, effects and capability flags. Throttle state lives in
 * the player's persistent data. One part is a per-move tick counter that logSharedStart resets and
 * logManagedTick caps. The other is a per-game-tick count plus last signature, shared by the
 * native-combat and start-procedure hooks.
 */
package com.talvotra.jujutsuaurolith.debug;

import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

public final class PhysicalMoveDebugService {
	/**
	 * Players opt in by having this entity tag; without it every public method returns before
	 * logging.
	 */
	public static final String DEBUG_TAG = "aurolith_debug_physical_moves";
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Keys for the throttle state kept in the player's persistent data, so counts carry over
	 * between calls.
	 */
	private static final String DEBUG_TICK_COUNT_KEY = "jujutsucraft_kronos_pack:physical_move_debug_tick_count";
	private static final String DEBUG_PROC_TICK_KEY = "jujutsucraft_kronos_pack:physical_move_debug_proc_tick";
	private static final String DEBUG_PROC_COUNT_KEY = "jujutsucraft_kronos_pack:physical_move_debug_proc_count";
	private static final String DEBUG_PROC_SIGNATURE_KEY = "jujutsucraft_kronos_pack:physical_move_debug_proc_signature";
	/**
	 * With 30, managed ticks 0 through 29 are logged and later ones skipped until logSharedStart
	 * resets the counter.
	 */
	private static final int MAX_MANAGED_TICK_LOGS = 30;
	/**
	 * One cap shared by both procedure hooks within a single game tick.
	 */
	private static final int MAX_PROC_LOGS_PER_TICK = 8;

	private PhysicalMoveDebugService() {
	}

	public static void logSharedStart(Player player, String moveId, boolean physical, String source) {
		if (!isEnabled(player) || !physical)
			return;
		// Only server players get the counter reset; other players log the start but keep any old
		// count.
		if (player instanceof ServerPlayer serverPlayer)
			serverPlayer.getPersistentData().m_128405_(DEBUG_TICK_COUNT_KEY, 0);
		LOGGER.info("PHYS_MOVE_DEBUG start source={} move={} {}", source, moveId, snapshot(player));
	}

	public static void logManagedTick(ServerPlayer player, String moveId, boolean physical) {
		if (!isEnabled(player) || !physical)
			return;
		// A missing key reads as 0, so a count that was never reset still starts from 0. The value
		// logged is the zero-based index of this tick, because the increment comes after logging.
		int tickCount = player.getPersistentData().m_128451_(DEBUG_TICK_COUNT_KEY);
		if (tickCount >= MAX_MANAGED_TICK_LOGS)
			return;
		LOGGER.info("PHYS_MOVE_DEBUG managed_tick={} move={} {}", tickCount, moveId, snapshot(player));
		player.getPersistentData().m_128405_(DEBUG_TICK_COUNT_KEY, tickCount + 1);
	}

	public static void logNativeCombatTick(Entity entity, String phase) {
		if (!(entity instanceof Player player) || !isEnabled(player))
			return;
		// Only the three tracked skill values pass; nothing else about the move is checked here.
		double skill = player.getPersistentData().m_128459_("skill");
		if (!isTrackedSkill(skill))
			return;
		// The signature embeds the whole snapshot, so within a tick a repeat is logged again
		// whenever any tracked value has changed.
		String signature = "native_combat|" + phase + "|" + snapshot(player);
		if (!shouldLogProcedureEntry(player, signature))
			return;
		LOGGER.info("PHYS_MOVE_DEBUG native_combat phase={} {}", phase, snapshot(player));
	}

	public static void logStartProcedure(Entity entity, String phase) {
		if (!(entity instanceof Player player) || !isEnabled(player))
			return;
		// Unlike the native-combat hook, this also passes when the capability's PhysicalAttack
		// flag is set, even for untracked skills.
		if (!isPhysicalContext(player))
			return;
		String signature = "start_proc|" + phase + "|" + snapshot(player);
		if (!shouldLogProcedureEntry(player, signature))
			return;
		LOGGER.info("PHYS_MOVE_DEBUG start_proc phase={} {}", phase, snapshot(player));
	}

	public static void logClear(ServerPlayer player, String reason) {
		if (!isEnabled(player))
			return;
		LOGGER.info("PHYS_MOVE_DEBUG clear reason={} {}", reason, snapshot(player));
	}

	private static boolean isEnabled(Player player) {
		return player != null && player.m_19880_().contains(DEBUG_TAG);
	}

	private static boolean isTrackedSkill(double skill) {
		// Compares with a small tolerance because skill is a double; 4203.00005 matches, 4204 does
		// not.
		return Math.abs(skill - 4203.0D) < 0.0001D || Math.abs(skill - 4205.0D) < 0.0001D
				|| Math.abs(skill - 4206.0D) < 0.0001D;
	}

	private static boolean isPhysicalContext(Player player) {
		if (player == null)
			return false;
		// orElse(null) covers a player without the capability attached, which then falls back to
		// the skill check.
		JujutsucraftModVariables.PlayerVariables playerVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (playerVars != null && playerVars.PhysicalAttack)
			return true;
		return isTrackedSkill(player.getPersistentData().m_128459_("skill"));
	}

	private static boolean shouldLogProcedureEntry(Player player, String signature) {
		if (player == null || signature == null || signature.isBlank())
			return false;
		long gameTime = player.m_9236_().m_46467_();
		// The first call in a new game tick records that tick and clears the count and the last
		// signature, so the limits restart every tick.
		if (player.getPersistentData().m_128454_(DEBUG_PROC_TICK_KEY) != gameTime) {
			player.getPersistentData().m_128356_(DEBUG_PROC_TICK_KEY, gameTime);
			player.getPersistentData().m_128405_(DEBUG_PROC_COUNT_KEY, 0);
			player.getPersistentData().m_128473_(DEBUG_PROC_SIGNATURE_KEY);
		}
		// Only the latest signature is remembered. The calls A, A, B in one tick log A then B,
		// while A, B, A log all three.
		if (signature.equals(player.getPersistentData().m_128461_(DEBUG_PROC_SIGNATURE_KEY)))
			return false;
		int count = player.getPersistentData().m_128451_(DEBUG_PROC_COUNT_KEY);
		// Rejected calls change neither the count nor the signature. With a cap of 8, the ninth
		// distinct entry in a tick and any later ones are dropped.
		if (count >= MAX_PROC_LOGS_PER_TICK)
			return false;
		player.getPersistentData().m_128405_(DEBUG_PROC_COUNT_KEY, count + 1);
		player.getPersistentData().m_128359_(DEBUG_PROC_SIGNATURE_KEY, signature);
		return true;
	}

	/**
	 * Rebuilt on every call, so the procedure hooks build it twice. A missing effect shows as 0,
	 * and a missing capability shows as 0, false or an empty name.
	 */
	private static String snapshot(Player player) {
		MobEffectInstance cursedTechnique = player.m_21124_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
		MobEffectInstance combatCooldown = player.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
		JujutsucraftModVariables.PlayerVariables playerVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		return "side=" + (player.m_9236_().m_5776_() ? "client" : "server") + " local=" + player.m_7578_()
				+ " time=" + player.m_9236_().m_46467_()
				+ " pos=" + formatDecimal(player.m_20185_()) + "," + formatDecimal(player.m_20186_()) + "," + formatDecimal(player.m_20189_())
				+ " vel=" + formatDecimal(player.m_20184_().f_82479_) + "," + formatDecimal(player.m_20184_().f_82480_) + "," + formatDecimal(player.m_20184_().f_82481_)
				+ " skill=" + formatDecimal(player.getPersistentData().m_128459_("skill"))
				+ " press=" + player.getPersistentData().m_128471_("PRESS_Z")
				+ " cnt1=" + formatDecimal(player.getPersistentData().m_128459_("cnt1"))
				+ " cnt2=" + formatDecimal(player.getPersistentData().m_128459_("cnt2"))
				+ " cnt3=" + formatDecimal(player.getPersistentData().m_128459_("cnt3"))
				+ " cnt4=" + formatDecimal(player.getPersistentData().m_128459_("cnt4"))
				+ " cnt5=" + formatDecimal(player.getPersistentData().m_128459_("cnt5"))
				+ " cnt6=" + formatDecimal(player.getPersistentData().m_128459_("cnt6"))
				+ " cnt7=" + formatDecimal(player.getPersistentData().m_128459_("cnt7"))
				+ " cnt8=" + formatDecimal(player.getPersistentData().m_128459_("cnt8"))
				+ " cnt9=" + formatDecimal(player.getPersistentData().m_128459_("cnt9"))
				+ " cnt10=" + formatDecimal(player.getPersistentData().m_128459_("cnt10"))
				+ " cdTicks=" + formatDecimal(player.getPersistentData().m_128459_("COOLDOWN_TICKS"))
				+ " ct=" + duration(cursedTechnique)
				+ " combatCd=" + duration(combatCooldown)
				+ " creative=" + player.m_7500_()
				+ " select=" + formatDecimal(playerVars == null ? 0.0D : playerVars.PlayerSelectCurseTechnique)
				+ " physical=" + (playerVars != null && playerVars.PhysicalAttack)
				+ " passive=" + (playerVars != null && playerVars.PassiveTechnique)
				+ " noChange=" + (playerVars != null && playerVars.noChangeTechnique)
				+ " name=" + (playerVars == null ? "" : playerVars.PlayerSelectCurseTechniqueName);
	}

	private static String duration(MobEffectInstance effectInstance) {
		// Remaining duration in ticks, as reported by the effect instance.
		return effectInstance == null ? "0" : Integer.toString(effectInstance.m_19557_());
	}

	private static String formatDecimal(double value) {
		// Locale.ROOT keeps a dot as the decimal separator under any system locale; 3.14159
		// becomes 3.14.
		return String.format(Locale.ROOT, "%.2f", value);
	}
}
