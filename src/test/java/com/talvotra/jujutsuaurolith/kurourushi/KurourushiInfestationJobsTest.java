/*
 * Checks the infestation meter kept in a victim's persistent data. Damage events from a player
 * whose skill is 2307 add to the value at most once per game tick; reaching the threshold bursts
 * into cockroaches, deals damage, clears the value and raises the threshold. The game time is
 * moved by hand to make separate ticks, and it is reset in each finally block.
 */
package com.talvotra.jujutsuaurolith.kurourushi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import net.mcreator.jujutsucraft.entity.CockroachesEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import org.junit.jupiter.api.Test;

/** Kurourushi's infestation meter: onslaught hits build it, a full meter bursts into cockroaches and raises the next threshold. */
class KurourushiInfestationJobsTest {
    private static final ServerLevel LEVEL = ExampleHost.get().level;
    /**
     * Value and threshold are stored on the victim, not on the attacker.
     */
    private static final String VALUE = "jujutsucraft_aurelionite:kurourushi_infestation_value";
    private static final String THRESHOLD = "jujutsucraft_aurelionite:kurourushi_infestation_threshold";

    @Test
    void onslaughtHitsFillTheMeterAndTheBurstResetsIt() {
        // The clock is saved so the level's game time can be put back after the test.
        long clock = LEVEL.m_46467_();
        try (TestPlayer kurourushi = new TestPlayer("Kurourushi").technique(23.0D); TestPlayer victim = new TestPlayer("KurourushiVictim")) {
            // Skill 2307 is what makes these hits count as the onslaught.
            kurourushi.getPersistentData().m_128347_("skill", 2307.0D);
            DamageSource onslaught = new DamageSource(LEVEL.m_269111_().m_269264_().m_269150_(), kurourushi);
            for (int i = 0; i < 9; i++) {
                // Each hit gets its own game tick: 9 hits × 4 = 36.
                LEVEL.m_7951_(clock + 1 + i);
                MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(victim, onslaught, 2.0F));
            }
            // This hit shares the last tick, so the meter stays at 36.
            MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(victim, onslaught, 2.0F));
            assertEquals(36, victim.getPersistentData().m_128451_(VALUE), "4 per hit, a repeat in the same tick counts once");

            LEVEL.m_7951_(clock + 20);
            // At a new tick the 10th counted hit makes 36 + 4 = 40, which fills the meter and
            // bursts it.
            MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(victim, onslaught, 2.0F));
            assertEquals(0, victim.getPersistentData().m_128451_(VALUE));
            // The threshold rises from 40 to 50 after this burst.
            assertEquals(50, victim.getPersistentData().m_128451_(THRESHOLD), "each burst raises the bar by 10");
            var roaches = LEVEL.m_6443_(CockroachesEntity.class, new AABB(victim.m_20183_()).m_82400_(8.0D), e -> true);
            assertEquals(5, roaches.size());
            roaches.forEach(CockroachesEntity::m_146870_);
            // The burst takes 6% of 20 max health: 20 - 1.2 = 18.8.
            assertEquals(20.0F - 20.0F * 0.06F, victim.m_21223_(), 1.0E-4F, "6% of max health");
        } finally {
            LEVEL.m_7951_(clock);
        }
    }

    @Test
    void hitsWithoutAKurourushiSourceAddNothing() {
        try (TestPlayer other = new TestPlayer("NotKurourushi").technique(2.0D); TestPlayer victim = new TestPlayer("KurourushiVictim2")) {
            // The attacker has technique 2 and no onslaught skill, so not even a value key is
            // written.
            MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(victim, new DamageSource(LEVEL.m_269111_().m_269264_().m_269150_(), other), 5.0F));
            assertFalse(victim.getPersistentData().m_128441_(VALUE));
        }
    }

    @Test
    void aPlayersCockroachesInfestOthersButNotOneAnother() {
        long clock = LEVEL.m_46467_();
        List<CockroachesEntity> roaches = new ArrayList<>();
        try (TestPlayer kurourushi = new TestPlayer("KurourushiSwarm"); TestPlayer stranger = new TestPlayer("KurourushiStranger")) {
            for (int i = 0; i < 3; i++) {
                CockroachesEntity roach = JujutsucraftModEntities.COCKROACHES.get().m_20615_(LEVEL);
                // Placed at 500, 0, 500, well away from the other tests' entities.
                roach.m_7678_(500.0D + i, 0.0D, 500.0D, 0.0F, 0.0F);
                // What the host's SetRangedAmmoProcedure writes on a summoned cockroach.
                roach.getPersistentData().m_128359_("OWNER_UUID", kurourushi.m_20148_().toString());
                roach.getPersistentData().m_128347_("NameRanged_ranged", 1.0D);
                LEVEL.m_7967_(roach);
                roaches.add(roach);
            }
            stranger.m_7678_(500.0D, 0.0D, 500.0D, 0.0F, 0.0F);
            // A later game time keeps these ticks clear of any per-tick limit from earlier hits.
            LEVEL.m_7951_(clock + 100);
            // The roaches tick first, then the stranger standing among them.
            roaches.forEach(roach -> MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(roach)));
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(stranger));
            roaches.forEach(roach -> assertFalse(roach.getPersistentData().m_128441_(VALUE)));
            // One tick near the swarm gives the stranger 1, while the roaches stay at none.
            assertEquals(1, stranger.getPersistentData().m_128451_(VALUE));
        } finally {
            roaches.forEach(CockroachesEntity::m_146870_);
            LEVEL.m_7951_(clock);
        }
    }
}
