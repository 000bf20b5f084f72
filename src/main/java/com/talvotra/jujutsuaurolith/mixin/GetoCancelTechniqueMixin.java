/*
 * Replaces the cancel-technique procedure for players whose player variables hold 18.0 in either
 * curse technique slot: on the server, GetoRecallHandler.recallAll runs and the original procedure
 * is cancelled. Client-side calls, non-player entities and players without the capability or with
 * other techniques all fall through to the original procedure.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.geto.GetoRecallHandler;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.GetoCancelTechniqueProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GetoCancelTechniqueProcedure.class, remap = false)
public class GetoCancelTechniqueMixin {

  @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
  private static void onExecute(LevelAccessor world, double x, double y, double z, Entity entity,
      CallbackInfo ci) {
    if (entity == null || world.m_5776_()) return;
    if (!(entity instanceof ServerPlayer player)) return;

    // Only override for Geto users.
    JujutsucraftModVariables.PlayerVariables vars = player
        .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
        .orElse(null);
    // Without the player variables capability the original procedure runs unchanged.
    if (vars == null) return;
    boolean isGeto =
        vars.PlayerCurseTechnique == 18.0 || vars.PlayerCurseTechnique2 == 18.0;
    if (!isGeto) return;

    // Recall all spirits, then cancel the original procedure.
    GetoRecallHandler.recallAll(player);
    ci.cancel();
  }
}
