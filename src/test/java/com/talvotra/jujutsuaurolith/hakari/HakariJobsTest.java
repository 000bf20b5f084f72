/*
 * Exercises technique 29 through the same routes the host uses: hotkey presses on a cycler player,
 * per-tick calls into the technique procedure's mixin route, and events posted straight onto the
 * Forge bus. The door counter tests read its state integer after each step: 2 is active, 3 is
 * recovery, 0 is ended. The domain test drives the damage pool through damage events and then
 * checks the door roll and the pool's reset on a second domain. Every test shares one server
 * level, so spawned mobs are discarded and changed world values are put back before the test
 * returns.
 */
package com.talvotra.jujutsuaurolith.hakari;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.cycler.CyclerPlayer;
import com.talvotra.jujutsuaurolith.mixin.CursedTechniqueXyzProtectionMixin;
import com.talvotra.jujutsuaurolith.mixin.DomainExpansionExpireDomainBreakMixin;
import com.talvotra.jujutsuaurolith.mixin.DomainExpansionIncompleteDomainMixin;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import net.mcreator.jujutsucraft.entity.EntityDoorsEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import org.junit.jupiter.api.Test;

/** Hakari (technique 29): the door counter cycler move (Bifrost skill 2908), the Jackpot side effects and the domain damage pool, emptied as each domain starts. */
class HakariJobsTest {
    /**
     * One level for the whole class; entities spawned by one test stay in it unless that test
     * discards them.
     */
    private static final ServerLevel LEVEL = ExampleHost.get().level;

    /** Presses the door counter's hotkey; the technique effect's procedure then drives it each tick. */
    private static CyclerPlayer startCounter(String name) {
        // A pool of 1000 cursed energy keeps the move's cost from stopping the cast.
        CyclerPlayer hakari = new CyclerPlayer(name).technique(29.0D).cursePower(1000.0D);
        // The press stores skill 2908 and spawns one marked door next to the player, as the first
        // test checks.
        hakari.press("extension:hakari_door_counter", 75);
        hakari.release("extension:hakari_door_counter", 75);
        return hakari;
    }

    private static void tick(CyclerPlayer hakari) {
        // Each call runs exactly one tick of the technique procedure, so tick counts in the tests
        // are counts of these calls.
        hakari.techniqueTick(CursedTechniqueXyzProtectionMixin.class, "aurolith$bifrostRoute");
    }

    private static int state(TestPlayer hakari) {
        // The counter's phase is read from persistent data; the asserts below show 2 active, 3
        // recovering and 0 finished.
        return hakari.getPersistentData().m_128451_("aurolith:hakari_dc_state");
    }

    private static LivingEntity attacker() {
        // The attacker stands 3 blocks along x, which is inside the counter's 4-block door search
        // and inside the 20-block domain radius used further down.
        LivingEntity attacker = JujutsucraftModEntities.KUSAKABE_ATSUYA.get().m_20615_(LEVEL);
        attacker.m_6034_(3.0D, 0.0D, 0.0D);
        LEVEL.m_7967_(attacker);
        return attacker;
    }

    @Test
    void doorCounterCountersAHitWhileActiveAndEndsAfterRecovery() {
        try (CyclerPlayer hakari = startCounter("HakariCounter")) {
            assertEquals(2908.0D, hakari.getPersistentData().m_128459_("skill"));
            // Only doors carrying the counter key are counted, so other doors near the player do
            // not change the result.
            assertEquals(1, LEVEL.m_6443_(EntityDoorsEntity.class, new AABB(hakari.m_20183_()).m_82400_(4.0D),
                    d -> d.getPersistentData().m_128471_(HakariDoorCounterService.DC_COUNTER_DOOR_KEY)).size());
            // Four ticks finish startup: the state turns 2 only after them.
            for (int i = 0; i < 4; i++) tick(hakari);
            assertEquals(2, state(hakari), "active after the 4 startup ticks");
            assertTrue(hakari.m_20147_(), "invulnerable while active");

            LivingEntity attacker = attacker();
            // The host posts the attack event before its invulnerability check drops the hit.
            MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(hakari, new DamageSource(null, attacker), 4.0F));
            assertEquals(3, state(hakari), "the counter fired and recovery began");
            assertTrue(attacker.m_21023_(JujutsucraftModMobEffects.STUN.get()));
            // Firing the counter removes its door; the same 4-block search now finds nothing.
            assertTrue(LEVEL.m_6443_(EntityDoorsEntity.class, new AABB(hakari.m_20183_()).m_82400_(4.0D),
                    d -> d.getPersistentData().m_128471_(HakariDoorCounterService.DC_COUNTER_DOOR_KEY)).isEmpty());

            // Fifty ticks of recovery bring the state back to 0 and remove the cursed technique
            // effect.
            for (int i = 0; i < 50; i++) tick(hakari);
            assertEquals(0, state(hakari));
            assertFalse(hakari.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), "the skill ended");
            assertFalse(HakariDoorCounterService.isImmobile(hakari));
            attacker.m_146870_();
        }
    }

    @Test
    void theCounterHoldsMovementSpeedAtZeroUntilItEnds() {
        try (CyclerPlayer hakari = startCounter("HakariFrozen")) {
            // The attribute instance is read once and watched across the whole move.
            var speed = hakari.m_21051_(Attributes.f_22279_);
            tick(hakari);
            // After one tick the value is already 0, even during startup.
            assertEquals(0.0D, speed.m_22135_());
            // 1 + 55 = 56 ticks, past the 4 startup and 50 recovery ticks, so the move has ended
            // and the value matches the base again.
            for (int i = 0; i < 55; i++) tick(hakari);
            assertEquals(0, state(hakari));
            assertEquals(speed.m_22115_(), speed.m_22135_());
        }
    }

    @Test
    void aHitDuringStartupCancelsTheCounter() {
        try (CyclerPlayer hakari = startCounter("HakariStartup")) {
            tick(hakari);
            LivingEntity attacker = attacker();
            // After one tick the move is still in startup, so this damage event cancels it
            // outright: state 0, no stun on the attacker and no technique effect left.
            MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(hakari, new DamageSource(null, attacker), 4.0F));
            assertEquals(0, state(hakari));
            assertFalse(attacker.m_21023_(JujutsucraftModMobEffects.STUN.get()));
            assertFalse(hakari.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()));
            attacker.m_146870_();
        }
    }

    @Test
    void jackpotBringsZoneAndKeepsBrainDamageOff() {
        try (TestPlayer hakari = new TestPlayer("HakariJackpot").technique(29.0D)) {
            MobEffectInstance jackpot = new MobEffectInstance(JujutsucraftModMobEffects.JACKPOT.get(), 300, 0);
            hakari.m_7292_(jackpot);
            // The Added event is posted by hand so the Jackpot listener runs; Zone must come out
            // at the same 300 ticks as Jackpot.
            MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(hakari, null, jackpot, null));
            assertEquals(300, hakari.m_21124_(JujutsucraftModMobEffects.ZONE.get()).m_19557_());

            MobEffectEvent.Applicable brainDamage = new MobEffectEvent.Applicable(hakari,
                    new MobEffectInstance(JujutsucraftModMobEffects.BRAIN_DAMAGE.get(), 100, 0));
            MinecraftForge.EVENT_BUS.post(brainDamage);
            // A DENY result on the Applicable event keeps Brain Damage from being applied while
            // Jackpot is active.
            assertEquals(Event.Result.DENY, brainDamage.getResult());
        }
    }

    /** Idle Death Gamble starts: the effect is on and the host builds its barrier. */
    private static void startDomain(CyclerPlayer hakari) {
        hakari.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 600, 0));
        // The skill_domain value of 29 is what marks this domain as Idle Death Gamble to the
        // procedure called next.
        hakari.getPersistentData().m_128347_("skill_domain", 29.0D);
        hakari.hostProcedure(DomainExpansionIncompleteDomainMixin.class, "aurolith$decideIncomplete");
    }

    @Test
    void domainDamagePoolWeighsNonPlayersAndCapsTheDoorTier() {
        JujutsucraftModVariables.MapVariables map = JujutsucraftModVariables.MapVariables.get(LEVEL);
        double radius = map.DomainExpansionRadius;
        // The radius lives in world-wide map variables, so it is set to 20 here and restored in
        // the finally block.
        map.DomainExpansionRadius = 20.0D;
        try (CyclerPlayer hakari = new CyclerPlayer("HakariDomain").technique(29.0D);
                TestPlayer victim = new TestPlayer("HakariVictim")) {
            startDomain(hakari);
            LivingEntity mob = attacker();
            // One 10-point hit on a player and one on a mob pool to 13.3 rather than 20, so the
            // two hits are not counted the same.
            MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(victim, new DamageSource(null, hakari), 10.0F));
            MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(mob, new DamageSource(null, hakari), 10.0F));
            assertEquals(13.3D, HakariJackpotChanceService.getDomainDamageTotal(hakari), 1.0E-9);

            // At x = 100 the mob is 80 blocks beyond the 20-block radius, so this hit must leave
            // the total at 13.3.
            mob.m_6034_(100.0D, 0.0D, 0.0D);
            MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(mob, new DamageSource(null, hakari), 10.0F));
            assertEquals(13.3D, HakariJackpotChanceService.getDomainDamageTotal(hakari), 1.0E-9, "outside the domain nothing counts");

            // Under 50 pooled damage every roll is held to the plain tier, however lucky.
            hakari.getPersistentData().m_128347_("mode_hakari", 1.0D);
            assertEquals(1.0D, HakariDoorService.computeDoorTextureRoll(hakari));
            assertEquals(1.0D, hakari.getPersistentData().m_128459_("Reserve"));
            mob.m_146870_();

            hakari.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
            // Ending the domain runs the barrier cleanup, so the next start is a fresh domain and
            // not a continuation.
            hakari.hostProcedure(DomainExpansionExpireDomainBreakMixin.class, "aurolith$clearBarrierProgress");
            startDomain(hakari);
            assertEquals(0.0D, HakariJackpotChanceService.getDomainDamageTotal(hakari), "a second domain starts from an empty pool");
        } finally {
            map.DomainExpansionRadius = radius;
        }
    }
}
