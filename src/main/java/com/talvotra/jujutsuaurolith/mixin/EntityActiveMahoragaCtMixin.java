/*
 * Wraps the entity-active procedure in a save-and-restore of the technique value. The HEAD
 * injection stores the old value under a persistent-data key, and the TAIL injection puts it back
 * only if that key is present. Players who fail any HEAD check have no key, so the TAIL leaves
 * them untouched.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.mahoraga.MahoragaReworkService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.eventbus.api.Event;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Temporarily sets the PlayerCurseTechnique capability to 16.0 (Mahoraga)
 * while the active entity procedure runs for players using the copied
 * Mahoraga technique, then restores the original value afterwards.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.EntityActiveProcedure", remap = false)
public class EntityActiveMahoragaCtMixin {

    /**
     * The original technique value is parked under this key between the HEAD and TAIL injections.
     */
    private static final String CT_OVERRIDE_KEY = "aurolith:mahoraga_saved_ct";

    @Inject(
        method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
        at = @At("HEAD")
    )
    private static void aurolith$overrideCtForMahoraga(
            Event event,
            LevelAccessor world,
            double x, double y, double z,
            Entity entity,
            CallbackInfo ci) {
        // All three checks must pass: server player, Mahoraga wheel enabled, and active copied
        // technique 16.
        if (!(entity instanceof ServerPlayer player)) return;
        if (!MahoragaReworkService.isWheelEnabled(player)) return;
        if (player.getPersistentData().m_128451_("aurolith:active_copy_technique") != 16) return;

        // If the capability is absent, nothing is saved, and the TAIL restore then does nothing.
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
            player.getPersistentData().m_128347_(CT_OVERRIDE_KEY, cap.PlayerCurseTechnique);
            cap.PlayerCurseTechnique = 16.0D;
        });
    }

    @Inject(
        method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
        at = @At("TAIL")
    )
    private static void aurolith$restoreCtAfterMahoraga(
            Event event,
            LevelAccessor world,
            double x, double y, double z,
            Entity entity,
            CallbackInfo ci) {
        if (!(entity instanceof ServerPlayer player)) return;
        // Only players whose technique was overridden at HEAD have this key.
        if (!player.getPersistentData().m_128441_(CT_OVERRIDE_KEY)) return;

        double savedCt = player.getPersistentData().m_128459_(CT_OVERRIDE_KEY);
        // The key is removed before restoring, so a later call without an override cannot restore
        // a stale value.
        player.getPersistentData().m_128473_(CT_OVERRIDE_KEY);
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap ->
            cap.PlayerCurseTechnique = savedCt
        );
    }
}
