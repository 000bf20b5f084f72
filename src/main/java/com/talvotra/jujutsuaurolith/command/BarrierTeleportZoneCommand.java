/*
 * Registers the /barrierteleportzone command, whose add, remove and list subcommands read and
 * write the zones held in BarrierTeleportZoneSavedData. Forge calls onRegisterCommands on its
 * event bus, and that builds the Brigadier tree once. Each executes lambda pulls its arguments out
 * of the context and hands them to a private handler. The handlers fetch the saved data fresh on
 * every run, report to the command source, and return 0 on failure, otherwise 1 or the number of
 * zones listed.
 */
package com.talvotra.jujutsuaurolith.command;

import com.talvotra.jujutsuaurolith.domain.BarrierTeleportZoneSavedData;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BarrierTeleportZoneCommand {

    /**
     * Tab completion for remove offers the name of every stored zone. The saved data is looked up
     * each time suggestions are requested, so zones added or removed after registration show up at
     * once.
     */
    private static final SuggestionProvider<CommandSourceStack> ZONE_SUGGESTIONS = (context, builder) ->
            SharedSuggestionProvider.m_82981_(
                    BarrierTeleportZoneSavedData.get(context.getSource().m_81377_()).getZones().stream()
                            .map(BarrierTeleportZoneSavedData.Zone::name),
                    builder);

    private BarrierTeleportZoneCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Builds the tree /barrierteleportzone add <name> <from> <to>, remove <name> and list. The
        // requires predicate, called with 2, sits on the root, so it gates all three branches.
        // StringArgumentType.word() makes name a single unquoted token: spawn_gate is accepted,
        // but a name with a space is not.
        dispatcher.register(Commands.m_82127_("barrierteleportzone")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .then(Commands.m_82129_("from", BlockPosArgument.m_118239_())
                                        .then(Commands.m_82129_("to", BlockPosArgument.m_118239_())
                                                .executes(context -> addZone(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "name"),
                                                        BlockPosArgument.m_118242_(context, "from"),
                                                        BlockPosArgument.m_118242_(context, "to")))))))
                .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests(ZONE_SUGGESTIONS)
                                .executes(context -> removeZone(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "name")))))
                .then(Commands.m_82127_("list")
                        .executes(context -> listZones(context.getSource())))
        );
    }

    /**
     * The zone is filed under the dimension of the level the command runs in, and both positions
     * are taken to lie in that dimension. A false return from addZone is reported as a duplicate
     * name, and the result is then 0.
     */
    private static int addZone(CommandSourceStack source, String name, BlockPos first, BlockPos second) {
        ServerLevel level = source.m_81372_();
        ResourceLocation dimension = level.m_46472_().m_135782_();
        BarrierTeleportZoneSavedData data = BarrierTeleportZoneSavedData.get(source.m_81377_());
        boolean added = data.addZone(name, dimension, first, second);
        if (!added) {
            source.m_81352_(Component.m_237113_("A barrier teleport zone named '" + name + "' already exists."));
            return 0;
        }

        // The zone is read back by name after adding, so the confirmation prints the bounds as the
        // saved data recorded them rather than the raw first and second arguments.
        BarrierTeleportZoneSavedData.Zone zone = data.findZoneByName(name);
        source.m_288197_(() -> Component.m_237113_(
                "Added barrier teleport zone '" + name + "' in " + dimension + " " + zone.boundsString()), true);
        return 1;
    }

    /**
     * Removal matches the name exactly. A false return means no zone of that name was stored, and
     * nothing changes.
     */
    private static int removeZone(CommandSourceStack source, String name) {
        BarrierTeleportZoneSavedData data = BarrierTeleportZoneSavedData.get(source.m_81377_());
        boolean removed = data.removeZone(name);
        if (!removed) {
            source.m_81352_(Component.m_237113_("No barrier teleport zone named '" + name + "' exists."));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Removed barrier teleport zone '" + name + "'."), true);
        return 1;
    }

    /**
     * Returns how many zones were listed. For example, with three stored zones it prints the
     * header and three lines of name | dimension | bounds, then returns 3. With none, it sends a
     * single notice and returns 0.
     */
    private static int listZones(CommandSourceStack source) {
        BarrierTeleportZoneSavedData data = BarrierTeleportZoneSavedData.get(source.m_81377_());
        if (data.getZones().isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("No barrier teleport zones are configured."), false);
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Barrier teleport zones:"), false);
        // The loop variable is effectively final for each pass, so each message supplier captures
        // its own zone.
        for (BarrierTeleportZoneSavedData.Zone zone : data.getZones()) {
            source.m_288197_(() -> Component.m_237113_("- " + zone.name()
                    + " | " + zone.dimension()
                    + " | " + zone.boundsString()), false);
        }
        return data.getZones().size();
    }
}
