/*
 * Covers three passive paths: one player tick that repairs a zeroed attack-damage base and
 * rebuilds the Maki glasses passive, the water-running effect's tick on an entity in water, and
 * PhysicalGiftedPassiveService.sync choosing the gifted amplifier and water running from former
 * curse power, technique and the grade-benefit rule. The rule is saved before each case and
 * restored in finally.
 */
package com.talvotra.jujutsuaurolith.passive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Passives: the attack-damage repair tick that rebuilds them, Maki's passive and water running. */
class PassiveTest {

    @ParameterizedTest(name = "technique {0} with the glasses: Maki passive {1}")
    @CsvSource({"-1, true", "1, false"})
    void aBrokenAttackDamageIsRepairedOnTheTickAndThePassivesRebuilt(double technique, boolean maki) {
        try (TestPlayer player = TestPlayer.withRandomId("Maki")) {
            player.vars().PlayerCurseTechnique = technique;
            player.vars().PlayerCursePowerFormer = 1000.0D;
            // The glasses chestplate and leggings go into slots 0 and 1 of the same inventory list
            // before the tick.
            player.m_150109_().f_35974_.set(0, new ItemStack(JujutsucraftModItems.GLASSES_MAKI_CHESTPLATE.get()));
            player.m_150109_().f_35974_.set(1, new ItemStack(JujutsucraftModItems.GLASSES_MAKI_LEGGINGS.get()));
            // Attack damage is zeroed to break it; the single tick below must both set it back to
            // 1.0 and rebuild the passives.
            player.m_21051_(Attributes.f_22281_).m_22100_(0.0D);

            player.tick();

            assertEquals(1.0D, player.m_21051_(Attributes.f_22281_).m_22115_(), "attack damage base repaired");
            assertEquals(maki, player.m_21023_(MobEffects.f_19598_), "haste");
            assertEquals(maki, player.m_21023_(MobEffects.f_19611_), "night vision");
            if (maki) {
                // A duration of -1 is what marks the haste as infinite.
                assertEquals(-1, player.m_21124_(MobEffects.f_19598_).m_19557_(), "infinite");
            }
        }
    }

    @Test
    void waterRunningCarriesAnEntityInWaterUpUnlessItSneaks() {
        ExampleHost host = ExampleHost.get();
        // The entity reports being in water on every call, so the effect tick always takes the
        // water path.
        LivingEntity swimmer = new LivingEntity(null, host.level) {
            @Override
            public boolean m_20069_() {
                return true;
            }
        };
        // Starts with 0.3 horizontal and -0.5 vertical motion; after the tick vertical must be
        // 0.1, horizontal still 0.3, and the float field set to 3.0 must read 0.
        swimmer.m_20334_(0.3D, -0.5D, 0.0D);
        swimmer.f_19789_ = 3.0F;
        AurolithMobEffects.PHYSICAL_GIFTED_WATER_RUNNING.get().m_6742_(swimmer, 0);
        assertEquals(0.1D, swimmer.m_20184_().f_82480_, 1.0E-9, "lifted");
        assertEquals(0.3D, swimmer.m_20184_().f_82479_, "horizontal speed kept");
        assertEquals(0.0F, swimmer.f_19789_);

        swimmer.m_20334_(0.0D, -0.5D, 0.0D);
        // Sneaking is switched on, so the same tick must leave the vertical motion at -0.5.
        swimmer.m_20260_(true);
        AurolithMobEffects.PHYSICAL_GIFTED_WATER_RUNNING.get().m_6742_(swimmer, 0);
        assertEquals(-0.5D, swimmer.m_20184_().f_82480_, "sneaking sinks");
    }

    @ParameterizedTest(name = "benefits disabled {0}, former {1}, technique {2}: gifted {3}, water running {4}")
    @CsvSource({"true, 0, 0, -1, true", "true, 50, 0, -1, false", "true, 0, -1, 4, false", "false, 50, 0, 0, false"})
    void physicalGiftedSyncGrantsTheEffectAndWaterRunningByRule(boolean disabled, double former, double technique, int gifted,
            boolean waterRunning) {
        ExampleHost host = ExampleHost.get();
        var rule = host.level.m_46469_().m_46170_(com.talvotra.jujutsuaurolith.rule.AurolithGameRules.DISABLE_GRADE_BENEFITS);
        // The rule's previous value is kept so finally can restore it whatever this row sets.
        boolean before = rule.m_46223_();
        rule.m_46246_(disabled, null);
        try (TestPlayer player = TestPlayer.withRandomId("Toji")) {
            player.vars().PlayerCursePowerFormer = former;
            player.vars().PlayerCurseTechnique = technique;
            PhysicalGiftedPassiveService.sync(player);
            MobEffectInstance effect = player.m_21124_(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get());
            // A missing effect is read as -1, so one integer column covers both absent and
            // amplifier cases.
            assertEquals(gifted, effect == null ? -1 : effect.m_19564_());
            assertEquals(waterRunning, player.m_21023_(AurolithMobEffects.PHYSICAL_GIFTED_WATER_RUNNING.get()));
        } finally {
            rule.m_46246_(before, null);
        }
    }
}
