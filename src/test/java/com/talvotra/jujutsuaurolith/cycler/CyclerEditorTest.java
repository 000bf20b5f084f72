/*
 * Tests the cycler editor by sending editor actions through AurolithNetwork and reading rows from
 * the cycler player's snapshot after openEditor. edit and assertEdited form a pair: one applies
 * four edits and the other checks each of them, so the respawn test can show that the edits carry
 * over to a new player. Other tests write "KronosCycler" or extraction data straight into
 * persistent data before opening the editor, to check how stored order is cleaned and where
 * extension moves sit.
 */
package com.talvotra.jujutsuaurolith.cycler;

import static com.talvotra.jujutsuaurolith.cycler.CyclerPlayer.row;
import static com.talvotra.jujutsuaurolith.cycler.CyclerPlayer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import java.util.HashSet;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The cycler editor: the move list it shows, the edits it sends and how they are kept. */
class CyclerEditorTest {
    /**
     * The list openEditor returns for technique 1 before any edit, which reset must also bring
     * back.
     */
    private static final List<String> SUKUNA = List.of("native:0", "native:1", "native:2", "native:5", "native:6",
            "native:7", "native:11", "native:12", "native:13", "native:20", "native:21");

    private static List<String> ids() {
        // Row ids in the order the editor shows them.
        return rows().stream().map(CyclerMoveSnapshot::id).toList();
    }

    /** Moves native:5 below native:6, hides native:7, makes native:6 the main move and binds native:11 to key 75. */
    private static void edit() {
        AurolithNetwork.sendCyclerAction(CyclerAction.MOVE_DOWN, "native:5");
        AurolithNetwork.sendCyclerAction(CyclerAction.TOGGLE, "native:7");
        AurolithNetwork.sendCyclerAction(CyclerAction.SET_MAIN, "native:6");
        AurolithNetwork.sendCyclerBindHotkey("native:11", 75);
    }

    private static void assertEdited() {
        // After one MOVE_DOWN, native:5 sits directly after native:6.
        assertEquals(ids().indexOf("native:6") + 1, ids().indexOf("native:5"), ids().toString());
        assertFalse(row("native:7").enabled());
        assertTrue(row("native:6").mainHotkey());
        assertEquals(75, row("native:11").hotkeyCode());
    }

    @Test
    void editsAreStoredShownAgainAndReset() {
        try (CyclerPlayer t = new CyclerPlayer("Editor").technique(1)) {
            assertEquals(SUKUNA, t.openEditor());
            edit();
            // An empty id is sent because the visual toggle acts on the overlay, not on one move.
            AurolithNetwork.sendCyclerAction(CyclerAction.TOGGLE_VISUAL, "");
            assertEdited();
            assertFalse(CyclerPlayer.snapshot().overlayVisible());

            // Reset brings back the default order, re-enables every move, clears all hotkeys
            // (shown as negative codes) and makes native:5 the main move again.
            AurolithNetwork.sendCyclerAction(CyclerAction.RESET, "");

            assertEquals(SUKUNA, ids());
            assertTrue(rows().stream().allMatch(m -> m.enabled() && m.hotkeyCode() < 0));
            assertTrue(row("native:5").mainHotkey());
        }
    }

    @Test
    void orderHiddenMovesMainMoveAndHotkeysSurviveRespawn() {
        try (CyclerPlayer t = new CyclerPlayer("Respawner").technique(1)) {
            t.openEditor();
            edit();
            // A new player with the same profile; the clone event passes true as its flag.
            ServerPlayer respawned = new ServerPlayer(t.host.server, t.host.level, t.m_36316_());
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, t, true));

            // Packets are now sent as the respawned player, whose technique is set to 1 before the
            // editor is requested again.
            SimpleChannel.setLoopbackSender(respawned);
            respawned.getCapability(net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .ifPresent(vars -> vars.PlayerCurseTechnique = 1);
            AurolithNetwork.requestCyclerOpen();

            assertEdited();
        }
    }

    @Test
    void storedOrderDropsRepeatsAndUnknownIdsAndRenamesTheLegacyDoorCounter() {
        try (CyclerPlayer t = new CyclerPlayer("Legacy").technique(29)) {
            ListTag order = new ListTag();
            // A stored order holding a repeat of native:6, the legacy id native:29:8 and the
            // unknown id native:99.
            for (String id : List.of("native:6", "native:29:8", "native:6", "native:99")) {
                order.add(StringTag.m_129297_(id));
            }
            CompoundTag technique = new CompoundTag();
            technique.m_128365_("Order", order);
            // The legacy id also stands as the current move, so the renamed row must come back
            // selected.
            technique.m_128359_("CurrentMove", "native:29:8");
            CompoundTag root = new CompoundTag();
            root.m_128365_("technique_29", technique);
            t.getPersistentData().m_128365_("KronosCycler", root);

            List<String> ids = t.openEditor();

            // The first native:6 keeps its place, the repeat is dropped and native:29:8 appears
            // under its new id.
            assertEquals(List.of("native:6", "extension:hakari_door_counter"), ids.subList(0, 2));
            assertEquals(ids.size(), new HashSet<>(ids).size());
            assertFalse(ids.contains("native:99"));
            assertTrue(row("extension:hakari_door_counter").selected());
        }
    }

    @Test
    void aKeyBelongsToTheLastMoveBoundToItAndTheDomainSlotTakesNone() {
        try (CyclerPlayer t = new CyclerPlayer("Binder").technique(1)) {
            t.openEditor();
            // Key 80 goes to native:5 and then to native:6, and key 81 is offered to the domain
            // row native:20.
            AurolithNetwork.sendCyclerBindHotkey("native:5", 80);
            AurolithNetwork.sendCyclerBindHotkey("native:6", 80);
            AurolithNetwork.sendCyclerBindHotkey("native:20", 81);

            // The later binding takes key 80 away from native:5, and the domain row refuses any
            // key, so both read -1.
            assertEquals(-1, row("native:5").hotkeyCode());
            assertEquals(80, row("native:6").hotkeyCode());
            assertEquals(-1, row("native:20").hotkeyCode());
        }
    }

    @ParameterizedTest(name = "technique {0}: {1}")
    @CsvSource({
        "29, extension:hakari_door_counter, native:20",
        "16, extension:makora_toggle_mode, native:15",
        "41, extension:kaori_reversal_self, native:20"})
    void extensionMoveTakesItsOwnSlotInTheEditor(int techniqueId, String extensionId, String laterNativeId) {
        try (CyclerPlayer t = new CyclerPlayer("SlotOwner").technique(techniqueId)) {
            List<String> ids = t.openEditor();
            // Each extension move must appear in the list, ahead of the native move named in its
            // row.
            assertTrue(ids.indexOf(extensionId) >= 0 && ids.indexOf(extensionId) < ids.indexOf(laterNativeId), ids.toString());
        }
    }

    /** A Geto with Hakari's technique extracted binds its door counter (copy:29:8); the key reads back. */
    @Test
    void extractedDoorCounterKeepsItsHotkey() {
        try (CyclerPlayer t = new CyclerPlayer("GetoDoor").technique(18)) {
            // One extraction entry with a string id, a numeric techniqueId and a use count; the
            // active copy technique is set to the same number so copy:29:8 appears as a row.
            ListTag extractions = new ListTag();
            CompoundTag hakari = new CompoundTag();
            hakari.m_128359_("id", "29");
            hakari.m_128405_("techniqueId", 29);
            hakari.m_128405_("uses", 3);
            extractions.add(hakari);
            t.getPersistentData().m_128365_("geto_extractions", extractions);
            t.getPersistentData().m_128405_("aurolith:active_copy_technique", 29);
            t.openEditor();

            AurolithNetwork.sendCyclerBindHotkey("copy:29:8", 72);

            // The hotkey bound to the extracted move reads back on its row.
            assertEquals(72, row("copy:29:8").hotkeyCode());
        }
    }
}
