/*
 * Before the native stun expiry procedure runs, this resets the player's stun and animation state.
 * Server players go through GuardAnimationService. Any other Player has its animation key removed,
 * and its stun, guard and break phase values and their until values set to zero. Non-player
 * entities are left untouched.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.guard.GuardAnimationService;

import net.mcreator.jujutsucraft.procedures.StunEffectExpiresProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = StunEffectExpiresProcedure.class, remap = false)
public class StunEffectExpiresStunClearMixin {

   /**
    * Resets the stun and animation state BEFORE the native
    * StunEffectExpires procedure executes.
    */
   @Inject(method = "execute", at = @At("HEAD"), require = 1)
   private static void aurolith$clearStunBeforeNativeExpire(LevelAccessor world, Entity entity, CallbackInfo ci) {
      if (entity instanceof ServerPlayer player) {
         GuardAnimationService.clearStunForExpiry(player);
      } else if (entity instanceof Player fakePlayer) {
         // Non-server players get basic cleanup only
         fakePlayer.getPersistentData().m_128473_("aurolithCurrentAnimation");
         // Each phase and its until value are zeroed together, so stun, guard and break all lose
         // their phase and its end time.
         fakePlayer.getPersistentData().m_128347_("aurolithStunAnimPhase", 0.0D);
         fakePlayer.getPersistentData().m_128347_("aurolithStunAnimPhaseUntil", 0.0D);
         fakePlayer.getPersistentData().m_128347_("aurolithGuardAnimPhase", 0.0D);
         fakePlayer.getPersistentData().m_128347_("aurolithGuardAnimPhaseUntil", 0.0D);
         fakePlayer.getPersistentData().m_128347_("aurolithBreakAnimPhase", 0.0D);
         fakePlayer.getPersistentData().m_128347_("aurolithBreakAnimPhaseUntil", 0.0D);
      }
   }
}
