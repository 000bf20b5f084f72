/*
 * Runs at the head of Test2Procedure.execute and, for a server player with 18.0 in either
 * technique slot and at least one stored spirit, recalls every stored spirit through
 * GetoRecallHandler and then cancels the original procedure. Each earlier check returns without
 * cancelling, so the original runs unchanged for everyone else.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.geto.GetoRecallHandler;
import com.talvotra.jujutsuaurolith.geto.GetoStorageService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.Test2Procedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Test2Procedure.class, remap = false)
public class GetoTest2RecallMixin {

    /**
     * For Geto's technique with stored spirits, replaces the Test2Procedure call
     * with a recall of all stored spirits.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void onExecute(LevelAccessor world, double x, double y, double z, Entity entity,
                                    CallbackInfo ci) {
        // A null entity, or m_5776_() being true, leaves the original procedure to run untouched.
        if (entity == null || world.m_5776_()) return;
        if (!(entity instanceof ServerPlayer player)) return;

        // orElse(null) turns a missing capability into null, which the next check treats as "not
        // handled here".
        var variables = player.getCapability(
                JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(null);
        if (variables == null) return;
        // Only override for Geto
        if (variables.PlayerCurseTechnique != 18.0 && variables.PlayerCurseTechnique2 != 18.0) return;

        // Guard against no-op recall when no spirits are stored
        if (GetoStorageService.getTotalStoredCount(player) <= 0) return;

        GetoRecallHandler.recallAll(player);
        // The cancel only comes after the recall, so the original procedure is skipped exactly
        // when a recall happened.
        ci.cancel();
    }
}
