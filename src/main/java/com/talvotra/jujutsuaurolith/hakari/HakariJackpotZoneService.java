/*
 * Grants ZONE on the server side alongside each newly added Jackpot effect.
 */
package com.talvotra.jujutsuaurolith.hakari;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite")
public final class HakariJackpotZoneService {

    private HakariJackpotZoneService() {}

    @SubscribeEvent
    public static void onMobEffectAdded(MobEffectEvent.Added event) {
        if (event.getEffectInstance().m_19544_() != JujutsucraftModMobEffects.JACKPOT.get()) return;

        LivingEntity livingEntity = event.getEntity();
        if (livingEntity == null || livingEntity.m_9236_().m_5776_()) return;

        // ZONE copies Jackpot's duration, with amplifier 0 and both boolean flags false, so the
        // two effects start and run out together.
        livingEntity.m_7292_(new MobEffectInstance(
            JujutsucraftModMobEffects.ZONE.get(),
            event.getEffectInstance().m_19557_(),
            0,
            false,
            false
        ));
    }
}
