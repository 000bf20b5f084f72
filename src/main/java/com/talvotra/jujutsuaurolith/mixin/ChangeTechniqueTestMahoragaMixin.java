/*
 * Overrides the technique-test procedure's result after it returns, for technique 16 only. Select
 * numbers 10, 11, 18 and 19 get a result decided here, from the wheel state and an advancement
 * check in MahoragaReworkService. Every other technique or select number keeps the procedure's own
 * result.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.mahoraga.MahoragaReworkService;

import net.mcreator.jujutsucraft.procedures.ChangeTechniqueTestProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ChangeTechniqueTestProcedure.class, remap = false)
public class ChangeTechniqueTestMahoragaMixin {

	@Inject(
			method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;DD)Z",
			at = @At("RETURN"),
			cancellable = true)
	private static void aurolith$mahoragaWheelMovesAvailable(
			LevelAccessor world, double x, double y, double z, Entity entity, double techniqueId, double selectNumber,
			CallbackInfoReturnable<Boolean> cir) {
		// The id is rounded before comparing, so 15.6 counts as 16 and 16.5 counts as 17.
		if ((int) Math.round(techniqueId) != 16)
			return;

		// Rounded the same way, so 10.4 is treated as select 10.
		int select = (int) Math.round(selectNumber);

		// A true result blocks the slot. Selects 10 and 18 always pass; 11 passes only while the
		// wheel is on, 19 only with the World Cutting Slash advancement.
		if (select == 10 || select == 18) {
			cir.setReturnValue(false);
		} else if (select == 11) {
			// Any entity that is not a Player gets true here, so slot 11 stays blocked for it.
			boolean blockedWhileWheelOff = !(entity instanceof Player player && MahoragaReworkService.isWheelEnabled(player));
			cir.setReturnValue(blockedWhileWheelOff);
		} else if (select == 19) {
			boolean blockedWithoutWorldCuttingSlash = !(entity instanceof Player player && MahoragaReworkService.hasWorldCuttingSlashAdvancement(player));
			// As with slot 11, a non-Player entity leaves slot 19 blocked.
			cir.setReturnValue(blockedWithoutWorldCuttingSlash);
		}
	}
}
