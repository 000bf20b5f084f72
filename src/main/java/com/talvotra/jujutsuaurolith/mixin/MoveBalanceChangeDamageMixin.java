/*
 * After JJC's ChangeDamage1Procedure returns its damage value, replaces it with the result of
 * MoveBalanceRuntimeService.applyConfiguredDamageMultiplier applied to that value and the entity.
 * The value is left as computed when IdleTransfigurationBandaidService reports the entity as a
 * Mahito technique user.
 */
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

@Mixin(value = ChangeDamage1Procedure.class, remap = false, priority = 800)
public class MoveBalanceChangeDamageMixin {

    /**
     * RETURN injects at every return in execute, so early returns are adjusted too.
     * getReturnValueD reads the pending result as a primitive double before it is replaced.
     */
    @Inject(method = "execute", at = @At("RETURN"), cancellable = true, require = 1)
    private static void aurolith$applyConfiguredDamageMultiplier(LevelAccessor world,
                                                                 Entity entity,
                                                                 Entity entityiterator,
                                                                 CallbackInfoReturnable<Double> cir) {
        if (IdleTransfigurationBandaidService.isMahitoTechniqueUser(entity)) {
            return;
        }
        cir.setReturnValue(MoveBalanceRuntimeService.applyConfiguredDamageMultiplier(entity, cir.getReturnValueD()));
    }
}
