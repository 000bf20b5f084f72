package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.WhenEntityAttacked2Procedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Adjusts the effects JJK's damage procedure applies: Stun is dropped for server players,
 * and the default Cooldown Combat and Cooldown Guard durations are replaced with
 * Aurolith's own.
 *
 * <p>{@code @WrapOperation} wraps the {@code addEffect} call site. {@code require = 1}
 * makes injection failure a hard startup crash rather than a silent behavior drift.
 */
@Mixin(value = WhenEntityAttacked2Procedure.class, remap = false)
public class WhenEntityTakesDamageEffectGateMixin {

    // Guard cooldown applied in place of the procedure's 10-tick one.
    private static final int GUARD_COOLDOWN_FROM_DAMAGE_TICKS = 5;

    /**
     * Wraps every addEffect call in the method, so each effect the procedure applies passes
     * through these checks.
     */
    @WrapOperation(
        method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/level/LevelAccessor;" +
                 "Lnet/minecraft/world/damagesource/DamageSource;Lnet/minecraft/world/entity/Entity;" +
                 "Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;D)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;addEffect(Lnet/minecraft/world/effect/MobEffectInstance;)Z",
            remap = true
        ),
        require = 1
    )
    private static boolean aurolith$gateDamagePipelineEffects(
        LivingEntity instance,
        MobEffectInstance effectInstance,
        Operation<Boolean> original
    ) {
        // Stun is dropped only for server players, and returning false reports it as not added.
        // Other entities still receive it.
        if (effectInstance != null
                && effectInstance.m_19544_() == JujutsucraftModMobEffects.STUN.get()
                && instance instanceof ServerPlayer) {
            return false;
        }
        // Only the default 4-tick, amplifier-0 Combat cooldown is replaced.
        if (effectInstance != null
                && effectInstance.m_19544_() == JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()
                && effectInstance.m_19557_() == 4 && effectInstance.m_19564_() == 0) {
            // A new instance is built instead of changing the caller's. Amplifier and the three
            // remaining fields are copied, so only the duration changes.
            MobEffectInstance forceCleared = new MobEffectInstance(
                    effectInstance.m_19544_(),
                    AurolithBalanceTuning.damageTakenCombatCooldownTicks(),
                    effectInstance.m_19564_(),
                    effectInstance.m_19571_(),
                    effectInstance.m_19572_(),
                    effectInstance.m_19575_());
            return original.call(instance, forceCleared);
        }
        // Only the default 10-tick, amplifier-0 Guard cooldown is replaced.
        if (effectInstance != null
                && effectInstance.m_19544_() == JujutsucraftModMobEffects.COOLDOWN_TIME_GUARD.get()
                && effectInstance.m_19557_() == 10 && effectInstance.m_19564_() == 0) {
            // Same rebuild as the Combat case, with the duration fixed at 5 ticks instead of 10.
            MobEffectInstance forceCleared = new MobEffectInstance(
                    effectInstance.m_19544_(),
                    GUARD_COOLDOWN_FROM_DAMAGE_TICKS,
                    effectInstance.m_19564_(),
                    effectInstance.m_19571_(),
                    effectInstance.m_19572_(),
                    effectInstance.m_19575_());
            return original.call(instance, forceCleared);
        }
        // All other effects, and null, pass through unchanged.
        return original.call(instance, effectInstance);
    }
}
