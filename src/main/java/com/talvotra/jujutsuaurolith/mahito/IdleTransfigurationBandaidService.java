package com.talvotra.jujutsuaurolith.mahito;

import net.mcreator.jujutsucraft.entity.MahitoEntity;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Decides whether an attacker counts as a Mahito technique user. That means a MahitoEntity, or a
 * player whose primary or secondary technique equals 15.
 */
public final class IdleTransfigurationBandaidService {
   private static final double MAHITO_TECHNIQUE_ID = 15.0D;

   private IdleTransfigurationBandaidService() {
   }

   public static boolean isMahitoTechniqueUser(Entity attacker) {
      if (attacker == null) {
         return false;
      } else if (attacker instanceof MahitoEntity) {
         return true;
      } else if (attacker instanceof Player player) {
         // A player without the variables capability gets null here and counts as a non-user.
         JujutsucraftModVariables.PlayerVariables attackerVariables = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
         return attackerVariables != null && (attackerVariables.PlayerCurseTechnique == MAHITO_TECHNIQUE_ID || attackerVariables.PlayerCurseTechnique2 == MAHITO_TECHNIQUE_ID);
      } else {
         return false;
      }
   }

   /**
    * True when a Mahito technique user's hit on a mob left the mob's health where it was before
    * the hit (oldHealth, -1 for a victim that is not living), as a damage hook that treats the
    * mob as immune does. Players keep their own damage handling.
    */
   public static boolean shouldApplyMahitoFallbackDamage(Entity attacker, Entity victim, float amount, float oldHealth) {
      if (amount <= 0.0F || oldHealth < 0.0F || victim == attacker) {
         return false;
      } else if (!(victim instanceof LivingEntity livingVictim) || victim instanceof Player || !livingVictim.m_6084_()) {
         return false;
      } else {
         return livingVictim.m_21223_() >= oldHealth && isMahitoTechniqueUser(attacker);
      }
   }

   /**
    * Takes the amount straight off the victim's health, floored at 0, past the hooks that blocked
    * the hit. Returns whether health was lowered.
    */
   public static boolean applyMahitoFallbackDamage(Entity victim, float amount) {
      if (!(victim instanceof LivingEntity livingVictim) || amount <= 0.0F) {
         return false;
      }
      float health = livingVictim.m_21223_();
      livingVictim.m_21153_(Math.max(health - amount, 0.0F));
      return livingVictim.m_21223_() < health;
   }
}
