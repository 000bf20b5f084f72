package com.talvotra.jujutsuaurolith.mahito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;
import com.talvotra.jujutsuaurolith.bifrost.BifrostRouter;
import com.talvotra.jujutsuaurolith.mixin.IdleTransfigurationFallbackDamageMixin;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import java.lang.reflect.Method;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.LevelAccessor;
import org.junit.jupiter.api.Test;

/** Mahito (technique 15): Body Form scheduled by skill 1511 and held up by the player tick, and the idle transfiguration fallback damage. */
class MahitoJobsTest {
    private static final ServerLevel LEVEL = ExampleHost.get().level;

    private static boolean formActive(TestPlayer mahito) {
        return mahito.m_21023_(JujutsucraftModMobEffects.INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_EFFECT.get());
    }

    private static void tick(TestPlayer mahito, int ticks) {
        for (int i = 0; i < ticks; i++) {
            LEVEL.m_7951_(LEVEL.m_46467_() + 1);
            mahito.tick();
        }
    }

    @Test
    void bodyFormComesAfterItsDelayWithArmorAndEndsWithZone() {
        long clock = LEVEL.m_46467_();
        try (TestPlayer mahito = new TestPlayer("MahitoForm").technique(15.0D)) {
            mahito.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.ZONE.get(), 1000, 0));
            mahito.getPersistentData().m_128347_("skill", 1511.0D);
            assertTrue(BifrostRouter.route(LEVEL, 0.0D, 0.0D, 0.0D, mahito, 15));
            assertTrue(MahitoBodyFormService.isActivationPending(mahito));
            assertFalse(formActive(mahito));

            tick(mahito, 1);
            assertTrue(mahito.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), "the cast is held while pending");
            tick(mahito, AurolithBalanceTuning.mahitoArmorDelayTicks());
            assertTrue(formActive(mahito));
            assertFalse(mahito.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), "the hold is released");
            assertEquals(AurolithBalanceTuning.mahitoBodyFormArmorBonus(), mahito.m_21133_(Attributes.f_22284_), 1.0E-9);
            assertEquals(1.35F, MahitoBodyFormService.getPhysicalDamageMultiplier(mahito));

            mahito.m_21195_(JujutsucraftModMobEffects.ZONE.get());
            tick(mahito, 1);
            assertFalse(formActive(mahito), "the form ends with Zone");
            assertEquals(0.0D, mahito.m_21133_(Attributes.f_22284_), 1.0E-9);
        } finally {
            LEVEL.m_7951_(clock);
        }
    }

    @Test
    void bodyFormNeedsZone() {
        try (TestPlayer mahito = new TestPlayer("MahitoNoZone").technique(15.0D)) {
            mahito.getPersistentData().m_128347_("skill", 1511.0D);
            BifrostRouter.route(LEVEL, 0.0D, 0.0D, 0.0D, mahito, 15);
            assertFalse(MahitoBodyFormService.isActivationPending(mahito));
        }
    }

    /** RangeAttackProcedure's second hurt call on a victim a damage hook keeps from losing health. */
    private static float hitImmuneMob(Entity attacker) throws Exception {
        LivingEntity victim = JujutsucraftModEntities.KUSAKABE_ATSUYA.get().m_20615_(LEVEL);
        LEVEL.m_7967_(victim);
        victim.m_20331_(true);
        Method hurt = IdleTransfigurationFallbackDamageMixin.class.getDeclaredMethod("aurolith$applyFallbackDamageForImmuneMobHits",
                Entity.class, DamageSource.class, float.class, LevelAccessor.class, double.class, double.class, double.class, Entity.class);
        hurt.setAccessible(true);
        hurt.invoke(null, victim, new DamageSource(null, attacker), 6.0F, LEVEL, 0.0D, 0.0D, 0.0D, attacker);
        victim.m_146870_();
        return victim.m_21223_();
    }

    @Test
    void idleTransfigurationGetsPastImmunityOnlyForMahitoUsers() throws Exception {
        try (TestPlayer mahito = new TestPlayer("MahitoIdle").technique(15.0D); TestPlayer other = new TestPlayer("NotMahito").technique(2.0D)) {
            assertEquals(14.0F, hitImmuneMob(mahito));
            assertEquals(20.0F, hitImmuneMob(other));
        }
    }
}
