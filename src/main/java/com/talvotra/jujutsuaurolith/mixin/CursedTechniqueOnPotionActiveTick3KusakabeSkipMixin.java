/*
 * Cancels CursedTechniqueOnPotionActiveTick3Procedure at its start whenever the server player's
 * active borrowed move has an id beginning with "kusakabe:". The active move comes from
 * SharedTechniqueMoveHandler.getActiveMove. Other entities, and players with no active move or
 * another move, run the procedure as usual.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.cycler.BorrowedTechniqueMove;
import com.talvotra.jujutsuaurolith.cycler.SharedTechniqueMoveHandler;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueOnPotionActiveTick3Procedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CursedTechniqueOnPotionActiveTick3Procedure.class, remap = false)
public class CursedTechniqueOnPotionActiveTick3KusakabeSkipMixin {

   /**
    * With require = 1, mixin application fails outright if this injection finds no target.
    */
   @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), require = 1, cancellable = true)
   private static void skipKusakabeDispatchOnSharedMove(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
      if (!(entity instanceof ServerPlayer player)) {
         return;
      }
      BorrowedTechniqueMove active = SharedTechniqueMoveHandler.getActiveMove(player);
      // The null check covers players with no active move. The prefix match is case-sensitive.
      if (active != null && active.id().startsWith("kusakabe:")) {
         ci.cancel();
      }
   }
}
