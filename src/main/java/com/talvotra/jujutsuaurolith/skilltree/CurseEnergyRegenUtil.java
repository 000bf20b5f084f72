/*
 * Computes curse-energy regen per step as a base of 5 plus the player's regen-bonus attribute,
 * rounded.
 */
package com.talvotra.jujutsuaurolith.skilltree;

import com.talvotra.jujutsuaurolith.init.AurolithAttributes;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

public final class CurseEnergyRegenUtil {
    private CurseEnergyRegenUtil() {
    }


    public static double getRawBonus(Player player) {
        AttributeInstance attr = player.m_21051_(AurolithAttributes.CURSE_ENERGY_REGEN_BONUS.get());
        return attr != null ? attr.m_22135_() : 0.0;
    }


    public static int getEffectiveRegenAmount(ServerPlayer player) {
        // A bonus of 2.6 rounds to 3, giving 8. A missing attribute gives 5, and a negative bonus
        // can push the result below 5.
        return 5 + (int) Math.round(getRawBonus(player));
    }
}
