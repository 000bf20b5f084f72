/*
 * Exercises move, global, physical, domain and world-cut cooldowns by sending cycler packets
 * through AurolithNetwork for cycler test players. Cooldown state is read back from
 * TechniqueCooldownService, mob effects and the cycler rows. yutaWithCopiedLimitless grants skill
 * copy, adds a copy of technique 2 through the host, manifests Rika and selects that copy, in that
 * order. press measures curse power around one press and release, so a spent amount of 0 means the
 * move was refused. Time moves only through tick and elapse on the player.
 */
package com.talvotra.jujutsuaurolith.cooldown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.cycler.CyclerPlayer;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import host.ExampleHost;
import net.mcreator.jujutsucraft.entity.ProjectileSlashEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import org.junit.jupiter.api.Test;

/** Per-move, global, physical, domain and world-cut cooldowns, and the effects that show them. */
class TechniqueCooldownTest {
    private static final ServerLevel LEVEL = ExampleHost.get().level;

    /** A Yuta in full manifestation with technique 2 copied and selected, holding plenty of curse power. */
    static CyclerPlayer yutaWithCopiedLimitless(String name) {
        // 5000 curse power leaves room for several presses at 200 or 500 each without running out.
        CyclerPlayer t = new CyclerPlayer(name).technique(5).cursePower(5000);
        t.grant("jujutsucraft:skill_copy");
        t.host.run("yuta copy add " + name + " 2");
        t.manifestRika();
        AurolithNetwork.sendSetActiveCopyTechnique(2);
        return t;
    }

    /** Presses and releases the key bound to the move; returns the curse power the press spent. */
    static double press(CyclerPlayer t, String moveId, int key) {
        double before = t.vars().PlayerCursePower;
        // A press with both flags true followed by a release with both false; the spent power is
        // read only after the release.
        AurolithNetwork.sendCyclerMoveHotkey(moveId, key, true, true);
        AurolithNetwork.sendCyclerMoveHotkey(moveId, key, false, false);
        return before - t.vars().PlayerCursePower;
    }

    @Test
    void aMoveCooldownRefusesARestartShowsAsAnEffectAndRunsOut() {
        try (CyclerPlayer t = yutaWithCopiedLimitless("CooldownYuta")) {
            AurolithNetwork.sendCyclerBindHotkey("copy:2:6", 76);
            // Binding key 76 and pressing it spends 200 curse power for this move.
            assertEquals(200.0D, press(t, "copy:2:6", 76));
            // One tick is needed before the cooldown effect shows on the player.
            t.tick();
            assertTrue(t.m_21023_(AurolithMobEffects.MOVE_TECHNIQUE_COOLDOWN_0.get()), "the running cooldown is shown");

            assertEquals(0.0D, press(t, "copy:2:6", 76), "refused while on cooldown");

            // After 100 ticks the move cooldown and its effect are gone.
            t.elapse(100);
            assertFalse(t.m_21023_(AurolithMobEffects.MOVE_TECHNIQUE_COOLDOWN_0.get()));
            assertEquals(200.0D, press(t, "copy:2:6", 76), "started again once the cooldown ran out");
        }
    }

    @Test
    void theGlobalCooldownHoldsBackOtherTechniquesUntilItRunsOut() {
        try (CyclerPlayer t = yutaWithCopiedLimitless("GlobalYuta")) {
            AurolithNetwork.sendCyclerBindHotkey("copy:2:6", 76);
            AurolithNetwork.sendCyclerBindHotkey("copy:2:7", 77);
            assertEquals(200.0D, press(t, "copy:2:6", 76));
            // Read right after the first press, so elapsing exactly this many ticks should free
            // the other move.
            int global = TechniqueCooldownService.getRemainingGlobalCooldownTicks(t);
            assertTrue(global > 0);

            // A different move is refused while the global cooldown runs.
            assertEquals(0.0D, press(t, "copy:2:7", 77));
            t.elapse(global);
            // Once the global cooldown has run out, the second move starts and spends 500.
            assertEquals(500.0D, press(t, "copy:2:7", 77));
        }
    }

    @Test
    void aCombatEndlagHoldsBackMoveStartsOverTheNextTicks() {
        try (CyclerPlayer t = yutaWithCopiedLimitless("EndlagYuta")) {
            AurolithNetwork.sendCyclerBindHotkey("copy:2:6", 76);
            // An endlag of 20 ticks is recorded and one tick passes, so the press falls inside the
            // remaining window and spends nothing.
            TechniqueCooldownService.recordCombatEndlag(t, 20);
            t.tick();

            assertEquals(0.0D, press(t, "copy:2:6", 76));
        }
    }

    @Test
    void flowStateGetsItsPhysicalCooldownBackInTheZone() {
        try (CyclerPlayer t = new CyclerPlayer("ZoneSukuna").technique(1).cursePower(1000)) {
            t.grant("jujutsucraft_aurelionite:move_plus_ultra");
            // The editor is opened before binding the hotkey.
            t.openEditor();
            AurolithNetwork.sendCyclerBindHotkey("shared:plus_ultra", 74);
            AurolithNetwork.sendCyclerMoveHotkey("shared:plus_ultra", 74, true, true);
            assertTrue(TechniqueCooldownService.getRemainingPhysicalCooldownTicks(t) > 0);

            // A 200-tick zone effect; one tick later the physical cooldown must be back at 0.
            t.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.ZONE.get(), 200, 0));
            t.tick();

            assertEquals(0, TechniqueCooldownService.getRemainingPhysicalCooldownTicks(t));
        }
    }

    @Test
    void theDomainCooldownStartsWhenTheDomainEndsAndShowsOnTheDomainRow() {
        try (CyclerPlayer t = new CyclerPlayer("DomainSukuna").technique(1)) {
            t.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 1200, 0));
            t.tick();
            // While the domain effect is active there is no domain cooldown yet.
            assertEquals(0, TechniqueCooldownService.getDomainCooldownRemainingTicks(t));
            t.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
            // The cooldown starts only on the tick after the domain effect is removed.
            t.tick();

            assertTrue(TechniqueCooldownService.getDomainCooldownRemainingTicks(t) > 0);
            t.openEditor();
            // The editor's native:20 row carries the same remaining domain cooldown.
            assertTrue(CyclerPlayer.row("native:20").remainingCooldownTicks() > 0);
        }
    }

    @Test
    void aWorldCuttingSlashStartsTheWorldCutCooldownAndIsWeakenedDuringIt() {
        try (CyclerPlayer t = new CyclerPlayer("WorldCutter").technique(1)) {
            ProjectileSlashEntity first = slash(t);
            assertTrue(t.m_21023_(AurolithMobEffects.WORLD_CUT_COOLDOWN.get()));
            // The first slash keeps mode 1 and starts the world-cut cooldown.
            assertEquals(1, first.m_20088_().m_135370_(ProjectileSlashEntity.DATA_mode));

            ProjectileSlashEntity second = slash(t);
            // A second slash during the cooldown is dropped to mode 0.
            assertEquals(0, second.m_20088_().m_135370_(ProjectileSlashEntity.DATA_mode));
        }
    }

    private static ProjectileSlashEntity slash(CyclerPlayer owner) {
        // Built with a null entity type and put in mode 1, with the owner stored as a UUID string;
        // the join event is posted by hand so the mod's handlers see the slash.
        ProjectileSlashEntity slash = new ProjectileSlashEntity(null, LEVEL);
        slash.m_20088_().m_135381_(ProjectileSlashEntity.DATA_mode, 1);
        slash.getPersistentData().m_128359_("OWNER_UUID", owner.m_20149_());
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(slash, LEVEL));
        return slash;
    }
}
