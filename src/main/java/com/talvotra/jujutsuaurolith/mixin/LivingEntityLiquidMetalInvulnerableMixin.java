/*
 * Vetoes damage to a liquid metal entity when the source has the DamageTypes.f_286979_ type and
 * m_7639_ is null, unless the entity's "aurolith:killable" flag is set. Each blocked hit logs a
 * warning with the entity's health and a short caller trace, then hurt returns false without
 * running its body. The killable flag is the one the liquid metal recall mixin sets while that
 * technique runs.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.JujutsuAurolithMod;

import net.mcreator.jujutsucraft.entity.LiquidMetalEntity;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public class LivingEntityLiquidMetalInvulnerableMixin {

    @Inject(method = "hurt", at = @At("HEAD"), cancellable = true)
    private void aurolith$blockKillCommand(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        if ((Object) this instanceof LiquidMetalEntity lme) {
            // Both conditions must hold. The same damage type with a non-null m_7639_ is not
            // vetoed.
            if (source.m_276093_(DamageTypes.f_286979_) && source.m_7639_() == null) {
                // With the flag set, the hit goes on to the normal hurt logic.
                if (lme.getPersistentData().m_128471_("aurolith:killable")) return;
                // Logs frames 1 to 8 as simple class name and line number, stopping once the text
                // passes 400 characters. Frames from net.mcreator or com.talvotra are marked with
                // "<".
                StackTraceElement[] st = new Throwable().getStackTrace();
                StringBuilder cal = new StringBuilder();
                for (int i = 1; i < Math.min(st.length, 9) && cal.length() < 400; i++) {
                    cal.append(st[i].getClassName().startsWith("net.mcreator.") || st[i].getClassName().startsWith("com.talvotra.") ? " <" : " ")
                       .append(st[i].getClassName().substring(st[i].getClassName().lastIndexOf('.') + 1))
                       .append(':').append(st[i].getLineNumber());
                }
                JujutsuAurolithMod.LOGGER.warn("LIQUIDMETAL-KILL-BLOCKED (health={}) caller:{}", lme.m_21223_(), cal);
                // The caller receives false, and the rest of hurt is skipped.
                cir.setReturnValue(false);
            }
        }
    }
}
