/*
 * Cancels the Forge damage or attack event passed to the attacked procedure when a hit comes from
 * a domain's attack but lands on a target outside that domain's barrier. The caster is resolved
 * from the immediate source entity first and then from the source entity. Hits on the caster
 * itself, hits the caster deals directly, and hits on targets strictly inside the domain all pass
 * through.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.domain.DomainBarrierUtil;

import net.mcreator.jujutsucraft.procedures.WhenEntityAttacked2Procedure;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.Event;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = WhenEntityAttacked2Procedure.class, remap = false)
public class DomainDamageContainmentMixin {

    // Cancels domain-owned attacks, not dealt by the caster directly, on targets outside the domain barrier.
    @Inject(method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/damagesource/DamageSource;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;D)V",
            at = @At("HEAD"), require = 0)
    private static void aurolith$blockDomainOwnedDamageOutsideBarrier(
            Event event, LevelAccessor world, DamageSource damagesource,
            Entity target, Entity immediateSourceEntity, Entity sourceEntity, double amount,
            CallbackInfo ci) {

        // Other event types return here, so only damage and attack events can be cancelled.
        if (!(event instanceof LivingDamageEvent) && !(event instanceof LivingAttackEvent)) return;
        if (!(target instanceof LivingEntity livingTarget)) return;

        LivingEntity domainCaster = DomainBarrierUtil.resolveDomainAttackOwner(world, immediateSourceEntity);
        if (domainCaster == null) {
            domainCaster = DomainBarrierUtil.resolveDomainAttackOwner(world, sourceEntity);
        }
        // When no domain owner can be resolved, the hit is not domain-owned and passes.
        if (domainCaster == null) return;
        if (domainCaster == livingTarget) return;
        if (immediateSourceEntity == domainCaster || sourceEntity == domainCaster) return;

        if (DomainBarrierUtil.isStrictlyInsideDomain(domainCaster, livingTarget)) return;

        // The procedure itself still runs, because cancelling goes through the event. An event
        // that cannot be cancelled is left alone.
        if (event.isCancelable()) {
            event.setCanceled(true);
        }
    }
}
