/*
 * Each test drives one AurolithNetwork send or sync method and then checks the service or client
 * state that its handler writes. Key and toggle sends take no player argument, yet the assertions
 * read the open TestPlayer, so each of those tests first sets that player's technique, curse
 * power, unlocks or cooldown for the handler to read on receipt. Client-bound syncs target
 * host.player and are read back from client-side objects. Tests that swap shared Minecraft fields
 * (screen, level) or fill static client state put them back in finally, so later tests start from
 * the same state.
 */
package com.talvotra.jujutsuaurolith.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.angel.AngelFlightToggleHandler;
import com.talvotra.jujutsuaurolith.client.BarrierBreakOverlayClientState;
import com.talvotra.jujutsuaurolith.client.DebugTechniqueHudOverlay;
import com.talvotra.jujutsuaurolith.client.KurourushiInfestationClientState;
import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.rct.AutoRctToggleHandler;
import com.talvotra.jujutsuaurolith.rct.HealingOutputHandler;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeJjcSyncService;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import com.talvotra.jujutsuaurolith.util.TransformationVisualState;
import host.ExampleHost;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/**
 * The client–server packets whose job no area's tests take: each one, sent through the channel the
 * way its caller sends it, reaches the service or client state its handler names.
 */
class PacketHandlerTest {
    /**
     * Shared host whose player and level are the targets passed to the client-bound sync methods;
     * client copies built below take this player's identity.
     */
    private static final ExampleHost host = ExampleHost.get();

    @Test
    void burnoutHealKeyCutsTheDomainCooldownTo200TicksForCursePower() {
        // The player is closed at the end of the try block, which keeps each test's unlocks and
        // cooldown from reaching the next test.
        try (TestPlayer player = new TestPlayer("I12Burnout")) {
            player.vars().PlayerCurseTechnique = 2;
            player.vars().PlayerCursePower = 1000;
            SkillTreeJjcSyncService.grantBurnoutHealUnlock(player);
            // 1200 ticks left, so the key has 1000 ticks to remove before it reaches the 200 the
            // assertion expects.
            TechniqueCooldownService.setDomainCooldownRemaining(player, 1200);
            // Differs from the next test only in its flag pair; there (true, false) at a 200-tick
            // cooldown must cost nothing.
            AurolithNetwork.sendBurnoutHealKey(false, true);
            assertEquals(200, TechniqueCooldownService.getDomainCooldownRemainingTicks(player));
            // Only a drop below 1000 is required here; the exact cost is not pinned in this test.
            assertTrue(player.vars().PlayerCursePower < 1000, () -> "curse power " + player.vars().PlayerCursePower);
        }
    }

    @Test
    void holdingTheBurnoutHealKeyAtA200TickCooldownCostsNothing() {
        try (TestPlayer player = new TestPlayer("I12BurnoutHeld")) {
            player.vars().PlayerCurseTechnique = 2;
            player.vars().PlayerCursePower = 1000;
            SkillTreeJjcSyncService.grantBurnoutHealUnlock(player);
            // Already at 200, so there is nothing to cut and curse power must stay exactly 1000.
            TechniqueCooldownService.setDomainCooldownRemaining(player, 200);
            AurolithNetwork.sendBurnoutHealKey(true, false);
            assertEquals(1000, player.vars().PlayerCursePower);
        }
    }

    @Test
    void autoRctToggleSwitchesTheStoredFlagOnAndOff() {
        try (TestPlayer player = new TestPlayer("I12AutoRct")) {
            // The unlock comes first; without it the toggle is refused with a locked message, as
            // RctTest shows for the key path.
            SkillTreeJjcSyncService.grantAutoRctUnlock(player);
            AurolithNetwork.sendAutoRctToggle();
            assertTrue(AutoRctToggleHandler.isEnabled(player));
            // A second toggle must flip the flag back, proving the handler toggles rather than
            // only setting it on.
            AurolithNetwork.sendAutoRctToggle();
            assertFalse(AutoRctToggleHandler.isEnabled(player));
        }
    }

    @Test
    void healingOutputKeyHoldsWhilePressedAndLetsGoOnRelease() {
        try (TestPlayer player = new TestPlayer("I12HealingOutput")) {
            // Curse power is given so the handler has something to spend while the key is held.
            player.vars().PlayerCursePower = 1000;
            SkillTreeJjcSyncService.grantHealingOutputUnlock(player);
            AurolithNetwork.sendHealingOutputHotkey(true, true);
            // On failure the player's messages are printed, which shows any refusal the handler
            // sent instead.
            assertTrue(HealingOutputHandler.isHeld(player), player.messages::toString);
            AurolithNetwork.sendHealingOutputHotkey(false, false);
            assertFalse(HealingOutputHandler.isHeld(player));
        }
    }

    @Test
    void angelCosmeticToggleTurnsTheCosmeticFlightOff() {
        try (TestPlayer player = new TestPlayer("I12Angel")) {
            // No unlock is granted and one toggle must disable it, so the assertion expects
            // cosmetic flight to start enabled.
            AurolithNetwork.sendAngelCosmeticToggle();
            assertFalse(AngelFlightToggleHandler.isAngelCosmeticFlightEnabled(player));
            assertTrue(player.messages.contains("message.jujutsucraft_aurelionite.angel_cosmetic_disabled"), player.messages::toString);
        }
    }

    @Test
    void domainHotkeyIsRefusedWhileTheDomainIsOnCooldown() {
        try (TestPlayer player = new TestPlayer("I12DomainKey")) {
            player.vars().PlayerCurseTechnique = 2;
            // The cooldown of 1200 is what makes the handler refuse; the list must hold exactly
            // one message.
            TechniqueCooldownService.setDomainCooldownRemaining(player, 1200);
            AurolithNetwork.sendDomainHotkey(true, true);
            assertEquals(List.of("jujutsu.message.dont_use"), player.messages);
        }
    }

    @Test
    void genericBarrierHotkeyIsRefusedWithoutTheBarrierUnlock() {
        try (TestPlayer player = new TestPlayer("I12BarrierKey")) {
            // No barrier unlock is granted, so the only message expected is the locked one.
            AurolithNetwork.sendGenericBarrierHotkey(true, true);
            assertEquals(List.of("message.jujutsucraft_aurelionite.generic_barrier_locked"), player.messages);
        }
    }

    @Test
    void domainSurehitIsStoredButNotChangedWhileADomainIsOut() {
        try (TestPlayer player = new TestPlayer("I12Surehit")) {
            // With no domain active the value 7 is stored under the surehit key.
            AurolithNetwork.sendSetDomainSurehit(7);
            assertEquals(7, player.getPersistentData().m_128451_("aurolith:domain_surehit_tech"));
            // DOMAIN_EXPANSION applied for 100 ticks at amplifier 0 marks a domain as out, so the
            // following 9 must be ignored.
            player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 100, 0));
            AurolithNetwork.sendSetDomainSurehit(9);
            assertEquals(7, player.getPersistentData().m_128451_("aurolith:domain_surehit_tech"));
        }
    }

    @Test
    void transformationVisualStateGivesClientsTheSyncedMask() {
        // seen is the client-side copy of host.player that the visual checks read; it must start
        // without the Mahito visual so a later true can only come from the sync.
        LocalPlayer seen = new LocalPlayer();
        seen.m_20084_(host.player.m_20148_());
        seen.m_284535_(new Level(Level.f_46428_, true) {});
        assertFalse(TransformationVisualState.hasMahitoVisual(seen));
        try {
            AurolithNetwork.syncTransformationVisualState(host.player, TransformationVisualState.MAHITO);
            assertTrue(TransformationVisualState.hasMahitoVisual(seen));
            assertFalse(TransformationVisualState.hasYorozuVisual(seen));
        } finally {
            // Client visual states are static, so they are cleared even when an assertion fails.
            TransformationVisualState.clearClientStates();
        }
    }

    @Test
    void debugTechniquePacketsShowTheHudAndFillItsLines() {
        List<String> lines = new ArrayList<>();
        // Collects the text of each string the HUD draws; returning x is enough because the
        // overlay's layout is not checked.
        GuiGraphics graphics = new GuiGraphics() {
            @Override
            public int m_280614_(Font font, Component text, int x, int y, int color, boolean dropShadow) {
                lines.add(text.getString());
                return x;
            }
        };
        Minecraft minecraft = Minecraft.m_91087_();
        // The current screen is saved and cleared so the HUD is drawn with no screen set; finally
        // puts the saved one back.
        Screen screenBefore = minecraft.f_91080_;
        minecraft.f_91080_ = null;
        try {
            AurolithNetwork.sendDebugTechniqueDisplay(host.player, true);
            // Of the five values only three are checked as drawn text: 512 as "Skill: 512", the
            // move string as "Move: jjc:5:12" and 3.25 as "ATK Base: 3.25".
            AurolithNetwork.sendDebugTechniqueData(host.player, 512, 1.5, 2.5, 3.25, "jjc:5:12");
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(minecraft.m_91268_(), graphics, 0F));
            assertTrue(lines.containsAll(List.of("Skill: 512", "Move: jjc:5:12", "ATK Base: 3.25")), lines::toString);

            // Lines are reset so the second render is judged only on what it draws after the HUD
            // is hidden.
            lines.clear();
            AurolithNetwork.sendDebugTechniqueDisplay(host.player, false);
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(minecraft.m_91268_(), graphics, 0F));
            assertFalse(lines.stream().anyMatch(line -> line.startsWith("Move: ")), lines::toString);
        } finally {
            // The overlay's visibility and data are static fields, reset here so other tests do
            // not see the values sent above.
            DebugTechniqueHudOverlay.visible = false;
            DebugTechniqueHudOverlay.updateData(0, 0, 0, 0, "");
            minecraft.f_91080_ = screenBefore;
        }
    }

    @Test
    void mahoragaWheelStateLandsOnTheLocalPlayer() {
        // One adaptation, "fire" at 3, is sent and must come back under the adaptations tag on the
        // local player.
        CompoundTag adaptations = new CompoundTag();
        adaptations.m_128405_("fire", 3);
        CompoundTag client = Minecraft.m_91087_().f_91074_.getPersistentData();
        try {
            AurolithNetwork.syncMahoragaWheelState(host.player, true, false, adaptations);
            assertTrue(client.m_128471_("jujutsucraft_aurelionite:wheel_enabled"));
            assertFalse(client.m_128471_("jujutsucraft_aurelionite:wheel_mode"));
            assertEquals(3, client.m_128469_("jujutsucraft_aurelionite:wheel_adaptations").m_128451_("fire"));
        } finally {
            // The three wheel keys are handled in finally on the local player's shared data,
            // undoing this sync for later tests.
            client.m_128473_("jujutsucraft_aurelionite:wheel_enabled");
            client.m_128473_("jujutsucraft_aurelionite:wheel_mode");
            client.m_128473_("jujutsucraft_aurelionite:wheel_adaptations");
        }
    }

    @Test
    void kurourushiInfestationShowsAndHidesTheEntitysBar() {
        // Client infestation views are keyed by entity id, so the lookup uses host.player's id.
        int id = host.player.m_19879_();
        // A visible sync of 4 out of 10 must give a view holding 4 and 10.
        AurolithNetwork.syncKurourushiInfestation(host.player, 4, 10, true);
        assertEquals(new KurourushiInfestationClientState.InfestationView(4, 10), KurourushiInfestationClientState.getView(id));
        // Sending hidden with zeroes must remove the view, so the lookup returns null.
        AurolithNetwork.syncKurourushiInfestation(host.player, 0, 0, false);
        assertNull(KurourushiInfestationClientState.getView(id));
    }

    @Test
    void blackBarrierBreakProgressReachesTheOverlaySinglyAndInBatches() {
        // Both tracked positions need the barrier block in the client level, so its default state
        // is placed at each.
        BlockState barrier = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("jujutsucraft", "jujutsu_barrier")).m_49966_();
        BlockPos single = new BlockPos(3, 70, 3);
        BlockPos batched = new BlockPos(4, 70, 3);
        ClientLevel clientLevel = new ClientLevel();
        clientLevel.m_46597_(single, barrier);
        clientLevel.m_46597_(batched, barrier);
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel levelBefore = minecraft.f_91073_;
        // The client level holding the barrier blocks replaces Minecraft's level for the test; the
        // previous one is restored in finally.
        minecraft.f_91073_ = clientLevel;
        try {
            // One position goes through the single-block sync at 5 and the other through the batch
            // sync at 12, so both paths are checked.
            AurolithNetwork.syncBlackBarrierBreakProgress(host.level, single, 5);
            AurolithNetwork.syncBlackBarrierBreakProgressBatch(host.level, Map.of(batched, 12));
            assertTrue(BarrierBreakOverlayClientState.hasTracked(single));
            assertTrue(BarrierBreakOverlayClientState.hasTracked(batched));
        } finally {
            // Both positions are resent in one batch with -1, the value this test sends to undo
            // the tracking it added.
            AurolithNetwork.syncBlackBarrierBreakProgressBatch(host.level, Map.of(single, -1, batched, -1));
            minecraft.f_91073_ = levelBefore;
        }
    }
}
