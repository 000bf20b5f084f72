/*
 * Registers guard debugging commands under /aurelionite debug. guardinfo toggles a client-side
 * overlay for the calling player. guardinfo with a target prints a living entity's health and
 * GuardHealthService's status lines to chat. guardlog flips GuardHotkeyLog's console logging. The
 * overlay packet carries no on or off value, so the receiving client decides which way the overlay
 * flips. The log state is held by GuardHotkeyLog, which returns it to pick the reply.
 */
package com.talvotra.jujutsuaurolith.command;

import com.talvotra.jujutsuaurolith.guard.GuardHealthService;
import com.talvotra.jujutsuaurolith.guard.GuardHotkeyLog;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GuardStatusCommand {

    private GuardStatusCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // guardinfo has no requires filter, so any source reaches the overlay toggle; the target
        // dump needs permission level 2. toggleOverlay rejects non-player sources itself.
        dispatcher.register(
            Commands.m_82127_("aurelionite")
                .then(Commands.m_82127_("debug")
                    .then(Commands.m_82127_("guardinfo")
                        // toggles the client-side guard debug overlay
                        .executes(ctx -> toggleOverlay(ctx.getSource()))
                        // `/aurelionite debug guardinfo <target>` dumps the
                        // target's guard status to chat.
                        .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                            .requires(src -> src.m_6761_(2))
                            .executes(ctx -> dumpTarget(ctx.getSource(),
                                EntityArgument.m_91452_(ctx, "target")))))
                    // `/aurelionite debug guardlog` toggles guard hotkey
                    // transition logging to the server console via
                    // GuardHotkeyLog; player-only, permission level 2.
                    .then(Commands.m_82127_("guardlog")
                        .requires(src -> src.m_81373_() instanceof ServerPlayer && src.m_6761_(2))
                        .executes(ctx -> toggleLog(ctx.getSource()))))
        );
    }

    /**
     * GuardHotkeyLog.toggle returns the state after the flip, and that state selects the message;
     * both directions count as success.
     */
    private static int toggleLog(CommandSourceStack source) {
        boolean now = GuardHotkeyLog.toggle();
        source.m_243053_(Component.m_237113_(now
            ? "§eGuard hotkey transition logging ON (server console)"
            : "§eGuard hotkey transition logging OFF"));
        return Command.SINGLE_SUCCESS;
    }

    private static int toggleOverlay(CommandSourceStack source) {
        // This check is the only guard on the overlay branch, because guardinfo has no requires
        // filter; console sources get an error and 0.
        if (source.m_81373_() instanceof ServerPlayer player) {
            AurolithNetwork.sendGuardDebugToggle(player);
            source.m_243053_(Component.m_237113_("§eGuard debug overlay toggled"));
            return Command.SINGLE_SUCCESS;
        }
        source.m_81352_(Component.m_237113_("§cMust be run as a player"));
        return 0;
    }

    /**
     * Entities that are not living, such as items or projectiles, get an error message and 0.
     * Living targets get a header with the display name and type id, then health and maximum
     * health to one decimal place, for example "health: 17.5 / 20.0".
     */
    private static int dumpTarget(CommandSourceStack source, Entity target) throws CommandSyntaxException {
        if (target instanceof LivingEntity living) {
            source.m_243053_(Component.m_237113_("§e--- guardinfo: "
                + living.m_5446_().getString() + " (" + living.m_6095_().m_147048_() + ") ---"));
            source.m_243053_(Component.m_237113_(String.format("§ehealth: %.1f / %.1f",
                living.m_21223_(), living.m_21233_())));
            // Each line from debugDescribe gets the same §e prefix, so the whole dump shows in the
            // header's colour.
            for (String line : GuardHealthService.debugDescribe(living)) {
                source.m_243053_(Component.m_237113_("§e" + line));
            }
            return Command.SINGLE_SUCCESS;
        }
        source.m_81352_(Component.m_237113_("§cTarget must be a living entity"));
        return 0;
    }
}
