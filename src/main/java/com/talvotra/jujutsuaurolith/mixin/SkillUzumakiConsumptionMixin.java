/*
 * At the start of the native Uzumaki skill procedure on the server, this records one technique
 * extraction for each spirit the player has stored, then syncs copy data. It neither cancels nor
 * alters the native procedure.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.JujutsuAurolithMod;
import com.talvotra.jujutsuaurolith.geto.GetoExtractionService;
import com.talvotra.jujutsuaurolith.geto.GetoSpiritQuery;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import java.util.List;

import net.mcreator.jujutsucraft.procedures.SkillUzumakiProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SkillUzumakiProcedure.class, remap = false)
public class SkillUzumakiConsumptionMixin {

   @Inject(method = "execute", at = @At("HEAD"), require = 1, remap = false)
   private static void aurolith$extractFromNativeKeys(
           LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
      if (world.m_5776_()) return;
      if (!(entity instanceof ServerPlayer player)) return;

      double skill = player.getPersistentData().m_128459_("skill");
      double cnt3 = player.getPersistentData().m_128459_("cnt3");
      double cnt9 = player.getPersistentData().m_128459_("cnt9");
      double cnt1 = player.getPersistentData().m_128459_("cnt1");

      // All four checks must pass: skill exactly 1815, cnt3 zero, cnt9 at least 20, and cnt1 at
      // least 19. For example, a cnt9 of 19 returns with no extraction.
      if (skill != 1815) return;
      if (cnt3 != 0) return;
      if (cnt9 < 20) return;
      if (cnt1 < 19) return;

      List<GetoSpiritQuery.SpiritSlot> slots = GetoSpiritQuery.getStoredSlots(player);
      // With no stored spirits, the method returns before the sync, so no copy data is sent.
      if (slots.isEmpty()) return;

      for (GetoSpiritQuery.SpiritSlot slot : slots) {
         int techId = GetoSpiritQuery.resolveTechnique(player, slot);
         // A resolved id of zero or below counts as unresolvable. That slot is logged and skipped,
         // and the remaining slots are still processed.
         if (techId > 0) {
            GetoExtractionService.addExtraction(player, techId);
         } else {
            JujutsuAurolithMod.LOGGER.warn(
                    "[Geto Extraction] Spirit '{}' has no resolvable technique!", slot.name());
         }
      }

      // The sync runs once after all slots have been handled, not once per slot.
      AurolithNetwork.syncCopyData(player);
   }
}
