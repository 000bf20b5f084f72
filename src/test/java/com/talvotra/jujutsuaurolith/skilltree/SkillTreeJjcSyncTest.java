/*
 * Checks that skill-tree unlocks and the host mod's advancements stay in step in both directions.
 * Unlock packets go out through AurolithNetwork with SimpleChannel looped back to the test player,
 * so the server handler runs for that player at once; the test then checks the mirrored
 * advancement with done and the node level. The reverse direction grants host advancements with
 * grant and reads a fresh snapshot. done and grant are package-visible so SkillTreeCombatTest
 * reuses done.
 */
package com.talvotra.jujutsuaurolith.skilltree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import java.util.stream.Stream;
import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** Skill-tree unlocks are mirrored into the host mod's advancements and tags, and the host's own unlocks flow back. */
public class SkillTreeJjcSyncTest {
    private TestPlayer player;
    private boolean ruleBefore;

    @BeforeEach
    void join() {
        ruleBefore = SkillTreeTesting.setEnabled(true);
        player = SkillTreeTesting.join("Mirror");
        // The loopback makes packets sent from the client-side send methods arrive as if this
        // player sent them.
        SimpleChannel.setLoopbackSender(player);
    }

    @AfterEach
    void leave() {
        player.close();
        SkillTreeTesting.setEnabled(ruleBefore);
        SkillTreeTesting.resetHostPlayer();
    }

    static Stream<Arguments> mirroredUnlocks() {
        // Each row gives the node, the stat raised to 10, the id of a parent already owned (or
        // null), and the advancement expected once the node is bought.
        return Stream.of(
                Arguments.of(SkillTreeNode.FOUR_CONSECUTIVE_ATTACKS, "physical", null, "jujutsucraft_aurelionite:move_four_consecutive_attacks"),
                Arguments.of(SkillTreeNode.SIMPLE_BARRIER, "barrier", null, "jujutsucraft_aurelionite:mastery_simple_barrier"),
                Arguments.of(SkillTreeNode.LAYOUT_INNATE_DOMAIN, "innate_technique", "simple_barrier", "jujutsucraft:mastery_domain_expansion"),
                Arguments.of(SkillTreeNode.DOMAIN_AMPLIFICATION, "innate_technique", "layout_innate_domain", "jujutsucraft:mastery_domain_amplification"),
                Arguments.of(SkillTreeNode.HEALING, "reverse_curse_technique", null, "jujutsucraft:reverse_cursed_technique_1"),
                Arguments.of(SkillTreeNode.HEALING_OUTPUT, "reverse_curse_technique", "healing", "jujutsucraft_aurelionite:mastery_healing_output"),
                Arguments.of(SkillTreeNode.NEW_SHADOW_STYLE, "barrier", "simple_domain", "jujutsucraft:skill_new_shadow_style_lv_1"));
    }

    @ParameterizedTest(name = "{0} -> {3}")
    @MethodSource("mirroredUnlocks")
    void unlockingANodeGrantsItsAdvancement(SkillTreeNode node, String stat, String owned, String advancement) {
        CompoundTag data = SkillTreeTesting.data(player);
        // One skill point and one insight let either currency pay. The stat at 10 and the optional
        // parent meet the node's requirements.
        data.m_128405_("SkillPoints", 1);
        data.m_128405_("Insight", 1);
        data.m_128405_(stat, 10);
        if (owned != null) {
            data.m_128405_(owned, 1);
        }

        AurolithNetwork.sendSkillTreeUnlockNode(node);

        assertTrue(done(player, advancement));
        assertEquals(1, SkillTreeService.getNodeLevel(player, node));
    }

    @Test
    void healingOutputCarriesItsTagAndResetTakesBothBack() {
        CompoundTag data = SkillTreeTesting.data(player);
        data.m_128405_("SkillPoints", 1);
        data.m_128405_(SkillTreeStat.REVERSE_CURSE_TECHNIQUE.id(), 10);
        data.m_128405_(SkillTreeNode.HEALING.id(), 1);
        AurolithNetwork.sendSkillTreeUnlockNode(SkillTreeNode.HEALING_OUTPUT);
        // The unlock adds the unlockedRTCOutput tag to the player. reset must remove it together
        // with the advancement and the node level.
        assertTrue(player.m_19880_().contains("unlockedRTCOutput"));

        SkillTreeService.reset(player);

        assertFalse(player.m_19880_().contains("unlockedRTCOutput"));
        assertFalse(done(player, "jujutsucraft_aurelionite:mastery_healing_output"));
        assertEquals(0, SkillTreeService.getNodeLevel(player, SkillTreeNode.HEALING_OUTPUT));
    }

    @Test
    void theHostsOwnRctAdvancementsCountAsHealingLevelsAndRevealTheRoot() {
        // Both host advancements are granted outside the tree. They read back as HEALING level 2
        // and leave the RCT root unconcealed.
        grant(player, "jujutsucraft:reverse_cursed_technique_1");
        grant(player, "jujutsucraft:reverse_cursed_technique_2");

        SkillTreeSnapshot snapshot = SkillTreeService.getSnapshot(player);

        assertEquals(2, snapshot.nodeLevel(SkillTreeNode.HEALING));
        assertTrue(snapshot.basicReverseCursedTechniqueUnlocked());
        assertFalse(SkillTreeRules.isRootConcealed(snapshot, SkillTreeStat.REVERSE_CURSE_TECHNIQUE));
    }

    static boolean done(ServerPlayer player, String id) {
        // Looks the advancement up by id on the player's server and returns whether the player's
        // progress on it is done.
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(new ResourceLocation(id));
        return player.m_8960_().m_135996_(advancement).m_8193_();
    }

    static void grant(ServerPlayer player, String id) {
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(new ResourceLocation(id));
        // Awards each criterion that m_8219_ returns for the player's progress, so the advancement
        // completes as if it were earned in play.
        for (String criterion : player.m_8960_().m_135996_(advancement).m_8219_()) {
            player.m_8960_().m_135988_(advancement, criterion);
        }
    }
}
