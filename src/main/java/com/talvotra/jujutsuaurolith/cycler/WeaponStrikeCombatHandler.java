/*
 * Slows any living target that a server player damages while their active shared technique move is
 * WEAPON_STRIKE. It does this by listening to Forge living-damage events on the game event bus.
 */
package com.talvotra.jujutsuaurolith.cycler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * WeaponStrike combat handler.
 *
 * <p>Damaging WeaponStrike hits slow the target.</p>
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WeaponStrikeCombatHandler {

    /**
     * Duration in ticks, which is one second at Minecraft's standard 20 ticks per second.
     */
    private static final int SLOW_TICKS = 20;
    /**
     * Effect amplifiers count from zero, so 6 applies the effect at level 7.
     */
    private static final int SLOW_AMPLIFIER = 6;

    private WeaponStrikeCombatHandler() {
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        // Returns early for a missing target, for the level side check, and for hits dealing zero
        // or negative damage.
        if (target == null || target.m_9236_().m_5776_() || event.getAmount() <= 0.0F) {
            return;
        }

        Entity source = event.getSource().m_7639_();
        // Only server players count as attackers, and damage a player deals to themselves is
        // skipped.
        if (!(source instanceof ServerPlayer attacker) || attacker == target) {
            return;
        }

        if (SharedTechniqueMoveHandler.getActiveMove(attacker) != SharedTechniqueMove.WEAPON_STRIKE) {
            return;
        }

        // The two false flags make the effect non-ambient and hide its particles.
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, SLOW_TICKS, SLOW_AMPLIFIER, false, false));
    }
}
