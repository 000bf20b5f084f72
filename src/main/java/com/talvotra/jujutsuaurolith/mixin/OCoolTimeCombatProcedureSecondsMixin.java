/*
 * Replaces the string returned by JJC's OCoolTimeCombatProcedure, but only when the entity is the
 * f_91074_ of the client Minecraft instance. It returns an empty string when PhysicalAttack is set
 * and the rounded select is 0 to 2. Otherwise it returns seconds formatted from
 * CyclerClientState's selected physical move cooldown ticks. Any other entity gets JJC's own
 * string.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.client.CyclerClientState;
import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownDisplayUtil;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.OCoolTimeCombatProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces JJC's combat cooldown formatter with a seconds-only display.
 */
@Mixin(value = OCoolTimeCombatProcedure.class, remap = false)
public class OCoolTimeCombatProcedureSecondsMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, require = 1)
    private static void aurolith$showRealSeconds(Entity entity, CallbackInfoReturnable<String> cir) {
        if (!(entity instanceof LivingEntity livingEntity) || entity != Minecraft.m_91087_().f_91074_) {
            return;
        }

        // A missing capability yields null, which skips the empty-string case and falls through to
        // the tick display.
        JujutsucraftModVariables.PlayerVariables playerVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (playerVars != null && playerVars.PhysicalAttack) {
            int select = (int) Math.round(playerVars.PlayerSelectCurseTechnique);
            // Example: select 1.6 rounds to 2 and returns an empty string, while 2.6 rounds to 3
            // and shows the cooldown.
            if (select >= 0 && select <= 2) {
                cir.setReturnValue("");
                return;
            }
        }

        int ticks = CyclerClientState.getSelectedPhysicalMoveCooldownTicks();
        cir.setReturnValue(TechniqueCooldownDisplayUtil.formatTicksAsSeconds(ticks));
    }
}
