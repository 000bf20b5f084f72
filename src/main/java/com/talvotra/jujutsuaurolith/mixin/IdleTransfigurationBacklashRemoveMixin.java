package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceRuntimeService;
import com.talvotra.jujutsuaurolith.mahito.IdleTransfigurationBandaidService;

import net.mcreator.jujutsucraft.procedures.ChangeDamage1Procedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the native damage multiplier for Mahito technique users with a base of 1.0,
 * passed through the configured move balance multiplier.
 */
@Mixin(value = ChangeDamage1Procedure.class, remap = false)
public class IdleTransfigurationBacklashRemoveMixin {

    // For Mahito technique users the native procedure body is skipped entirely.
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, require = 1)
    private static void aurolith$normalizeMahitoDamageMultiplier(LevelAccessor world,
                                                                 Entity entity,
                                                                 Entity entityiterator,
                                                                 CallbackInfoReturnable<Double> cir) {
        // Non-Mahito users return here, so the native procedure and its multiplier stay in effect
        // for them.
        if (!IdleTransfigurationBandaidService.isMahitoTechniqueUser(entity)) return;
        // Setting the return value cancels the native body, so the result depends only on the
        // configured multiplier applied to a base of 1.0.
        cir.setReturnValue(MoveBalanceRuntimeService.applyConfiguredDamageMultiplier(entity, 1.0));
    }
}
