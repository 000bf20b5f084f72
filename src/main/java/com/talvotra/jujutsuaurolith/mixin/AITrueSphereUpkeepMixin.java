/*
 * Charges the True Sphere owner curse power at the start of AITrueSphereProcedure.execute, on
 * server-side runs where the entity's f_19797_ is a multiple of the tuned drain interval. Only an
 * owner that is a ServerPlayer with m_7500_ false pays. A Yorozu owner under STUN, or a drain that
 * returns OUT_OF_CURSE_POWER, loses the sphere: a cooldown is recorded, m_146870_ is called on the
 * entity, and execute is cancelled. LAST_DRAIN_TICK_KEY is removed from the player whenever that
 * player stops paying.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;
import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.summon.TrueSphereChargeService;
import com.talvotra.jujutsuaurolith.util.CursePowerUpkeep;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.AITrueSphereProcedure;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AITrueSphereProcedure.class, remap = false)
public class AITrueSphereUpkeepMixin {

	/**
	 * isYorozu compares this against both rounded technique slots, and the cooldown service
	 * receives it as the technique to cool down.
	 */
	private static final int YOROZU_TECHNIQUE_ID = 39;
	private static final String LAST_DRAIN_TICK_KEY = "aurolithTrueSphereLastDrainTick";

	@Inject(method = "execute", at = @At("HEAD"), cancellable = true, require = 1)
	private static void aurolith$drainTrueSphereUpkeep(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (entity == null || entity.m_9236_().m_5776_()) {
			return;
		}
		// Example: with an interval of 20, f_19797_ values 0, 20 and 40 continue, while 1 through
		// 19 return early and leave execute to run normally.
		if (entity.f_19797_ % AurolithBalanceTuning.trueSphereCursePowerDrainIntervalTicks() != 0) {
			return;
		}

		String ownerUuid = entity.getPersistentData().m_128461_("OWNER_UUID");
		if (ownerUuid.isEmpty()) {
			return;
		}

		Entity owner = GetEntityFromUUIDProcedure.execute(world, ownerUuid);
		// An owner that is not a ServerPlayer pays nothing, and neither does a player for whom
		// m_7500_ is true. Such a player still has LAST_DRAIN_TICK_KEY removed.
		if (!(owner instanceof ServerPlayer player) || player.m_7500_()) {
			if (owner instanceof ServerPlayer serverPlayer) {
				serverPlayer.getPersistentData().m_128473_(LAST_DRAIN_TICK_KEY);
			}
			return;
		}

		if (isYorozu(player) && player.m_21023_(JujutsucraftModMobEffects.STUN.get())) {
			player.getPersistentData().m_128473_(LAST_DRAIN_TICK_KEY);
			recordUpkeepLoss(player);
			entity.m_146870_();
			// Cancelling keeps the procedure body from running on this tick after m_146870_.
			ci.cancel();
			return;
		}

		if (CursePowerUpkeep.drainFromPool(
				player,
				LAST_DRAIN_TICK_KEY,
				AurolithBalanceTuning.trueSphereCursePowerDrainAmount(),
				AurolithBalanceTuning.trueSphereCursePowerDrainIntervalTicks()) == CursePowerUpkeep.Result.OUT_OF_CURSE_POWER) {
			recordUpkeepLoss(player);
			entity.m_146870_();
			ci.cancel();
			return;
		}

		// Reached only after a drain that did not run out. If m_6084_ is false, the key is cleared
		// and the body is skipped without recording any cooldown.
		if (!entity.m_6084_()) {
			player.getPersistentData().m_128473_(LAST_DRAIN_TICK_KEY);
			ci.cancel();
		}
	}

	private static void recordUpkeepLoss(ServerPlayer player) {
		TechniqueCooldownService.recordImmediateNativeMoveCooldown(
				player,
				YOROZU_TECHNIQUE_ID,
				15,
				250);
		TrueSphereChargeService.syncOwnershipDisplay(player);
	}

	private static boolean isYorozu(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		JujutsucraftModVariables.PlayerVariables variables = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		// Rounding lets a stored value such as 39.0 or 38.6 match the integer id in either
		// technique slot.
		return Math.round(variables.PlayerCurseTechnique) == YOROZU_TECHNIQUE_ID
				|| Math.round(variables.PlayerCurseTechnique2) == YOROZU_TECHNIQUE_ID;
	}
}
