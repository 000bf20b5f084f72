/*
 * Drives cycler moves through the client-side network calls and the host key handlers, then checks
 * curse power, cooldowns, the selected technique and persistent data on the player. Each test
 * holds its CyclerPlayer in try-with-resources, so the editor screen it opened is closed and the
 * game time is put back even when an assertion fails. The technique-change test calls the mixin
 * handler by reflection and treats a cancelled callback as the key being taken. It presses
 * forward, and backward with the m_20260_ flag set, through the saved order. The borrowed-move
 * tests grant plus_ultra, bind it to key 74, press it and then tick once.
 */
package com.talvotra.jujutsuaurolith.cycler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.cycler.service.CyclerMoveService;
import com.talvotra.jujutsuaurolith.mixin.KeyChangeTechniqueMahoragaNativeMixin;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import java.lang.reflect.Method;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Starting cycler moves: the start-technique key, the main-skill key, the technique-change key
 * and borrowed moves. The keys reach these entries through the host's key procedures.
 */
class CyclerMoveStartTest {

    @Test
    void theStartTechniqueKeyStartsTheSelectedMove() {
        // Technique 29 with 1000 curse power; the door counter costs 300 here, which is why 700 is
        // expected below.
        try (CyclerPlayer t = new CyclerPlayer("SelectedHakari").technique(29).cursePower(1000)) {
            t.openEditor();
            // Writes CurrentMove straight into the technique_29 entry under KronosCycler, so the
            // start-technique press below resolves to the door counter without any editor action.
            t.getPersistentData().m_128469_("KronosCycler").m_128469_("technique_29")
                    .m_128359_("CurrentMove", "extension:hakari_door_counter");

            AurolithNetwork.sendCyclerMoveHotkey("", -1000, true, true);

            assertEquals(700.0D, t.vars().PlayerCursePower);
            // The cooldown is keyed by the full move id, so the same string must be used here as
            // in CurrentMove.
            assertTrue(TechniqueCooldownService.isCustomMoveOnCooldown(t, "extension:hakari_door_counter"));
        }
    }

    @Test
    void theMainSkillKeyPreparesTheConfiguredMainMoveNotTheSelectedOne() {
        try (CyclerPlayer t = new CyclerPlayer("MainSukuna").technique(1).cursePower(1000)) {
            t.openEditor();
            // SET_MAIN configures native:6 as the main move, while the selected move stays
            // whatever the editor had.
            AurolithNetwork.sendCyclerAction(CyclerAction.SET_MAIN, "native:6");

            // A true result means the customization layer handled the main-skill key instead of
            // leaving it to the host.
            assertTrue(CyclerCustomizationService.handleCustomMainSkill(t.m_9236_(), 0, 0, 0, t));

            // The host procedure reads PlayerSelectCurseTechnique, so 6.0 shows it was handed the
            // main move's native number.
            assertEquals(6.0D, t.vars().PlayerSelectCurseTechnique, "the host's main-skill procedure runs native:6");
        }
    }

    @Test
    void theTechniqueChangeKeyFollowsTheSavedOrderSkippingHiddenMovesBothWaysAndWraps() {
        try (CyclerPlayer t = new CyclerPlayer("CyclingSukuna").technique(1)) {
            t.openEditor();
            // TOGGLE hides native:1 and MOVE_UP places native:5 earlier in the order; together
            // they give forward native:5, back native:0, back again wrapping to native:21, then
            // forward native:0.
            AurolithNetwork.sendCyclerAction(CyclerAction.TOGGLE, "native:1");
            AurolithNetwork.sendCyclerAction(CyclerAction.MOVE_UP, "native:5");

            assertEquals("native:5", cycle(t));
            assertEquals("native:0", back(t));
            assertEquals("native:21", back(t));
            assertEquals("native:0", cycle(t));
            // Inside runBypassingCustomization the handler must leave the callback uncancelled, so
            // the host's own procedure would run.
            CyclerMoveService.runBypassingCustomization(() -> assertFalse(pressChangeKey(t), "a bypassed replay reaches the host's procedure"));
        }
    }

    /** Runs the mixin's handler at the head of the host's technique-change procedure; true when it took the key. */
    private static boolean pressChangeKey(CyclerPlayer t) {
        try {
            // The lookup uses the exact name and parameter types; if either changes,
            // NoSuchMethodException surfaces as an IllegalStateException.
            Method hook = KeyChangeTechniqueMahoragaNativeMixin.class.getDeclaredMethod("aurolith$addMahoragaNativeMove",
                    LevelAccessor.class, double.class, double.class, double.class, Entity.class, CallbackInfo.class);
            hook.setAccessible(true);
            // The callback is created cancellable, so isCancelled reports whether the handler
            // cancelled it.
            CallbackInfo ci = new CallbackInfo("execute", true);
            // The handler is static, hence the null receiver.
            hook.invoke(null, t.m_9236_(), 0.0D, 0.0D, 0.0D, t, ci);
            return ci.isCancelled();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String cycle(CyclerPlayer t) {
        // noChangeTechnique is cleared before each press, and the press must be taken, otherwise
        // the step under test never happens.
        t.vars().noChangeTechnique = false;
        assertTrue(pressChangeKey(t));
        return CyclerMoveService.getCurrentMoveId(t);
    }

    private static String back(CyclerPlayer t) {
        // The m_20260_ flag is set only for this one press so it steps backwards; finally clears
        // it even when the assertion inside cycle fails.
        t.m_20260_(true);
        try {
            return cycle(t);
        } finally {
            t.m_20260_(false);
        }
    }

    @Test
    void aBorrowedMoveIsPaidStartedAndRunEachTick() {
        try (CyclerPlayer t = new CyclerPlayer("FlowSukuna").technique(1).cursePower(1000)) {
            t.grant("jujutsucraft_aurelionite:move_plus_ultra");
            // The editor lists the borrowed move only after the grant, under the shared: prefix.
            assertTrue(t.openEditor().contains("shared:plus_ultra"));
            AurolithNetwork.sendCyclerBindHotkey("shared:plus_ultra", 74);

            AurolithNetwork.sendCyclerMoveHotkey("shared:plus_ultra", 74, true, true);

            // 1000 minus 750 is the 250 Flow State costs without a balance override.
            assertEquals(750.0D, t.vars().PlayerCursePower);
            assertTrue(TechniqueCooldownService.getRemainingPhysicalCooldownTicks(t) > 0);
            t.tick();
            // One tick after the start, flow_charge reads 0.125, showing the move's per-tick logic
            // ran.
            assertEquals(0.125D, t.getPersistentData().m_128459_("jujutsucraft_aurelionite:flow_charge"));
        }
    }

    @Test
    void aBorrowedMoveThatEndsLeavesTheSimpleDomainItNeverGranted() {
        try (CyclerPlayer t = new CyclerPlayer("SdSukuna").technique(1).cursePower(1000)) {
            t.grant("jujutsucraft_aurelionite:move_plus_ultra");
            t.openEditor();
            AurolithNetwork.sendCyclerBindHotkey("shared:plus_ultra", 74);
            AurolithNetwork.sendCyclerMoveHotkey("shared:plus_ultra", 74, true, true);
            // Simple Domain is applied only after the move started, so the move did not grant it.
            t.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get(), 200, 0));

            // Setting skill to 0 ends the running move on the next tick, and its clean-up must not
            // take away an effect it never gave.
            t.getPersistentData().m_128347_("skill", 0.0D);
            t.tick();

            assertTrue(t.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()));
        }
    }
}
