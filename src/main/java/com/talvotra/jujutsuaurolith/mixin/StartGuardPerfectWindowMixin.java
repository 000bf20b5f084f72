/*
 * Rewrites the guard effects that the native start guard procedure applies. The redirected
 * add-effect call goes through a chain of checks that may drop the effect, swap in a fixed or
 * tuned duration, or apply it unchanged. The checks run in order, and the first match wins.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.StartGuardProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = StartGuardProcedure.class, remap = false)
public class StartGuardPerfectWindowMixin {

    /**
     * The trailing world and entity parameters are the arguments of the enclosing execute method,
     * captured by the redirect after the call's own arguments.
     */
    @Redirect(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;addEffect(Lnet/minecraft/world/effect/MobEffectInstance;)Z", remap = true),
            require = 1
    )
    private static boolean aurolith$shortenNormalPerfectGuardWindow(LivingEntity instance, MobEffectInstance effectInstance, LevelAccessor world, Entity entity) {
        // Delegates to the static check
        return aurolith$handleGuardAddEffect(instance, effectInstance);
    }

    private static boolean aurolith$handleGuardAddEffect(LivingEntity instance, MobEffectInstance effectInstance) {
        // Non-player entities never receive an amplified guard, so the perfect-guard window
        // applies to players only. A guard at amplifier 0 still goes through.
        if (!(instance instanceof Player) && effectInstance.m_19544_() == JujutsucraftModMobEffects.GUARD.get() && effectInstance.m_19564_() > 0) {
            return false;
        }
        // With the infinite perfect guard game rule on, any player guard becomes 1200 ticks at
        // amplifier 1, even if the native amplifier was 0.
        if (AurolithGameRules.infinitePerfectGuard(instance.m_9236_()) && instance instanceof Player && effectInstance.m_19544_() == JujutsucraftModMobEffects.GUARD.get()) {
            return instance.m_7292_(new MobEffectInstance(effectInstance.m_19544_(), 1200, 1, effectInstance.m_19571_(), effectInstance.m_19572_(), effectInstance.m_19575_()));
        }
        // Only the native 10-tick amplified guard is retimed to the tuned perfect window.
        // Amplified guards of other durations fall through unchanged.
        if (effectInstance.m_19544_() == JujutsucraftModMobEffects.GUARD.get() && effectInstance.m_19564_() > 0 && effectInstance.m_19557_() == 10) {
            return instance.m_7292_(new MobEffectInstance(effectInstance.m_19544_(), AurolithBalanceTuning.normalPerfectGuardTicks(), effectInstance.m_19564_(), effectInstance.m_19571_(), effectInstance.m_19572_(), effectInstance.m_19575_()));
        }
        // In the same way, only a guard reuse cooldown of exactly 40 ticks is replaced by the
        // tuned cooldown. Its amplifier and display flags are kept.
        if (effectInstance.m_19544_() == JujutsucraftModMobEffects.COOLDOWN_TIME_GUARD.get() && effectInstance.m_19557_() == 40) {
            return instance.m_7292_(new MobEffectInstance(effectInstance.m_19544_(), AurolithBalanceTuning.normalGuardReuseCooldownTicks(), effectInstance.m_19564_(), effectInstance.m_19571_(), effectInstance.m_19572_(), effectInstance.m_19575_()));
        }
        return instance.m_7292_(effectInstance);
    }
}
