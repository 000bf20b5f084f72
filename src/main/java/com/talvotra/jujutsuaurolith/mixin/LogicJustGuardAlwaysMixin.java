/*
 * Widens the perfect-guard check by rewriting the result of LogicJustGuardProcedure.execute after
 * it returns. The rule is only checked when the original check failed.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.LogicJustGuardProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When the Always perfect guard game rule is enabled, any living entity with the GUARD
 * status effect is treated as a perfect guard.
 */
@Mixin(value = LogicJustGuardProcedure.class, remap = false)
public class LogicJustGuardAlwaysMixin {

    @Inject(method = "execute(Lnet/minecraft/world/entity/Entity;)Z", at = @At("RETURN"), cancellable = true, require = 0)
    private static void aurolith$alwaysPerfectGuardWhenEnabled(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // A true result is left alone, so this hook can only turn false into true and never the
        // reverse.
        if (cir.getReturnValueZ()) {
            return;
        }

        // Entities that are not living cannot carry the GUARD effect, so their original false
        // result stands.
        if (!(entity instanceof LivingEntity living)) {
            return;
        }

        // The rule is read from the entity's own level, so it follows that world's setting. Both
        // the rule and an active GUARD effect are needed before the result is forced to true.
        if (AurolithGameRules.alwaysPerfectGuard(living.m_9236_())
                && living.m_21023_(JujutsucraftModMobEffects.GUARD.get())) {
            cir.setReturnValue(true);
        }
    }
}
