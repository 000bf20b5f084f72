/*
 * Hooks the end of the guard damage-setting procedure so that GuardHealthService.onGuardStarted
 * runs for the same entity after the native guard setup.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.guard.GuardHealthService;

import net.mcreator.jujutsucraft.procedures.GuardSetDamageProcedure;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GuardSetDamageProcedure.class, remap = false)
public class GuardSetDamageHealthMixin {

    /**
     * TAIL places the call after the procedure's own writes, so the service acts on the state they
     * produced, and require = 0 keeps loading if the target is absent.
     */
    @Inject(
            method = "execute(Lnet/minecraft/world/entity/Entity;)V",
            at = @At("TAIL"),
            require = 0
    )
    private static void aurolith$replaceNativeGuardDamageWithGuardHp(Entity entity, CallbackInfo ci) {
        GuardHealthService.onGuardStarted(entity);
    }
}
