/*
 * Provides /aurelionite flight, which turns a flight flag on or off for selected players through
 * TransformationStateService and keeps the flag set when a player entity is replaced. The bare
 * targets form flips each player's flag, while the on and off children set it outright. Every
 * branch sits behind the requires check with argument 2 on the flight literal. Both handlers
 * return the number of targets.
 */
package com.talvotra.jujutsuaurolith.command;

import com.talvotra.jujutsuaurolith.transform.TransformationStateService;
import com.mojang.brigadier.CommandDispatcher;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FlightCommand {

    private FlightCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.m_82127_("aurelionite")
                        .then(Commands.m_82127_("flight")
                                .requires(source -> source.m_6761_(2))
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .executes(context -> toggleFlight(
                                                context.getSource(),
                                                EntityArgument.m_91477_(context, "targets")))
                                        .then(Commands.m_82127_("on")
                                                .executes(context -> setFlight(
                                                        context.getSource(),
                                                        EntityArgument.m_91477_(context, "targets"),
                                                        true)))
                                        .then(Commands.m_82127_("off")
                                                .executes(context -> setFlight(
                                                        context.getSource(),
                                                        EntityArgument.m_91477_(context, "targets"),
                                                        false))))));
    }

    /**
     * Flips each player separately, so a mixed group stays mixed. With three targets where two
     * have flight on and one off, afterwards two are off and one is on. The message reports only
     * the count, here "Toggled flight for 3 player(s).", and 3 is returned as the command result.
     */
    private static int toggleFlight(CommandSourceStack source, Collection<ServerPlayer> targets) {
        for (ServerPlayer player : targets) {
            boolean current = TransformationStateService.isCommandFlightEnabled(player);
            TransformationStateService.setCommandFlightEnabled(player, !current);
        }
        source.m_288197_(() -> Component.m_237113_("Toggled flight for " + targets.size() + " player(s)."), true);
        return targets.size();
    }

    /**
     * Writes the same value to every target whatever its prior state, so running "on" twice
     * changes nothing further but still reports and returns the full target count.
     */
    private static int setFlight(CommandSourceStack source, Collection<ServerPlayer> targets, boolean enabled) {
        for (ServerPlayer player : targets) {
            TransformationStateService.setCommandFlightEnabled(player, enabled);
        }
        // Computed once outside the lambda, so the feedback supplier captures an effectively final
        // string.
        String state = enabled ? "enabled" : "disabled";
        source.m_288197_(() -> Component.m_237113_("Flight " + state + " for " + targets.size() + " player(s)."), true);
        return targets.size();
    }

    /**
     * Only a true flag is copied to the new entity. When the original had flight off, nothing is
     * written and the new entity keeps whatever TransformationStateService reports for it by
     * default.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Preserve persistent flight state across death/respawn and dimension transfer.
        if (TransformationStateService.isCommandFlightEnabled(event.getOriginal())) {
            TransformationStateService.setCommandFlightEnabled(event.getEntity(), true);
        }
    }
}
