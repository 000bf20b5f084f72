/*
 * Intercepts every addEffect on a living entity. For a DOMAIN_EXPANSION instance on an entity that
 * does not yet have the effect, it clears the per-cast incomplete flag and the build window. When
 * the alternateSureHit game rule is on, it adds a copy with an adjusted duration and cancels the
 * original add with a true result.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.domain.DomainBuildWindowService;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public class LivingEntityDomainDurationMixin {

    // Prevents re-entry while the adjusted effect is re-added.
    @Unique
    private static final ThreadLocal<Boolean> ADJUSTING = ThreadLocal.withInitial(() -> false);

    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;)Z",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void aurolith$extendDomainDuration(MobEffectInstance instance, CallbackInfoReturnable<Boolean> cir) {
        // The flag is set around the inner add below, so that instance passes through unchanged
        // instead of being adjusted again.
        if (ADJUSTING.get()) return;
        if (instance.m_19544_() == JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) {
            LivingEntity self = (LivingEntity) (Object) this;
            // The reset happens only on a fresh cast, not when the effect is applied again while
            // already active.
            if (!self.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
                self.getPersistentData().m_128473_("aurolith:incomplete_decided_this_cast");
                DomainBuildWindowService.clearBuildWindow(self);
            }
            Level level = self.m_9236_();
            if (level != null && AurolithGameRules.alternateSureHit(level)) {
                int original = instance.m_19557_();
                // A duration of 3600 becomes 7200, and any other becomes 3600. For example, 1200
                // becomes 3600, 3600 becomes 7200, and 7200 becomes 3600.
                int extended = original == 3600 ? 7200 : 3600;
                ADJUSTING.set(true);
                ((LivingEntity) (Object) this).m_7292_(
                        new MobEffectInstance(instance.m_19544_(), extended, instance.m_19564_(), instance.m_19571_(), instance.m_19572_()));
                ADJUSTING.set(false);
                // The caller gets true whatever the inner add returned, and the original instance
                // is never applied.
                cir.setReturnValue(true);
            }
        }
    }
}
