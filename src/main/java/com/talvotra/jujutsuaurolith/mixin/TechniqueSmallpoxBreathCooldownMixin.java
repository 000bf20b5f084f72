/*
 * Gives TechniqueSmallpoxDeityBreathProcedure.execute a fixed 200-tick cooldown by rewriting the
 * first argument of each LivingEntity.m_7292_ call in that method. An instance whose m_19544_ is
 * COOLDOWN_TIME becomes a new one with that duration, and anything else is returned untouched.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.TechniqueSmallpoxDeityBreathProcedure;
import net.minecraft.world.effect.MobEffectInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(value = TechniqueSmallpoxDeityBreathProcedure.class, remap = false)
public class TechniqueSmallpoxBreathCooldownMixin {

    /**
     * This is the same 10-second value as the crystal explosion mixin, so both moves share one
     * cooldown length.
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
    private static MobEffectInstance aurolith$setSmallpoxBreakCooldown(MobEffectInstance instance) {
        if (instance == null) {
            return null;
        }
        // This is an identity comparison against the object COOLDOWN_TIME.get() returns. The
        // rebuilt instance keeps m_19564_, m_19571_ and m_19572_ from the original.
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
