/*
 * Runs every skilltree subcommand through the shared example host as its operator, against a
 * joined player named Pupil. Results are read back through the skill tree service or the player's
 * stored data. Setup turns the enabling rule on, keeps its old value and routes host output into a
 * reply list. Teardown first makes output print to standard out, then closes the player, restores
 * the rule and resets the host player. The parameterized test pairs each command with an expected
 * number and a reader, so covering another mutating subcommand means adding one row to mutators.
 */
package com.talvotra.jujutsuaurolith.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.client.SkillTreeAdminScreen;
import com.talvotra.jujutsuaurolith.client.SkillTreeClientState;
import com.talvotra.jujutsuaurolith.client.SkillTreeScreen;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeNode;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeStat;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeTesting;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec2;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** /skilltree, every subcommand, typed as the operator of the example. */
public class SkillTreeCommandTest {
    private final ExampleHost host = SkillTreeTesting.HOST;
    private final List<String> replies = new ArrayList<>();
    private TestPlayer target;
    /**
     * The value setEnabled returned when setup turned the rule on; leave passes it back so the
     * rule ends as it was found.
     */
    private boolean ruleBefore;

    @BeforeEach
    void join() {
        ruleBefore = SkillTreeTesting.setEnabled(true);
        target = SkillTreeTesting.join("Pupil");
        host.output = reply -> replies.add(reply.getString());
    }

    @AfterEach
    void leave() {
        // Output is not restored to its earlier consumer but set to a printer to standard out.
        host.output = reply -> System.out.println(reply.getString());
        target.close();
        SkillTreeTesting.setEnabled(ruleBefore);
        SkillTreeTesting.resetHostPlayer();
    }

    /**
     * Each row holds a command, the expected value and a reader; the casts give the lambdas and
     * method references a target type, since Arguments.of takes plain Object varargs.
     */
    static Stream<Arguments> mutators() {
        return Stream.of(
                Arguments.of("skilltree points add Pupil 5", 5, (ToIntFunction<ServerPlayer>) p -> SkillTreeTesting.data(p).m_128451_("AvailablePoints")),
                Arguments.of("skilltree points set Pupil 7", 7, (ToIntFunction<ServerPlayer>) p -> SkillTreeTesting.data(p).m_128451_("AvailablePoints")),
                Arguments.of("skilltree insight add Pupil 3", 3, (ToIntFunction<ServerPlayer>) SkillTreeService::getInsight),
                Arguments.of("skilltree insight set Pupil 2", 2, (ToIntFunction<ServerPlayer>) SkillTreeService::getInsight),
                Arguments.of("skilltree skillpoints add Pupil 4", 4, (ToIntFunction<ServerPlayer>) SkillTreeService::getSkillPoints),
                Arguments.of("skilltree skillpoints set Pupil 1", 1, (ToIntFunction<ServerPlayer>) SkillTreeService::getSkillPoints),
                Arguments.of("skilltree stat add Pupil physical 12", 12, (ToIntFunction<ServerPlayer>) p -> SkillTreeService.getStatValue(p, SkillTreeStat.PHYSICAL)),
                // Without prestige the cap is 100, whatever the command allows.
                Arguments.of("skilltree stat set Pupil curse_energy 150", 100, (ToIntFunction<ServerPlayer>) p -> SkillTreeService.getStatValue(p, SkillTreeStat.CURSE_ENERGY)),
                Arguments.of("skilltree prestige add Pupil 3", 3, (ToIntFunction<ServerPlayer>) SkillTreeService::getPrestigeLevel),
                Arguments.of("skilltree prestige set Pupil 10", 150, (ToIntFunction<ServerPlayer>) SkillTreeService::getMaxStatPoints),
                Arguments.of("skilltree unlock_all Pupil", 10, (ToIntFunction<ServerPlayer>) p -> SkillTreeService.getNodeLevel(p, SkillTreeNode.OUTPUT)),
                Arguments.of("skilltree reset Pupil", 0, (ToIntFunction<ServerPlayer>) p -> SkillTreeService.getStatValue(p, SkillTreeStat.BARRIER)),
                Arguments.of("skilltree liquidate Pupil", 40, (ToIntFunction<ServerPlayer>) p -> SkillTreeTesting.data(p).m_128451_("AvailablePoints")));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("mutators")
    void eachSubcommandChangesTheTargetsTree(String command, int expected, ToIntFunction<ServerPlayer> read) {
        // Every row starts with barrier at 40 so that reset and liquidate have something to act
        // on; rows that read other values ignore it.
        SkillTreeTesting.data(target).m_128405_(SkillTreeStat.BARRIER.id(), 40);

        assertEquals(1, host.run(command));

        assertEquals(expected, read.applyAsInt(target));
        // Each successful mutation reports how many players it touched, and with one target that
        // reads "1 player(s)".
        assertTrue(replies.stream().anyMatch(reply -> reply.contains("1 player(s)")), () -> "replies: " + replies);
    }

    @Test
    void openSendsTheOwnTreeAndOpensTheScreen() {
        // Insight is written on the operator's own data, so the snapshot sent on open must carry
        // 6.
        SkillTreeTesting.data(host.player).m_128405_("Insight", 6);

        assertEquals(1, host.run("skilltree open"));

        assertInstanceOf(SkillTreeScreen.class, Minecraft.m_91087_().f_91080_);
        assertEquals(6, SkillTreeClientState.getLatestSnapshot().insight());
    }

    @Test
    void openWithATargetNeedsPermissionTwo() {
        // A source for the host's own player but at permission level 0, the same player the
        // operator commands use.
        CommandSourceStack plain = new CommandSourceStack(reply -> replies.add(reply.getString()), host.player.m_20182_(), Vec2.f_82462_,
                host.level, 0, "Dev", Component.m_237113_("Dev"), host.server, host.player);

        // Without permission, opening another player's tree and changing their points are both
        // refused, while opening one's own tree is allowed.
        assertEquals(0, host.server.m_129892_().m_230957_(plain, "skilltree open Pupil"));
        assertEquals(0, host.server.m_129892_().m_230957_(plain, "skilltree points add Pupil 5"));
        assertEquals(1, host.server.m_129892_().m_230957_(plain, "skilltree open"));
        // The same targeted open succeeds through the host's operator source.
        assertEquals(1, host.run("skilltree open Pupil"));
        // The refused points add left Pupil's points untouched at 0.
        assertEquals(0, SkillTreeTesting.data(target).m_128451_("AvailablePoints"));
        // The reply is the translation key followed by the target name in brackets.
        assertTrue(replies.contains("command.jujutsucraft_aurelionite.skilltree.open[Pupil]"), () -> "replies: " + replies);
    }

    @Test
    void editOpensTheAdminEditorOnTheOperatorsOwnTree() {
        assertEquals(1, host.run("skilltree edit"));

        SkillTreeAdminScreen screen = assertInstanceOf(SkillTreeAdminScreen.class, Minecraft.m_91087_().f_91080_);
        // The admin screen targets the operator's own UUID when edit has no target.
        assertEquals(host.player.m_20148_(), screen.getTargetId());
        assertTrue(SkillTreeClientState.isEditMode());
    }

    @Test
    void withTheRuleOffTheCommandsSayTheTreeIsDisabledAndChangeNothing() {
        // Turned off mid-test; leave still restores the value kept from setup.
        SkillTreeTesting.setEnabled(false);

        assertEquals(0, host.run("skilltree points add Pupil 5"));
        assertEquals(0, host.run("skilltree open"));

        assertEquals(0, SkillTreeTesting.data(target).m_128451_("AvailablePoints"));
        // Both commands are refused with the same disabled message and print nothing else.
        assertEquals(List.of("message.jujutsucraft_aurelionite.skilltree_disabled", "message.jujutsucraft_aurelionite.skilltree_disabled"), replies);
    }

    @Test
    void anUnknownStatIsACommandError() {
        assertEquals(0, host.run("skilltree stat add Pupil luck 5"));

        // An unknown stat name is reported with the name it was given.
        assertTrue(replies.contains("Unknown skill tree stat: luck"), () -> "replies: " + replies);
    }
}
