/*
 * Before CopiedCursedTechniqueRightclickedProcedure runs for a server player, checks the integer
 * "aurolith:active_copy_technique" in persistent data. If the value is 13, it calls
 * WeaponNanamiRightClickedInAirProcedure.execute instead and stops the original. Any other value,
 * including zero or negative, lets the original procedure run unchanged.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.procedures.CopiedCursedTechniqueRightclickedProcedure;
import net.mcreator.jujutsucraft.procedures.WeaponNanamiRightClickedInAirProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CopiedCursedTechniqueRightclickedProcedure.class, remap = false)
public class CopiedCursedTechniqueRightclickMixin {

   /**
    * HEAD placement means a cancel skips the whole original body.
    */
   @Inject(
      method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;Lnet/minecraft/world/item/ItemStack;)V",
      at = {@At("HEAD")},
      cancellable = true
   )
   private static void aurolith$forwardCopyRightClick(
         LevelAccessor world, double x, double y, double z, Entity entity,
         ItemStack itemstack, CallbackInfo ci) {
      if (entity instanceof ServerPlayer player) {
         int activeCopy = player.getPersistentData().m_128451_("aurolith:active_copy_technique");
         // Zero or negative means no active copy, so the original handles the click.
         if (activeCopy <= 0) {
            return;
         }
         // Only 13 is routed; any other positive value matches no case, is not cancelled and falls
         // through to the original.
         switch (activeCopy) {
            case 13: {
               WeaponNanamiRightClickedInAirProcedure.execute(world, player);
               // Cancelling after forwarding keeps the original right-click logic from also
               // running.
               ci.cancel();
               break;
            }
         }
      }
   }
}
