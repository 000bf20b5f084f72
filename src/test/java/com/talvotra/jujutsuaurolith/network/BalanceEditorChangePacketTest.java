/*
 * Drives the balance editor's server side from a test operator: send builds a
 * BalanceEditorChangePacket from name/value pairs and sends it through AurolithNetwork, and the
 * tests then read the saved user file, the active resolver, the client's BalanceEditorState and
 * the operator's messages. BalanceTestSupport runs around each test, and an operator joins before
 * and leaves after each one. BalanceEditorState's generation goes up once per sync back to the
 * client, so tests compare it with a value read first. payloadValidation calls
 * BalanceEditorPayloadValidator directly, and the last test checks the packet's size limits by a
 * round trip on the main channel.
 */
package com.talvotra.jujutsuaurolith.network;

import static com.talvotra.jujutsuaurolith.balance.editor.BalanceTestSupport.USER_FILE;
import static com.talvotra.jujutsuaurolith.balance.editor.BalanceTestSupport.read;
import static com.talvotra.jujutsuaurolith.balance.editor.BalanceTestSupport.writeUserFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.talvotra.jujutsuaurolith.balance.editor.BalanceTestSupport;
import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceConfigManager;
import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceOverride;
import com.talvotra.jujutsuaurolith.client.BalanceEditorState;
import host.ExampleHost;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The balance editor's server side: edits arrive as BalanceEditorChangePacket, are checked, saved and synced back. */
@ExtendWith(BalanceTestSupport.class)
class BalanceEditorChangePacketTest {
    /**
     * Set per test by join and closed by leave; the messages shown to the operator are kept in
     * op.messages.
     */
    private BalanceTestSupport.Operator op;

    @BeforeEach
    void join() {
        op = BalanceTestSupport.joinOperator("BalanceOp");
    }

    @AfterEach
    void leave() {
        op.close();
    }

    /**
     * Arguments alternate name and value, e.g. "cost", "999" becomes cost=999.
     */
    private static void send(int techniqueId, int select, String... keyValues) {
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) fields.put(keyValues[i], keyValues[i + 1]);
        // The assertions right after each send rely on the packet having been handled by the time
        // this returns.
        AurolithNetwork.sendToServer(new BalanceEditorChangePacket(techniqueId, select, fields));
    }

    private static MoveBalanceOverride synced(int skillId) {
        // Throws if the client holds no override for that skill id.
        return Arrays.stream(BalanceEditorState.getOverrides()).filter(o -> o.skillId() == skillId).findFirst().orElseThrow();
    }

    @Test
    void anEditIsSavedAppliedAndSyncedBack() {
        int generation = BalanceEditorState.getGeneration();

        // Technique 16, select 7 is skill 1607 (16 × 100 + 7); the cost is saved and applied, and
        // the name comes back in the sync.
        send(16, 7, "cost", "999", "name", "Fast Cut");

        assertTrue(read(USER_FILE).contains("\"cost\": 999.0"), read(USER_FILE));
        // The second argument is what comes back when no entry applies, as the delete test shows
        // with 1.0.
        assertEquals(999.0, MoveBalanceConfigManager.activeResolver().resolveCost(1607, 1.0));
        assertEquals(generation + 1, BalanceEditorState.getGeneration());
        assertEquals("Fast Cut", synced(1607).name());
        assertEquals(160, synced(1607).cooldownTicks(), "the built-in cooldown stays");
    }

    @Test
    void deletingAMoveIdEntryRemovesOnlyIt() {
        // Two entries, one keyed by moveId and one by technique 3, select 2 (skill 302); reloading
        // makes both active before the delete.
        writeUserFile("{\"moveId\":\"shared:fire\",\"cost\":40.0}", "{\"techniqueId\":3,\"select\":2,\"cost\":7.0}");
        MoveBalanceConfigManager.loadDefaultConfig();

        // Neutral identifiers 0, 0 together with a moveId address the move-ID entry.
        send(0, 0, "action", "delete", "moveId", "shared:fire");

        assertEquals(1, MoveBalanceConfigManager.activePatches().length);
        assertEquals(1.0, MoveBalanceConfigManager.activeResolver().resolveMoveIdCost("shared:fire", 1.0));
        assertEquals(7.0, MoveBalanceConfigManager.activeResolver().resolveCost(302, 1.0));
    }

    @Test
    void aRejectedOrFailedEditIsReportedAndTheClientResynced() {
        int generation = BalanceEditorState.getGeneration();

        // Technique 100 is rejected by validation, while "soon" for cooldown gets past it and
        // fails later; each still resyncs the client, hence two generations.
        send(100, 0, "cost", "5");
        send(3, 2, "cooldown", "soon");

        assertEquals(generation + 2, BalanceEditorState.getGeneration());
        assertEquals("Balance edit rejected: Native balance target is out of range", op.messages.get(0));
        assertTrue(op.messages.get(1).startsWith("Balance edit failed:"), op.messages.toString());
        assertFalse(Files.exists(USER_FILE));
    }

    @Test
    void editsFromAPlayerWithoutPermissionAreDropped() {
        ExampleHost host = ExampleHost.get();
        // A new player who was never made an operator; the loopback then delivers packets as if he
        // sent them.
        ServerPlayer guest = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Guest"));
        SimpleChannel.setLoopbackSender(guest);
        int generation = BalanceEditorState.getGeneration();

        send(3, 2, "cost", "5");

        assertFalse(Files.exists(USER_FILE));
        // Not even a resync happens: the generation is unchanged.
        assertEquals(generation, BalanceEditorState.getGeneration());
    }

    /**
     * Each row is technique | select | comma-separated name=value pairs | either the action and
     * runtime skill id or the exception message. The rows accept technique 1 and 99 and select 0
     * and 99 for native targets and reject 0, 100 and -1, while runtime and move-ID targets use 0,
     * 0 and refresh uses -1, -1 with no other field.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "1  | 0  | cost=1                       | UPDATE 0",
            "99 | 99 | cost=1                       | UPDATE 0",
            "0  | 0  | runtimeSkillId=5,cost=1       | UPDATE 5",
            "0  | 0  | moveId=a:b,cost=1             | UPDATE 0",
            "-1 | -1 | action=refresh               | REFRESH 0",
            "3  | 2  | action=delete                | DELETE 0",
            "0  | 0  | action=delete,runtimeSkillId=7 | DELETE 7",
            "0  | 0  | cost=1                       | Native balance target is out of range",
            "100| 0  | cost=1                       | Native balance target is out of range",
            "1  | 100| cost=1                       | Native balance target is out of range",
            "1  | -1 | cost=1                       | Native balance target is out of range",
            "1  | 1  | runtimeSkillId=5,cost=1       | Runtime balance target must use technique/select 0",
            "1  | 0  | moveId=a:b,cost=1             | Move-ID balance target must use neutral identifiers",
            "0  | 0  | runtimeSkillId=-3,cost=1      | runtimeSkillId must be zero or positive",
            "0  | 0  | runtimeSkillId=5              | Balance update has no editable fields",
            "0  | 0  | action=refresh               | Invalid balance refresh payload",
            "-1 | -1 | action=refresh,cost=1        | Invalid balance refresh payload",
            "3  | 2  | action=delete,cost=1         | Invalid balance delete payload",
            "3  | 2  | action=undo                  | Unknown balance editor action: undo",
    })
    void payloadValidation(int techniqueId, int select, String fieldList, String expected) {
        Map<String, String> fields = new HashMap<>();
        // Each pair splits at =; CsvSource has already trimmed the padding around the cells.
        for (String pair : fieldList.split(",")) fields.put(pair.split("=")[0], pair.split("=")[1]);
        String outcome;
        try {
            var result = BalanceEditorPayloadValidator.validate(techniqueId, select, fields);
            // A valid payload is written as action then runtime skill id, e.g. UPDATE 5; a refused
            // one as the message of the IllegalArgumentException.
            outcome = result.action() + " " + result.runtimeSkillId();
        } catch (IllegalArgumentException e) {
            outcome = e.getMessage();
        }
        assertEquals(expected, outcome);
    }

    /**
     * The limits are inclusive: 32 fields with 1024-character values pass unchanged, and going one
     * past any limit throws.
     */
    @Test
    void thePacketCarriesAtMost32FieldsOf32CharacterNamesAnd1024CharacterValues() {
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i < 32; i++) fields.put("f" + i, "v".repeat(1024));
        assertEquals(fields, PacketRoundTripTest.mainChannel().roundTrip(new BalanceEditorChangePacket(1, 1, fields)).fields());

        // Adds a 33rd field to the map that just passed.
        fields.put("f32", "v");
        assertThrows(IllegalArgumentException.class,
                () -> PacketRoundTripTest.mainChannel().roundTrip(new BalanceEditorChangePacket(1, 1, fields)));
        assertThrows(IllegalArgumentException.class, () -> PacketRoundTripTest.mainChannel()
                .roundTrip(new BalanceEditorChangePacket(1, 1, Map.of("c".repeat(33), "1"))));
        assertThrows(IllegalArgumentException.class, () -> PacketRoundTripTest.mainChannel()
                .roundTrip(new BalanceEditorChangePacket(1, 1, Map.of("cost", "1".repeat(1025)))));
    }
}
