/*
 * Hooks the end of the guard-expiry procedure so that GuardHealthService.onGuardExpired runs for
 * the same entity once the native expiry logic has finished.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.guard.GuardHealthService;

import net.mcreator.jujutsucraft.procedures.GuardEffectExpiresProcedure;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GuardEffectExpiresProcedure.class, remap = false)
public class GuardEffectExpiresHealthMixin {

    /**
     * TAIL puts the call after the procedure's own changes, so the service sees the state that
     * expiry left, and require = 0 keeps loading if the target is absent.
     */
    @Inject(
            method = "execute(Lnet/minecraft/world/entity/Entity;)V",
            at = @At("TAIL"),
            require = 0
    )
    private static void aurolith$syncGuardHealthAfterExpire(Entity entity, CallbackInfo ci) {
        GuardHealthService.onGuardExpired(entity);
    }
}
