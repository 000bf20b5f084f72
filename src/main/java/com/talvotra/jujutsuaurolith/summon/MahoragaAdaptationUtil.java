/*
 * Decides whether an entity counts as adapted: it must be living and wear either Mahoraga helmet,
 * and then be a player whose first or second curse technique equals 16, or be the Mahoraga summon
 * entity.
 */
package com.talvotra.jujutsuaurolith.summon;

import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class MahoragaAdaptationUtil {
	private MahoragaAdaptationUtil() {
	}

	public static boolean isMahoragaAdaptedTarget(Entity target) {
		if (target instanceof LivingEntity living) {
			ItemStack helmet = living.m_6844_(EquipmentSlot.HEAD);
			var helmetItem = helmet.m_41720_();
			boolean mahoragaHelmet = helmetItem == JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get()
					|| helmetItem == JujutsucraftModItems.MAHORAGA_BODY_HELMET.get();
			if (!mahoragaHelmet) {
				return false;
			}

			if (living instanceof Player player) {
				// Without the capability, a fresh default PlayerVariables is checked instead, so
				// the result rests on its default fields.
				var playerVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
						.orElse(new JujutsucraftModVariables.PlayerVariables());
				// Either technique slot alone is enough.
				return playerVars.PlayerCurseTechnique == 16.0 || playerVars.PlayerCurseTechnique2 == 16.0;
			}

			// Helmeted non-player mobs pass only as the summon entity.
			return living instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
		}

		return false;
	}
}
