/*
 * Checks Mahoraga's adaptation wheel by casting its two cycler moves, ticking the player and
 * posting hurt events, all on the host's shared level. cast presses a move's hotkey and runs the
 * Mahoraga technique handler once, and activeWheel chains the toggle and mode moves into a wheel
 * in active mode. hit fires a LivingHurtEvent on the Forge bus so the wheel's handlers can count
 * adaptation and cut the damage. Adaptation counting depends on the level clock, so the adaptation
 * test moves the clock and puts it back.
 */
package com.talvotra.jujutsuaurolith.mahoraga;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.cycler.CyclerPlayer;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.mixin.CursedTechniqueMahoragaProcedureWipMixin;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Mahoraga's adaptation wheel (technique 16): on and off, active mode, adaptation to repeated hits and its damage reduction. */
class MahoragaWheelJobsTest {
    private static final ServerLevel LEVEL = ExampleHost.get().level;

    /**
     * The client player's persistent data outlives each test; dropping the three wheel keys keeps
     * one test's wheel state out of the next.
     */
    @AfterEach
    void clearClientCopy() {
        var data = Minecraft.m_91087_().f_91074_.getPersistentData();
        data.m_128473_(MahoragaReworkService.WHEEL_ENABLED_KEY);
        data.m_128473_(MahoragaReworkService.MODE_KEY);
        data.m_128473_(MahoragaReworkService.ADAPTATION_DATA_KEY);
    }

    /** Presses the cycler move's hotkey and lets the Mahoraga technique procedure tick once, as the host does. */
    private static void cast(CyclerPlayer mahoraga, String moveId, int key) {
        mahoraga.press(moveId, key);
        mahoraga.release(moveId, key);
        mahoraga.techniqueTick(CursedTechniqueMahoragaProcedureWipMixin.class, "aurolith$cancelMahoragaWip");
    }

    /** The wheel turned on and then to active mode through its two cycler moves. */
    private static CyclerPlayer activeWheel(String name) {
        // The toggle uses hotkey 75 and the mode 76; the asserts after the toggle make a failed
        // toggle show up before the mode cast is tried.
        CyclerPlayer mahoraga = new CyclerPlayer(name).technique(16.0D).cursePower(500.0D);
        cast(mahoraga, "extension:makora_toggle_wheel", 75);
        assertTrue(MahoragaReworkService.isWheelEnabled(mahoraga));
        assertFalse(mahoraga.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), "the skill ends after the toggle");
        mahoraga.elapse(20);
        cast(mahoraga, "extension:makora_toggle_mode", 76);
        return mahoraga;
    }

    /**
     * The attacker is made but never added to the level; only its "skill" value matters, which
     * keys the adaptation, e.g. 101 becomes "skill101".
     */
    private static float hit(TestPlayer victim, double attackerSkill, float amount) {
        LivingEntity attacker = JujutsucraftModEntities.KUSAKABE_ATSUYA.get().m_20615_(LEVEL);
        attacker.getPersistentData().m_128347_("skill", attackerSkill);
        LivingHurtEvent hurt = new LivingHurtEvent(victim, new DamageSource(null, attacker), amount);
        // Posting on the Forge bus lets every registered hurt handler, the wheel's included,
        // change the amount; the amount returned is what is left after them.
        MinecraftForge.EVENT_BUS.post(hurt);
        return hurt.getAmount();
    }

    @Test
    void wheelDrainsWhileOnAndAdaptsOncePerSecondToASkill() {
        long clock = LEVEL.m_46467_();
        // The clock is saved and moved 100 ahead; the finally block restores it because the level
        // is shared.
        LEVEL.m_7951_(clock + 100);
        try (CyclerPlayer mahoraga = activeWheel("MahoragaWheel")) {
            assertTrue(MahoragaReworkService.isActiveMode(mahoraga));
            mahoraga.tick(1);
            assertTrue(mahoraga.m_21023_(AurolithMobEffects.WHEEL_DRAIN.get()));

            // Two hits on the same tick count once: progress is 20 after both, so each counted hit
            // adds 20.
            hit(mahoraga, 101.0D, 10.0F);
            hit(mahoraga, 101.0D, 10.0F);
            assertEquals(20.0D, MahoragaReworkService.getAdaptationProgress(mahoraga, "skill101"), "one count per 20 ticks");
            // Twenty ticks later a third hit counts again, taking progress from 20 to 40.
            LEVEL.m_7951_(LEVEL.m_46467_() + 20);
            hit(mahoraga, 101.0D, 10.0F);
            assertEquals(40.0D, MahoragaReworkService.getAdaptationProgress(mahoraga, "skill101"));

            // Progress set to 1000 counts as full adaptation: a 10-point hit comes through as 10 ×
            // 0.2 = 2.
            MahoragaReworkService.getAdaptationData(mahoraga).m_128347_("skill101", 1000.0D);
            assertEquals(2.0F, hit(mahoraga, 101.0D, 10.0F), 1.0E-4F, "a full adaptation takes 80% off");

            assertTrue(MahoragaReworkWheelToggleHandler.disableWheel(LEVEL, mahoraga));
            assertEquals(0.0D, MahoragaReworkService.getAdaptationProgress(mahoraga, "skill101"), "turning the wheel off forgets");
        } finally {
            LEVEL.m_7951_(clock);
        }
    }

    /**
     * The wheel flag is set directly on a technique-2 player; one player tick is enough for it to
     * be found off.
     */
    @Test
    void aWheelOnAPlayerWhoIsNotMahoragaTurnsItselfOff() {
        try (TestPlayer other = new TestPlayer("NotMahoraga").technique(2.0D)) {
            MahoragaReworkService.setWheelEnabled(other, true);
            other.tick(1);
            assertFalse(MahoragaReworkService.isWheelEnabled(other));
        }
    }
}
