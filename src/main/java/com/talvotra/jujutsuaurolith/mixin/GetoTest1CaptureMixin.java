/*
 * Lets players whose player variables hold 18.0 in either curse technique slot capture a cursed
 * spirit through the Test1 procedure. Both execute overloads, with and without a leading Forge
 * event, forward to doCapture at their head. doCapture runs only on the server with a ServerPlayer
 * as source. When the target qualifies it hands the target to GetoCaptureHandler.captureSpirit and
 * cancels the original procedure; in every other case the original procedure runs.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.geto.GetoCaptureHandler;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.Test1Procedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.eventbus.api.Event;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Test1Procedure.class, remap = false)
public class GetoTest1CaptureMixin {

  @Inject(
      method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)V",
      at = @At("HEAD"),
      cancellable = true)
  private static void arai$onExecutePrivate(Event event, LevelAccessor world, double x, double y, double z,
      Entity entity, Entity sourceentity, CallbackInfo ci) {
    doCapture(world, entity, sourceentity, ci);
  }

  @Inject(
      method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)V",
      at = @At("HEAD"),
      cancellable = true)
  private static void arai$onExecutePublic(LevelAccessor world, double x, double y, double z,
      Entity entity, Entity sourceentity, CallbackInfo ci) {
    doCapture(world, entity, sourceentity, ci);
  }

  private static void doCapture(LevelAccessor world, Entity entity, Entity sourceentity,
      CallbackInfo ci) {
    // Null entities, client-side calls or a non-player source leave the original procedure
    // untouched.
    if (entity == null || sourceentity == null) return;
    if (world.m_5776_()) return;
    if (!(sourceentity instanceof ServerPlayer player)) return;

    // Only for Geto users.
    JujutsucraftModVariables.PlayerVariables vars = player
        .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
        .orElse(null);
    if (vars == null) return;
    boolean isGeto = vars.PlayerCurseTechnique == 18.0 || vars.PlayerCurseTechnique2 == 18.0;
    if (!isGeto) return;

    // Target must be a live cursed spirit whose "select" value is zero.
    if (!entity.m_6084_()) return;
    if (!entity.getPersistentData().m_128471_("CursedSpirit")) return;
    if (entity.getPersistentData().m_128459_("select") != 0.0) return;

    // Capture and cancel original.
    if (entity instanceof LivingEntity living) {
      GetoCaptureHandler.captureSpirit(player, living);
      ci.cancel();
    }
  }
}
