/*
 * Drives Mahito's cycler move and the idle transfiguration fallback on the host's shared level and
 * checks what they leave behind. castAndTick presses and releases the move, then runs ticks
 * through techniqueTicks, and the form tests read the pending state, effects, the armor attribute
 * and the damage multiplier. hitImmuneMob calls a private mixin handler by reflection and reports
 * the victim's health afterwards.
 */
package com.talvotra.jujutsuaurolith.mahito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;
import com.talvotra.jujutsuaurolith.cycler.CyclerPlayer;
import com.talvotra.jujutsuaurolith.mixin.CursedTechniqueXyzProtectionMixin;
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

/** Mahito (technique 15): Body Form scheduled by the cycler move (skill 1511) and held up by the player tick, and the idle transfiguration fallback damage. */
class MahitoJobsTest {
    /**
     * Shared with the host and the other tests, so anything spawned on it has to be removed
     * afterwards, as hitImmuneMob does.
     */
    private static final ServerLevel LEVEL = ExampleHost.get().level;

    /**
     * The tests treat Body Form as active exactly while the player carries this effect.
     */
    private static boolean formActive(TestPlayer mahito) {
        return mahito.m_21023_(JujutsucraftModMobEffects.INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_EFFECT.get());
    }

    /** Presses the cycler move, then ticks as the host does, the technique effect's procedure included. */
    private static void castAndTick(CyclerPlayer mahito, int ticks) {
        // Both the press and the release of hotkey 75 are sent, so the move is cast as a full key
        // tap before any tick runs.
        mahito.press("extension:mahito_cancel_idle_mutation", 75);
        mahito.release("extension:mahito_cancel_idle_mutation", 75);
        mahito.techniqueTicks(CursedTechniqueXyzProtectionMixin.class, "aurolith$bifrostRoute", ticks);
    }

    /**
     * Zone is given first because the cast only schedules the form while Zone is on (see
     * bodyFormNeedsZone); after one tick the activation is pending and the form not yet given.
     */
    @Test
    void bodyFormComesAfterItsDelayWithArmorAndEndsWithZone() {
        try (CyclerPlayer mahito = new CyclerPlayer("MahitoForm").technique(15.0D).cursePower(1000.0D)) {
            mahito.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.ZONE.get(), 1000, 0));
            castAndTick(mahito, 1);
            assertTrue(MahitoBodyFormService.isActivationPending(mahito));
            assertFalse(formActive(mahito));
            assertTrue(mahito.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), "the cast is held while pending");

            // One tick past the tuned delay, so the delay has fully run out; at that point the
            // form is on and the technique hold is dropped.
            mahito.techniqueTicks(CursedTechniqueXyzProtectionMixin.class, "aurolith$bifrostRoute", AurolithBalanceTuning.mahitoArmorDelayTicks() + 1);
            assertTrue(formActive(mahito));
            assertFalse(mahito.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()), "the hold is released");
            // Armor equals the tuned bonus alone, so the test player has no other armor, which is
            // also why it reads 0 once the form ends.
            assertEquals(AurolithBalanceTuning.mahitoBodyFormArmorBonus(), mahito.m_21133_(Attributes.f_22284_), 1.0E-9);
            // An exact float compare: the multiplier is expected to be exactly 1.35F while the
            // form is on.
            assertEquals(1.35F, MahitoBodyFormService.getPhysicalDamageMultiplier(mahito));

            // Taking Zone away and ticking once is enough: the player tick that holds the form up
            // ends it on the first tick without Zone and takes the armor bonus away.
            mahito.m_21195_(JujutsucraftModMobEffects.ZONE.get());
            mahito.tick(1);
            assertFalse(formActive(mahito), "the form ends with Zone");
            assertEquals(0.0D, mahito.m_21133_(Attributes.f_22284_), 1.0E-9);
        }
    }

    /**
     * The same cast with no Zone effect schedules nothing at all.
     */
    @Test
    void bodyFormNeedsZone() {
        try (CyclerPlayer mahito = new CyclerPlayer("MahitoNoZone").technique(15.0D).cursePower(1000.0D)) {
            castAndTick(mahito, 1);
            assertFalse(MahitoBodyFormService.isActivationPending(mahito));
        }
    }

    /** RangeAttackProcedure's second hurt call on a victim a damage hook keeps from losing health. */
    private static float hitImmuneMob(Entity attacker) throws Exception {
        // A Kusakabe Atsuya mob made just for this hit and added to the shared level.
        LivingEntity victim = JujutsucraftModEntities.KUSAKABE_ATSUYA.get().m_20615_(LEVEL);
        LEVEL.m_7967_(victim);
        // This flag makes the victim immune to the ordinary hurt, so any health it loses comes
        // from the fallback handler alone.
        victim.m_20331_(true);
        Method hurt = IdleTransfigurationFallbackDamageMixin.class.getDeclaredMethod("aurolith$applyFallbackDamageForImmuneMobHits",
                Entity.class, DamageSource.class, float.class, LevelAccessor.class, double.class, double.class, double.class, Entity.class);
        hurt.setAccessible(true);
        // The handler is static, so the receiver is null; it gets 6 damage at the origin, with the
        // attacker both as the damage source's entity and as the last argument.
        hurt.invoke(null, victim, new DamageSource(null, attacker), 6.0F, LEVEL, 0.0D, 0.0D, 0.0D, attacker);
        // Removed from the shared level before the health is read; the value read is still its
        // health after the hit.
        victim.m_146870_();
        return victim.m_21223_();
    }

    /**
     * A fresh victim starts at 20 health: the Mahito user's 6-point hit leaves 14, while a
     * technique-2 user's hit leaves 20 because the immunity holds.
     */
    @Test
    void idleTransfigurationGetsPastImmunityOnlyForMahitoUsers() throws Exception {
        try (TestPlayer mahito = new TestPlayer("MahitoIdle").technique(15.0D); TestPlayer other = new TestPlayer("NotMahito").technique(2.0D)) {
            assertEquals(14.0F, hitImmuneMob(mahito));
            assertEquals(20.0F, hitImmuneMob(other));
        }
    }
}
