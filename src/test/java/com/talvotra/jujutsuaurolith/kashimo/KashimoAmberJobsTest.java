/*
 * Checks Mythical Beast Amber on technique 7 by ticking a test player and posting death events.
 * Upkeep takes 30 cursed energy every 10 ticks; when energy cannot cover it, or a death comes with
 * no energy left, Amber is removed and the burnout follows on the next tick. A death posted after
 * the burnout is not cancelled.
 */
package com.talvotra.jujutsuaurolith.kashimo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;

/** Kashimo's Mythical Beast Amber: its upkeep drain, and the nonlethal burnout that takes the place of the death when cursed energy runs out. */
class KashimoAmberJobsTest {

    private static TestPlayer inAmber(String name, double cursedEnergy) {
        TestPlayer kashimo = new TestPlayer(name).technique(7.0D);
        kashimo.vars().PlayerCursePower = cursedEnergy;
        // 2000 ticks is far longer than any test runs, so only upkeep or death can end Amber here.
        kashimo.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get(), 2000, 0));
        return kashimo;
    }

    private static boolean deathCancelled(TestPlayer player) {
        // The damage source has no entity, so the result depends only on the player's state.
        LivingDeathEvent death = new LivingDeathEvent(player, new DamageSource(null));
        MinecraftForge.EVENT_BUS.post(death);
        return death.isCanceled();
    }

    @Test
    void upkeepDrains30EveryTenTicks() {
        try (TestPlayer kashimo = inAmber("KashimoUpkeep", 1000.0D)) {
            kashimo.tick(10);
            // After 10 ticks one upkeep charge of 30 is booked as a change of -30.
            assertEquals(-30.0D, kashimo.vars().PlayerCursePowerChange);
            assertTrue(kashimo.m_21023_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get()));
        }
    }

    @Test
    void runningOutOfEnergyEndsAmberInABurnoutAndLaterDeathsAreReal() {
        // 20 energy cannot pay the 30 upkeep, so the tenth tick ends Amber.
        try (TestPlayer kashimo = inAmber("KashimoBurnout", 20.0D)) {
            kashimo.tick(10);
            assertFalse(kashimo.m_21023_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get()));
            kashimo.tick(1);
            // The burnout lands one tick after Amber ends and lasts 900 ticks, together with
            // fatigue.
            assertEquals(900, kashimo.m_21124_(AurolithMobEffects.AMBER_BURNOUT.get()).m_19557_());
            assertTrue(kashimo.m_21023_(JujutsucraftModMobEffects.FATIGUE.get()));

            assertFalse(deathCancelled(kashimo), "a death after the burnout is not cancelled");
        }
    }

    @Test
    void aDeathInAmberWithoutEnergyIsCancelledOnceForTheBurnout() {
        try (TestPlayer kashimo = inAmber("KashimoDeath", 0.0D)) {
            // With health at 0 and no energy, the next death event is the lethal case the burnout
            // replaces.
            kashimo.m_21153_(0.0F);
            assertTrue(deathCancelled(kashimo));
            // The cancelled death leaves the player at 1 health.
            assertEquals(1.0F, kashimo.m_21223_());
            assertFalse(kashimo.m_21023_(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get()));
            kashimo.tick(1);
            assertTrue(kashimo.m_21023_(AurolithMobEffects.AMBER_BURNOUT.get()));
            // The cancellation happens once: after the burnout starts, a second death goes
            // through.
            assertFalse(deathCancelled(kashimo));
        }
    }
}
