/*
 * Tests the ctedit balance commands, run by an operator who joins fresh for each test.
 * BalanceTestSupport supplies the config directory, the user file and the file helpers. Results
 * are read back through MoveBalanceConfigManager's active resolver, the files on disk and the
 * operator's messages. Export writes a backup and pushes a copy that the client acknowledges.
 * Import looks in the server's backups first and otherwise asks the client, which answers with a
 * copy or, if it stays silent, runs into a timeout. Commands return 1 on success and 0 on failure.
 */
package com.talvotra.jujutsuaurolith.command;

import static com.talvotra.jujutsuaurolith.balance.editor.BalanceTestSupport.DIR;
import static com.talvotra.jujutsuaurolith.balance.editor.BalanceTestSupport.USER_FILE;
import static com.talvotra.jujutsuaurolith.balance.editor.BalanceTestSupport.read;
import static com.talvotra.jujutsuaurolith.balance.editor.BalanceTestSupport.write;
import static com.talvotra.jujutsuaurolith.balance.editor.BalanceTestSupport.writeUserFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.balance.editor.BalanceTestSupport;
import com.talvotra.jujutsuaurolith.balance.editor.CtEditClientBackupService;
import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceConfigManager;
import com.talvotra.jujutsuaurolith.client.BalanceEditorScreen;
import com.talvotra.jujutsuaurolith.client.BalanceEditorState;
import host.ExampleHost;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec2;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** /aurelionite ctedit gui|reload|export|import, with the backup push, request, response and ack. */
@ExtendWith(BalanceTestSupport.class)
class CtEditCommandTest {
    /**
     * One override keyed by technique 3 and select 2 with cost 77, which the resolver finds under
     * skill id 302 (3 × 100 + 2).
     */
    private static final String COST_77 = "{\"techniqueId\":3,\"select\":2,\"cost\":77.0}";
    private final ExampleHost host = ExampleHost.get();
    private BalanceTestSupport.Operator op;

    @BeforeEach
    void join() {
        op = BalanceTestSupport.joinOperator("CtEditOp");
    }

    @AfterEach
    void leave() {
        op.close();
    }

    /**
     * Asks the active resolver for a skill's cost with -1.0 as the fallback, so -1.0 means no
     * override applies.
     */
    private static double cost(int skillId) {
        return MoveBalanceConfigManager.activeResolver().resolveCost(skillId, -1.0);
    }

    @Test
    void guiSendsEveryActiveOverrideToTheClientEditor() {
        writeUserFile(COST_77);
        // The message counts every active override, 12 here even though the user file holds one
        // entry.
        assertEquals(1, op.run("aurelionite ctedit reload"));
        assertTrue(op.messages.contains("Reloaded move_balance_user.json. 12 override(s) active."), op.messages.toString());

        assertEquals(1, op.run("aurelionite ctedit gui"));
        assertInstanceOf(BalanceEditorScreen.class, Minecraft.m_91087_().f_91080_);
        // The editor receives all 12 active overrides but only the single patch from the user
        // file.
        assertEquals(12, BalanceEditorState.getOverrides().length);
        assertEquals(1, BalanceEditorState.getPatches().length);
    }

    @Test
    void ctEditNeedsPermissionLevelTwo() {
        // A source at permission level 0 with the operator as its entity; the dispatcher returns 0
        // because the command is refused.
        var source = new CommandSourceStack(m -> {}, op.m_20182_(), Vec2.f_82462_,
                host.level, 0, "Guest", Component.m_237113_("Guest"), host.server, op);
        assertEquals(0, host.server.m_129892_().m_230957_(source, "aurelionite ctedit reload"));
    }

    @Test
    void reloadOfAMalformedFileReportsItAndDropsEveryUserOverride() {
        writeUserFile(COST_77);
        // Loading the defaults first puts the built-in values in place, so the test can show they
        // survive the failed reload.
        MoveBalanceConfigManager.loadDefaultConfig();
        // The user file is cut off mid-object, so it cannot parse.
        write(USER_FILE, "{\"overrides\":[{\"techniqueId\":");

        assertEquals(0, op.run("aurelionite ctedit reload"));
        assertTrue(op.messages.get(0).startsWith("Reload FAILED"), op.messages.toString());
        // After the failure the user override for 302 is gone (the fallback -1.0 comes back),
        // while the built-in 250.0 for 1607 remains.
        assertEquals(-1.0, cost(302));
        assertEquals(250.0, cost(1607), "the built-in defaults stay");
    }

    @Test
    void exportWritesTheBackupAndPushesACopyThatTheClientAcknowledges() throws IOException {
        writeUserFile(COST_77);
        // A named export copies the user file byte for byte to backups/before_patch.json.
        assertEquals(1, op.run("aurelionite ctedit export before_patch"));

        assertEquals(read(USER_FILE), read(DIR.resolve("backups/before_patch.json")));
        assertTrue(op.messages.contains("Saved client backup: before_patch.json"), op.messages.toString());

        // Without a name, the backup's file name matches move_balance_user_ followed by four
        // digits and a dash.
        assertEquals(1, op.run("aurelionite ctedit export"));
        try (var names = Files.list(DIR.resolve("backups"))) {
            assertTrue(names.anyMatch(p -> p.getFileName().toString().matches("move_balance_user_\\d{4}-.*\\.json")));
        }
    }

    @Test
    void exportWithoutAUserFileFails() {
        // No user file was written in this test, so export has nothing to copy.
        assertEquals(0, op.run("aurelionite ctedit export x"));
        assertTrue(op.messages.get(0).startsWith("Export failed"), op.messages.toString());
    }

    @Test
    void importFromAServerBackupOverlaysItsFieldsOnTheUserFile() {
        writeUserFile("{\"techniqueId\":3,\"select\":2,\"cost\":77.0,\"cooldownTicks\":40}");
        // The backup holds a new cost for 302 and a damage multiplier for runtime skill 4001,
        // which the user file lacks.
        write(DIR.resolve("backups/b.json"), "{\"overrides\":[{\"techniqueId\":3,\"select\":2,\"cost\":5.0},"
                + "{\"runtimeSkillId\":4001,\"damageMultiplier\":2.0}]}");

        assertEquals(1, op.run("aurelionite ctedit import b"));

        // Import merges field by field. Cost takes the backup's 5.0, cooldownTicks keeps the
        // file's 40, and 4001 gains a multiplier of 2.0 that turns 1.0 into 2.0.
        assertEquals(5.0, cost(302), "the backup's value wins");
        assertEquals(40, MoveBalanceConfigManager.activeResolver().resolveCooldownTicks(302, 0), "fields only in the file stay");
        assertEquals(2.0, MoveBalanceConfigManager.activeResolver().applyDamageMultiplier(4001, 1.0));
        assertTrue(op.messages.get(0).startsWith("Imported b from server backups."), op.messages.toString());
    }

    @Test
    void importOfAnEntryOfAnotherIdentifierKindUnderTheSameKeyFailsAndLeavesTheFile() {
        // Technique 16 with select 7 maps to id 1607, the same key as runtime skill id 1607 in the
        // backup below.
        writeUserFile("{\"techniqueId\":16,\"select\":7,\"cost\":1.0}");
        String before = read(USER_FILE);
        write(DIR.resolve("backups/clash.json"), "{\"overrides\":[{\"runtimeSkillId\":1607,\"cost\":9.0}]}");

        // The collision is caught before anything is written, so the user file stays
        // byte-identical.
        assertEquals(0, op.run("aurelionite ctedit import clash"));

        assertTrue(op.messages.get(0).startsWith("Import failed: Balance target runtime skill id 1607 collides"), op.messages.toString());
        assertEquals(before, read(USER_FILE));
    }

    @Test
    void importOfABackupTheServerLacksAsksTheClient() {
        // No server backup named elsewhere exists, so the command succeeds by asking the client,
        // whose reply is that it has none.
        assertEquals(1, op.run("aurelionite ctedit import elsewhere"));

        assertTrue(op.messages.contains("Not found in server backups; requesting elsewhere.json from your client..."));
        assertTrue(op.messages.contains("Backup not found on your client: elsewhere.json"), op.messages.toString());
    }

    @Test
    void aBackupTheClientSendsIsStoredOnTheServerAndImported() {
        // The stand-in's client and server share one config folder: the file is there for the client.
        write(DIR.resolve("backups/client.json"), "{\"overrides\":[" + COST_77 + "]}");

        // Called directly, without the command: the client finds client.json in the shared folder
        // and sends it back, and the server stores and imports it.
        CtEditClientBackupService.requestFromClient(op, "client.json");

        assertEquals(77.0, cost(302));
        assertTrue(read(USER_FILE).contains("77.0"));
        assertEquals(List.of("Imported client.json from your client. 12 override(s) active."), op.messages);
    }

    @Test
    void aRequestTheClientNeverAnswersTimesOut() {
        // A null loopback sender drops the client's reply, so the request goes unanswered.
        SimpleChannel.setLoopbackSender(null); // the answer is lost on the way
        op.run("aurelionite ctedit import lost");
        // Messages from starting the import are cleared, so only the timeout message is counted.
        op.messages.clear();

        // 98 ticks pass in silence and the 99th produces the timeout, which pins the timeout at 99
        // ticks after the command.
        for (int i = 0; i < 98; i++) host.tick();
        assertTrue(op.messages.isEmpty(), op.messages.toString());
        host.tick();
        assertEquals(List.of("Backup not found on server or your client: lost.json"), op.messages);
    }
}
