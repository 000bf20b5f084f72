/*
 * Makes the domain-confirmation check return false before it runs for a living entity under the
 * jackpot effect whose active technique matches 29. Any other entity, or one without the
 * player-variables capability, runs the original check. The active technique comes from
 * PlayerCurseTechnique2 when SecondTechnique is set, and from PlayerCurseTechnique otherwise.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicConfilmDomainProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LogicConfilmDomainProcedure.class, remap = false)
public class HakariJackpotDomainBlockMixin {

    /**
     * Compared against the active technique value after rounding to the nearest integer.
     */
    private static final int HAKARI_TECHNIQUE_ID = 29;

    @Inject(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)Z",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private static void aurolith$blockHakariDomainDuringJackpot(
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity,
            CallbackInfoReturnable<Boolean> cir
    ) {
        if (!(entity instanceof LivingEntity livingEntity)
                || !livingEntity.m_21023_(JujutsucraftModMobEffects.JACKPOT.get())) {
            return;
        }

        // If the capability is absent, the result is null and the original check runs unchanged.
        JujutsucraftModVariables.PlayerVariables variables = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(null);
        if (variables == null) {
            return;
        }

        // Rounding lets a stored double match, so both 29.0 and 28.6 become 29 and block the
        // domain, while 28.4 becomes 28 and does not.
        int activeTechnique = (int) Math.round(variables.SecondTechnique
                ? variables.PlayerCurseTechnique2
                : variables.PlayerCurseTechnique);
        if (activeTechnique == HAKARI_TECHNIQUE_ID) {
            // Setting a return value on this cancellable HEAD injection skips the original method
            // and makes it return false.
            cir.setReturnValue(false);
        }
    }
}
