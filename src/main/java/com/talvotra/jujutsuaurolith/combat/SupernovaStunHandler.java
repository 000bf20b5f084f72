package com.talvotra.jujutsuaurolith.combat;

import com.talvotra.jujutsuaurolith.guard.GuardStateService;

import net.mcreator.jujutsucraft.entity.BloodBallEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Applies a short JJK {@code STUN} effect after a Supernova hit.
 *
 * <p>The gate is hit-scoped: {@code LivingAttackEvent} checks the direct
 * damage source for a BloodBallEntity and records the victim id by server tick,
 * then the first matching {@code LivingDamageEvent} in the same tick consumes
 * that record — either from the ball itself or from the ball's owner — and
 * applies the stun unless the victim is guarding.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SupernovaStunHandler {

    private static final int SUPERNOVA_STUN_TICKS = 10;
    private static final int STUN_AMPLIFIER = 0;

    private static final String OWNER_UUID_KEY = "OWNER_UUID";

    /**
     * Hit-scoped gate. Keying by victim id and server tick prevents an
     * unrelated hit from consuming another victim's marker.
     */
    private static final SupernovaStrikeWindow WINDOW = new SupernovaStrikeWindow();

    private SupernovaStunHandler() {}

    /**
     * Highest priority — records BloodBall hits before damage is applied.
     * Cancelled attacks are ignored.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event.isCanceled()) return;
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;
        Entity source = event.getSource().m_7640_();
        if (source instanceof BloodBallEntity ball) {
            // One record is kept per victim, so two balls hitting the same victim in one tick
            // leave only the later owner.
            WINDOW.mark(victim.m_19879_(), victim.m_9236_().m_46467_(),
                    ball.getPersistentData().m_128461_(OWNER_UUID_KEY));
            return;
        }
    }

    /**
     * Default priority. This relies on the attack event for the same hit having marked the victim
     * earlier in the same tick.
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim == null || victim.m_9236_().m_5776_()) return;
        // A zero-damage event leaves the mark in place, so a later damage event in the same tick
        // can still consume it.
        if (event.getAmount() <= 0.0f) return;

        Entity source = event.getSource().m_7640_();
        // A missing direct source becomes empty, which can only match through the BloodBall flag.
        // Empty owners never match by UUID.
        String sourceUuid = source == null ? "" : source.m_20149_();
        if (!WINDOW.consumeIfMatches(victim.m_19879_(), victim.m_9236_().m_46467_(), sourceUuid,
                source instanceof BloodBallEntity)) return;

        // Guarding victims are not stunned.
        if (GuardStateService.isGuarding(victim)) return;
        victim.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.STUN.get(),
                SUPERNOVA_STUN_TICKS, STUN_AMPLIFIER, false, false));
    }
}
