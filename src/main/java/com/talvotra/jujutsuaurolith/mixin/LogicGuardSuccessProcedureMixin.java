package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.mahoraga.MahoragaReworkService;

import net.mcreator.jujutsucraft.procedures.LogicGuardSuccessProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mahoraga rework: a player in active Mahoraga mode with the wheel enabled and
 * damage adaptation completed can no longer guard successfully.
 */
@Mixin(value = LogicGuardSuccessProcedure.class, remap = false)
public class LogicGuardSuccessProcedureMixin {

    /**
     * Runs at RETURN, so the original guard logic always executes in full. Only a true result can
     * be turned to false, never the other way.
     */
    @Inject(method = "execute(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)Z", at = @At("RETURN"), cancellable = true)
    private static void aurolith$blockGuardForMahoraga(Entity entity, Entity sourceentity, CallbackInfoReturnable<Boolean> cir) {
        // Non-player entities and guards that already failed keep the original result.
        if (cir.getReturnValue() && entity instanceof Player player) {
            // Condition: wheel ON + in active mode + hasCompletedDamageAdaptation.
            if (MahoragaReworkService.isWheelEnabled(player) && MahoragaReworkService.isActiveMode(player) && MahoragaReworkService.hasCompletedDamageAdaptation(player)) {
                cir.setReturnValue(false);
            }
        }
    }
}
