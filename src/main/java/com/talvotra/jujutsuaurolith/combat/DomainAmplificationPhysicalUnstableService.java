/*
 * On each positive damage to a living target, applies a short hidden UNSTABLE effect to the target
 * when the hit counts as a physical attack and the controlling attacker has DOMAIN_AMPLIFICATION.
 * The attacker is resolved through TechniqueDamageSourceUtil, and self-damage is skipped. Each
 * qualifying hit re-applies the effect, so only steady hits keep it going.
 */
package com.talvotra.jujutsuaurolith.combat;

import com.talvotra.jujutsuaurolith.armor.TechniqueDamageSourceUtil;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DomainAmplificationPhysicalUnstableService {
    /**
     * Effect length in ticks, re-applied on every qualifying hit.
     */
    private static final int UNSTABLE_TICKS = 10;
    private static final int UNSTABLE_AMPLIFIER = 0;

    private DomainAmplificationPhysicalUnstableService() {
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if ((target == null) || (target.m_9236_().m_5776_()) || (event.getAmount() <= 0.0f)) {
            return;
        }

        if (!TechniqueDamageSourceUtil.isPhysicalAttackOrigin(event.getSource(), target.m_9236_())) {
            return;
        }

        // The attacker is the entity the utility resolves from the source's causing entity, not
        // necessarily the direct damager.
        Entity controllingEntity = TechniqueDamageSourceUtil.resolveControllingEntity(event.getSource().m_7639_(), target.m_9236_());
        if (!(controllingEntity instanceof LivingEntity attacker) || attacker == target) {
            return;
        }

        if (!attacker.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get())) {
            return;
        }

        // Both flags false make the effect non-ambient and without visible particles.
        target.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.UNSTABLE.get(), UNSTABLE_TICKS, UNSTABLE_AMPLIFIER, false, false));
    }
}
