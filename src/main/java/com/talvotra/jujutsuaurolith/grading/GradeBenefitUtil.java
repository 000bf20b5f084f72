/*
 * Derives a player's passive combat and movement benefits from the jujutsucraft player capability,
 * active effects and one advancement. calculateCombinedBenefitState merges grade level, technique
 * numbers, the Sukuna effect and former curse power into one level, then turns it into amplifiers
 * and armor values held in a BenefitState. The movement-speed methods rebuild that state on every
 * call and use its speedCap, initialSpeedAmplifier and speedStep to ramp a Speed effect while
 * sprinting. Two predicates classify effect instances by duration and display flags.
 */
package com.talvotra.jujutsuaurolith.grading;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicStartPassiveProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;

public final class GradeBenefitUtil {
    /**
     * Checked only for players with technique 2, as part of the high-speed passive.
     */
    private static final ResourceLocation HIGH_SPEED_ADVANCEMENT = new ResourceLocation("jujutsucraft:skill_high_speed");

    private GradeBenefitUtil() {
    }

    /**
     * Includes grade level, Sukuna level and low curse power; the overloads below switch these off
     * one at a time.
     */
    public static BenefitState calculateCombinedBenefitState(Player player) {
        return calculateCombinedBenefitState(player, true);
    }

    public static BenefitState calculateCombinedBenefitState(Player player, boolean includeGradeLevel) {
        return calculateCombinedBenefitState(player, includeGradeLevel, true);
    }

    public static BenefitState calculateCombinedBenefitState(
            Player player,
            boolean includeGradeLevel,
            boolean includeSukunaLevel) {
        return calculateCombinedBenefitState(player, includeGradeLevel, includeSukunaLevel, true);
    }

    public static BenefitState calculateCombinedBenefitState(
            Player player,
            boolean includeGradeLevel,
            boolean includeSukunaLevel,
            boolean includeLowCursePower) {
        // A missing capability falls back to default variables, so the calculation still runs on
        // default values instead of failing.
        JujutsucraftModVariables.PlayerVariables capability = player
                .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        double playerTechnique = capability.PlayerCurseTechnique;
        double playerTechnique2 = capability.PlayerCurseTechnique2;
        boolean hasAmber = player.m_21023_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get());
        double sukunaLevel = includeSukunaLevel ? getSukunaLevel(player) : 0.0;
        double cursePowerFormer = capability.PlayerCursePowerFormer;
        boolean hasAnyTechnique = playerTechnique != 0.0 || playerTechnique2 != 0.0;

        // With no technique, no amber effect, no Sukuna level and former curse power of 100 or
        // more, the result is all zeros with no flags, even when the grade level is positive.
        if (!hasAnyTechnique && !hasAmber && sukunaLevel <= 0.0 && cursePowerFormer >= 100.0) {
            return BenefitState.empty();
        }

        double effectiveLevel = includeGradeLevel ? capability.PlayerLevel : 0.0;
        boolean hasTechnique21 = playerTechnique == 21.0 || playerTechnique2 == 21.0;
        // Technique 19 counts only when LogicStartPassiveProcedure also returns true.
        boolean hasTechnique19 = (playerTechnique == 19.0 || playerTechnique2 == 19.0) && LogicStartPassiveProcedure.execute(player);
        boolean hasHighSpeedPassive = (playerTechnique == 2.0 || playerTechnique2 == 2.0) && LogicStartPassiveProcedure.execute(player) && hasHighSpeedAdvancement(player);
        // Both slots non-negative; initialSpeedAmplifier uses this to choose between
        // technique-based and curse-power-based start values.
        boolean hasValidTechniqueSlots = playerTechnique >= 0.0 && playerTechnique2 >= 0.0;

        if (hasTechnique21) {
            // Raises by at least 3 or by 20 percent, whichever is larger: level 10 gives max(13,
            // 12) = 13, level 20 gives max(23, 24) = 24.
            effectiveLevel = Math.max(effectiveLevel + 3.0, effectiveLevel * 1.2);
        }

        if (sukunaLevel > 0.0) {
            // Sukuna sets a floor, not an addition: Sukuna 7 gives 15 + 3 = 18, Sukuna 12 gives
            // 22, and Sukuna 20 (the cap from getSukunaLevel) gives 35.
            if (sukunaLevel <= 10.0) {
                effectiveLevel = Math.max(effectiveLevel, 15.0 + Math.round(Math.floor(sukunaLevel * 0.5)));
            } else if (sukunaLevel <= 19.0) {
                effectiveLevel = Math.max(effectiveLevel, 10.0 + Math.round(Math.floor(sukunaLevel)));
            } else {
                effectiveLevel = Math.max(effectiveLevel, 35.0);
            }
        }

        double lowCursePowerBonus = 0.0;
        // Zero former curse power gives the larger boost and a bonus of 5; any other value below
        // 100, negatives included, gives the smaller boost and 1. For example, level 10 becomes
        // max(16, 13) = 16 in the zero case.
        if (includeLowCursePower && cursePowerFormer == 0.0) {
            effectiveLevel = Math.max(effectiveLevel + 6.0, effectiveLevel * 1.3);
            lowCursePowerBonus = 5.0;
        } else if (includeLowCursePower && cursePowerFormer < 100.0) {
            effectiveLevel = Math.max(effectiveLevel + 3.0, effectiveLevel * 1.2);
            lowCursePowerBonus = 1.0;
        }

        // The flags are kept, but the zero level makes the speed methods treat the player as
        // having no benefit.
        if (effectiveLevel <= 0.0) {
            return BenefitState.empty(hasAmber, hasTechnique19, hasHighSpeedPassive, hasTechnique21, hasValidTechniqueSlots, lowCursePowerBonus, sukunaLevel);
        }

        // The stored effective level is one below the computed one, so a computed level of 1 ends
        // up as 0 and also counts as no benefit in the speed methods.
        double adjustedLevel = Math.max(effectiveLevel - 1.0, 0.0);
        double strengthAmplifier = Math.round(adjustedLevel);
        // Rounded values of 0 to 2 are held to at most 1 (a rounded 2 becomes 1); from 3 up the
        // rounded level is used as is.
        if (strengthAmplifier < 3.0) {
            strengthAmplifier = Math.min(strengthAmplifier, 1.0);
        }
        // Zero below 3, otherwise a quarter of the level capped at 3: level 9 gives round(2.25) =
        // 2.
        double resistanceAmplifier = Math.round(adjustedLevel < 3.0 ? 0.0 : Math.min(adjustedLevel / 4.0, 3.0));
        // A third of the level capped at 4, jumping to 9 at level 19: level 18 gives 4 and level
        // 19 gives 9; any Sukuna level lifts this to at least 14.
        double healthAmplifier = Math.round(adjustedLevel >= 19.0 ? 9.0 : Math.min(adjustedLevel / 3.0, 4.0));
        if (sukunaLevel > 0.0) {
            healthAmplifier = Math.round(Math.max(healthAmplifier, 14.0));
        }
        // Technique 21 adds 4 armor and 0.5 toughness before the caps of 30 and 20: level 20 with
        // it gives armor 24 and toughness 3.5.
        double armorBase = Math.min(adjustedLevel + (hasTechnique21 ? 4.0 : 0.0), 30.0);
        double armorToughnessBase = Math.min((adjustedLevel * 0.15) + (hasTechnique21 ? 0.5 : 0.0), 20.0);

        return new BenefitState(
                adjustedLevel,
                (int) strengthAmplifier,
                (int) resistanceAmplifier,
                (int) healthAmplifier,
                armorBase,
                armorToughnessBase,
                hasAmber,
                hasTechnique19,
                hasHighSpeedPassive,
                hasTechnique21,
                hasValidTechniqueSlots,
                lowCursePowerBonus,
                sukunaLevel);
    }

    /**
     * Returns null when no effect should be applied; applies only while sprinting and with a
     * positive stored level.
     */
    public static MobEffectInstance createPassiveMovementSpeedEffect(Player player, boolean includeGradeLevel) {
        BenefitState state = calculateCombinedBenefitState(player, includeGradeLevel);
        if (state.effectiveLevel() <= 0.0 || !player.m_20142_()) {
            return null;
        }

        int cap = state.speedCap();
        MobEffectInstance current = player.m_21124_(MobEffects.f_19596_);
        if (current == null) {
            // A new ramp starts only on the ground, lasting 20 ticks at the initial amplifier, not
            // ambient and without particles.
            if (!player.m_20096_()) {
                return null;
            }
            return new MobEffectInstance(MobEffects.f_19596_, 20, state.initialSpeedAmplifier(), false, false);
        }

        // An existing Speed effect, from any source, is left alone until it has 5 or fewer ticks
        // left.
        if (current.m_19557_() > 5) {
            return null;
        }

        // Steps the amplifier up and clamps it to the cap, which also lowers a start value above
        // the cap: amplifier 4, step 2, cap 5 gives 5.
        return new MobEffectInstance(
                MobEffects.f_19596_,
                10,
                Math.min(current.m_19564_() + state.speedStep(), cap),
                false,
                false);
    }

    public static int getPassiveMovementSpeedCap(Player player, boolean includeGradeLevel) {
        BenefitState state = calculateCombinedBenefitState(player, includeGradeLevel);
        // -1 signals no benefit, since 0 is a valid amplifier.
        return state.effectiveLevel() <= 0.0 ? -1 : state.speedCap();
    }

    public static boolean isLikelyJjcInfiniteEffect(MobEffectInstance effectInstance) {
        // Matches effects whose duration is infinite (negative) or at least 12000 ticks, that are
        // neither ambient nor showing particles, and that do show an icon.
        return (effectInstance.m_19557_() < 0 || effectInstance.m_19557_() >= 12000)
                && !effectInstance.m_19571_()
                && !effectInstance.m_19572_()
                && effectInstance.m_19575_();
    }

    public static boolean isLikelyJjcPassiveShortEffect(MobEffectInstance effectInstance) {
        // Matches effects of 20 ticks or less that are neither ambient nor showing particles,
        // which includes the Speed instances built above.
        return effectInstance.m_19557_() <= 20
                && !effectInstance.m_19571_()
                && !effectInstance.m_19572_();
    }

    private static boolean hasHighSpeedAdvancement(Player player) {
        // Outside a server player this is always false; an advancement missing from the server's
        // manager counts as not done.
        if (player instanceof ServerPlayer serverPlayer) {
            Advancement advancement = serverPlayer.f_8924_.m_129889_().m_136041_(HIGH_SPEED_ADVANCEMENT);
            return advancement != null && serverPlayer.m_8960_().m_135996_(advancement).m_8193_();
        }
        return false;
    }

    private static double getSukunaLevel(Player player) {
        MobEffectInstance effect = player.m_21124_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get());
        if (effect == null) {
            return 0.0;
        }
        // Amplifier 0 gives Sukuna level 1; values are capped at 20.
        return Math.min(effect.m_19564_() + 1.0, 20.0);
    }

    public record BenefitState(
            double effectiveLevel,
            int strengthAmplifier,
            int resistanceAmplifier,
            int healthAmplifier,
            double armorBase,
            double armorToughnessBase,
            boolean hasAmber,
            boolean hasTechnique19,
            boolean hasHighSpeedPassive,
            boolean hasTechnique21,
            boolean hasValidTechniqueSlots,
            double lowCursePowerBonus,
            double sukunaLevel) {
        public int speedCap() {
            // Half the stored level, widened by flags: at level 10 the base is 5, technique 19
            // gives max(15, 10) = 15 (cap 120), the bonus group gives max(10, 3) = 10 (cap 30),
            // and otherwise 5 (cap 15).
            double cap = this.effectiveLevel * 0.5;
            if (this.hasTechnique19) {
                cap = Math.round(Math.min(Math.max(cap * 3.0, 10.0), 120.0));
            } else if (this.lowCursePowerBonus > 0.0 || this.hasTechnique21 || this.hasAmber || this.hasHighSpeedPassive) {
                cap = Math.round(Math.min(Math.max(cap * 2.0, 3.0), 30.0));
            } else {
                cap = Math.round(Math.min(cap, 15.0));
            }
            return (int) cap;
        }

        public int initialSpeedAmplifier() {
            // Technique 19 beats the high-speed passive, which beats technique 21 or amber; with a
            // negative technique slot the curse-power bonus (0, 1 or 5) is used instead.
            if (this.hasValidTechniqueSlots) {
                if (this.hasTechnique19) {
                    return 10;
                }
                if (this.hasHighSpeedPassive) {
                    return 5;
                }
                return this.hasTechnique21 || this.hasAmber ? 3 : 0;
            }
            return (int) this.lowCursePowerBonus;
        }

        public int speedStep() {
            // Any boosting flag or curse-power bonus doubles the per-renewal increase from 1 to 2.
            return this.lowCursePowerBonus > 0.0 || this.hasTechnique21 || this.hasAmber || this.hasTechnique19 || this.hasHighSpeedPassive ? 2 : 1;
        }

        public static BenefitState empty() {
            // Zero values with every flag off, as used by the early return for players with no
            // benefit source.
            return empty(false, false, false, false, false, 0.0, 0.0);
        }

        public static BenefitState empty(
                boolean hasAmber,
                boolean hasTechnique19,
                boolean hasHighSpeedPassive,
                boolean hasTechnique21,
                boolean hasValidTechniqueSlots,
                double lowCursePowerBonus,
                double sukunaLevel) {
            return new BenefitState(0.0, 0, 0, 0, 0.0, 0.0, hasAmber, hasTechnique19, hasHighSpeedPassive, hasTechnique21, hasValidTechniqueSlots, lowCursePowerBonus, sukunaLevel);
        }
    }
}
