package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueMahoragaProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stop the non-functional Mahoraga skills from running.
 *
 * <p>For skills 1610 and 1611 the upstream procedure is cancelled at
 * {@code HEAD}, before any of its logic runs.</p>
 */
@Mixin(value = CursedTechniqueMahoragaProcedure.class, remap = false)
public class CursedTechniqueMahoragaProcedureWipMixin {

    @Inject(
            method = "execute",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private static void aurolith$cancelMahoragaWip(LevelAccessor world, double x, double y, double z,
                                                    Entity entity, CallbackInfo ci) {
        // With a null entity, the upstream procedure runs unchanged.
        if (entity == null) {
            return;
        }

        // Rounded first, so any value within 0.5 of 1610 or 1611 also matches.
        double skill = Math.round(entity.getPersistentData().m_128459_("skill"));
        if (skill == 1610.0D || skill == 1611.0D) {
            // skill is left as it is, so only the procedure body is suppressed for this call.
            ci.cancel();
        }
    }
}
