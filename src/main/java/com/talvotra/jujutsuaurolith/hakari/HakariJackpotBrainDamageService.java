/*
 * Blocks Brain Damage from being applied to any living entity that currently has Jackpot, by
 * answering Forge's applicability check for each incoming effect.
 */
package com.talvotra.jujutsuaurolith.hakari;

import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hakari Jackpot immunity: while Jackpot is active, Brain Damage cannot be applied.
 */
@Mod.EventBusSubscriber(
    modid = "jujutsucraft_aurelionite",
    bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class HakariJackpotBrainDamageService {

    private HakariJackpotBrainDamageService() {}

    @SubscribeEvent
    public static void onMobEffectApplicable(MobEffectEvent.Applicable event) {
        if (event == null) return;

        net.minecraft.world.entity.LivingEntity lifeEntity = event.getEntity();
        net.minecraft.world.effect.MobEffectInstance mobEffectInstance = event.getEffectInstance();
        if (lifeEntity == null || mobEffectInstance == null) return;

        // Setting DENY on the Applicable event stops the effect from being applied. Other effects,
        // and Brain Damage without Jackpot, keep the default result.
        if (mobEffectInstance.m_19544_() == net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.BRAIN_DAMAGE.get()
            && lifeEntity.m_21023_(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.JACKPOT.get())) {
            event.setResult(Event.Result.DENY);
        }
    }
}
