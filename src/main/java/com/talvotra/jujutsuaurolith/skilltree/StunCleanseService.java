/*
 * Listens on the Forge bus to turn an incoming stun into a short Desperate Measure window for
 * players with the STUN_CLEANSE node, and to reward the end of that window with a Zone boost for
 * players with FERVOR_OF_BATTLE. The two handlers share two persistent-data keys: a game-time
 * cooldown end, and a flag that lets the expiry reward fire at most once per activation.
 */
package com.talvotra.jujutsuaurolith.skilltree;

import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StunCleanseService {
    /**
     * Holds the absolute game time at which the cleanse may fire again; a missing key reads as 0,
     * so a fresh player is never on cooldown.
     */
    private static final String COOLDOWN_TAG = "aurolith:stun_cleanse_cd";
    private static final String FERVOR_FIRED_TAG = "aurolith:fervor_fired";
    private static final int COOLDOWN_TICKS = 1200;
    private static final int MIN_DURATION_TICKS = 40;
    private static final int IMMUNITY_TICKS = 100;
    private static final int ZONE_DURATION_TICKS = 1100;

    private StunCleanseService() {
    }

    @SubscribeEvent
    public static void onMobEffectApplicable(MobEffectEvent.Applicable event) {
        if (event == null) return;
        if (event.getEffectInstance().m_19544_() != JujutsucraftModMobEffects.STUN.get()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!SkillTreeService.isEnabled(player)) return;

        // While Desperate Measure is active, every stun is refused regardless of node level or
        // cooldown, which makes the effect an immunity window.
        if (player.m_21023_(AurolithMobEffects.DESPERATE_MEASURE.get())) {
            event.setResult(Event.Result.DENY);
            return;
        }

        if (SkillTreeService.getNodeLevel(player, SkillTreeNode.STUN_CLEANSE) <= 0) return;

        MobEffectInstance instance = event.getEffectInstance();
        // Stuns shorter than 40 ticks are let through and do not spend the cooldown.
        if (instance.m_19557_() < MIN_DURATION_TICKS) return;

        long now = player.m_9236_().m_46467_();
        long cooldownEnd = player.getPersistentData().m_128454_(COOLDOWN_TAG);
        if (now < cooldownEnd) return;

        // The cooldown starts at activation: at game time 5000 the next cleanse is allowed from
        // 6200. Clearing the fired flag here arms the Fervor reward for this activation.
        player.getPersistentData().m_128356_(COOLDOWN_TAG, now + COOLDOWN_TICKS);
        player.getPersistentData().m_128379_(FERVOR_FIRED_TAG, false);

        player.m_7292_(new MobEffectInstance(AurolithMobEffects.DESPERATE_MEASURE.get(), IMMUNITY_TICKS, 0, false, false));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19619_, IMMUNITY_TICKS, 0, false, false));

        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 0.6F, 1.2F);
        player.m_213846_(Component.m_237113_("§c§lDesperate Measure activated!"));

        event.setResult(Event.Result.DENY);
    }

    @SubscribeEvent
    public static void onDesperateMeasureExpired(MobEffectEvent.Expired event) {
        if (event.getEffectInstance() == null) return;
        if (event.getEffectInstance().m_19544_() != AurolithMobEffects.DESPERATE_MEASURE.get()) return;
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!SkillTreeService.isEnabled(player)) return;
        if (SkillTreeService.getNodeLevel(player, SkillTreeNode.FERVOR_OF_BATTLE) <= 0) return;
        // The flag is set before granting, so a second expiry within the same activation does
        // nothing until the next cleanse resets it.
        if (player.getPersistentData().m_128471_(FERVOR_FIRED_TAG)) return;

        player.getPersistentData().m_128379_(FERVOR_FIRED_TAG, true);

        // Raise the existing Zone amplifier by one, capped at 4
        MobEffectInstance zone = player.m_21124_(JujutsucraftModMobEffects.ZONE.get());
        int currentAmp = zone != null ? zone.m_19564_() : -1;
        int newAmp = Math.min(currentAmp + 1, 4);

        // A player without Zone gets amplifier 0, and each grant resets the duration to 1100
        // ticks; an amplifier of 4 stays 4.
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.ZONE.get(), ZONE_DURATION_TICKS, newAmp, false, false));
    }
}
