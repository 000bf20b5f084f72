/*
 * Hooks the return of StartCursedTechniqueProcedure.execute for server players with two
 * injections. One refunds the selected technique's cost to PlayerCursePower when the persistent
 * skill value rounds to 3915, then syncs the capability. The other records the activation on the
 * held weapon's imbue ledger by calling mark and then finalize. With require = 0, a missing target
 * leaves the procedure unchanged instead of failing to load.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.weapon.WeaponTechniqueImbueService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 기술 시작 절차가 끝났을 때 {@code skill=3915}(진·구형) 이면 선택 기술 비용만큼 저주력을 환불한다.
 */
@Mixin(value = StartCursedTechniqueProcedure.class, remap = false)
public class StartCursedTechniqueTrueSphereRefundMixin {

	@Inject(
			method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
			at = @At("RETURN"),
			require = 0)
	private static void aurolith$refundTrueSphereCost(LevelAccessor world, double x, double y, double z,
			Entity entity, CallbackInfo ci) {
		if (!(entity instanceof ServerPlayer player)) {
			return;
		}
		double skill = entity.getPersistentData().m_128459_("skill");
		// Rounding tolerates fractional values, so 3914.6 counts as a match while 3914.4 does not.
		if (Math.round(skill) != 3915.0) {
			return;
		}
		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
			double cost = vars.PlayerSelectCurseTechniqueCost;
			// A zero or negative cost leaves curse power untouched and skips the sync.
			if (cost > 0.0) {
				vars.PlayerCursePower += cost;
				vars.syncPlayerVariables(player);
			}
		});
	}

	/**
	 * Once the start has set skill, the move is staged and written to the held weapon's imbue
	 * ledger, which physical hits then roll against.
	 */
	@Inject(
			method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
			at = @At("RETURN"),
			require = 0)
	private static void aurolith$recordWeaponTechniqueActivation(LevelAccessor world, double x, double y, double z,
			Entity entity, CallbackInfo ci) {
		if (entity instanceof ServerPlayer player) {
			WeaponTechniqueImbueService.markTechniqueActivation(player);
			WeaponTechniqueImbueService.finalizeTechniqueActivation(player);
		}
	}
}
