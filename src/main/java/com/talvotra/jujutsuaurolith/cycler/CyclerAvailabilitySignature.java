package com.talvotra.jujutsuaurolith.cycler;

import com.talvotra.jujutsuaurolith.init.AurolithAttributes;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;

/**
 * Cheap hash of the inputs the per-tick availability recompute depends on.
 * When this value is unchanged between ticks, the full evaluation can be
 * skipped until the reconcile interval runs out.
 */
public final class CyclerAvailabilitySignature {

    /** Effects whose presence feeds the signature. */
    private static final MobEffect[] TRACKED_EFFECTS = {
            JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(),
            JujutsucraftModMobEffects.JACKPOT.get(),
            JujutsucraftModMobEffects.ZONE.get(),
            AurolithMobEffects.WING_KING.get(),
            AurolithMobEffects.YUTA_FULL_MANIFESTATION.get()
    };

    /** Advancements whose completion feeds the signature, one mask bit each. */
    private static final ResourceLocation[] TRACKED_ADVANCEMENTS = {
            ResourceLocation.m_135822_("jujutsucraft:battle_eso", ':'),
            ResourceLocation.m_135822_("jujutsucraft:skill_rika_control", ':'),
            ResourceLocation.m_135822_("jujutsucraft:reverse_cursed_technique_1", ':')
    };

    private static final String SKILL_DOMAIN_KEY = "skill_domain";
    private static final String KAORI_SELF_AG_KEY = "aurolith:kaori_self_ag";
    private static final String KAORI_REVERSAL_SELF_KEY = "aurolith:kaori_reversal_self";

    private CyclerAvailabilitySignature() {
    }

    public static long of(ServerPlayer player, int techniqueId) {
        // Terms are mixed in a fixed order with the 17/31 pattern, so order matters. Different
        // inputs can collide; a change hidden by a collision is picked up at the next reconcile.
        long hash = 17;
        hash = 31 * hash + techniqueId;

        // Second-technique flag from the capability; 0 when it is absent.
        hash = 31 * hash + player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(vars -> vars.SecondTechnique ? 1L : 2L).orElse(0L);

        for (MobEffect effect : TRACKED_EFFECTS) {
            // Presence only, in TRACKED_EFFECTS order; amplifier changes of these effects do not
            // move the signature.
            hash = 31 * hash + (player.m_21023_(effect) ? 1L : 0L);
        }

        // Rounded to a whole number, so values that round alike hash alike. For example, 1.6 and
        // 2.4 both give 2.
        hash = 31 * hash + Math.round(player.getPersistentData().m_128459_(SKILL_DOMAIN_KEY));

        // Persistent-data flags and the distorted killing effect.
        CompoundTag data = player.getPersistentData();
        hash = 31 * hash + data.m_128451_("aurolith:active_copy_technique");
        hash = 31 * hash + (data.m_128471_("jujutsucraft_aurelionite:wheel_enabled") ? 1L : 0L);
        hash = 31 * hash + (data.m_128471_("Failed") ? 1L : 0L);
        hash = 31 * hash + (player.m_21023_(JujutsucraftModMobEffects.INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_EFFECT.get()) ? 1L : 0L);
        hash = 31 * hash + (data.m_128471_(KAORI_SELF_AG_KEY) ? 1L : 0L);
        hash = 31 * hash + (data.m_128471_(KAORI_REVERSAL_SELF_KEY) ? 1L : 0L);

        // Effects whose amplifier matters, not just their presence.
        hash = 31 * hash + effectAmplifierBucket(player, JujutsucraftModMobEffects.STAR_RAGE.get());
        hash = 31 * hash + (player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get()) ? 1L : 0L);
        hash = 31 * hash + effectAmplifierBucket(player, JujutsucraftModMobEffects.SIX_EYES.get());

        // Cost reduction attribute and advancement completion.
        hash = 31 * hash + quantizedCostLess(player);
        // Completing a tracked advancement flips one bit and forces a re-evaluation on the next
        // tick.
        hash = 31 * hash + advancementMask(player);
        return hash;
    }

    /** Absent is 0; present is 1 + amplifier. */
    private static long effectAmplifierBucket(ServerPlayer player, MobEffect effect) {
        MobEffectInstance instance = player.m_21124_(effect);
        // Amplifier 0 gives 1 and amplifier 2 gives 3, so a level change moves the signature and
        // absence stays distinct from level 0.
        return instance == null ? 0L : 1L + instance.m_19564_();
    }

    /** Attribute fractions -> permille longs (0.2 -> 200). */
    private static long quantizedCostLess(ServerPlayer player) {
        double value = player.m_21133_(AurolithAttributes.MOVES_COST_LESS_MODIFIER.get());
        // Changes smaller than the rounding step do not move the signature. For example, 0.2 and
        // 0.2004 both give 200.
        return Math.round(value * 1000.0);
    }

    /** One bit per completed tracked advancement; 0 without a server. */
    private static long advancementMask(ServerPlayer player) {
        // Without a server every tracked advancement counts as not done.
        if (player.f_8924_ == null) {
            return 0L;
        }
        long mask = 0L;
        for (int i = 0; i < TRACKED_ADVANCEMENTS.length; i++) {
            Advancement advancement = player.f_8924_.m_129889_().m_136041_(TRACKED_ADVANCEMENTS[i]);
            // An id that does not resolve counts as not done instead of failing.
            boolean done = advancement != null
                    && player.m_8960_().m_135996_(advancement).m_8193_();
            if (done) {
                // Bit i follows TRACKED_ADVANCEMENTS index i; a long mask holds at most 64
                // entries.
                mask |= 1L << i;
            }
        }
        return mask;
    }

    public static int trackedEffectCount() {
        return TRACKED_EFFECTS.length;
    }

    public static int trackedAdvancementCount() {
        return TRACKED_ADVANCEMENTS.length;
    }
}
