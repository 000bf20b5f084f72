/*
 * Forces ChangeTechniqueTestProcedure.execute to report false for one narrow case: technique 6
 * with selection 17, on a server player who holds a copy of technique 6 according to
 * YutaCopyService.hasAnyCopy. In that case five TenShadowsTechnique values in the player's
 * persistent data must also match a fixed pattern. Every other call keeps the procedure's own
 * result.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;

import net.mcreator.jujutsucraft.procedures.ChangeTechniqueTestProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ChangeTechniqueTestProcedure.class, remap = false)
public class ChangeTechniqueTestTenShadowsCopyMixin {

   /**
    * Injecting at RETURN lets the original procedure run in full, so its side effects stay; only
    * the returned flag can change.
    */
   @Inject(
      method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;DD)Z",
      at = {@At("RETURN")},
      cancellable = true
   )
   private static void aurolith$tenShadowsCopyAgitoGate(
         LevelAccessor world, double x, double y, double z, Entity entity,
         double techniqueId, double selectNumber, CallbackInfoReturnable<Boolean> cir) {
      // Both arguments are doubles, so rounding makes near values such as 5.9999 count as 6.
      if ((int) Math.round(techniqueId) != 6) {
         return;
      }
      if ((int) Math.round(selectNumber) != 17) {
         return;
      }
      // Entities that are not server players never get their result changed.
      if (entity instanceof ServerPlayer player) {
         if (!YutaCopyService.hasAnyCopy(player, 6)) {
            return;
         }
         double key4 = player.getPersistentData().m_128459_("TenShadowsTechnique4");
         double key5 = player.getPersistentData().m_128459_("TenShadowsTechnique5");
         double key9 = player.getPersistentData().m_128459_("TenShadowsTechnique9");
         double key11 = player.getPersistentData().m_128459_("TenShadowsTechnique11");
         double key13 = player.getPersistentData().m_128459_("TenShadowsTechnique13");
         // Keys 4 and 13 must be at least 0, and keys 5, 9 and 11 at most -2. For example, 0, -2,
         // -3, -2, 1 passes, while a key 5 of -1 fails.
         if (key4 >= 0.0 && key5 <= -2.0 && key9 <= -2.0 && key11 <= -2.0 && key13 >= 0.0) {
            cir.setReturnValue(false);
         }
      }
   }
}
