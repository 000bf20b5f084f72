/*
 * Tests how spent stat points turn into passive effects: attribute bonuses, dash charges carried
 * by the double-jump effect, and the curse-energy maximum. Stats are set with skilltree commands
 * run through the host, which apply the bonuses at once. Per-tick behaviour goes through tick,
 * which advances the player's tick counter and posts an END-phase player tick. Assertions compare
 * attribute values before and after, so the player's starting values do not matter.
 */
package com.talvotra.jujutsuaurolith.skilltree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.init.AurolithAttributes;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Passive stats: the attribute bonuses, dash charges and curse-energy maximum a tree gives, applied on sync and per tick. */
public class SkillTreePassiveTest {
    private final ExampleHost host = SkillTreeTesting.HOST;
    private TestPlayer player;
    private boolean ruleBefore;

    @BeforeEach
    void join() {
        ruleBefore = SkillTreeTesting.setEnabled(true);
        player = SkillTreeTesting.join("Passive");
    }

    @AfterEach
    void leave() {
        player.close();
        SkillTreeTesting.setEnabled(ruleBefore);
        SkillTreeTesting.resetHostPlayer();
    }

    /**
     * The rows scale linearly: 150 points is five times 30 and each bonus is five times larger.
     * For example, armor is 0.16 per point (4.8 / 30 = 24 / 150).
     */
    @ParameterizedTest(name = "{0} physical: attack +{1}, armor +{2}, knockback resistance +{3}, max health +{4}")
    @CsvSource({
            "0, 0, 0, 0, 0",
            "30, 14, 4.8, 0.09, 4",
            "150, 70, 24, 0.45, 20",
    })
    void physicalPointsBecomeAttributeBonuses(int points, double attack, double armor, double knockback, double health) {
        double attackBefore = value(Attributes.f_22281_);
        double armorBefore = value(Attributes.f_22284_);
        double knockbackBefore = value(Attributes.f_22278_);
        double healthBefore = value(Attributes.f_22276_);

        host.run("skilltree prestige set Passive 10");
        host.run("skilltree stat set Passive physical " + points);

        assertEquals(attack, value(Attributes.f_22281_) - attackBefore, 1e-9);
        assertEquals(armor, value(Attributes.f_22284_) - armorBefore, 1e-9);
        assertEquals(knockback, value(Attributes.f_22278_) - knockbackBefore, 1e-9);
        assertEquals(health, value(Attributes.f_22276_) - healthBefore, 1e-9);
    }

    @Test
    void turningTheRuleOffTakesTheBonusesBack() {
        double attackBefore = value(Attributes.f_22281_);
        host.run("skilltree stat set Passive physical 60");
        // With the rule off, a forced sync removes the bonus, and attack returns to its value from
        // before the 60 points.
        SkillTreeTesting.setEnabled(false);

        SkillTreeService.syncToPlayer(player, false);

        assertEquals(attackBefore, value(Attributes.f_22281_), 1e-9);
    }

    @Test
    void curseEnergyAndControlRaiseTheMaximumThroughTheBonusAttribute() {
        SkillTreeTesting.data(player).m_128405_(SkillTreeNode.CONTROL.id(), 2);

        host.run("skilltree stat set Passive curse_energy 50");

        // 50 points x (6 base + 2 x 6 control) per point.
        assertEquals(900.0, value(AurolithAttributes.CURSE_POWER_MAX_BONUS.get()), 1e-9);
        // The snapshot must report the same 900 as the attribute.
        assertEquals(900, SkillTreeService.getSnapshot(player).currentMaxCurseEnergyBonus());
    }

    @Test
    void raisingCurseEnergyAtFullPowerKeepsTheWholeMaximum() {
        // Power starts at 1000 with grade benefits switched on for this test. At 6 per point
        // without CONTROL, 50 points add 300 to give 1300 and 60 points add 360 to give 1360, so
        // current power follows the raised maximum.
        player.cursePower(1000.0D);
        host.run("gamerule disableGradeBenefits false");
        try {
            host.run("skilltree stat set Passive curse_energy 50");
            assertEquals(1300.0D, player.vars().PlayerCursePower, 1e-9);

            host.run("skilltree stat set Passive curse_energy 60");

            assertEquals(1360.0D, player.vars().PlayerCursePower, 1e-9);
        } finally {
            // Runs in finally, so the rule is left true whether or not the assertions pass.
            host.run("gamerule disableGradeBenefits true");
        }
    }

    @ParameterizedTest(name = "{0} physical: {1} dash charges")
    @CsvSource({"49, 0", "50, 1", "149, 2", "150, 3"})
    void physicalPointsGiveDashChargesThatRefillOnTheGround(int points, int charges) {
        host.run("skilltree prestige set Passive 10");
        host.run("skilltree stat set Passive physical " + points);
        player.m_6853_(true);
        // Game time moves one step per tick and is set back in finally. At one charge per 10
        // ticks, 40 ticks refill up to 4, more than the 3 the largest row expects.
        long time = host.level.m_46467_();
        try {
            // A charge comes back every 10 ticks of game time while on the ground.
            for (int tick = 1; tick <= 40; tick++) {
                host.level.m_7951_(time + tick);
                tick();
            }
        } finally {
            host.level.m_7951_(time);
        }

        MobEffectInstance doubleJump = player.m_21124_(JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get());
        if (charges == 0) {
            assertNull(doubleJump);
        } else {
            // The charge count is stored as the effect's amplifier, one less than the count. With
            // no charges the effect is absent.
            assertEquals(charges - 1, doubleJump.m_19564_());
            assertTrue(SkillTreePassiveService.isSkillTreeOwnedDoubleJump(player));
        }
    }

    @Test
    void aManualCurseEnergyBaseHoldsUntilTheTechniqueChanges() {
        JujutsucraftModVariables.PlayerVariables variables = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(null);
        // Host technique 2 and a host maximum of 1500, with a manual base of 1200 pinned on top.
        variables.PlayerCurseTechnique = 2.0D;
        variables.PlayerCursePowerMAX = 1500.0D;
        SkillTreeService.setManualCursePowerBaseMax(player, 1200.0D);

        tick();
        assertTrue(SkillTreeService.hasManualCursePowerBaseMax(player), "the first tick only records the technique");
        assertEquals(2.0D, SkillTreeService.getManualCursePowerTechnique(player));
        // A different technique on the next tick clears the manual base, and the effective base
        // falls back to the host's 1500.
        variables.PlayerCurseTechnique = 7.0D;
        tick();

        assertFalse(SkillTreeService.hasManualCursePowerBaseMax(player));
        assertEquals(1500.0D, SkillTreeService.resolveEffectiveBaseCursePowerMax(player));
    }

    private void tick() {
        // The counter is raised before posting, so handlers keyed to the tick count see a new tick
        // on each call.
        player.f_19797_++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
    }

    private double value(Attribute attribute) {
        return player.m_21133_(attribute);
    }
}
