/*
 * Drives the operator's skill-tree editor end to end over the loopback network. Before each test
 * the tree rule is enabled, a target player joins with 30 in BARRIER, the host runs the edit
 * command, and an edit request for that target opens SkillTreeAdminScreen. Each mutation sent with
 * sendSkillTreeAdminMutate is checked twice: on the server through SkillTreeService, and on the
 * client through SkillTreeClientState's latest snapshot. The permission test switches the global
 * loopback sender to a plain player and restores the host player afterwards.
 */
package com.talvotra.jujutsuaurolith.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.network.SkillTreeAdminMutatePacket.Action;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeNode;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeStat;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeTesting;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** The operator's tree editor: /skilltree edit, choosing another player, and the edits it sends. */
public class SkillTreeAdminEditorTest {
    private final ExampleHost host = SkillTreeTesting.HOST;
    private TestPlayer target;
    /**
     * Holds the rule value from before setup enabled it, so the teardown can put it back.
     */
    private boolean ruleBefore;

    @BeforeEach
    void openEditorOnTarget() {
        // setEnabled returns the previous value, which is kept for the teardown.
        ruleBefore = SkillTreeTesting.setEnabled(true);
        target = SkillTreeTesting.join("Student");
        // Seeding 30 BARRIER straight into the target's data gives the RESET, LIQUIDATE and
        // STAT_ADD cases a known starting value.
        SkillTreeTesting.data(target).m_128405_(SkillTreeStat.BARRIER.id(), 30);
        host.run("skilltree edit");
        // The request names the target by UUID; the server's reply opens the admin screen that the
        // tests inspect.
        AurolithNetwork.sendSkillTreeAdminRequestEdit(target.m_20148_());
    }

    @AfterEach
    void leave() {
        // The teardown undoes the setup in reverse: it closes the target, restores the rule, then
        // resets the host player.
        target.close();
        SkillTreeTesting.setEnabled(ruleBefore);
        SkillTreeTesting.resetHostPlayer();
    }

    @Test
    void choosingAPlayerOpensTheEditorOnTheirTree() {
        SkillTreeAdminScreen screen = assertInstanceOf(SkillTreeAdminScreen.class, Minecraft.m_91087_().f_91080_);
        assertEquals(target.m_20148_(), screen.getTargetId());
        assertEquals(30, SkillTreeClientState.getLatestSnapshot().statValue(SkillTreeStat.BARRIER));
    }

    @Test
    void addingAndRemovingANodeNeedsNoCurrencyAndReachesTheEditor() {
        // The null stat and the 0 amount fill unused fields for a node action. Setup grants the
        // target no points, so level 1 after the add shows the admin add charges nothing.
        AurolithNetwork.sendSkillTreeAdminMutate(target.m_20148_(), Action.NODE_ADD, SkillTreeNode.SIMPLE_BARRIER, null, 0);
        assertEquals(1, SkillTreeService.getStoredNodeLevel(target, SkillTreeNode.SIMPLE_BARRIER));
        assertEquals(1, SkillTreeClientState.getLatestSnapshot().nodeLevel(SkillTreeNode.SIMPLE_BARRIER));

        AurolithNetwork.sendSkillTreeAdminMutate(target.m_20148_(), Action.NODE_REMOVE, SkillTreeNode.SIMPLE_BARRIER, null, 0);
        assertEquals(0, SkillTreeService.getStoredNodeLevel(target, SkillTreeNode.SIMPLE_BARRIER));
        assertEquals(0, SkillTreeClientState.getLatestSnapshot().nodeLevel(SkillTreeNode.SIMPLE_BARRIER));
    }

    /**
     * Each row gives an action, the amount sent, the expected value and how to read that value
     * from the server player. Starting from 30 BARRIER, RESET expects 0, LIQUIDATE expects 30
     * available points, STAT_ADD 5 expects 35 and STAT_SET 12 expects 12. UNLOCK_ALL expects
     * NEW_SHADOW_STYLE at level 4, and PRESTIGE with amount 1 expects prestige level 1.
     */
    static Stream<Arguments> editorButtons() {
        return Stream.of(
                Arguments.of(Action.RESET, 0, 0, (ToIntFunction<ServerPlayer>) p -> SkillTreeService.getStatValue(p, SkillTreeStat.BARRIER)),
                Arguments.of(Action.LIQUIDATE, 0, 30, (ToIntFunction<ServerPlayer>) p -> SkillTreeService.getSnapshot(p).availablePoints()),
                Arguments.of(Action.UNLOCK_ALL, 0, 4, (ToIntFunction<ServerPlayer>) p -> SkillTreeService.getNodeLevel(p, SkillTreeNode.NEW_SHADOW_STYLE)),
                Arguments.of(Action.PRESTIGE, 1, 1, (ToIntFunction<ServerPlayer>) SkillTreeService::getPrestigeLevel),
                Arguments.of(Action.STAT_ADD, 5, 35, (ToIntFunction<ServerPlayer>) p -> SkillTreeService.getStatValue(p, SkillTreeStat.BARRIER)),
                Arguments.of(Action.STAT_SET, 12, 12, (ToIntFunction<ServerPlayer>) p -> SkillTreeService.getStatValue(p, SkillTreeStat.BARRIER)));
    }

    /**
     * The name pattern shows only the action in the report. Beyond the value read back, the whole
     * server snapshot must equal the client's latest one, which holds only if the server pushed an
     * update after the edit.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("editorButtons")
    void eachEditorActionChangesTheTargetAndTheEditorSeesIt(Action action, int amount, int expected, ToIntFunction<ServerPlayer> read) {
        // The node is null because every row is a stat or whole-tree action; all rows still carry
        // BARRIER and their amount.
        AurolithNetwork.sendSkillTreeAdminMutate(target.m_20148_(), action, null, SkillTreeStat.BARRIER, amount);

        assertEquals(expected, read.applyAsInt(target));
        assertEquals(SkillTreeService.getSnapshot(target), SkillTreeClientState.getLatestSnapshot());
    }

    @Test
    void aPlayerWithoutPermissionCannotEdit() {
        TestPlayer plain = SkillTreeTesting.join("Plain");
        try {
            // Packets sent from here on come from the plain player, who is not an operator.
            SimpleChannel.setLoopbackSender(plain);
            AurolithNetwork.sendSkillTreeAdminMutate(target.m_20148_(), Action.NODE_ADD, SkillTreeNode.SIMPLE_BARRIER, null, 0);
        } finally {
            // Restoring the host as sender in finally keeps a failed send from leaving later tests
            // speaking as the plain player.
            SimpleChannel.setLoopbackSender(host.player);
            plain.close();
        }

        // The level is read on the server, so 0 shows the mutation was refused there, not just
        // left unechoed to the client.
        assertEquals(0, SkillTreeService.getStoredNodeLevel(target, SkillTreeNode.SIMPLE_BARRIER));
    }
}
