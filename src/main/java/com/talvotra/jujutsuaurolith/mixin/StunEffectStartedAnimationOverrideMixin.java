/*
 * After the native stun start procedure finishes, this asks GuardAnimationService to start the
 * generic stun animation for server players. Running at TAIL makes the request come after
 * everything the native procedure does. Other entities get only the native behavior.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.guard.GuardAnimationService;

import net.mcreator.jujutsucraft.procedures.StunEffectStartedappliedProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = StunEffectStartedappliedProcedure.class, remap = false)
public class StunEffectStartedAnimationOverrideMixin {

   @Inject(method = "execute", at = @At("TAIL"), require = 1)
   private static void aurolith$replaceNativePlayerStunAnimation(LevelAccessor world, double x, double y, double z, Entity entity, double amplifier, CallbackInfo ci) {
      if (entity instanceof ServerPlayer player) {
         GuardAnimationService.requestGenericStunStart(player);
      }
   }
}
