/*
 * Computes and applies durations of the weakening_recovery effect, looked up by registry id, on
 * server-side living entities. The burned-out channel total is spread across fire ticks by
 * burnedOutPerTickTicks, and each share goes to applyBurnedOut. applyBurnedOut and applyDomainHit
 * both route through apply, which stacks onto any instance already present.
 */
package com.talvotra.jujutsuaurolith.combat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Applies the {@code more_potion_effects:weakening_recovery} effect from
 * Jogo's server-side effect flows.
 */
public final class JogoWeakeningRecoveryService {

    public static final ResourceLocation EFFECT_ID =
            new ResourceLocation("more_potion_effects", "weakening_recovery");

    public static final int BURNED_OUT_TICKS_PER_CHARGE = 80;
    public static final int DOMAIN_HIT_BONUS_TICKS = 100;

    public static final int BURNED_OUT_AMPLIFIER = 0;
    public static final int DOMAIN_AMPLIFIER = 1;

    private JogoWeakeningRecoveryService() {}

    public static int burnedOutChannelTotalTicks(double charge) {
        if (charge <= 0.0) return 0;
        return (int) Math.round(charge * BURNED_OUT_TICKS_PER_CHARGE);
    }

    /**
     * With charge 1.0 the multiplier is 1.1, so floor(8.8) + 1 = 9 fire ticks.
     */
    public static int burnedOutFireTicks(double charge) {
        double chargeMultiplier = 1.0 + (0.1 * charge);
        return (int) Math.floor(8.0 * chargeMultiplier) + 1;
    }

    /** Spreads the channel total evenly over the fire ticks. */
    public static int burnedOutPerTickTicks(double charge, int fireTick) {
        int total = burnedOutChannelTotalTicks(charge);
        int fireTicks = burnedOutFireTicks(charge);
        if (total <= 0 || fireTick < 1 || fireTick > fireTicks) return 0;
        // The difference of floored running totals hands out every tick of the total exactly once,
        // because the last fire tick's cumulative equals the total. Charge 1.0 gives 80 over 9
        // ticks: tick 1 gets 8 and tick 2 gets 17 - 8 = 9.
        int cumulative = (int) Math.floor((double) total * fireTick / fireTicks);
        int previous = (int) Math.floor((double) total * (fireTick - 1) / fireTicks);
        return cumulative - previous;
    }

    public static void applyBurnedOut(LivingEntity target, int ticks) {
        apply(target, BURNED_OUT_AMPLIFIER, ticks, true);
    }

    public static void applyDomainHit(LivingEntity target) {
        apply(target, DOMAIN_AMPLIFIER, DOMAIN_HIT_BONUS_TICKS, true);
    }

    private static void apply(LivingEntity target, int amplifier, int ticks, boolean additive) {
        if (target == null || target.m_9236_().m_5776_()) return;
        if (ticks <= 0) return;

        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(EFFECT_ID);
        // If the effect is not registered, nothing is applied.
        if (effect == null) return;

        int duration = ticks;
        int resolvedAmplifier = amplifier;
        if (additive) {
            MobEffectInstance existing = target.m_21124_(effect);
            if (existing != null) {
                // Stacking never lowers an existing amplifier.
                resolvedAmplifier = Math.max(amplifier, existing.m_19564_());
                // A negative existing duration is kept unchanged; otherwise the new ticks are
                // added to the time remaining.
                duration = existing.m_19557_() < 0 ? existing.m_19557_() : existing.m_19557_() + ticks;
            }
        }

        target.m_7292_(new MobEffectInstance(effect, duration, resolvedAmplifier, false, true));
    }
}
