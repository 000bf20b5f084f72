/*
 * Switches the Wing King body form on and off by adding or removing the WING_KING effect, then
 * runs afterTechnique. cancel is the full shutdown: it deactivates, clears the stored drain tick,
 * resets "skill" and removes the cursed-technique effect.
 */
package com.talvotra.jujutsuaurolith.wingking;

import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.transform.TransformationProcedureService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class WingKingBodyFormService {
    public static final String DRAIN_TICK_KEY = "aurolithWingKingLastDrainTick";

    private WingKingBodyFormService() {
    }

    public static void activate(LivingEntity entity) {
        // An Integer.MAX_VALUE duration keeps the effect until deactivate or cancel removes it;
        // the flags make it ambient, with particles hidden and the icon shown.
        entity.m_7292_(new MobEffectInstance(AurolithMobEffects.WING_KING.get(), Integer.MAX_VALUE, 0, true, false, true));
        TransformationProcedureService.afterTechnique(entity);
    }

    public static void deactivate(LivingEntity entity) {
        entity.m_21195_(AurolithMobEffects.WING_KING.get());
        TransformationProcedureService.afterTechnique(entity);
    }

    public static void cancel(Player player) {
        deactivate(player);
        player.getPersistentData().m_128473_(DRAIN_TICK_KEY);
        player.getPersistentData().m_128347_("skill", 0.0D);
        player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
    }
}
