/*
 * Sets the jujutsucraft physical-gifted effect on a server player from their curse power former or
 * from the completely_physically_gifted advancement. With the grade-benefit rule off, the effect
 * is applied at the computed amplifier and the water-running effect is removed. With the rule on,
 * players lacking technique -1.0 lose the effect, and water running is synced to amplifier 0 only
 * for a complete (amplifier 4) result, otherwise -1. Players with that technique keep at least
 * amplifier 1.
 */
package com.talvotra.jujutsuaurolith.passive;

import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.integration.jjc.JjcPlayerFacade;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

public final class PhysicalGiftedPassiveService {
    private static final int INFINITE_DURATION = -1;
    private static final int WATER_RUNNING_AMPLIFIER = 0;

    private PhysicalGiftedPassiveService() {
    }

    public static void sync(ServerPlayer player) {
        JjcPlayerFacade playerFacade = JjcPlayerFacade.of(player);
        boolean isMakiOrToji = playerFacade.hasTechnique(-1.0);
        boolean hasPerfectGifted = hasCompletePhysicalGiftedAdvancement(player);
        // The advancement forces amplifier 4. Otherwise the amplifier comes from curse power
        // former: 0 gives 4, 50 gives 0, and 150 gives -1.
        int targetAmplifier = hasPerfectGifted
                ? 4
                : getPhysicalGiftedAmplifier(playerFacade.variables().PlayerCursePowerFormer);
        if (AurolithGameRules.disableGradeBenefits(player.m_9236_())) {
            if (!isMakiOrToji) {
                MobEffectInstance current = playerFacade.getEffect(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get());
                if (current != null) {
                    player.m_21195_(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get());
                }
                PhysicalGiftedWaterRunningService.sync(player, hasCompletePhysicalGifted(targetAmplifier) ? WATER_RUNNING_AMPLIFIER : -1);
                return;
            }
            // Raises -1 or 0 to 1; for example, a former of 150 still applies amplifier 1 here.
            targetAmplifier = Math.max(targetAmplifier, 1);
        } else {
            player.m_21195_(AurolithMobEffects.PHYSICAL_GIFTED_WATER_RUNNING.get());
        }
        // A negative amplifier leaves any existing effect in place and applies nothing new.
        if (targetAmplifier < 0) {
            return;
        }

        // Duration -1 with ambient and visible false, and the icon shown.
        player.m_7292_(new MobEffectInstance(
                JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get(),
                INFINITE_DURATION,
                targetAmplifier,
                false,
                false,
                true
        ));
    }

    private static int getPhysicalGiftedAmplifier(double cursePowerFormer) {
        if (cursePowerFormer == 0.0) {
            return 4;
        }
        return cursePowerFormer < 100.0 ? 0 : -1;
    }

    private static boolean hasCompletePhysicalGifted(int targetAmplifier) {
        return targetAmplifier >= 4;
    }

    /**
     * A missing advancement counts as not done.
     */
    private static boolean hasCompletePhysicalGiftedAdvancement(ServerPlayer player) {
        Advancement completePhysicalGiftedAdvancement = player.f_8924_.m_129889_().m_136041_(
                ResourceLocation.parse("jujutsucraft:completely_physically_gifted")
        );
        return completePhysicalGiftedAdvancement != null
                && player.m_8960_().m_135996_(completePhysicalGiftedAdvancement).m_8193_();
    }
}
