/*
 * Checks that logging in turns a player's statistics into a crime string under crime3 and sets a
 * tracked flag, and that a player with no record gets an empty string.
 */
package com.talvotra.jujutsuaurolith.higuruma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import net.minecraft.stats.Stats;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** Higuruma's verdicts: at login the player's record becomes the crime his judgement reads from crime3. */
class HigurumaVerdictJobsTest {

    @Test
    void loginWritesTheCrimeOfTheRecordAndAnInnocentHasNone() {
        try (TestPlayer sinner = new TestPlayer("Sinner"); TestPlayer innocent = new TestPlayer("Innocent")) {
            // Raising one statistic by 1 before login gives this player a non-empty record to
            // judge.
            sinner.m_8951_().m_13023_(sinner, Stats.f_12988_.m_12902_(Stats.f_12935_), 1);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(sinner));
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(innocent));

            assertFalse(sinner.getPersistentData().m_128461_("crime3").isBlank());
            // The tracked flag is set alongside the crime, under its own namespaced key.
            assertTrue(sinner.getPersistentData().m_128471_("jujutsucraft_aurelionite:tracked_crime3"));
            // The innocent player's stats are untouched, so crime3 reads as an empty string, not
            // as a missing crime.
            assertEquals("", innocent.getPersistentData().m_128461_("crime3"));
        }
    }
}
