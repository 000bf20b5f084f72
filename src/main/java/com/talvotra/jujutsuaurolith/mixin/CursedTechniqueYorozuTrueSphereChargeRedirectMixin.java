package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.summon.TrueSphereChargeService;
import com.talvotra.jujutsuaurolith.summon.TrueSphereOwnerService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueYorozuProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueTrueSphereProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Replaces the native true sphere summon for players. Without an owned sphere a
 * concentration charge is started instead; with an owned sphere the native procedure
 * runs only after the summon cost is paid, and a native move cooldown is recorded.
 */
@Mixin(value = CursedTechniqueYorozuProcedure.class, remap = false)
public class CursedTechniqueYorozuTrueSphereChargeRedirectMixin {

    /**
     * Redirects only the native summon call inside the Yorozu procedure. With require = 1, mixin
     * application fails if that call site cannot be found.
     */
    @Redirect(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/mcreator/jujutsucraft/procedures/TechniqueTrueSphereProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;)V"
            ),
            require = 1
    )
    private static void aurolith$redirectTrueSphereSummon(LevelAccessor world, Entity entity) {
        if (entity instanceof ServerPlayer player) {
            // A charge already in progress swallows repeated casts, so neither the native summon
            // nor a second charge starts.
            if (TrueSphereChargeService.isCharging(player)) {
                return;
            }
            if (aurolith$hasTrueSphere(player)) {
                // If the cost cannot be paid, nothing is summoned and no cooldown is recorded. The
                // cursed technique effect is still cleared below.
                if (TrueSphereChargeService.trySpendTrueSphereSummonCost(player)) {
                    TechniqueTrueSphereProcedure.execute(world, entity);
                    // The cooldown is recorded only after the native summon has actually run.
                    TechniqueCooldownService.recordImmediateNativeMoveCooldown(player, 39, 15, 250);
                    TrueSphereChargeService.syncOwnershipDisplay(player);
                }
                // End the cast by clearing the cursed technique effect.
                player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
            } else {
                // With no owned sphere, the charge starts and the cursed technique effect is left
                // in place.
                TrueSphereChargeService.startCharge(player);
            }
        } else {
            // Non-player casters keep the native procedure.
            TechniqueTrueSphereProcedure.execute(world, entity);
        }
    }

    private static boolean aurolith$hasTrueSphere(ServerPlayer player) {
        return TrueSphereOwnerService.findOwnedSphere(player).isPresent();
    }
}
