/*
 * Keeps an existing simple domain effect near full length for any living entity with Jackpot,
 * checking on each server-side living tick.
 */
package com.talvotra.jujutsuaurolith.hakari;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Single-purpose Hakari simple-domain support: while Jackpot is active, an existing
 * simple domain effect is kept topped up.
 */
@Mod.EventBusSubscriber(
    modid = "jujutsucraft_aurelionite",
    bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class HakariJackpotSimpleDomainService {

    private static final int JACKPOT_SIMPLE_DOMAIN_DURATION_TICKS = 24000;
    /**
     * 24000 - 40 = 23960, so the effect is reapplied once 40 ticks have run down and never drops
     * far below full duration while Jackpot lasts.
     */
    private static final int REFRESH_THRESHOLD_TICKS = JACKPOT_SIMPLE_DOMAIN_DURATION_TICKS - 40;

    private HakariJackpotSimpleDomainService() {}

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;

        MobEffectInstance jackpotEffect = entity.m_21124_(JujutsucraftModMobEffects.JACKPOT.get());
        if (jackpotEffect == null) return;

        MobEffectInstance simpleDomainEffect = entity.m_21124_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
        // Nothing is granted when simple domain is absent. A refresh copies the effect type,
        // amplifier and remaining flags, changing only the duration.
        if (simpleDomainEffect != null && simpleDomainEffect.m_19557_() < REFRESH_THRESHOLD_TICKS) {
            entity.m_7292_(new MobEffectInstance(
                simpleDomainEffect.m_19544_(),
                JACKPOT_SIMPLE_DOMAIN_DURATION_TICKS,
                simpleDomainEffect.m_19564_(),
                simpleDomainEffect.m_19571_(),
                simpleDomainEffect.m_19572_(),
                simpleDomainEffect.m_19575_()
            ));
        }
    }
}
