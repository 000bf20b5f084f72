/*
 * Tests the server side of skill-tree spending by sending the same packets the screen sends.
 * SimpleChannel is looped back to the test player, so the handlers run at once. Each test writes
 * currencies, stats and owned nodes straight into the tree data, sends a spend, bulk-spend or
 * unlock packet or runs a command, then reads the result from SkillTreeService, SkillTreeRules or
 * the client snapshot the reply delivered. The cases cover node costs, the stat cap, tier gates,
 * concealment, nodes lost when a stat drops, the trainer exam path and the disabled rule.
 */
package com.talvotra.jujutsuaurolith.skilltree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.client.SkillTreeClientState;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

/** Spending stat points and unlocking nodes through the packets the screen sends, and the rules they pass. */
public class SkillTreeSpendingTest {
    private TestPlayer player;
    private boolean ruleBefore;

    @BeforeEach
    void join() {
        ruleBefore = SkillTreeTesting.setEnabled(true);
        player = SkillTreeTesting.join("Spender");
        // Without the loopback the send methods would have no player to act for.
        SimpleChannel.setLoopbackSender(player);
    }

    @AfterEach
    void leave() {
        player.close();
        SkillTreeTesting.setEnabled(ruleBefore);
        SkillTreeTesting.resetHostPlayer();
    }

    @Test
    void aSpendPacketMovesOnePointIntoTheStatAndSendsTheDelta() {
        // Two points available. A single spend moves exactly one into PHYSICAL, and the client
        // snapshot shows it, so the reply reached the client state through the loopback.
        SkillTreeTesting.data(player).m_128405_("AvailablePoints", 2);

        AurolithNetwork.sendSkillTreeSpend(SkillTreeStat.PHYSICAL);

        assertEquals(1, SkillTreeService.getStatValue(player, SkillTreeStat.PHYSICAL));
        assertEquals(1, SkillTreeTesting.data(player).m_128451_("AvailablePoints"));
        assertEquals(1, SkillTreeClientState.getLatestSnapshot().statValue(SkillTreeStat.PHYSICAL));
    }

    /**
     * With 10 available: 98 + 5 stops at 100 and uses 2, leaving 8. Barrier asks for 50 but only
     * 10 exist, giving 10 and 0. The last two stats take nothing and keep all 10.
     */
    @ParameterizedTest(name = "{0} at {1}, asking {2}: {3}, {4} left")
    @CsvSource({
            "physical, 98, 5, 100, 8",               // stops at the stat cap of 100
            "barrier, 0, 50, 10, 0",                 // stops when the points run out
            "innate_technique, 0, 5, 0, 10",         // levelled by technique XP, never bought
            "reverse_curse_technique, 0, 5, 0, 10",  // a concealed root until basic RCT is known
    })
    void aBulkSpendTakesAtMostTheRoomLeftAndThePointsAvailable(String statId, int start, int asked, int after, int left) {
        SkillTreeStat stat = SkillTreeStat.fromId(statId);
        CompoundTag data = SkillTreeTesting.data(player);
        data.m_128405_("AvailablePoints", 10);
        data.m_128405_(stat.id(), start);

        AurolithNetwork.sendSkillTreeBulkSpend(stat, asked);

        assertEquals(after, SkillTreeService.getStatValue(player, stat));
        assertEquals(left, SkillTreeTesting.data(player).m_128451_("AvailablePoints"));
    }

    @Test
    void anUnlockPacketPaysTheNodeCostAndRaisesItsLevel() {
        CompoundTag data = SkillTreeTesting.data(player);
        data.m_128405_("SkillPoints", 1);
        // SIMPLE_BARRIER costs one skill point and needs 10 barrier points.
        data.m_128405_(SkillTreeStat.BARRIER.id(), 10);

        AurolithNetwork.sendSkillTreeUnlockNode(SkillTreeNode.SIMPLE_BARRIER);

        assertEquals(1, SkillTreeService.getNodeLevel(player, SkillTreeNode.SIMPLE_BARRIER));
        assertEquals(0, SkillTreeService.getSkillPoints(player));
        assertEquals(1, SkillTreeClientState.getLatestSnapshot().nodeLevel(SkillTreeNode.SIMPLE_BARRIER));
    }

    static Stream<Arguments> unlockRules() {
        // Each case gives a name, the node, the stored level expected after one unlock packet, and
        // a setup that writes raw ids such as curse_energy and output into the tree data. OUTPUT
        // level n needs 10n curse energy, so 19 stops level 2 and 20 allows it. HEALING level 2
        // with only insight stays at 1, and SIMPLE_BARRIER at 1 is already its max.
        return Stream.of(
                rule("a node costs its currency: skill points do not buy an insight node", SkillTreeNode.OUTPUT, 0,
                        data -> { data.m_128405_("SkillPoints", 5); data.m_128405_("curse_energy", 10); }),
                rule("the first OUTPUT level costs one insight", SkillTreeNode.OUTPUT, 1,
                        data -> { data.m_128405_("Insight", 1); data.m_128405_("curse_energy", 10); }),
                rule("each level needs 10 more stat points: OUTPUT 2 needs 20", SkillTreeNode.OUTPUT, 1,
                        data -> { data.m_128405_("Insight", 5); data.m_128405_("curse_energy", 19); data.m_128405_("output", 1); }),
                rule("OUTPUT 2 with 20 points", SkillTreeNode.OUTPUT, 2,
                        data -> { data.m_128405_("Insight", 5); data.m_128405_("curse_energy", 20); data.m_128405_("output", 1); }),
                rule("a tier-2 node needs its parent", SkillTreeNode.ADVANCED_BARRIER_TECHNIQUES, 0,
                        data -> { data.m_128405_("SkillPoints", 5); data.m_128405_("barrier", 100); }),
                rule("a tier-2 node with its parent owned", SkillTreeNode.ADVANCED_BARRIER_TECHNIQUES, 1,
                        data -> { data.m_128405_("SkillPoints", 5); data.m_128405_("barrier", 100); data.m_128405_("simple_barrier", 1); }),
                rule("HEALING's second level costs a skill point, not insight", SkillTreeNode.HEALING, 1,
                        data -> { data.m_128405_("Insight", 5); data.m_128405_("reverse_curse_technique", 20); data.m_128405_("healing", 1); }),
                rule("a maxed node stays at its max", SkillTreeNode.SIMPLE_BARRIER, 1,
                        data -> { data.m_128405_("SkillPoints", 5); data.m_128405_("barrier", 100); data.m_128405_("simple_barrier", 1); }),
                rule("Simple Domain stays concealed until owned, so it cannot be bought", SkillTreeNode.SIMPLE_DOMAIN, 0,
                        data -> { data.m_128405_("Insight", 5); data.m_128405_("barrier", 100); }),
                rule("a concealed keystone (Divergent Fist) cannot be bought", SkillTreeNode.DIVERGENT_FIST, 0,
                        data -> { data.m_128405_("SkillPoints", 5); data.m_128405_("curse_energy", 100); }));
    }

    private static Arguments rule(String name, SkillTreeNode node, int level, Consumer<CompoundTag> setup) {
        // The Consumer is applied later to the live tree data of the current test's player.
        return Arguments.of(name, node, level, setup);
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("unlockRules")
    void unlockingFollowsCostsTierGatesAndConcealment(String name, SkillTreeNode node, int level, Consumer<CompoundTag> setup) {
        setup.accept(SkillTreeTesting.data(player));

        AurolithNetwork.sendSkillTreeUnlockNode(node);

        // Checks the level saved in tree data, which an accepted unlock raises.
        assertEquals(level, SkillTreeService.getStoredNodeLevel(player, node));
    }

    @Test
    void loweringAStatDropsTheOwnedNodesWhoseRequirementsItNoLongerMeets() {
        CompoundTag data = SkillTreeTesting.data(player);
        data.m_128405_(SkillTreeStat.BARRIER.id(), 20);
        data.m_128405_(SkillTreeStat.PHYSICAL.id(), 100);
        data.m_128405_(SkillTreeStat.CURSE_ENERGY.id(), 100);
        data.m_128405_(SkillTreeNode.SIMPLE_BARRIER.id(), 1);
        data.m_128405_(SkillTreeNode.ADVANCED_BARRIER_TECHNIQUES.id(), 1);
        data.m_128405_(SkillTreeNode.DIVERGENT_FIST.id(), 1);
        data.m_128405_(SkillTreeNode.PLUS_ULTRA.id(), 1);

        // Lowering a stat through the command also re-checks owned nodes. PHYSICAL 99 costs
        // PLUS_ULTRA, and barrier 9 costs both barrier nodes because the tier-2 one needs
        // SIMPLE_BARRIER. DIVERGENT_FIST survives both changes.
        SkillTreeTesting.HOST.run("skilltree stat set Spender physical 99"); // Plus Ultra also needs 100 PHYSICAL
        SkillTreeTesting.HOST.run("skilltree stat set Spender barrier 9");   // and the barrier chain needs 10

        assertEquals(1, SkillTreeService.getStoredNodeLevel(player, SkillTreeNode.DIVERGENT_FIST));
        assertEquals(0, SkillTreeService.getStoredNodeLevel(player, SkillTreeNode.PLUS_ULTRA));
        assertEquals(0, SkillTreeService.getStoredNodeLevel(player, SkillTreeNode.SIMPLE_BARRIER));
        assertEquals(0, SkillTreeService.getStoredNodeLevel(player, SkillTreeNode.ADVANCED_BARRIER_TECHNIQUES));
    }

    @Test
    void theSimpleDomainExamPathUnlocksTheConcealedNodeAndRevealsItsBranch() {
        CompoundTag data = SkillTreeTesting.data(player);
        // With insight 2 and barrier 10, the trainer path takes one insight for SIMPLE_DOMAIN and
        // reveals NEW_SHADOW_STYLE. A second call returns false and charges nothing.
        data.m_128405_("Insight", 2);
        data.m_128405_(SkillTreeStat.BARRIER.id(), 10);
        assertTrue(SkillTreeRules.isNodeConcealed(SkillTreeService.getSnapshot(player), SkillTreeNode.NEW_SHADOW_STYLE));

        assertTrue(SkillTreeService.unlockInitialSimpleDomainFromTrainer(player));

        assertEquals(1, SkillTreeService.getNodeLevel(player, SkillTreeNode.SIMPLE_DOMAIN));
        assertEquals(1, SkillTreeService.getInsight(player));
        assertFalse(SkillTreeRules.isNodeConcealed(SkillTreeService.getSnapshot(player), SkillTreeNode.NEW_SHADOW_STYLE));
        assertFalse(SkillTreeService.unlockInitialSimpleDomainFromTrainer(player), "a second exam pass buys nothing");
        assertEquals(1, SkillTreeService.getInsight(player));
    }

    @Test
    void nothingIsSpentWhileTheGameRuleIsOff() {
        SkillTreeTesting.data(player).m_128405_("AvailablePoints", 2);
        // The rule is switched off after join, and the spend packet still changes nothing, so the
        // handler checks the rule on each packet.
        SkillTreeTesting.setEnabled(false);

        AurolithNetwork.sendSkillTreeSpend(SkillTreeStat.PHYSICAL);

        assertEquals(0, SkillTreeService.getStatValue(player, SkillTreeStat.PHYSICAL));
        assertEquals(2, SkillTreeTesting.data(player).m_128451_("AvailablePoints"));
    }
}
