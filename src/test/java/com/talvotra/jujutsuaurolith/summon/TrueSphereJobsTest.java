/*
 * Tests Yorozu's True Sphere through its summon redirect and the attack key, each test with its
 * own TestPlayer set up by yorozu(). cast calls the mixin's redirect handler by reflection with
 * PRESS_Z held, and the test then drives the charge tick by tick. The first two tests check the
 * charge: it pays nothing for 19 ticks, completes on the 20th by paying the 100 cost (500 to 400),
 * and is cancelled at no cost when PRESS_Z is released. The attack test moves the level clock
 * forward and puts it back in its finally block.
 */
package com.talvotra.jujutsuaurolith.summon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.mixin.CursedTechniqueYorozuTrueSphereChargeRedirectMixin;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import java.lang.reflect.Method;
import net.mcreator.jujutsucraft.entity.TrueSphereEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** Yorozu's True Sphere: the 20-tick summon charge that replaces the native summon, and the attack relay from the attack key. */
class TrueSphereJobsTest {
    private static final ServerLevel LEVEL = ExampleHost.get().level;

    /** The Yorozu procedure's call of the native summon, as the redirect receives it. */
    private static void cast(TestPlayer yorozu) throws Exception {
        // The handler is found by its exact name and its (LevelAccessor, Entity) parameters, so
        // renaming it or changing its signature in the mixin makes this throw
        // NoSuchMethodException.
        Method redirect = CursedTechniqueYorozuTrueSphereChargeRedirectMixin.class
                .getDeclaredMethod("aurolith$redirectTrueSphereSummon", LevelAccessor.class, Entity.class);
        redirect.setAccessible(true);
        // The key must read as held before the cast. The cancel test shows that clearing this flag
        // stops a charge that has started.
        yorozu.getPersistentData().m_128379_("PRESS_Z", true);
        // The receiver is null because the handler is invoked as a static method.
        redirect.invoke(null, LEVEL, yorozu);
    }

    private static TestPlayer yorozu(String name) {
        TestPlayer yorozu = new TestPlayer(name).technique(39.0D);
        yorozu.vars().PlayerCursePower = 500.0D;
        // This cost is the source of the expected drop from 500 to 400 curse power when the charge
        // completes.
        yorozu.getPersistentData().m_128347_("used_technique_cost", 100.0D);
        return yorozu;
    }

    @Test
    void chargeCompletesAfter20TicksPaysTheCostAndCanBeCastAgain() throws Exception {
        try (TestPlayer yorozu = yorozu("YorozuCharge")) {
            cast(yorozu);
            assertTrue(TrueSphereChargeService.isCharging(yorozu));
            // 19 ticks is one short of the 20-tick charge, so the charge is still running and the
            // power is untouched.
            yorozu.tick(19);
            assertTrue(TrueSphereChargeService.isCharging(yorozu));
            assertEquals(500.0D, yorozu.vars().PlayerCursePower, "nothing is paid before the charge completes");
            // The 20th tick completes the charge and pays the cost: 500 - 100 = 400.
            yorozu.tick(1);
            assertFalse(TrueSphereChargeService.isCharging(yorozu));
            assertEquals(400.0D, yorozu.vars().PlayerCursePower);

            // Casting again only charges if the completed charge left no charging state behind.
            cast(yorozu);
            assertTrue(TrueSphereChargeService.isCharging(yorozu), "a later cast charges again");
        }
    }

    @Test
    void releasingTheKeyMidChargeCancelsItWithoutCost() throws Exception {
        try (TestPlayer yorozu = yorozu("YorozuCancel")) {
            cast(yorozu);
            yorozu.tick(5);
            // The key is released after 5 of the 20 ticks, and the next single tick is enough for
            // the service to notice and cancel.
            yorozu.getPersistentData().m_128379_("PRESS_Z", false);
            yorozu.tick(1);
            assertFalse(TrueSphereChargeService.isCharging(yorozu));
            assertEquals(500.0D, yorozu.vars().PlayerCursePower);
            // A cancelled charge also leaves no cursed-technique effect on the player.
            assertFalse(yorozu.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()));
        }
    }

    @Test
    void attackKeySendsTheOwnedSphereAtTheLookTarget() {
        // The current time is saved here so the finally block can restore the shared level's clock
        // for later tests.
        long clock = LEVEL.m_46467_();
        LEVEL.m_7951_(clock + 7);
        try (TestPlayer yorozu = yorozu("YorozuAttack")) {
            TrueSphereEntity sphere = new TrueSphereEntity(null, LEVEL);
            LEVEL.m_7967_(sphere);
            // Ownership is linked both ways by UUID strings: the sphere names its owner, and the
            // player names its sphere.
            sphere.getPersistentData().m_128359_("OWNER_UUID", yorozu.m_20149_());
            yorozu.getPersistentData().m_128359_("TRUE_SPHERE_UUID", sphere.m_20149_());
            yorozu.m_6034_(0.0D, 100.0D, 0.0D);

            yorozu.sending(() -> MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, null, InteractionHand.MAIN_HAND)));
            assertTrue(sphere.getPersistentData().m_128441_("aurolith:ts_stored_x"), "the sphere got a target");
            // The stored target coordinate shows the key press was relayed, and move is set to 1
            // straight away because the sphere was idle.
            assertEquals(1.0D, sphere.getPersistentData().m_128459_("move"), "an idle sphere moves at once");

            // A second press within the same tick must not queue another command, so cnt_x2 stays
            // at 1.
            yorozu.sending(() -> MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, null, InteractionHand.MAIN_HAND)));
            assertEquals(1.0D, sphere.getPersistentData().m_128459_("cnt_x2"), "one command per tick");
            // The sphere is discarded so it does not stay in the shared level after the player
            // closes.
            sphere.m_146870_();
        } finally {
            LEVEL.m_7951_(clock);
        }
    }
}
