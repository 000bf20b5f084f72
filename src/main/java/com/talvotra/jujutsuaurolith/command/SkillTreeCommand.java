/*
 * Registers the skilltree command tree when Forge fires its command event, and sends each branch
 * to a handler that calls SkillTreeService. Most handlers share one shape: check
 * SkillTreeService.isEnabled, send the disabled message and return 0 if that check fails,
 * otherwise make one service call per selected player, send a feedback line and return the player
 * count as the command result. Brigadier parses and range-checks every argument before a handler
 * runs, so handlers only ever receive amounts inside the bounds set in register. The stat branches
 * also turn the typed word into a SkillTreeStat through parseStat, which turns a failed lookup
 * into a command error.
 */
package com.talvotra.jujutsuaurolith.command;

import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeStat;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Arrays;
import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Holds only static members; the annotation lets Forge find the static handler below on its bus,
 * and the only state kept is the two constant fields.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SkillTreeCommand
{
    /**
     * Builds the error that parseStat throws, with the rejected text appended to a fixed prefix;
     * typing foo as the stat gives "Unknown skill tree stat: foo".
     */
    private static final DynamicCommandExceptionType INVALID_STAT = new DynamicCommandExceptionType(value -> Component.m_237113_("Unknown skill tree stat: " + String.valueOf(value)));
    /**
     * Tab-completion for the stat argument: on each request it streams every SkillTreeStat
     * constant's id into the builder, so a new enum constant is suggested without changes here.
     * Suggestions are only hints, because StringArgumentType.word still accepts any single word,
     * which is why parseStat has to validate.
     */
    private static final SuggestionProvider<CommandSourceStack> STAT_SUGGESTIONS = (context, builder) -> SharedSuggestionProvider.m_82981_(Arrays.stream(SkillTreeStat.values()).map(SkillTreeStat::id), builder);

    /**
     * Never instantiated; all behaviour is reached through the static event handler.
     */
    private SkillTreeCommand()
    {
    }

    /**
     * Forwards the event's dispatcher so the whole tree is registered again each time
     * RegisterCommandsEvent is fired.
     */
    @SubscribeEvent
    public static void onRegisterCommands(final RegisterCommandsEvent event)
    {
        register(event.getDispatcher());
    }

    private static void register(final CommandDispatcher<CommandSourceStack> dispatcher)
    {
        // One literal root with one child per action. The requires predicate with argument 2 sits
        // on each child branch, not on the root, so open without a target has no such check while
        // every other action, and open with a target, does. Add branches accept -100000 to 100000
        // and set branches 0 to 100000, except stat set (0 to 150) and prestige (add -10 to 10,
        // set 0 to 10). The names targets, amount and stat must match the strings read back in the
        // executes lambdas.
        dispatcher.register(Commands.m_82127_("skilltree")
                .then(Commands.m_82127_("open")
                        .executes(context -> openSelf(context))
                        .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                .requires(source -> source.m_6761_(2))
                                .executes(context -> openTarget(context, EntityArgument.m_91474_(context, "target")))))
                .then(Commands.m_82127_("edit")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> editNoTarget(context)))
                .then(Commands.m_82127_("points")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(-100000, 100000))
                                                .executes(context -> addPoints(context.getSource(), EntityArgument.m_91477_(context, "targets"), IntegerArgumentType.getInteger(context, "amount"))))))
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 100000))
                                                .executes(context -> setPoints(context.getSource(), EntityArgument.m_91477_(context, "targets"), IntegerArgumentType.getInteger(context, "amount"))))))
                )
                .then(Commands.m_82127_("insight")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(-100000, 100000))
                                                .executes(context -> addInsight(context.getSource(), EntityArgument.m_91477_(context, "targets"), IntegerArgumentType.getInteger(context, "amount"))))))
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 100000))
                                                .executes(context -> setInsight(context.getSource(), EntityArgument.m_91477_(context, "targets"), IntegerArgumentType.getInteger(context, "amount")))))))
                .then(Commands.m_82127_("skillpoints")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(-100000, 100000))
                                                .executes(context -> addSkillPoints(context.getSource(), EntityArgument.m_91477_(context, "targets"), IntegerArgumentType.getInteger(context, "amount"))))))
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 100000))
                                                .executes(context -> setSkillPoints(context.getSource(), EntityArgument.m_91477_(context, "targets"), IntegerArgumentType.getInteger(context, "amount")))))))
                .then(Commands.m_82127_("stat")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .then(Commands.m_82129_("stat", StringArgumentType.word()).suggests(STAT_SUGGESTIONS)
                                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(-100000, 100000))
                                                        .executes(context -> addStat(context.getSource(), EntityArgument.m_91477_(context, "targets"), parseStat(context), IntegerArgumentType.getInteger(context, "amount")))))))
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .then(Commands.m_82129_("stat", StringArgumentType.word()).suggests(STAT_SUGGESTIONS)
                                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 150))
                                                        .executes(context -> setStat(context.getSource(), EntityArgument.m_91477_(context, "targets"), parseStat(context), IntegerArgumentType.getInteger(context, "amount"))))))))
                .then(Commands.m_82127_("prestige")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("add")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(-10, 10))
                                                .executes(context -> addPrestige(context.getSource(), EntityArgument.m_91477_(context, "targets"), IntegerArgumentType.getInteger(context, "amount"))))))
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 10))
                                                .executes(context -> setPrestige(context.getSource(), EntityArgument.m_91477_(context, "targets"), IntegerArgumentType.getInteger(context, "amount")))))))
                .then(Commands.m_82127_("reset")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .executes(context -> reset(context.getSource(), EntityArgument.m_91477_(context, "targets")))))
                .then(Commands.m_82127_("liquidate")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .executes(context -> liquidate(context.getSource(), EntityArgument.m_91477_(context, "targets")))))
                .then(Commands.m_82127_("unlock_all")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .executes(context -> unlockAll(context.getSource(), EntityArgument.m_91477_(context, "targets")))))
                .then(Commands.m_82127_("liquidate_all")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> liquidateAll(context.getSource())))
        );
    }

    /**
     * Opens the tree for the command's own player. The enabled check is made on the source's
     * m_81372_ value rather than on a player, and it runs before m_81375_ is called, so when that
     * check fails the disabled message goes out without the player ever being fetched.
     */
    private static int openSelf(final CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException
    {
        if (!SkillTreeService.isEnabled(context.getSource().m_81372_()))
        {
            context.getSource().m_81352_(Component.m_237115_("message.jujutsucraft_aurelionite.skilltree_disabled"));
            return 0;
        }

        final ServerPlayer player = context.getSource().m_81375_();
        SkillTreeService.openTree(player);
        return 1;
    }

    /**
     * Target variant of openSelf: the enabled check is made on the target player, not on the
     * source, and on success the feedback key receives target.m_5446_() as its argument, with
     * false as the second argument where the admin handlers pass true.
     */
    private static int openTarget(final CommandContext<CommandSourceStack> context, final ServerPlayer target)
    {
        if (!SkillTreeService.isEnabled(target))
        {
            context.getSource().m_81352_(Component.m_237115_("message.jujutsucraft_aurelionite.skilltree_disabled"));
            return 0;
        }

        SkillTreeService.openTree(target);
        context.getSource().m_288197_(() -> Component.m_237110_("command.jujutsucraft_aurelionite.skilltree.open", target.m_5446_()), false);
        return 1;
    }

    /**
     * Unlike openSelf, this fetches the player first and asks isEnabled about that player. When
     * openTreeEditor returns false the handler returns 0 and sends nothing itself, so the feedback
     * line only follows an editor that actually opened.
     */
    private static int editNoTarget(final CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException
    {
        final ServerPlayer player = context.getSource().m_81375_();
        if (!SkillTreeService.isEnabled(player))
        {
            context.getSource().m_81352_(Component.m_237115_("message.jujutsucraft_aurelionite.skilltree_disabled"));
            return 0;
        }

        if (!SkillTreeService.openTreeEditor(player))
        {
            return 0;
        }
        context.getSource().m_288197_(() -> Component.m_237115_("command.jujutsucraft_aurelionite.skilltree.edit_open"), false);
        return 1;
    }

    /**
     * Applies a signed delta to each target's available points; amount can be as low as -100000
     * and this handler does no clamping of its own. Example: two players with amount 5 give two
     * addAvailablePoints(player, 5) calls, the message "Adjusted unspent points by 5 for 2
     * player(s)." and a result of 2. The result is the number of players touched, not a sum of
     * points.
     */
    private static int addPoints(final CommandSourceStack source, final Collection<ServerPlayer> targets, final int amount)
    {
        if (!SkillTreeService.isEnabled(source.m_81372_()))
        {
            source.m_81352_(Component.m_237115_("message.jujutsucraft_aurelionite.skilltree_disabled"));
            return 0;
        }

        // Each player is updated in turn by its own service call; the feedback is only built once
        // the loop is done.
        for (final ServerPlayer player : targets)
        {
            SkillTreeService.addAvailablePoints(player, amount);
        }
        source.m_288197_(() -> Component.m_237113_("Adjusted unspent points by " + amount + " for " + targets.size() + " player(s)."), true);
        return targets.size();
    }

    /**
     * Absolute form of addPoints. The parsed range of 0 to 100000 means this branch can never pass
     * a negative value, although addPoints can pass negative deltas.
     */
    private static int setPoints(final CommandSourceStack source, final Collection<ServerPlayer> targets, final int amount)
    {
        if (!SkillTreeService.isEnabled(source.m_81372_()))
        {
            source.m_81352_(Component.m_237115_("message.jujutsucraft_aurelionite.skilltree_disabled"));
            return 0;
        }

        for (final ServerPlayer player : targets)
        {
            SkillTreeService.setAvailablePoints(player, amount);
        }
        source.m_288197_(() -> Component.m_237113_("Set unspent points to " + amount + " for " + targets.size() + " player(s)."), true);
        return targets.size();
    }

    /**
     * Same gate, loop and report shape as addPoints, but calls SkillTreeService.addInsight for
     * each player; a negative delta is passed through unchanged.
     */
    private static int addInsight(final CommandSourceStack source, final Collection<ServerPlayer> targets, final int amount)
    {
        if (!SkillTreeService.isEnabled(source.m_81372_()))
        {
            source.m_81352_(Component.m_237115_("message.jujutsucraft_aurelionite.skilltree_disabled"));
            return 0;
        }

        for (final ServerPlayer player : targets)
        {
            SkillTreeService.addInsight(player, amount);
        }
        source.m_288197_(() -> Component.m_237113_("Adjusted insight by " + amount + " for " + targets.size() + " player(s)."), true);
        return targets.size();
    }

    /**
     * Overwrites insight with amount (0 to 100000) for each target and returns the target count.
     */
    private static int setInsight(final CommandSourceStack source, final Collection<ServerPlayer> targets, final int amount)
    {
        if (!SkillTreeService.isEnabled(source.m_81372_()))
        {
            source.m_81352_(Component.m_237115_("message.jujutsucraft_aurelionite.skilltree_disabled"));
            return 0;
        }

        for (final ServerPlayer player : targets)
        {
            SkillTreeService.setInsight(player, amount);
        }
        source.m_288197_(() -> Component.m_237113_("Set insight to " + amount + " for " + targets.size() + " player(s)."), true);
        return targets.size();
    }

    /**
     * Changes a different value from the points branch: this calls addSkillPoints while addPoints
     * calls addAvailablePoints, so the points and skillpoints commands are not aliases of each
     * other.
     */
    private static int addSkillPoints(final CommandSourceStack source, final Collection<ServerPlayer> targets, final int amount)
    {
        if (!SkillTreeService.isEnabled(source.m_81372_()))
        {
            source.m_81352_(Component.m_237115_("message.jujutsucraft_aurelionite.skilltree_disabled"));
            return 0;
        }

        for (final ServerPlayer player : targets)
        {
            SkillTreeService.addSkillPoints(player, amount);
        }
        source.m_288197_(() -> Component.m_237113_("Adjusted skill points by " + amount + " for " + targets.size() + " player(s)."), true);
        return targets.size();
    }

    /**
     * Absolute form of addSkillPoints, limited to 0 to 100000 by its argument; the result is the
     * number of targets.
     */
    private static int setSkillPoints(final CommandSourceStack source, final Collection<ServerPlayer> targets, final int amount)
    {
        if (!SkillTreeService.isEnabled(source.m_81372_()))
        {
            source.m_81352_(Component.m_237115_("message.jujutsucraft_aurelionite.skilltree_disabled"));
            return 0;
        }

        for (final ServerPlayer player : targets)
        {
            SkillTreeService.setSkillPoints(player, amount);
        }
        source.m_288197_(() -> Component.m_237113_("Set skill points to " + amount + " for " + targets.size() + " player(s)."), true);
        return targets.size();
    }

    /**
     * The stat arrives already resolved, because Java evaluates parseStat(context) in the executes
     * lambda before this body runs; an unknown stat therefore aborts the command before the
     * enabled check and before any player changes. Example: three targets with amount -3 give
     * three addStatPoints calls with -3 and a result of 3.
     */
    private static int addStat(final CommandSourceStack source, final Collection<ServerPlayer> targets, final SkillTreeStat stat, final int amount)
    {
        if (!SkillTreeService.isEnabled(source.m_81372_()))
        {
            source.m_81352_(Component.m_237115_("message.jujutsucraft_aurelionite.skilltree_disabled"));
            return 0;
        }

        for (final ServerPlayer player : targets)
        {
            SkillTreeService.addStatPoints(player, stat, amount);
        }
        source.m_288197_(() -> Component.m_237113_("Adjusted " + stat.id() + " by " + amount + " for " + targets.size() + " player(s)."), true);
        return targets.size();
    }

    /**
     * The 0 to 150 bound exists only in the argument definition in register; this method passes
     * amount to setStatPoints unchanged and reports the stat through its id().
     */
    private static int setStat(final CommandSourceStack source, final Collection<ServerPlayer> targets, final SkillTreeStat stat, final int amount)
    {
        if (!SkillTreeService.isEnabled(source.m_81372_()))
        {
            source.m_81352_(Component.m_237115_("message.jujutsucraft_aurelionite.skilltree_disabled"));
            return 0;
        }

        for (final ServerPlayer player : targets)
        {
            SkillTreeService.setStatPoints(player, stat, amount);
        }
        source.m_288197_(() -> Component.m_237113_("Set " + stat.id() + " to " + amount + " for " + targets.size() + " player(s)."), true);
        return targets.size();
    }

    /**
     * The delta is limited to -10 to 10 by its argument, and each target gets one addPrestigeLevel
     * call; the result is the target count.
     */
    private static int addPrestige(final CommandSourceStack source, final Collection<ServerPlayer> targets, final int amount)
    {
        if (!SkillTreeService.isEnabled(source.m_81372_()))
        {
            source.m_81352_(Component.m_237115_("message.jujutsucraft_aurelionite.skilltree_disabled"));
            return 0;
        }

        for (final ServerPlayer player : targets)
        {
            SkillTreeService.addPrestigeLevel(player, amount);
        }
        source.m_288197_(() -> Component.m_237113_("Adjusted prestige by " + amount + " for " + targets.size() + " player(s)."), true);
        return targets.size();
    }

    /**
     * Sets each target's prestige level to amount, which the argument limits to 0 to 10.
     */
    private static int setPrestige(final CommandSourceStack source, final Collection<ServerPlayer> targets, final int amount)
    {
        if (!SkillTreeService.isEnabled(source.m_81372_()))
        {
            source.m_81352_(Component.m_237115_("message.jujutsucraft_aurelionite.skilltree_disabled"));
            return 0;
        }

        for (final ServerPlayer player : targets)
        {
            SkillTreeService.setPrestigeLevel(player, amount);
        }
        source.m_288197_(() -> Component.m_237113_("Set prestige to " + amount + " for " + targets.size() + " player(s)."), true);
        return targets.size();
    }

    /**
     * Calls SkillTreeService.reset on each target behind the same enabled gate; the feedback
     * reports only how many players were reset.
     */
    private static int reset(final CommandSourceStack source, final Collection<ServerPlayer> targets)
    {
        if (!SkillTreeService.isEnabled(source.m_81372_()))
        {
            source.m_81352_(Component.m_237115_("message.jujutsucraft_aurelionite.skilltree_disabled"));
            return 0;
        }

        for (final ServerPlayer player : targets)
        {
            SkillTreeService.reset(player);
        }
        source.m_288197_(() -> Component.m_237113_("Reset skill tree data for " + targets.size() + " player(s)."), true);
        return targets.size();
    }

    /**
     * Unlike the gated handlers, this makes no isEnabled check, so it runs whatever that check
     * would return. It adds up the int each SkillTreeService.liquidate call returns: refunds of 4
     * and 7 show as 11 in the message, while the command result is still the player count, 2.
     */
    private static int liquidate(final CommandSourceStack source, final Collection<ServerPlayer> targets)
    {
        int totalRefunded = 0;
        for (final ServerPlayer player : targets)
        {
            totalRefunded += SkillTreeService.liquidate(player);
        }
        // Copied into a final local because the feedback lambda may only capture effectively final
        // variables, and totalRefunded is reassigned in the loop.
        final int refunded = totalRefunded;
        source.m_288197_(() -> Component.m_237113_("Liquidated skill tree data for " + targets.size() + " player(s), refunding " + refunded + " point(s)."), true);
        return targets.size();
    }

    /**
     * Takes no targets: it passes the source's m_81377_ value to liquidateAllStoredPlayers and
     * makes no enabled check. The count that call returns is both the number in the message and
     * the command result.
     */
    private static int liquidateAll(final CommandSourceStack source)
    {
        final int processed = SkillTreeService.liquidateAllStoredPlayers(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("Liquidated skill tree data for " + processed + " stored player(s) in this world."), true);
        return processed;
    }

    /**
     * Calls fullUnlock on each target after the enabled gate and returns the number of targets.
     */
    private static int unlockAll(final CommandSourceStack source, final Collection<ServerPlayer> targets)
    {
        if (!SkillTreeService.isEnabled(source.m_81372_()))
        {
            source.m_81352_(Component.m_237115_("message.jujutsucraft_aurelionite.skilltree_disabled"));
            return 0;
        }

        for (final ServerPlayer player : targets)
        {
            SkillTreeService.fullUnlock(player);
        }
        source.m_288197_(() -> Component.m_237113_("Fully unlocked the skill tree for " + targets.size() + " player(s)."), true);
        return targets.size();
    }

    /**
     * Resolves the raw stat word through SkillTreeStat.fromId. An IllegalArgumentException from
     * that lookup becomes INVALID_STAT's CommandSyntaxException, which Brigadier reports to the
     * sender as a command error; the word is read again to build the message. Exceptions of any
     * other type pass through unchanged.
     */
    private static SkillTreeStat parseStat(final CommandContext<CommandSourceStack> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException
    {
        try
        {
            return SkillTreeStat.fromId(StringArgumentType.getString(context, "stat"));
        }
        catch (final IllegalArgumentException exception)
        {
            throw INVALID_STAT.create(StringArgumentType.getString(context, "stat"));
        }
    }
}
