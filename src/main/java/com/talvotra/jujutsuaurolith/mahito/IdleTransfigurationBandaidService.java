package com.talvotra.jujutsuaurolith.mahito;

import net.mcreator.jujutsucraft.entity.MahitoEntity;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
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
         JujutsucraftModVariables.PlayerVariables attackerVariables = (JujutsucraftModVariables.PlayerVariables)player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
         return attackerVariables != null && (attackerVariables.PlayerCurseTechnique == 15.0D || attackerVariables.PlayerCurseTechnique2 == 15.0D);
      } else {
         return false;
      }
   }
}
