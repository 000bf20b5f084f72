/*
 * Exercises technique 41 moves through hotkey presses and ticks of the Kaori bridge route, then
 * checks the resulting gravity mode, skill values and spawned entities. The lapse float tests call
 * the float service directly and let ticks run it out. The punch tests hold the hotkey for a
 * counted number of route ticks, so charge, float time, rock health and dive timing all follow
 * from those counts.
 */
package com.talvotra.jujutsuaurolith.kaori;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.cycler.CyclerPlayer;
import com.talvotra.jujutsuaurolith.gravity.GravityCapabilityProvider;
import com.talvotra.jujutsuaurolith.gravity.GravityMode;
import com.talvotra.jujutsuaurolith.mixin.BifrostKaoriBridgeMixin;
import host.ExampleHost;
import net.mcreator.jujutsucraft.entity.RockFragmentEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Kaori (technique 41): her cycler moves as the technique procedure routes them, the lapse float and the antigravity punch's three forms. */
class KaoriJobsTest {
    /**
     * Targets and rocks are spawned into this shared level and discarded by each test.
     */
    private static final ServerLevel LEVEL = ExampleHost.get().level;

    private static CyclerPlayer kaori(String name) {
        // 1000 cursed energy covers every move's cost across the repeated casts.
        return new CyclerPlayer(name).technique(41.0D).cursePower(1000.0D);
    }

    /** Presses the move's hotkey, lets the Kaori technique procedure tick as the host does, then waits out the move's cooldown. */
    private static void cast(CyclerPlayer kaori, String moveId) {
        kaori.press(moveId, 75);
        kaori.release(moveId, 75);
        kaori.techniqueTick(BifrostKaoriBridgeMixin.class, "aurolith$bifrostRoute");
        // Waiting 20 ticks lets the cooldown pass, so a second cast of the same move is not
        // blocked.
        kaori.elapse(20);
    }

    @Test
    void selfAntiGravityTogglesAndCostsCursedEnergy() {
        try (CyclerPlayer kaori = kaori("KaoriSpace")) {
            cast(kaori, "extension:kaori_self_anti_gravity");
            assertTrue(KaoriSkillService.isSelfAntiGravityActive(kaori));
            assertEquals(GravityMode.NO_GRAVITY, GravityCapabilityProvider.resolved(kaori).mode());
            // A negative change value shows the cost was charged this cast.
            assertTrue(kaori.vars().PlayerCursePowerChange < 0.0D, "the move's cost is drained");
            assertEquals(0.0D, kaori.getPersistentData().m_128459_("skill"), "the skill ends after the toggle");

            // Casting again flips the toggle back off and restores downward gravity.
            cast(kaori, "extension:kaori_self_anti_gravity");
            assertFalse(KaoriSkillService.isSelfAntiGravityActive(kaori));
            assertEquals(GravityMode.DEFAULT_DOWN, GravityCapabilityProvider.resolved(kaori).mode());
        }
    }

    @Test
    void reversalSelfNeedsTheRctAdvancementAndFlipsGravity() {
        try (CyclerPlayer kaori = kaori("KaoriReversal")) {
            kaori.m_146926_(0.0F);
            cast(kaori, "extension:kaori_reversal_self");
            // Without the reverse cursed technique advancement the cast does nothing.
            assertFalse(KaoriSkillService.isReversalSelfActive(kaori), "without RCT nothing changes");

            // Completing the advancement's "done" criterion unlocks the move for the next cast.
            kaori.m_8960_().m_135988_(kaori.f_8924_.m_129889_().m_136041_(
                    new ResourceLocation("jujutsucraft", "reverse_cursed_technique_1")), "done");
            cast(kaori, "extension:kaori_reversal_self");
            assertTrue(KaoriSkillService.isReversalSelfActive(kaori));
            // While the reversal is active a directional gravity can be resolved for the player.
            assertTrue(KaoriSkillService.resolveDirectionalGravity(kaori) != null);

            cast(kaori, "extension:kaori_reversal_self");
            assertFalse(KaoriSkillService.isReversalSelfActive(kaori));
        }
    }

    @Test
    void timedFloatHoldsTheTargetUntilItsTicksRunOut() {
        try (CyclerPlayer kaori = kaori("KaoriLapse")) {
            LivingEntity target = JujutsucraftModEntities.KUSAKABE_ATSUYA.get().m_20615_(LEVEL);
            LEVEL.m_7967_(target);
            // A float of 3 ticks switches the target to no gravity at once.
            KaoriLapseAntigravityService.floatFor(kaori, target, 3);
            assertTrue(KaoriLapseAntigravityService.isLapseAffected(target));
            assertEquals(GravityMode.NO_GRAVITY, GravityCapabilityProvider.resolved(target).mode());
            // Four ticks outlast the 3-tick float, so the target falls under default gravity
            // again.
            kaori.tick(4);
            assertFalse(KaoriLapseAntigravityService.isLapseAffected(target));
            assertEquals(GravityMode.DEFAULT_DOWN, GravityCapabilityProvider.resolved(target).mode());
            target.m_146870_();
        }
    }

    @Test
    void aTimedFloatStillHoldsTheTargetWhenALapseChannelOnItEnds() {
        try (CyclerPlayer kaori = kaori("KaoriChannel")) {
            LivingEntity target = JujutsucraftModEntities.KUSAKABE_ATSUYA.get().m_20615_(LEVEL);
            LEVEL.m_7967_(target);
            // Skill 4105 with the technique effect stands in for a running lapse channel on the
            // target.
            kaori.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), 100, 0));
            kaori.getPersistentData().m_128347_("skill", 4105.0D);
            KaoriLapseAntigravityService.floatEntity(kaori, target);
            // The 20-tick timed float is laid over the channel's float on the same target.
            KaoriLapseAntigravityService.floatFor(kaori, target, 20);
            // Clearing the skill ends the channel; the tick that follows must leave the timed
            // float in place.
            kaori.getPersistentData().m_128347_("skill", 0.0D);
            kaori.tick();
            assertTrue(KaoriLapseAntigravityService.isLapseAffected(target), "the channel ended, the timed float runs on");
            assertEquals(GravityMode.NO_GRAVITY, GravityCapabilityProvider.resolved(target).mode());
            target.m_146870_();
        }
    }

    /** Holds the antigravity punch's hotkey (sneaking for the rock form) for the given ticks, then lets it go. */
    private static void chargeAndRelease(CyclerPlayer kaori, boolean rock, int ticks) {
        // Sneaking during the charge selects the rock form; not sneaking gives the plain punch.
        kaori.m_20260_(rock);
        kaori.press("extension:kaori_antigravity_punch", 75);
        // Each route tick while held adds charge; 8 ticks at 0.125 each make a full 1.0.
        kaori.techniqueTicks(BifrostKaoriBridgeMixin.class, "aurolith$bifrostRoute", ticks);
        kaori.release("extension:kaori_antigravity_punch", 75);
    }

    @Test
    void punchChargesAndFloatsForLongerTheLongerItIsHeld() {
        try (CyclerPlayer kaori = kaori("KaoriPunch")) {
            kaori.m_6853_(true);
            chargeAndRelease(kaori, false, 8);
            // 8 ticks of 0.125 charge: 1.0, so 20 + 20 float ticks.
            assertEquals(40.0D, kaori.getPersistentData().m_128459_("aurolith:antigravity_float_duration"));
            // Releasing clears the charge counter and the skill, so the next press starts fresh.
            assertEquals(0.0D, kaori.getPersistentData().m_128459_("cnt6"));
            assertEquals(0.0D, kaori.getPersistentData().m_128459_("skill"));
        }
    }

    @Test
    void rockFormOnTheGroundSummonsAGravityRock() {
        try (CyclerPlayer kaori = kaori("KaoriRock")) {
            // Standing on the ground makes the rock form summon a rock rather than dive.
            kaori.m_6853_(true);
            chargeAndRelease(kaori, true, 8);
            var rocks = LEVEL.m_6443_(RockFragmentEntity.class, new AABB(kaori.m_20183_()).m_82400_(6.0D), e -> true);
            assertEquals(1, rocks.size());
            // With a full charge of 1.0 the rock's health is 20 + 12 × 1.0 = 32.
            assertEquals(32.0F, ((LivingEntity) rocks.get(0)).m_21223_(), "20 + 12 per charge");
            rocks.forEach(r -> r.m_146870_());
        }
    }

    @Test
    void rockFormInTheAirWaitsOutItsMinimumHoldThenDivesUntilLanding() {
        try (CyclerPlayer kaori = kaori("KaoriDive")) {
            // Well past game time 0, so only the recorded press can hold the cast back.
            LEVEL.m_7951_(LEVEL.m_46467_() + 100);
            // At a height of 80 and marked off the ground, the rock form goes into its air dive.
            kaori.m_6034_(0.0D, 80.0D, 0.0D);
            kaori.m_6853_(false);
            // Only 2 ticks of charge, so the release comes before the 5-tick minimum hold.
            chargeAndRelease(kaori, true, 2);
            assertFalse(KaoriGravityDiveService.isDiving(kaori), "released 2 ticks after the press, the cast waits for the 5th");
            // Three more ticks bring it to 5 after the press, and the dive starts.
            kaori.techniqueTicks(BifrostKaoriBridgeMixin.class, "aurolith$bifrostRoute", 3);
            assertTrue(KaoriGravityDiveService.isDiving(kaori));
            kaori.tick();
            // The vertical velocity is checked, and it has to be below 0.
            assertTrue(kaori.m_20184_().f_82480_ < 0.0D, "pushed straight down");
            // Marking the player on the ground is the landing that ends the dive on the next tick.
            kaori.m_6853_(true);
            kaori.tick();
            assertFalse(KaoriGravityDiveService.isDiving(kaori), "the dive ends on landing");
        }
    }
}
