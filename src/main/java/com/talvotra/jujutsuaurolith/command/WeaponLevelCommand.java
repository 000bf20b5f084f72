/*
 * Adds an operator-only /weaponlevel command that writes a "CursePower" double into the item tag
 * of each target player's main-hand item. The add, set and max subcommands share one flow. Each
 * checks targets with hasValidHeldItem, writes with applyCursePower, then reports through
 * sendResult, whose count of changed players becomes the command result. add reads the stored
 * value and adds to it, set overwrites it, and max uses the per-player cap from
 * WeaponTechniqueImbueService.
 */
package com.talvotra.jujutsuaurolith.command;

import com.talvotra.jujutsuaurolith.weapon.WeaponTechniqueImbueService;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;

import java.util.Collection;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribing on the Forge bus makes onRegisterCommands run whenever the server builds its command
 * tree.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WeaponLevelCommand {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private WeaponLevelCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Requires permission level 2, and the parser rejects amounts outside ±1,000,000 before
        // any handler runs. All three subcommands accept a multi-player selector.
        dispatcher.register(Commands.m_82127_("weaponlevel")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .then(Commands.m_82129_("amount", DoubleArgumentType.doubleArg(-1_000_000.0D, 1_000_000.0D))
                                        .executes(context -> addCursePower(
                                                context.getSource(),
                                                EntityArgument.m_91477_(context, "targets"),
                                                DoubleArgumentType.getDouble(context, "amount")
                                        )))))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .then(Commands.m_82129_("amount", DoubleArgumentType.doubleArg(-1_000_000.0D, 1_000_000.0D))
                                        .executes(context -> setCursePower(
                                                context.getSource(),
                                                EntityArgument.m_91477_(context, "targets"),
                                                DoubleArgumentType.getDouble(context, "amount")
                                        )))))
                .then(Commands.m_82127_("max")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                .executes(context -> maxCursePower(
                                        context.getSource(),
                                        EntityArgument.m_91477_(context, "targets")
                                )))));
    }

    private static int addCursePower(
            CommandSourceStack source,
            Collection<ServerPlayer> targets,
            double amount
    ) {
        // Players that changed and players that were passed over are tallied separately, so one
        // run can both succeed and warn.
        int changed = 0;
        int skipped = 0;
        for (ServerPlayer player : targets) {
            if (!hasValidHeldItem(player)) {
                skipped++;
                continue;
            }
            ItemStack stack = player.m_21205_();
            CompoundTag tag = stack.m_41784_();
            // A missing key reads as 0.0, so adding 5 to a fresh weapon stores 5.0. A negative
            // amount can push the value below zero, e.g. 2 + (-5) = -3.
            double current = tag.m_128459_("CursePower");
            applyCursePower(player, stack, current + amount);
            changed++;
        }
        return sendResult(
                source,
                changed,
                skipped,
                "Adjusted held weapon CursePower by " + format(amount) + " for " + changed + " player(s).",
                "Skipped " + skipped + " player(s) without a damageable main-hand item."
        );
    }

    private static int setCursePower(
            CommandSourceStack source,
            Collection<ServerPlayer> targets,
            double amount
    ) {
        int changed = 0;
        int skipped = 0;
        for (ServerPlayer player : targets) {
            if (!hasValidHeldItem(player)) {
                skipped++;
                continue;
            }
            applyCursePower(player, player.m_21205_(), amount);
            changed++;
        }
        return sendResult(
                source,
                changed,
                skipped,
                "Set held weapon CursePower to " + format(amount) + " for " + changed + " player(s).",
                "Skipped " + skipped + " player(s) without a damageable main-hand item."
        );
    }

    private static int maxCursePower(
            CommandSourceStack source,
            Collection<ServerPlayer> targets
    ) {
        int changed = 0;
        int skipped = 0;
        for (ServerPlayer player : targets) {
            if (!hasValidHeldItem(player)) {
                skipped++;
                continue;
            }
            // A cap of zero or less is skipped, and it is counted with the players who had no
            // valid item, which is why the skip message names both causes.
            double cap = WeaponTechniqueImbueService.resolveWeaponCursePowerCap(player);
            if (cap <= 0.0D) {
                skipped++;
                continue;
            }
            applyCursePower(player, player.m_21205_(), cap);
            changed++;
        }
        return sendResult(
                source,
                changed,
                skipped,
                "Set held weapon CursePower to each player's current cap for " + changed + " player(s).",
                "Skipped " + skipped + " player(s) without a damageable main-hand item or without a positive weapon cap."
        );
    }

    private static boolean hasValidHeldItem(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        ItemStack stack = player.m_21205_();
        // The item must be non-empty and damageable, so an empty hand or a block in hand is
        // skipped.
        return !stack.m_41619_() && stack.m_41763_();
    }

    private static void applyCursePower(ServerPlayer player, ItemStack stack, double amount) {
        // Creates the tag if it is absent, then marks the inventory changed. It also broadcasts
        // changes for both the inventory menu and the open container menu so the client sees the
        // new tag.
        stack.m_41784_().m_128347_("CursePower", amount);
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        player.f_36095_.m_38946_();
    }

    private static int sendResult(
            CommandSourceStack source,
            int changed,
            int skipped,
            String successMessage,
            String skippedMessage
    ) {
        // The success text is sent with broadcast enabled so other operators see it. The skip text
        // goes only to the sender as an error. A result of 0 means no player changed.
        if (changed > 0) {
            source.m_288197_(() -> Component.m_237113_(successMessage), true);
        }
        if (skipped > 0) {
            source.m_81352_(Component.m_237113_(skippedMessage));
        }
        return changed;
    }

    private static String format(double value) {
        // Locale.ROOT keeps '.' as the decimal separator whatever the server locale, e.g. 2.5
        // becomes "2.500".
        return String.format(Locale.ROOT, "%.3f", value);
    }
}
