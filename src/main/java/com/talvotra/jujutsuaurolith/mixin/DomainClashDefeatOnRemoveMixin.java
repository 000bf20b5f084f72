/*
 * Hooks every removeEffect call on living entities, but acts only when the domain expansion effect
 * is being removed on the server. It scans the active domain casters for one whose domain clashes
 * with this entity's, and any clash marks this entity DomainDefeated. If this entity's domain is
 * complete, it was already marked defeated before the call, and a clashing opponent's domain is
 * incomplete, that opponent loses its domain expansion too.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.domain.DomainClashService;
import com.talvotra.jujutsuaurolith.domain.DomainRuntimeService;
import com.talvotra.jujutsuaurolith.domain.IncompleteDomainUtil;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Flags {@code DomainDefeated} when the domain expansion effect is removed from
 * an entity whose domain is clashing with another active domain.
 */
@Mixin(LivingEntity.class)
public class DomainClashDefeatOnRemoveMixin {

    @Inject(method = "removeEffect(Lnet/minecraft/world/effect/MobEffect;)Z", at = @At("HEAD"), require = 1)
    private void aurolith$setDomainDefeatedOnClashLoss(MobEffect effect, CallbackInfoReturnable<Boolean> cir) {
        if (effect != JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) return;
        LivingEntity self = (LivingEntity) (Object) this;
        // Removals on the client side are ignored.
        if (!(self.m_9236_() instanceof ServerLevel level)) return;

        // Read-only scan of registry-held domain casters.
        boolean defeatedByClash = self.getPersistentData().m_128471_("DomainDefeated");
        boolean inClash = false;
        LivingEntity incompleteOpponent = null;
        for (LivingEntity candidate : DomainRuntimeService.getActiveDomainCasters(level)) {
            if (candidate == self) continue;
            if (!DomainClashService.hasActiveDomainEffect(candidate)) continue;
            if (!DomainClashService.areDomainsClashing(self, candidate)) continue;
            inClash = true;
            if (!IncompleteDomainUtil.isIncompleteDomain(self)
                    && IncompleteDomainUtil.isIncompleteDomain(candidate)) {
                // If several clashing opponents are incomplete, the last one in scan order is the
                // one kept.
                incompleteOpponent = candidate;
            }
        }
        if (inClash) {
            self.getPersistentData().m_128379_("DomainDefeated", true);
        }
        // Removing the opponent's effect goes through removeEffect again, so this hook also runs
        // its own scan for that opponent.
        if (incompleteOpponent != null && defeatedByClash) {
            // A completed domain that was already defeated also removes the clashing incomplete domain.
            incompleteOpponent.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        }
    }
}
