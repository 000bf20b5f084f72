/*
 * Drives Yuta's copy feature end to end through /yuta commands, network sends and simulated client
 * key presses on a CyclerPlayer, then checks the persistent-data tags and the client's copy list.
 * Copies are stored only once the player has the jujutsucraft:skill_copy advancement, and
 * selecting a copy is refused without Rika manifested, so the tests grant and manifest before
 * acting. Key bindings, held keys and the local player's effect are shared client state, so the
 * helpers and tests undo them in finally.
 */
package com.talvotra.jujutsuaurolith.yuta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.talvotra.jujutsuaurolith.client.CopyClientState;
import com.talvotra.jujutsuaurolith.client.CopyRadialKeyMappings;
import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.cycler.CyclerPlayer;
import com.talvotra.jujutsuaurolith.init.AurolithItems;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Yuta's copy storage and /yuta, the copy select, copied moves and Rika's manifestation. */
class YutaCopyTest {

    /**
     * Reads the yuta_copies list of compound tags (NBT type 10) and returns each entry's
     * techniqueId in stored order.
     */
    private static List<Integer> storedCopies(CyclerPlayer t) {
        ListTag copies = t.getPersistentData().m_128437_("yuta_copies", 10);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < copies.size(); i++) {
            ids.add(copies.m_128728_(i).m_128451_("techniqueId"));
        }
        return ids;
    }

    /**
     * The client's mirror of the copies, used to show that the server synced its change.
     */
    private static List<Integer> clientCopies() {
        return CopyClientState.getCopies().stream().map(c -> c.techniqueId).toList();
    }

    /** Runs the command as the host's operator and returns its replies. */
    private static List<String> run(CyclerPlayer t, String command) {
        // Replies arrive through host.output during run, then "result N" with the command's return
        // value is appended last; the previous output is restored even if run throws.
        List<String> replies = new ArrayList<>();
        Consumer<Component> previous = t.host.output;
        t.host.output = reply -> replies.add(reply.getString());
        try {
            replies.add("result " + t.host.run(command));
        } finally {
            t.host.output = previous;
        }
        return replies;
    }

    @Test
    void yutaCommandAddsListsAndRemovesCopiesOfAPlayerWithTheCopyAdvancement() {
        try (CyclerPlayer t = new CyclerPlayer("CopyTarget").technique(5)) {
            // Without the copy advancement the command returns 0 and nothing is stored.
            assertTrue(run(t, "yuta copy add CopyTarget 2").contains("result 0"));
            assertEquals(List.of(), storedCopies(t));

            t.grant("jujutsucraft:skill_copy");
            run(t, "yuta copy add CopyTarget 2");
            run(t, "yuta copy add CopyTarget 4");
            // Copies keep the order in which they were added.
            assertEquals(List.of(2, 4), storedCopies(t));
            assertEquals(List.of(2, 4), clientCopies());
            // The first reply of list must name Limitless.
            assertTrue(run(t, "yuta copy list CopyTarget").get(0).contains("Limitless"));

            run(t, "yuta copy remove CopyTarget 2");
            assertEquals(List.of(4), storedCopies(t));
            // removeall empties both the stored list and the client's mirror.
            run(t, "yuta copy removeall CopyTarget");
            assertEquals(List.of(), storedCopies(t));
            assertEquals(List.of(), clientCopies());
        }
    }

    @Test
    void yutaEssenceGivesTheCallerAnEssenceOfTheTargetsTechnique() {
        try (CyclerPlayer t = new CyclerPlayer("EssenceSource").technique(6)) {
            // The essence goes to the command's caller, the host's player, not to t.
            Inventory inventory = t.host.player.m_150109_();
            run(t, "yuta essence EssenceSource");
            for (int i = 0; i < inventory.m_6643_(); i++) {
                ItemStack stack = inventory.m_8020_(i);
                if (stack.m_150930_(AurolithItems.ESSENCE_OF_TECHNIQUE.get())) {
                    // The slot is emptied before the checks, so a later test cannot find this
                    // essence.
                    inventory.m_6836_(i, ItemStack.f_41583_);
                    // The essence carries t's technique 6 and is marked as taken from a player.
                    assertEquals(6, stack.m_41783_().m_128451_("aurolith:copy_technique"));
                    assertTrue(stack.m_41783_().m_128471_("aurolith:player_source"));
                    return;
                }
            }
            // Reached only when no slot held an essence.
            throw new AssertionError("no essence given");
        }
    }

    /**
     * Equips the copy through the quick-select: the copy gets key J, and with the modifier (bound to
     * left Alt) held, J is pressed for a client tick. The client sees Rika as the host syncs her effect.
     */
    private static void quickSelect(int techniqueId) {
        InputConstants.Key modifier = InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_LEFT_ALT);
        InputConstants.Key copyKey = InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_J);
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        // The modifier mapping is bound to left Alt only for this call and set back to unknown in
        // finally.
        CopyRadialKeyMappings.SELECT_COPY_TECHNIQUE_KEY.m_90848_(modifier);
        local.m_7292_(new MobEffectInstance(AurolithMobEffects.YUTA_FULL_MANIFESTATION.get(), 6000, 0));
        AurolithNetwork.sendSetCopyHotkey(techniqueId, GLFW.GLFW_KEY_J);
        try {
            KeyMapping.m_90837_(modifier, true);
            KeyMapping.m_90837_(copyKey, true);
            clientTick();
        } finally {
            // Keys are released in reverse order and ticked once more, so the mappings see them up
            // before the modifier is unbound and the effect removed.
            KeyMapping.m_90837_(copyKey, false);
            KeyMapping.m_90837_(modifier, false);
            clientTick();
            CopyRadialKeyMappings.SELECT_COPY_TECHNIQUE_KEY.m_90848_(InputConstants.f_84822_);
            local.m_21195_(AurolithMobEffects.YUTA_FULL_MANIFESTATION.get());
        }
    }

    private static void clientTick() {
        // START then END make one full client tick for listeners on either phase.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    @Test
    void aCopiedTechniqueIsSelectedOnlyWithRikaManifestedAndItsMovesAreCastAsThatTechnique() {
        try (CyclerPlayer t = new CyclerPlayer("SelectYuta").technique(5).cursePower(5000)) {
            t.grant("jujutsucraft:skill_copy");
            run(t, "yuta copy add SelectYuta 2");
            AurolithNetwork.sendSetActiveCopyTechnique(2);
            // Sent before Rika is manifested, the select is refused and the active copy stays 0.
            assertEquals(0, t.getPersistentData().m_128451_("aurolith:active_copy_technique"), "Rika is required");

            t.manifestRika();
            quickSelect(2);
            assertEquals(2, t.getPersistentData().m_128451_("aurolith:active_copy_technique"));
            // Editor entries read copy:technique:move, so technique 2 brings moves 6, 7, 8 and 15.
            assertTrue(t.openEditor().containsAll(List.of("copy:2:6", "copy:2:7", "copy:2:8", "copy:2:15")));
            AurolithNetwork.sendCyclerBindHotkey("copy:2:7", 77);

            AurolithNetwork.sendCyclerMoveHotkey("copy:2:7", 77, true, true);

            // Skill 207 is technique 2's move 7 (2 × 100 + 7); the cast cost 5000 − 4500 = 500
            // cursed energy.
            assertEquals(207.0D, t.getPersistentData().m_128459_("skill"));
            assertEquals(0.8D, t.getPersistentData().m_128459_("aurolith:player_damage_multiplier"));
            assertEquals(4500.0D, t.vars().PlayerCursePower);
        }
    }

    @Test
    void aModifierReleasedWhileAScreenIsOpenNoLongerLetsACopyKeyEquip() {
        InputConstants.Key modifier = InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_LEFT_ALT);
        InputConstants.Key copyKey = InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_J);
        Minecraft mc = Minecraft.m_91087_();
        // Rika is manifested while building the player, so the select is not refused for her
        // absence.
        try (CyclerPlayer t = new CyclerPlayer("ScreenYuta").technique(5).cursePower(5000).manifestRika()) {
            t.grant("jujutsucraft:skill_copy");
            run(t, "yuta copy add ScreenYuta 2");
            mc.f_91074_.m_7292_(new MobEffectInstance(AurolithMobEffects.YUTA_FULL_MANIFESTATION.get(), 6000, 0));
            AurolithNetwork.sendSetCopyHotkey(2, GLFW.GLFW_KEY_J);
            CopyRadialKeyMappings.SELECT_COPY_TECHNIQUE_KEY.m_90848_(modifier);
            try {
                KeyMapping.m_90837_(modifier, true);
                // The tick with Alt down lets the modifier mapping register as held before the
                // screen opens.
                clientTick();
                mc.m_91152_(new Screen(Component.m_237113_("Inventory")) {});
                InputConstants.setKeyDown(modifier, false); // the screen takes the release, the mapping never hears of it
                clientTick();
                mc.m_91152_(null);
                KeyMapping.m_90837_(copyKey, true);
                // J comes after the screen closes; since the test expects no equip, the select
                // must treat Alt as up even though its mapping got no release.
                clientTick();

                assertEquals(0, t.getPersistentData().m_128451_("aurolith:active_copy_technique"), "J alone equips nothing");
            } finally {
                // Cleanup mirrors quickSelect and also closes any screen left open by a failed
                // assertion.
                mc.m_91152_(null);
                KeyMapping.m_90837_(copyKey, false);
                KeyMapping.m_90837_(modifier, false);
                clientTick();
                CopyRadialKeyMappings.SELECT_COPY_TECHNIQUE_KEY.m_90848_(InputConstants.f_84822_);
                mc.f_91074_.m_21195_(AurolithMobEffects.YUTA_FULL_MANIFESTATION.get());
            }
        }
    }

    @Test
    void theLastUseOfALimitedCopyRemovesIt() {
        try (CyclerPlayer t = new CyclerPlayer("LimitedYuta").technique(5).cursePower(5000).manifestRika()) {
            t.grant("jujutsucraft:skill_copy");
            // Adds technique 2 with one use left, so a single cast is its last.
            YutaCopyService.addCopy(t, 2, 1);
            AurolithNetwork.sendSetActiveCopyTechnique(2);
            // The editor is opened before the bind, the same order the select test uses.
            t.openEditor();
            AurolithNetwork.sendCyclerBindHotkey("copy:2:6", 76);

            AurolithNetwork.sendCyclerMoveHotkey("copy:2:6", 76, true, true);

            // Casting move 6 spends the only use, which removes the copy from storage.
            assertEquals(List.of(), storedCopies(t));
        }
    }

    @Test
    void whenTheFullManifestationRunsOutTheCopyIsDroppedAndItsCooldownStarts() {
        try (CyclerPlayer t = new CyclerPlayer("FadingYuta").technique(5).manifestRika()) {
            t.grant("jujutsucraft:skill_copy");
            run(t, "yuta copy add FadingYuta 2");
            AurolithNetwork.sendSetActiveCopyTechnique(2);

            // Runs 6000 ticks, the duration quickSelect gives the client's manifestation effect.
            t.elapse(6000);

            assertFalse(YutaRikaService.isFullManifestation(t));
            assertEquals(0, t.getPersistentData().m_128451_("aurolith:active_copy_technique"));
            // The cooldown is keyed on the manifestation move itself, not on the copy.
            assertTrue(TechniqueCooldownService.isCustomMoveOnCooldown(t, "extension:yuta_full_manifestation"));
        }
    }

    @Test
    void clearingCopiedMahoragaConsumesOneCopyKatana() {
        // The holder has technique 18, not Yuta's 5, and no Rika: clearing the active copy needs
        // neither.
        try (CyclerPlayer t = new CyclerPlayer("KatanaHolder").technique(18)) {
            ItemStack katana = new ItemStack(JujutsucraftModItems.SWORD_OKKOTSU_YUTA.get(), 3);
            // The stack of 3 katanas is tagged with copied technique 16, matching the active copy
            // set below.
            katana.m_41784_().m_128405_("aurolith:copy_tech", 16);
            t.m_21008_(InteractionHand.MAIN_HAND, katana);
            t.getPersistentData().m_128405_("aurolith:active_copy_technique", 16);

            // Sending 0 clears the active copy.
            AurolithNetwork.sendSetActiveCopyTechnique(0);

            // 3 − 1 = 2 katanas are left.
            assertEquals(2, t.m_21205_().m_41613_());
            assertEquals(0, t.getPersistentData().m_128451_("aurolith:active_copy_technique"));
        }
    }
}
