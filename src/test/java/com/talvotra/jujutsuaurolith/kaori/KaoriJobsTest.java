package com.talvotra.jujutsuaurolith.kaori;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.bifrost.BifrostRouter;
import com.talvotra.jujutsuaurolith.gravity.GravityCapabilityProvider;
import com.talvotra.jujutsuaurolith.gravity.GravityMode;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import net.mcreator.jujutsucraft.entity.RockFragmentEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Kaori (technique 41): her Bifrost skills as the technique procedure routes them, the lapse float and the antigravity punch's three forms. */
class KaoriJobsTest {
    private static final ServerLevel LEVEL = ExampleHost.get().level;

    private static TestPlayer kaori(String name) {
        TestPlayer kaori = new TestPlayer(name).technique(41.0D);
        kaori.vars().PlayerCursePower = 1000.0D;
        kaori.vars().PlayerCursePowerMAX = 1000.0D;
        return kaori;
    }

    /** One dispatch of the selected skill, as the Kaori technique procedure's Bifrost bridge makes it. */
    private static boolean cast(TestPlayer kaori, double skill) {
        kaori.getPersistentData().m_128347_("skill", skill);
        return BifrostRouter.route(LEVEL, kaori.m_20185_(), kaori.m_20186_(), kaori.m_20189_(), kaori, 41);
    }

    @Test
    void selfAntiGravityTogglesAndCostsCursedEnergy() {
        try (TestPlayer kaori = kaori("KaoriSpace")) {
            assertTrue(cast(kaori, 4108.0D));
            assertTrue(KaoriSkillService.isSelfAntiGravityActive(kaori));
            assertEquals(GravityMode.NO_GRAVITY, GravityCapabilityProvider.resolved(kaori).mode());
            assertTrue(kaori.vars().PlayerCursePowerChange < 0.0D, "the move's cost is drained");
            assertEquals(0.0D, kaori.getPersistentData().m_128459_("skill"), "the skill ends after the toggle");

            cast(kaori, 4108.0D);
            assertFalse(KaoriSkillService.isSelfAntiGravityActive(kaori));
            assertEquals(GravityMode.DEFAULT_DOWN, GravityCapabilityProvider.resolved(kaori).mode());
        }
    }

    @Test
    void reversalSelfNeedsTheRctAdvancementAndFlipsGravity() {
        try (TestPlayer kaori = kaori("KaoriReversal")) {
            kaori.m_146926_(0.0F);
            cast(kaori, 4111.0D);
            assertFalse(KaoriSkillService.isReversalSelfActive(kaori), "without RCT nothing changes");

            kaori.m_8960_().m_135988_(kaori.f_8924_.m_129889_().m_136041_(
                    new ResourceLocation("jujutsucraft", "reverse_cursed_technique_1")), "done");
            cast(kaori, 4111.0D);
            assertTrue(KaoriSkillService.isReversalSelfActive(kaori));
            assertTrue(KaoriSkillService.resolveDirectionalGravity(kaori) != null);

            cast(kaori, 4111.0D);
            assertFalse(KaoriSkillService.isReversalSelfActive(kaori));
        }
    }

    @Test
    void timedFloatHoldsTheTargetUntilItsTicksRunOut() {
        try (TestPlayer kaori = kaori("KaoriLapse")) {
            LivingEntity target = JujutsucraftModEntities.KUSAKABE_ATSUYA.get().m_20615_(LEVEL);
            LEVEL.m_7967_(target);
            KaoriLapseAntigravityService.floatFor(kaori, target, 3);
            assertTrue(KaoriLapseAntigravityService.isLapseAffected(target));
            assertEquals(GravityMode.NO_GRAVITY, GravityCapabilityProvider.resolved(target).mode());
            kaori.tick(4);
            assertFalse(KaoriLapseAntigravityService.isLapseAffected(target));
            assertEquals(GravityMode.DEFAULT_DOWN, GravityCapabilityProvider.resolved(target).mode());
            target.m_146870_();
        }
    }

    /** Holds the antigravity punch for the given dispatches, then releases it as the charge key's release does. */
    private static void chargeAndRelease(TestPlayer kaori, boolean rock, int dispatches) {
        kaori.getPersistentData().m_128379_(AntigravityPunchService.ROCK_VARIANT_KEY, rock);
        BifrostRouter.startSkill(kaori, 4112.0D);
        kaori.getPersistentData().m_128379_("PRESS_Z", true);
        for (int i = 0; i < dispatches; i++) {
            BifrostRouter.route(LEVEL, kaori.m_20185_(), kaori.m_20186_(), kaori.m_20189_(), kaori, 41);
        }
        kaori.getPersistentData().m_128379_("PRESS_Z", false);
        assertTrue(BifrostRouter.routeRelease(kaori));
    }

    @Test
    void punchChargesAndFloatsForLongerTheLongerItIsHeld() {
        try (TestPlayer kaori = kaori("KaoriPunch")) {
            kaori.m_6853_(true);
            chargeAndRelease(kaori, false, 8);
            // 8 dispatches of 0.125 charge: 1.0, so 20 + 20 float ticks.
            assertEquals(40.0D, kaori.getPersistentData().m_128459_("aurolith:antigravity_float_duration"));
            assertEquals(0.0D, kaori.getPersistentData().m_128459_("cnt6"));
            assertEquals(0.0D, kaori.getPersistentData().m_128459_("skill"));
        }
    }

    @Test
    void rockFormOnTheGroundSummonsAGravityRock() {
        long clock = LEVEL.m_46467_();
        LEVEL.m_7951_(clock + 100);
        try (TestPlayer kaori = kaori("KaoriRock")) {
            kaori.m_6853_(true);
            chargeAndRelease(kaori, true, 8);
            var rocks = LEVEL.m_6443_(RockFragmentEntity.class, new AABB(kaori.m_20183_()).m_82400_(6.0D), e -> true);
            assertEquals(1, rocks.size());
            assertEquals(32.0F, ((LivingEntity) rocks.get(0)).m_21223_(), "20 + 12 per charge");
            rocks.forEach(r -> r.m_146870_());
        } finally {
            LEVEL.m_7951_(clock);
        }
    }

    @Test
    void rockFormInTheAirDivesUntilLanding() {
        long clock = LEVEL.m_46467_();
        LEVEL.m_7951_(clock + 100);
        try (TestPlayer kaori = kaori("KaoriDive")) {
            kaori.m_6034_(0.0D, 80.0D, 0.0D);
            kaori.m_6853_(false);
            chargeAndRelease(kaori, true, 4);
            assertTrue(KaoriGravityDiveService.isDiving(kaori));
            kaori.tick();
            assertTrue(kaori.m_20184_().f_82480_ < 0.0D, "pushed straight down");
            kaori.m_6853_(true);
            kaori.tick();
            assertFalse(KaoriGravityDiveService.isDiving(kaori), "the dive ends on landing");
        } finally {
            LEVEL.m_7951_(clock);
        }
    }
}
