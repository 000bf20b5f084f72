/*
 * Wraps the effect removal inside the native simple domain tick procedure. A server player whose
 * active borrowed technique move has an id starting with kusakabe: keeps the simple domain effect.
 * Any other entity, effect or move goes through the normal removal.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.cycler.BorrowedTechniqueMove;
import com.talvotra.jujutsuaurolith.cycler.SharedTechniqueMoveHandler;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.SimpleDomainOnEffectActiveTickProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = SimpleDomainOnEffectActiveTickProcedure.class, remap = false)
public class SimpleDomainOnEffectActiveTickKusakabeBlockMixin {

   @Redirect(
         method = "execute",
         at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;removeEffect(Lnet/minecraft/world/effect/MobEffect;)Z", remap = true),
         require = 1
   )
   private static boolean aurolith$blockSdRemoveEffect(LivingEntity livingEntity, MobEffect effect) {
      if (effect == JujutsucraftModMobEffects.SIMPLE_DOMAIN.get() && livingEntity instanceof ServerPlayer player) {
         BorrowedTechniqueMove active = SharedTechniqueMoveHandler.getActiveMove(player);
         if (active != null && active.id().startsWith("kusakabe:")) {
            return false;
         }
      }
      return livingEntity.m_21195_(effect);
   }
}
