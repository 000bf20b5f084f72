/*
 * Makes the technique-change test treat the Sukuna effect as present for two specific moves. Each
 * hasEffect call inside ChangeTechniqueTestProcedure.execute is routed through a redirect, which
 * passes the procedure's technique tab and selected move to a helper. The helper answers true for
 * the Sukuna effect when tab 1 has move 7 or 20 selected, and otherwise asks the entity normally.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ChangeTechniqueTestProcedure;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ChangeTechniqueTestProcedure.class, remap = false)
public class SukunaBaseMoveUnlockMixin {

    /**
     * With require = 1, mixin application fails if no matching hasEffect call is found in the
     * target method.
     */
    @Redirect(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;DD)Z",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;hasEffect(Lnet/minecraft/world/effect/MobEffect;)Z",
                    remap = true
            ),
            require = 1
    )
    private static boolean aurolith$allowSukunaBaseEffectMovesWithoutEffect(
            LivingEntity instance,
            MobEffect effect,
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity,
            double playerCT,
            double playerSelect
    ) {
        return aurolith$handleSukunaBaseEffect(instance, effect, playerCT, playerSelect);
    }

    private static boolean aurolith$handleSukunaBaseEffect(
            LivingEntity instance,
            MobEffect effect,
            double playerCT,
            double playerSelect
    ) {
        // Example: playerCT 1.0 with playerSelect 20.0 returns true for the Sukuna effect even if
        // the entity lacks it, while playerCT 2.0 or playerSelect 8.0 falls through to the real
        // check.
        if (effect == JujutsucraftModMobEffects.SUKUNA_EFFECT.get()
                && playerCT == 1.0
                && (playerSelect == 7.0 || playerSelect == 20.0)) {
            return true;
        }
        return instance.m_21023_(effect);
    }
}
