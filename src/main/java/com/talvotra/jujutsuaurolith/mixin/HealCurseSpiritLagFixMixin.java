/*
 * Takes over HealCurseSpiritManipulationProcedure.execute by injecting at its head and cancelling
 * it. Calls with a null entity, or where m_5776_ is true, fall through to the original body.
 * Otherwise a pending "UpdateSkills" flag is consumed and the change-technique key procedure is
 * re-run. A ServerPlayer with curse technique 18 and stored spirits gets a pending-heal count
 * through GetoSpiritQuery.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.geto.GetoSpiritQuery;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.HealCurseSpiritManipulationProcedure;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.eventbus.api.Event;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = HealCurseSpiritManipulationProcedure.class, remap = false)
public class HealCurseSpiritLagFixMixin {

    @Inject(
            method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void aurolith$skipDimensionHeal(
            @Nullable Event event,
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity,
            CallbackInfo ci
    ) {
        // Returning without cancelling lets the original procedure body run for a null entity.
        if (entity == null) {
            return;
        }

        // Also returns without cancelling, so when m_5776_ is true the original procedure runs
        // unchanged.
        if (world.m_5776_()) {
            return;
        }

        // The flag is cleared before the procedure is re-run, so one set flag triggers exactly one
        // technique-change pass.
        if (entity.getPersistentData().m_128471_("UpdateSkills")) {
            entity.getPersistentData().m_128473_("UpdateSkills");

            // noChangeTechnique is set and synced before the key procedure runs. If the capability
            // is absent, ifPresent skips this step but the procedure still runs.
            entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(playerVariables -> {
                        playerVariables.noChangeTechnique = true;
                        playerVariables.syncPlayerVariables(entity);
                    });

            KeyChangeTechniqueOnKeyPressedProcedure.execute(world, x, y, z, entity);
        }

        // Technique 18 may sit in either slot. The heal is not done here; it is only counted for
        // GetoSpiritQuery to handle later.
        if (entity instanceof ServerPlayer player) {
            JujutsucraftModVariables.PlayerVariables playerVariables = player
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(null);
            if (playerVariables != null
                    && (playerVariables.PlayerCurseTechnique == 18.0 || playerVariables.PlayerCurseTechnique2 == 18.0)
                    && GetoSpiritQuery.hasStoredSpirits(player)) {
                GetoSpiritQuery.incrementPendingHeal(player);
            }
        }

        // Past the guards, the original execute body never runs.
        ci.cancel();
    }
}
