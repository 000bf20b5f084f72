/*
 * Checks two rules of liquid metal in one run on the shared host level: a hit is cut so the metal
 * keeps 1 health, and from 1 health it heals on later ticks while its owner's cursed energy falls.
 * The level clock is stepped by hand, so it is saved first and put back in finally.
 */
package com.talvotra.jujutsuaurolith.yorozu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import net.mcreator.jujutsucraft.entity.LiquidMetalEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import org.junit.jupiter.api.Test;

/** Yorozu's liquid metal: damage never takes it below 1 health, and it regenerates at its owner's cost. */
class LiquidMetalJobsTest {
    private static final ServerLevel LEVEL = ExampleHost.get().level;

    @Test
    void liquidMetalSurvivesOnOneHealthAndRegeneratesFromItsOwner() {
        long clock = LEVEL.m_46467_();
        try (TestPlayer yorozu = new TestPlayer("YorozuMetal").technique(39.0D)) {
            yorozu.vars().PlayerCursePower = 1000.0D;
            LiquidMetalEntity metal = JujutsucraftModEntities.LIQUID_METAL.get().m_20615_(LEVEL);
            // The OWNER_UUID tag is the only link the test makes between the metal and yorozu.
            metal.getPersistentData().m_128359_("OWNER_UUID", yorozu.m_20149_());
            LEVEL.m_7967_(metal);

            LivingDamageEvent hit = new LivingDamageEvent(metal, new DamageSource(null, yorozu), 50.0F);
            MinecraftForge.EVENT_BUS.post(hit);
            // With 20 health, the requested 50 becomes 20 − 1 = 19.
            assertEquals(19.0F, hit.getAmount(), "clamped to health minus one");
            metal.m_21153_(1.0F);

            // Runs up to 100 steps, each a clock step and a player tick, and stops as soon as
            // health passes 1.
            for (int i = 0; i < 100 && metal.m_21223_() <= 1.0F; i++) {
                LEVEL.m_7951_(LEVEL.m_46467_() + 1);
                yorozu.tick();
            }
            assertTrue(metal.m_21223_() > 1.0F, "it regenerates");
            // Stored power plus its pending change is checked, so the cost counts whether it was
            // taken at once or only queued.
            assertTrue(yorozu.vars().PlayerCursePower + yorozu.vars().PlayerCursePowerChange < 1000.0D, "the owner pays");
            metal.m_146870_();
        } finally {
            LEVEL.m_7951_(clock);
        }
    }
}
