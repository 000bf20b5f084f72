package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucrafts.procedures.EntityRespawnProcedure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin that cancels jjsk EntityRespawnProcedure.execute at HEAD, so the procedure never runs.
 */
@Mixin(value = EntityRespawnProcedure.class, remap = false)
public class JjskEntityRespawnBlockMixin {

    /**
     * Cancelled unconditionally at HEAD, so no arguments are needed. With require = 1, loading
     * fails if the target signature changes.
     */
    @Inject(method = "execute(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/level/LevelAccessor;DDD)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private static void aurolith$blockEntityRespawn(CallbackInfo ci) {
        ci.cancel();  // Block jjsk EntityRespawnProcedure entirely
    }
}
