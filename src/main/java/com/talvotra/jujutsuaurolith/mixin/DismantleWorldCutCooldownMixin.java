/*
 * Hooks the return of Dismantle's execute method and gives a player a longer cooldown after a
 * fully charged cut, but only if that player has unlocked World Cut. The handler runs a chain of
 * early-return guards in a fixed order. Only when every guard passes does it pass the player,
 * technique id, selection slot and tick count to TechniqueCooldownService. The advancement check
 * lives in a helper that returns false on null input or an unknown advancement.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;

import net.mcreator.jujutsucraft.procedures.DismantleProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DismantleProcedure.class, remap = false)
public class DismantleWorldCutCooldownMixin {
   private static final int SUKUNA_TECHNIQUE_ID = 1;
   private static final int DISMANTLE_SELECT = 5;
   private static final int WORLD_CUT_CHARGE_LEVEL = 5;
   /**
    * At Minecraft's 20 ticks per second, 3600 ticks is three minutes.
    */
   private static final int WORLD_CUT_COOLDOWN_TICKS = 3600;
   private static final int DISMANTLE_SKILL_ID = 105;
   private static final ResourceLocation WORLD_CUT_ADVANCEMENT_ID =
      ResourceLocation.parse("jujutsucraft:skill_dismantle_cut_the_world");

   // After a fully charged Dismantle by a player who has unlocked World Cut, applies the longer cooldown.
   @Inject(
      method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
      at = @At("RETURN"),
      require = 0
   )
   private static void aurolith$enforceWorldCutCooldown(
      LevelAccessor world,
      double x,
      double y,
      double z,
      Entity entity,
      CallbackInfo ci
   ) {
      if (entity instanceof ServerPlayer player) {
         if (player.m_9236_().m_5776_()) {
            return;
         }

         // The skill id is stored as a double, so it is rounded before comparing; a stored 105.0
         // matches, and so does 104.6.
         if (Math.round(player.getPersistentData().m_128459_("skill")) != DISMANTLE_SKILL_ID) {
            return;
         }

         // Charge levels below 5 skip the cooldown, while 5 or more counts as World Cut.
         if (player.getPersistentData().m_128459_("cnt6") < WORLD_CUT_CHARGE_LEVEL) {
            return;
         }

         if (!hasWorldCutAdvancement(player)) {
            return;
         }

         TechniqueCooldownService.enforceMinimumNativeMoveCooldown(
            player,
            SUKUNA_TECHNIQUE_ID,
            DISMANTLE_SELECT,
            WORLD_CUT_COOLDOWN_TICKS
         );
      }
   }

   private static boolean hasWorldCutAdvancement(ServerPlayer player) {
      if (player == null || player.f_8924_ == null) {
         return false;
      }

      Advancement advancement = player.f_8924_.m_129889_().m_136041_(WORLD_CUT_ADVANCEMENT_ID);
      // A missing advancement definition yields false instead of a null dereference.
      return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
   }
}
