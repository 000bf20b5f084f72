package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.bifrost.BifrostRouter;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueMahoragaProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs Mahoraga skills 1610 and 1611 (wheel and mode toggles) as their Bifrost skills for players.
 *
 * <p>For these skills the upstream procedure is cancelled at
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
            // For players, Bifrost id 16 runs the toggle and ends the skill, as the Kaori bridge
            // routes players only; for others only the upstream body is suppressed.
            if (entity instanceof ServerPlayer) {
                BifrostRouter.route(world, x, y, z, entity, 16);
            }
            ci.cancel();
        }
    }
}
