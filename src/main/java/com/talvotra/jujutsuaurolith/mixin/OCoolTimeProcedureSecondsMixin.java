/*
 * Replaces the string returned by JJC's OCoolTimeProcedure for the client Minecraft instance's
 * f_91074_ entity with seconds from TechniqueCooldownDisplayUtil. While the mod's
 * GLOBAL_TECHNIQUE_COOLDOWN effect is present, the ticks come from TechniqueCooldownService.
 * Otherwise the ticks are the larger m_19557_ value of JJC's UNSTABLE and COOLDOWN_TIME effects,
 * with each counted as 0 when absent.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownDisplayUtil;
import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.OCoolTimeProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces JJC's cooldown formatter with a seconds-only display.
 */
@Mixin(value = OCoolTimeProcedure.class, remap = false)
public class OCoolTimeProcedureSecondsMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, require = 1)
    private static void aurolith$showRealSeconds(Entity entity, CallbackInfoReturnable<String> cir) {
        if (!(entity instanceof LivingEntity livingEntity) || entity != Minecraft.m_91087_().f_91074_) {
            return;
        }
        int ticks = 0;
        // The global cooldown takes precedence: while it is present, the JJC effects are ignored
        // even if their values are larger.
        if (livingEntity.m_21023_(AurolithMobEffects.GLOBAL_TECHNIQUE_COOLDOWN.get())) {
            ticks = TechniqueCooldownService.getRemainingGlobalCooldownTicks(livingEntity);
        } else {
            // Each effect instance is fetched with m_21124_ only after its presence check passes,
            // so an absent effect contributes 0 rather than being read.
            int unstableTicks = livingEntity.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())
                    ? livingEntity.m_21124_(JujutsucraftModMobEffects.UNSTABLE.get()).m_19557_() : 0;
            int cooldownTicks = livingEntity.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME.get())
                    ? livingEntity.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get()).m_19557_() : 0;
            // Example: COOLDOWN_TIME at 40 and UNSTABLE at 100 give 100. With neither present the
            // result is 0, which is still passed to the formatter.
            ticks = Math.max(cooldownTicks, unstableTicks);
        }
        cir.setReturnValue(TechniqueCooldownDisplayUtil.formatTicksAsSeconds(ticks));
    }
}
