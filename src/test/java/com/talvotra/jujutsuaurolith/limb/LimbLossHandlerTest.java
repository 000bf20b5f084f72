/*
 * Tests severing and regrowth by posting damage, heal and living tick events at a TestPlayer in a
 * RecordingLevel, which records particles, sounds and spawned entities. Severing is a random roll,
 * so hitUntilSevered repeats a dismantle slash up to TRIES times and reports the first limb that
 * leaves INTACT. The regrowth tests set limb states directly, add the REVERSE_CURSED_TECHNIQUE and
 * ZONE effects, then count ticks or post heals. They check state, progress, the movement-speed
 * modifier and the client cache. Both the static ClientLimbCache entry and the gameplay handler's
 * per-player tracking are cleared after each test.
 */
package com.talvotra.jujutsuaurolith.limb;

import static com.talvotra.jujutsuaurolith.limb.LimbTestWorld.limbs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.talvotra.jujutsuaurolith.limb.LimbTestWorld.RecordingLevel;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Severing on heavy hits and regrowth, as the damage, heal and tick events drive them. */
class LimbLossHandlerTest {
    /** A sever is a roll (at most 46% for a slash), so a hit that can sever is repeated until it does. */
    private static final int TRIES = 300;

    /**
     * Records particles, sounds and spawned entities, so blood, audio cues and the dropped limb
     * can all be asserted.
     */
    private final RecordingLevel level = new RecordingLevel();
    private final TestPlayer victim = new TestPlayer(level, "Victim");

    @AfterEach
    void forgetClientView() {
        // ClientLimbCache is static and the gameplay handler tracks players by UUID; both are
        // cleared so state does not leak between tests.
        ClientLimbCache.remove(victim.m_19879_());
        LimbGameplayHandler.forgetPlayer(victim.m_20148_());
    }

    /** A blow from a dismantle slash (JJC marks its projectiles with flag_dismantle). */
    private static DamageSource slash() {
        // A plain Entity whose persistent data carries flag_dismantle serves as the direct source
        // of the blow.
        Entity slash = new Entity();
        slash.getPersistentData().m_128379_("flag_dismantle", true);
        return new DamageSource(null, slash);
    }

    /** Hits until a limb that was intact is lost, or TRIES hits; returns the lost limb or null. */
    private static LimbType hitUntilSevered(LivingEntity victim, float damage) {
        // The limbs intact before the first hit are listed up front, so a limb already missing is
        // never reported as newly severed.
        LimbData data = limbs(victim);
        List<LimbType> intact = new ArrayList<>();
        for (LimbType type : LimbType.values())
            if (data.getState(type) == LimbState.INTACT) intact.add(type);
        // Each round posts one hit and then scans the listed limbs. Any state other than INTACT
        // counts, so a head left REVERSING by RCT is also returned. After TRIES rounds with no
        // change, the result is null.
        for (int i = 0; i < TRIES; i++) {
            MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(victim, slash(), damage));
            for (LimbType type : intact)
                if (data.getState(type) != LimbState.INTACT) return type;
        }
        return null;
    }

    private void tick(int times) {
        for (int i = 0; i < times; i++) {
            // Moves the victim's tick field forward before each living tick, so every call looks
            // like a new game tick.
            victim.f_19797_++;
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(victim));
        }
    }

    private static String shown(LimbType type) {
        // Display names used to build the expected action bar text for each limb.
        return switch (type) {
            case LEFT_ARM -> "Left Arm";
            case RIGHT_ARM -> "Right Arm";
            case LEFT_LEG -> "Left Leg";
            case RIGHT_LEG -> "Right Leg";
            case HEAD -> "Head";
            case BODY -> "Body";
        };
    }

    @Test
    void aHeavySlashSeversAnArmOrLegWithMessageBloodSoundAndADroppedLimb() {
        // A 6.0 slash must sever within TRIES tries, and only an arm or a leg. The message, blood
        // particles, sweep sound, dropped limb entity and client sync must all follow.
        LimbType lost = hitUntilSevered(victim, 6.0F);

        assertNotNull(lost, "no limb severed in " + TRIES + " heavy slashes");
        assertTrue(lost.isArm() || lost.isLeg(), lost + " is never taken from a player this healthy");
        assertEquals(LimbState.SEVERED, limbs(victim).getState(lost));
        assertEquals(List.of("§c☠ " + shown(lost) + "!"), victim.actionBar);
        assertFalse(level.particles.isEmpty(), "blood");
        assertTrue(level.sounds.contains("entity.player.attack.sweep"), level.sounds.toString());
        List<SeveredLimbEntity> dropped = level.entities(SeveredLimbEntity.class);
        assertEquals(1, dropped.size());
        assertEquals(lost, dropped.get(0).getLimbType());
        // The dropped limb records the victim's entity id as its dropper.
        assertEquals(victim.m_19879_(), dropped.get(0).getDropperId());
        assertEquals(LimbState.SEVERED, ClientLimbCache.get(victim.m_19879_()).getState(lost), "synced to the victim's client");

        // The sever cooldown keeps the rest of the same burst from taking another limb.
        for (int i = 0; i < 50; i++) MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(victim, slash(), 6.0F));
        // After 50 more heavy slashes, still exactly one arm or leg is missing.
        assertEquals(1, limbs(victim).missingArmCount() + limbs(victim).missingLegCount());
    }

    @Test
    void lightBlowsNeverSever() {
        // A 3.0 slash, repeated TRIES times, must never take any limb.
        for (int i = 0; i < TRIES; i++) MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(victim, slash(), 3.0F));
        assertFalse(limbs(victim).hasAnyMissing());
    }

    /**
     * With only the head (and the body, never taken by a hit) left, the head goes only to a large
     * blow that leaves under 3% health: fatal without RCT, regrowing from 30% with it.
     */
    @ParameterizedTest
    @CsvSource({
            "20, 20, false, SEVERED, 0.0",
            "20, 20, true, REVERSING, 0.3",
            "20, 15, false, INTACT, 0.0",
            "1, 2, false, INTACT, 0.0"})
    void theHeadGoesOnlyToALargeBlowNearDeath(float health, float damage, boolean rct, LimbState head, float progress) {
        // With all four arms and legs severed, the head is the only limb a hit can still take.
        for (LimbType type : LimbType.values())
            if (type.isArm() || type.isLeg()) limbs(victim).setState(type, LimbState.SEVERED);
        // Worked cases: 20 damage on 20 health leaves nothing, so the head is lost. Without RCT it
        // is SEVERED and health is set to 0; with RCT it goes REVERSING at 0.3 and health stays
        // 20. Damage of 15 on 20 health leaves 25%, and damage of 2 on 1 health is too small a
        // blow, so in both the head stays INTACT.
        if (rct) victim.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(), 200));
        victim.m_21153_(health);

        LimbType lost = hitUntilSevered(victim, damage);

        assertEquals(head == LimbState.INTACT ? null : LimbType.HEAD, lost);
        assertEquals(head, limbs(victim).getState(LimbType.HEAD));
        assertEquals(progress, limbs(victim).getRegenProgress(LimbType.HEAD), 1e-6);
        assertEquals(LimbState.INTACT, limbs(victim).getState(LimbType.BODY));
        // The posted damage event does not lower health by itself here; only a severed head
        // without RCT takes health to 0.
        assertEquals(head == LimbState.SEVERED ? 0.0F : health, victim.m_21223_(), "a lost head without RCT kills");
    }

    @Test
    void rctRegrowsASeveredLimbToCompletion() {
        // The leg starts SEVERED at progress 0, with an RCT effect that lasts longer than the
        // whole regrowth.
        limbs(victim).setState(LimbType.LEFT_LEG, LimbState.SEVERED);
        victim.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(), 1000));

        // The first tick starts regrowth: the leg turns REVERSING, gains one movement-speed
        // modifier, is synced to the cache and plays the charge sound.
        tick(1);
        assertEquals(LimbState.REVERSING, limbs(victim).getState(LimbType.LEFT_LEG));
        assertEquals(1, victim.m_21051_(Attributes.f_22279_).m_22122_().size(), "slowed while the leg regrows");
        assertEquals(LimbState.REVERSING, ClientLimbCache.get(victim.m_19879_()).getState(LimbType.LEFT_LEG));
        assertTrue(level.sounds.contains("block.respawn_anchor.charge"), "regrowth starts audibly");

        int ticks = 1;
        // Trace: the first tick gives 0.08 + 0.02 = 0.10. The remaining 0.90 at 0.02 a tick takes
        // 45 more ticks, so about 46 in total. The 44–47 window allows for float drift, and the
        // 100-tick cap keeps the loop from running forever.
        while (limbs(victim).getState(LimbType.LEFT_LEG) == LimbState.REVERSING && ticks < 100) {
            tick(1);
            ticks++;
        }
        assertEquals(LimbState.INTACT, limbs(victim).getState(LimbType.LEFT_LEG));
        assertTrue(ticks >= 44 && ticks <= 47, "regrown in " + ticks + " ticks (0.08 start, 0.02 a tick)");
        // Completion must reach the client cache, play the level-up sound and remove the speed
        // modifier.
        assertEquals(LimbState.INTACT, ClientLimbCache.get(victim.m_19879_()).getState(LimbType.LEFT_LEG));
        assertTrue(level.sounds.contains("entity.player.levelup"), "completion is heard");
        assertTrue(victim.m_21051_(Attributes.f_22279_).m_22122_().isEmpty(), "no slowdown left");
    }

    /**
     * Chooses the single step regrowthProgress applies: a tick with RCT, a tick with RCT plus
     * ZONE, a tick with no effect, or a heal of 4 or of 0.5.
     */
    enum Regrowth { RCT_TICK, RCT_TICK_IN_ZONE, TICK_WITHOUT_RCT, HEAL_4, HEAL_HALF }

    /**
     * One step of regrowth: own RCT starts a severed limb at 0.08 and adds 0.02 a tick (0.04 in
     * Zone); without it a tick does nothing; a heal adds heal / max health * 0.35, at least 0.01,
     * restarting a severed limb from 0; reaching 1 makes the limb whole again.
     */
    @ParameterizedTest
    @CsvSource({
            "SEVERED, 0, RCT_TICK, REVERSING, 0.10",
            "SEVERED, 0, RCT_TICK_IN_ZONE, REVERSING, 0.12",
            "SEVERED, 0, TICK_WITHOUT_RCT, SEVERED, 0",
            "REVERSING, 0.5, TICK_WITHOUT_RCT, REVERSING, 0.5",
            "SEVERED, 0, HEAL_4, REVERSING, 0.07",
            "SEVERED, 0, HEAL_HALF, REVERSING, 0.01",
            "REVERSING, 0.95, HEAL_4, INTACT, 0",
            "REVERSING, 0.99, RCT_TICK, INTACT, 0"})
    void regrowthProgress(LimbState from, float fromProgress, Regrowth how, LimbState to, float toProgress) {
        // Trace with max health 20: HEAL_4 gives 4 / 20 * 0.35 = 0.07. HEAL_HALF gives 0.00875,
        // raised to the 0.01 minimum. A start of 0.95 plus 0.07 reaches 1, so the arm is INTACT
        // with progress 0. A start of 0.99 plus 0.02 from an RCT tick does the same.
        limbs(victim).setState(LimbType.RIGHT_ARM, from);
        limbs(victim).setRegenProgress(LimbType.RIGHT_ARM, fromProgress);
        // Health is set to 10, below the maximum, before the observing tick, so the heal cases
        // start from a known value.
        victim.m_21153_(10.0F);
        tick(1); // the first tick only starts observing health
        if (how == Regrowth.RCT_TICK || how == Regrowth.RCT_TICK_IN_ZONE)
            victim.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get(), 200));
        if (how == Regrowth.RCT_TICK_IN_ZONE)
            victim.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.ZONE.get(), 200));
        // State and progress are set again after the observing tick and the effects, so the
        // measured step starts from exactly the tabled values.
        limbs(victim).setState(LimbType.RIGHT_ARM, from);
        limbs(victim).setRegenProgress(LimbType.RIGHT_ARM, fromProgress);

        switch (how) {
            case HEAL_4 -> MinecraftForge.EVENT_BUS.post(new LivingHealEvent(victim, 4.0F));
            case HEAL_HALF -> MinecraftForge.EVENT_BUS.post(new LivingHealEvent(victim, 0.5F));
            // The three tick variants share this branch; the effects added above are what tell
            // them apart.
            default -> tick(1);
        }

        assertEquals(to, limbs(victim).getState(LimbType.RIGHT_ARM));
        // The 1e-5 tolerance absorbs float rounding, such as 0.08 + 0.04 producing 0.12.
        assertEquals(toProgress, limbs(victim).getRegenProgress(LimbType.RIGHT_ARM), 1e-5);
    }
}
