/*
 * Tests the /aurelionite flight command and the per-tick check that clears a form effect whose
 * technique is gone. Each test uses a player with a random id, so no state stored under an earlier
 * player reaches it. The level time is saved when the instance is created and restored after every
 * test, because the parameterized test moves the clock.
 */
package com.talvotra.jujutsuaurolith.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Transformations: the per-tick form sync and /aurelionite flight. */
class TransformationTest {
    private final ServerLevel level = ExampleHost.get().level;
    /**
     * JUnit makes a new instance for each test, so this is the time just before that test runs.
     */
    private final long startTime = level.m_46467_();

    @AfterEach
    void restoreTime() {
        level.m_7951_(startTime);
    }

    @Test
    void flightCommandTopsUpTheFlyEffectEveryTickUntilTurnedOff() {
        try (TestPlayer player = TestPlayer.withRandomId("Flyer")) {
            // The command returns the number of players it affected, here 1.
            assertEquals(1, player.run("aurelionite flight @s on"));
            assertTrue(player.messages.contains("Flight enabled for 1 player(s)."));
            assertEquals(4, player.m_21124_(JujutsucraftModMobEffects.FLY_EFFECT.get()).m_19557_());
            player.tick();
            player.tick();
            // The command gives 4 ticks of flight, and each of the two ticks adds 4 more: 4 + 4 +
            // 4 = 12.
            assertEquals(12, player.m_21124_(JujutsucraftModMobEffects.FLY_EFFECT.get()).m_19557_(), "4 more ticks of flight per tick");

            // With no on/off argument the command toggles, so a second run turns flight off. It
            // removes the effect and clears canFly.
            assertEquals(1, player.run("aurelionite flight @s"));
            assertFalse(TransformationStateService.isCommandFlightEnabled(player), "without on/off the command toggles");
            assertFalse(player.m_21023_(JujutsucraftModMobEffects.FLY_EFFECT.get()));
            assertFalse(player.getPersistentData().m_128471_("canFly"));
        }
    }

    @ParameterizedTest(name = "technique {0} keeps the insect armor: {1}")
    @CsvSource({"0, false", "39, true"})
    void aFormEffectIsClearedOnTheTickWhenItsTechniqueIsGone(double technique, boolean kept) {
        try (TestPlayer player = TestPlayer.withRandomId("Yorozu")) {
            player.vars().PlayerCurseTechnique = technique;
            // 200 ticks is far longer than the test, so the effect cannot disappear by running out
            // on its own.
            player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.INSECT_ARMOR_TECHNIQUE.get(), 200, 0));
            // The clock moves 5 ticks forward before the tick. restoreTime resets it afterwards.
            level.m_7951_(startTime + 5);
            player.tick();
            assertEquals(kept, player.m_21023_(JujutsucraftModMobEffects.INSECT_ARMOR_TECHNIQUE.get()));
        }
    }
}
