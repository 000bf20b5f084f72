/*
 * Checks two Simple Domain paths. First, the next evolution granted to a fresh player must stay
 * selected on both the server and the client after a login event is posted. Second, with the
 * skill-tree game rule switched on, a player with enough barrier points and one insight clicks the
 * initial node, which puts one examiner entity near them; interacting with that examiner must pass
 * the exam and unlock the SIMPLE_DOMAIN node. The client's selected mode is static state that
 * every test shares, so it is reset after each test.
 */
package com.talvotra.jujutsuaurolith.kusakabe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.client.KusakabeSimpleDomainClientState;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeNode;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeStat;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import java.util.List;
import net.mcreator.jujutsucraft.entity.KusakabeAtsuyaEntity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Kusakabe's Simple Domain evolutions and the examiner. */
class KusakabeSimpleDomainTest {
    /**
     * The shared host supplies the level that both the game-rule lookup and the examiner search
     * use.
     */
    private final ExampleHost host = ExampleHost.get();

    /**
     * The selected mode is static client state. Without this reset, the BATTO_SWORD_DRAWING
     * selection from the first test would carry into whatever test runs next.
     */
    @AfterEach
    void resetClient() {
        KusakabeSimpleDomainClientState.setSelectedMode(KusakabeSimpleDomainMode.FALLING_BLOSSOM_EMOTION);
    }

    @Test
    void aGrantedEvolutionStaysSelectedAcrossTheLoginSync() {
        try (TestPlayer player = TestPlayer.withRandomId("Kusakabe")) {
            // The first grant on a new player is expected to return BATTO_SWORD_DRAWING, and the
            // grant alone must already push that mode to the client state.
            assertEquals(KusakabeSimpleDomainMode.BATTO_SWORD_DRAWING, KusakabeSimpleDomainService.grantNextEvolution(player));
            assertEquals(KusakabeSimpleDomainMode.BATTO_SWORD_DRAWING, KusakabeSimpleDomainClientState.getSelectedMode());

            // The login sync must keep the granted evolution instead of falling back to the
            // default mode, on the server side and on the client side.
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));

            assertEquals(KusakabeSimpleDomainMode.BATTO_SWORD_DRAWING, KusakabeSimpleDomainService.getSelection(player));
            assertEquals(KusakabeSimpleDomainMode.BATTO_SWORD_DRAWING, KusakabeSimpleDomainClientState.getSelectedMode());
        }
    }

    @Test
    void theExaminerPassesAPlayerWithEnoughBarrierAndUnlocksSimpleDomain() {
        GameRules.BooleanValue rule = host.level.m_46469_().m_46170_(AurolithGameRules.ENABLE_SKILL_TREE);
        // The rule's earlier value is saved here so the finally block can put it back, leaving the
        // game rule unchanged for other tests.
        boolean before = rule.m_46223_();
        rule.m_46246_(true, null);
        try (TestPlayer student = TestPlayer.withRandomId("Student")) {
            // Ten points are made available and all ten go into BARRIER, plus one insight; this is
            // the amount the test counts as enough to pass.
            SkillTreeService.addAvailablePoints(student, 10);
            SkillTreeService.spendPoints(student, SkillTreeStat.BARRIER, 10);
            SkillTreeService.addInsight(student, 1);
            // The click must report success. The examiner it produces is then looked for with a
            // 5.0 search around the student, filtered by isTrainerEntity, and exactly one must
            // match.
            assertTrue(KusakabeSimpleDomainTrainerService.handleInitialNodeClick(student));
            List<KusakabeAtsuyaEntity> examiners = host.level.m_6443_(KusakabeAtsuyaEntity.class, student.m_20191_().m_82400_(5.0D),
                    KusakabeSimpleDomainTrainerService::isTrainerEntity);
            assertEquals(1, examiners.size());

            // Posting the interaction runs the exam. The handler cancels the event, grants
            // SIMPLE_DOMAIN level 1 and sends the pass message key. The examiner must then report
            // not alive.
            PlayerInteractEvent.EntityInteract click = new PlayerInteractEvent.EntityInteract(student, InteractionHand.MAIN_HAND, examiners.get(0));
            MinecraftForge.EVENT_BUS.post(click);

            assertTrue(click.isCanceled());
            assertEquals(1, SkillTreeService.getNodeLevel(student, SkillTreeNode.SIMPLE_DOMAIN));
            assertTrue(student.messages.contains("message.jujutsucraft_aurelionite.simple_domain_examiner.result_pass"), student.messages::toString);
            assertFalse(examiners.get(0).m_6084_(), "the examiner leaves after the exam");
        } finally {
            // Restores the saved rule value even when an assertion above fails.
            rule.m_46246_(before, null);
        }
    }
}
