/*
 * Wraps the JJC expiry procedure this class targets so that mod-side transform state brackets its
 * work. At HEAD, TransformationProcedureService.beforeExpire runs with type MAHITO. Every
 * setBaseValue call inside execute is then routed to TransformationProcedureService.setBaseValue
 * along with the entity. At TAIL, afterExpire runs before the form armour is removed and any
 * scheduled form armour is cleared. The order is beforeExpire, then the redirected attribute
 * writes, then afterExpire and the armour cleanup.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.mahito.MahitoBodyFormService;
import com.talvotra.jujutsuaurolith.transform.TransformationProcedureService;
import com.talvotra.jujutsuaurolith.transform.TransformationType;

import net.mcreator.jujutsucraft.procedures.InstantSpiritBodyofDistortedKillingEffectEffectExpiresProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Syncs Idle Transfiguration expiry with mod-side transform capture, clears form armour and routes
 * attribute base-value writes through the transformation service.
 */
@Mixin(value = InstantSpiritBodyofDistortedKillingEffectEffectExpiresProcedure.class, remap = false)
public class MahitoExpireMixin {

    /**
     * HEAD runs before any of the procedure's own statements, so beforeExpire is called before any
     * of the redirected attribute writes below reach the service.
     */
    @Inject(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;D)V",
            at = @At("HEAD"),
            require = 1
    )
    private static void aurolith$beforeExpire(LevelAccessor world, double x, double y, double z,
                                                Entity entity, double amplifier,
                                                CallbackInfo ci) {
        TransformationProcedureService.beforeExpire(entity, TransformationType.MAHITO);
    }

    /**
     * TAIL targets the method's final return. If execute leaves through an earlier return, this
     * hook, including the armour cleanup, does not run for that call.
     */
    @Inject(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;D)V",
            at = @At("TAIL"),
            require = 1
    )
    private static void aurolith$afterExpire(LevelAccessor world, double x, double y, double z,
                                               Entity entity, double amplifier,
                                               CallbackInfo ci) {
        TransformationProcedureService.afterExpire(entity, TransformationType.MAHITO);
        // Removing form armour needs a LivingEntity, while the scheduled-armour clear below takes
        // any Entity and runs whatever the type.
        if (entity instanceof LivingEntity living) {
            MahitoBodyFormService.removeFormArmor(living);
        }
        MahitoBodyFormService.clearScheduledFormArmor(entity);
    }

    /**
     * Every setBaseValue call in execute is replaced, and require = 1 demands at least one, so the
     * procedure never writes its value directly. The service receives the attribute instance, the
     * value and the entity and decides what to apply. The parameters after value are execute's own
     * arguments, which the redirect captures in order so that the entity is available here.
     */
    @Redirect(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;D)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/ai/attributes/AttributeInstance;setBaseValue(D)V",
                    remap = true),
            require = 1
    )
    private static void aurolith$skipMahitoAttackBaseDecrease(
            AttributeInstance instance,
            double value,
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity,
            double amplifier
    ) {
        TransformationProcedureService.setBaseValue(instance, value, entity);
    }
}
