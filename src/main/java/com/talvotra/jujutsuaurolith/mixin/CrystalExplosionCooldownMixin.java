/*
 * Forces a fixed cooldown after CrystalExplosionProcedure.execute: the effect instance passed to
 * LivingEntity.m_7292_ there is intercepted. A COOLDOWN_TIME instance is replaced by a 200-tick
 * copy, and other effects pass through unchanged.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.CrystalExplosionProcedure;
import net.minecraft.world.effect.MobEffectInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(value = CrystalExplosionProcedure.class, remap = false)
public class CrystalExplosionCooldownMixin {

    /**
     * 200 ticks is 10 seconds at the game's 20 ticks per second.
     */
    private static final int BREAK_MOVE_COOLDOWN_TICKS = 200;

    @ModifyArg(
        method = "execute",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;m_7292_(Lnet/minecraft/world/effect/MobEffectInstance;)Z"
        ),
        index = 0
    )
    private static MobEffectInstance aurolith$setCrystalBreakCooldown(MobEffectInstance instance) {
        if (instance == null) {
            // A null argument is forwarded as is rather than rebuilt.
            return null;
        }
        // Only the duration changes, and the other three values are copied from the original
        // instance, so a 60-tick cooldown, for example, becomes 200 ticks with the same remaining
        // settings.
        if (instance.m_19544_() == JujutsucraftModMobEffects.COOLDOWN_TIME.get()) {
            return new MobEffectInstance(
                JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
                BREAK_MOVE_COOLDOWN_TICKS,
                instance.m_19564_(),
                instance.m_19571_(),
                instance.m_19572_()
            );
        }
        return instance;
    }
}
