/*
 * Drives the skill tree's combat hooks against the shared host level. Each test enables the
 * skill-tree rule and joins a fresh player, then writes node levels straight into that player's
 * tree data. It then posts a damage, effect or tick event on the Forge bus, or calls the
 * technique-damage redirect, and reads the outcome from SkillTreeService, the player's effects or
 * the event's result. leave closes the player, puts the rule back to its prior value and resets
 * the host player, so state does not carry between tests.
 */
package com.talvotra.jujutsuaurolith.skilltree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.armor.TechniqueDamageRedirectHelper;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** What the tree does in a fight: technique XP from damage dealt, auto-RCT awakening, Stun Cleanse and Fervor, Simple Domain. */
public class SkillTreeCombatTest {
    /**
     * Advancement id that SkillTreeJjcSyncTest.done checks to tell whether auto-RCT was awakened.
     */
    private static final String AUTO_RCT = "jujutsucraft_aurelionite:mastery_auto_rct";
    private final ExampleHost host = SkillTreeTesting.HOST;
    private TestPlayer player;
    /**
     * The rule value setEnabled returned in join, kept so leave can restore it.
     */
    private boolean ruleBefore;

    @BeforeEach
    void join() {
        ruleBefore = SkillTreeTesting.setEnabled(true);
        player = SkillTreeTesting.join("Fighter");
    }

    @AfterEach
    void leave() {
        player.close();
        SkillTreeTesting.setEnabled(ruleBefore);
        SkillTreeTesting.resetHostPlayer();
    }

    @Test
    void techniqueDamageThatLandsBecomesInnateTechniqueXp() {
        TestPlayer victim = SkillTreeTesting.join("Victim");
        try {
            // The victim gets 200 in both calls before the hit. The player fills the three entity
            // slots of the redirect, and the assertions show the XP goes to that player.
            victim.m_21051_(Attributes.f_22276_).m_22100_(200.0D);
            victim.m_21153_(200.0F);
            DamageSource curse = damage("jujutsucraft", "damage_curse");

            // 130.7 damage turns into 130 XP; the fraction is not counted, as the breakdown below
            // shows.
            TechniqueDamageRedirectHelper.applyTechniqueDamageRedirect(victim, curse, 130.7F, curse, player, player, player, host.level);

            // 130 XP: 50 for level 1, 60 for level 2, 20 towards the 70 of level 3.
            assertEquals(2, SkillTreeService.getStatValue(player, SkillTreeStat.INNATE_TECHNIQUE));
            assertEquals(20, SkillTreeService.getInnateTechniqueXp(player));
        } finally {
            victim.close();
        }
    }

    @Test
    void aNearFatalHitCanAwakenAutoRctForAHealer() {
        SkillTreeTesting.data(player).m_128405_(SkillTreeNode.HEALING.id(), 1);
        // The hit is current health minus 0.5, so it leaves exactly 0.5.
        float leaveHalfAHeart = player.m_21223_() - 0.5F;

        // Each qualifying hit has a one-in-five chance.
        for (int hit = 0; hit < 300 && !SkillTreeJjcSyncTest.done(player, AUTO_RCT); hit++) {
            // With 300 tries at one in five, the odds of all missing are 0.8^300, far below
            // anything a run will see. The loop stops as soon as the advancement is done.
            MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(player, damage("minecraft", "generic"), leaveHalfAHeart));
        }

        assertTrue(SkillTreeJjcSyncTest.done(player, AUTO_RCT));
        assertEquals(1, SkillTreeService.getNodeLevel(player, SkillTreeNode.AUTO_RCT));
    }

    @ParameterizedTest(name = "healing {0}, hit leaving {1} health")
    @CsvSource({
            "1, 2.5",   // more than a tenth of 20 left
            "1, 0",     // lethal
            "0, 0.5",   // no HEALING yet
    })
    void otherHitsNeverAwakenAutoRct(int healing, float left) {
        // The healing level comes from the row, so the 0 row covers a player without HEALING.
        SkillTreeTesting.data(player).m_128405_(SkillTreeNode.HEALING.id(), healing);

        for (int hit = 0; hit < 300; hit++) {
            // Damage is recomputed each hit from current health, so every hit aims to leave
            // exactly the row's value.
            MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(player, damage("minecraft", "generic"), player.m_21223_() - left));
        }

        assertFalse(SkillTreeJjcSyncTest.done(player, AUTO_RCT));
    }

    @Test
    void stunCleanseDeniesALongStunOncePerMinuteAndGrantsDesperateMeasure() {
        SkillTreeTesting.data(player).m_128405_(SkillTreeNode.STUN_CLEANSE.id(), 1);

        assertEquals(Event.Result.DEFAULT, stun(20), "a stun under two seconds passes");
        // A 60-tick stun is past the two-second line, so with STUN_CLEANSE at 1 it is denied and
        // Desperate Measure is granted for 100 ticks.
        assertEquals(Event.Result.DENY, stun(60));
        MobEffectInstance measure = player.m_21124_(AurolithMobEffects.DESPERATE_MEASURE.get());
        assertEquals(100, measure.m_19557_());
        assertEquals(Event.Result.DENY, stun(60), "Desperate Measure denies stuns while it lasts");
        // Removing the effect isolates the cooldown. The next 60-tick stun passes only because the
        // cleanse has already fired.
        player.m_21195_(AurolithMobEffects.DESPERATE_MEASURE.get());
        assertEquals(Event.Result.DEFAULT, stun(60), "the cleanse is on its 1200-tick cooldown");
    }

    @Test
    void fervorRaisesZoneOnceWhenDesperateMeasureEnds() {
        SkillTreeTesting.data(player).m_128405_(SkillTreeNode.FERVOR_OF_BATTLE.id(), 1);
        MobEffectInstance measure = new MobEffectInstance(AurolithMobEffects.DESPERATE_MEASURE.get(), 100, 0);

        // The same expiry is posted twice. Amplifier 0 with 1100 ticks afterwards shows the second
        // post did not raise Zone again.
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Expired(player, measure));
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Expired(player, measure));

        MobEffectInstance zone = player.m_21124_(JujutsucraftModMobEffects.ZONE.get());
        assertEquals(0, zone.m_19564_());
        assertEquals(1100, zone.m_19557_());
    }

    @Test
    void withoutFervorDesperateMeasureEndsQuietly() {
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Expired(player,
                new MobEffectInstance(AurolithMobEffects.DESPERATE_MEASURE.get(), 100, 0)));

        // Without FERVOR_OF_BATTLE the expiry leaves the player with no Zone at all.
        assertNull(player.m_21124_(JujutsucraftModMobEffects.ZONE.get()));
    }

    @Test
    void newShadowStyleLevelsRaiseAnActiveSimpleDomainAndItsDuration() {
        SkillTreeTesting.data(player).m_128405_(SkillTreeNode.SIMPLE_DOMAIN.id(), 1);
        SkillTreeTesting.data(player).m_128405_(SkillTreeNode.NEW_SHADOW_STYLE.id(), 2);
        // Simple Domain is already active at amplifier 0 for 200 ticks. One END-phase tick with
        // NEW_SHADOW_STYLE at 2 lifts it to amplifier 2 and the computed duration to 900 ticks.
        player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get(), 200, 0));

        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));

        assertEquals(2, player.m_21124_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()).m_19564_());
        assertEquals(900, SkillTreeSimpleDomainService.getSkillTreeSimpleDomainDurationTicks(player));
    }

    private DamageSource damage(String namespace, String path) {
        // Looks up the damage type namespace:path in the host level's registry and builds a source
        // with the player as its entity. The type must be registered there for the lookup to
        // succeed.
        return new DamageSource(host.level.m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(namespace, path))), player);
    }

    private Event.Result stun(int ticks) {
        // Posts an Applicable event for a STUN of the given length at amplifier 0. DEFAULT lets it
        // through and DENY blocks it.
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(player,
                new MobEffectInstance(JujutsucraftModMobEffects.STUN.get(), ticks, 0));
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult();
    }
}
