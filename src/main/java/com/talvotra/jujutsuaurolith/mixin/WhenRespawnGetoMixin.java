/*
 * Runs at the head of the respawn procedure. For a server player with 18.0 in either technique
 * slot, a non-zero friend_num_keep and at least one stored spirit, it resets friend_num_keep to
 * 0.0, syncs the player variables and cancels the original procedure. Any failed check returns
 * early without cancelling, so the original respawn logic runs and the variables are left
 * unchanged.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.geto.GetoStorageService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.WhenRespawnProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = WhenRespawnProcedure.class, remap = false)
public class WhenRespawnGetoMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void onExecute(LevelAccessor world, double x, double y, double z,
                                   Entity entity, CallbackInfo ci) {
        if (!(entity instanceof ServerPlayer player)) return;
        // The checks run cheapest first, and the capability is only read for server players.
        if (world.m_5776_()) return;

        var playerVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (playerVars == null) return;
        // Only suppress for Geto
        if (playerVars.PlayerCurseTechnique != 18.0 && playerVars.PlayerCurseTechnique2 != 18.0) return;

        // Not in keep mode — normal behavior
        if (playerVars.friend_num_keep == 0.0) return;

        // Guard against stranding when no spirits are stored — let normal JJC behavior run
        if (GetoStorageService.getTotalStoredCount(player) <= 0) return;

        // Once this is cleared, a later respawn returns at the friend_num_keep check until the
        // field is set non-zero again.
        playerVars.friend_num_keep = 0.0;
        // The sync happens before the cancel, so the changed field goes through
        // syncPlayerVariables even though the original procedure is skipped.
        playerVars.syncPlayerVariables(player);
        ci.cancel();
    }
}
