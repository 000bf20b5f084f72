/*
 * Tests grade benefits in two ways. The first runs a player tick with the disableGradeBenefits
 * rule on and off and checks whether the grade strength effect survives the passive rebuild. The
 * second checks the strength, resistance and health amplifiers that GradeBenefitUtil computes from
 * level, technique and former curse power. The rule is restored in finally because the host level
 * is shared.
 */
package com.talvotra.jujutsuaurolith.grading;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameRules;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Grade benefits: the disableGradeBenefits gate and the benefit levels it rests on. */
class GradeBenefitTest {

    @ParameterizedTest(name = "disableGradeBenefits {0}: strength {1}")
    @CsvSource({"true, -1", "false, 10"})
    void disabledGradeBenefitsDropTheGradeStrengthOnThePassiveRebuild(boolean disabled, int strength) {
        // The rule is set without a server, and the old value is kept and restored in finally.
        GameRules.BooleanValue rule = ExampleHost.get().level.m_46469_().m_46170_(AurolithGameRules.DISABLE_GRADE_BENEFITS);
        boolean before = rule.m_46223_();
        rule.m_46246_(disabled, null);
        try (TestPlayer player = TestPlayer.withRandomId("Graded")) {
            player.vars().PlayerCurseTechnique = 1.0D;
            player.vars().PlayerCursePowerFormer = 1000.0D;
            player.vars().PlayerLevel = 30.0D;
            // As JJC grants its grade strength: no end, no particles, icon shown.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, 10, false, false, true));
            // The attribute's base value is set to 0 before the tick, so the test starts from a
            // known attribute state.
            player.m_21051_(Attributes.f_22281_).m_22100_(0.0D);

            player.tick();

            MobEffectInstance effect = player.m_21124_(MobEffects.f_19600_);
            // -1 stands for "no strength effect". With the rule on, the tick removes the effect;
            // with it off, amplifier 10 stays.
            assertEquals(strength, effect == null ? -1 : effect.m_19564_());
        } finally {
            rule.m_46246_(before, null);
        }
    }

    /**
     * Rows show that former curse power matters on its own. At level 0 with technique 0, a former
     * value of 0 gives 5, 1 and 2, while 1000 gives 0, 0 and 0.
     */
    @ParameterizedTest(name = "level {0}, technique {1}, former {2} -> strength {3}, resistance {4}, health {5}")
    @CsvSource({
        "10, 1, 1000, 9, 2, 3",
        "3, 1, 1000, 1, 0, 1",
        "21, 21, 1000, 24, 3, 9",
        "0, 0, 0, 5, 1, 2",
        "0, 0, 1000, 0, 0, 0"})
    void benefitLevelsFollowGradeTechniqueAndCursePower(double level, double technique, double former,
            int strength, int resistance, int health) {
        try (TestPlayer player = TestPlayer.withRandomId("Benefit")) {
            player.vars().PlayerLevel = level;
            player.vars().PlayerCurseTechnique = technique;
            player.vars().PlayerCursePowerFormer = former;
            GradeBenefitUtil.BenefitState state = GradeBenefitUtil.calculateCombinedBenefitState(player);
            assertEquals(strength, state.strengthAmplifier());
            assertEquals(resistance, state.resistanceAmplifier());
            assertEquals(health, state.healthAmplifier());
        }
    }
}
