/*
 * Intercepts the Geto technique procedure at its start and uses the skill number in the entity's
 * persistent data to route it to the capture or Uzumaki handlers, skipping the original body. Only
 * server players are diverted.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.geto.GetoCaptureHandler;
import com.talvotra.jujutsuaurolith.geto.GetoUzumakiHandler;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueGetoProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CursedTechniqueGetoProcedure.class, remap = false)
public class CursedTechniqueGetoMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void onExecute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // With no entity there is no data to read, so the original procedure runs unchanged.
        if (entity == null) return;
        double skill = entity.getPersistentData().m_128459_("skill");
        // 1817-1819: debug group skills → handled by the capture handler
        if (skill >= 1817 && skill <= 1819 && entity instanceof ServerPlayer sp) {
            // Rounding turns the stored double into a group number, so 1818.0 passes group 1818.
            int group = (int) Math.round(skill);
            GetoCaptureHandler.captureDebugGroup(sp, group);
            ci.cancel();
            return;
        }
        // 1815: Uzumaki → our implementation; the technique key starts a regular one
        if (skill == 1815 && entity instanceof ServerPlayer sp1) {
            // A new Uzumaki starts only when the flag is unset, so repeated calls while it runs
            // just tick it.
            if (!sp1.getPersistentData().m_128471_(GetoUzumakiHandler.UZUMAKI_ACTIVE_KEY)) {
                GetoUzumakiHandler.startRegularUzumaki(sp1);
            }
            GetoUzumakiHandler.tickUzumaki(world, x, y, z, entity);
            ci.cancel();
            return;
        }
        // 1816: blocked while our Uzumaki is active
        if (skill == 1816 && entity instanceof ServerPlayer sp2) {
            if (sp2.getPersistentData().m_128471_("geto_uzumaki_active")) {
                // Skill 1816 runs its original code whenever this flag is unset.
                ci.cancel();
            }
        }
    }
}
