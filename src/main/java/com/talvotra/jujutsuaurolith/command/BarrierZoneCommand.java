/*
 * Registers the /barrierzone command, which adds, removes and lists named zones stored in
 * BarrierZoneSavedData, and is laid out like BarrierTeleportZoneCommand. Forge invokes
 * onRegisterCommands once per command registration, and that builds the Brigadier tree. Each
 * leaf's executes lambda extracts the typed arguments and calls a private handler. Handlers fetch
 * the saved data anew on every call, send feedback or an error, and return 0 when nothing
 * happened, otherwise 1 or the zone count.
 */
package com.talvotra.jujutsuaurolith.command;

import com.talvotra.jujutsuaurolith.domain.BarrierZoneSavedData;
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

/**
 * Places the class on the Forge bus, so the static onRegisterCommands is invoked without an
 * instance.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BarrierZoneCommand {

    /**
     * Used only by remove. It streams the names of all current zones at the moment completion is
     * requested, so the list tracks adds and removals made since the server started.
     */
    private static final SuggestionProvider<CommandSourceStack> ZONE_SUGGESTIONS = (context, builder) ->
            SharedSuggestionProvider.m_82981_(
                    BarrierZoneSavedData.get(context.getSource().m_81377_()).getZones().stream().map(BarrierZoneSavedData.Zone::name),
                    builder);

    private BarrierZoneCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Builds the tree /barrierzone add <name> <from> <to>, remove <name> and list. Every
        // branch hangs under a root guarded by requires with argument 2, so failing that check
        // hides all of them. name is StringArgumentType.word(), one token made of letters, digits
        // and _ - . + with no spaces.
        dispatcher.register(Commands.m_82127_("barrierzone")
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
     * The dimension comes from the executing source's level, not from the positions, so running
     * the same command in another dimension files the zone there. A false return from addZone is
     * reported as a name clash, and the result is then 0.
     */
    private static int addZone(CommandSourceStack source, String name, BlockPos first, BlockPos second) {
        ServerLevel level = source.m_81372_();
        ResourceLocation dimension = level.m_46472_().m_135782_();
        BarrierZoneSavedData data = BarrierZoneSavedData.get(source.m_81377_());
        boolean added = data.addZone(name, dimension, first, second);
        if (!added) {
            source.m_81352_(Component.m_237113_("A barrier zone named '" + name + "' already exists."));
            return 0;
        }

        // Looks the zone up again after a successful add, so the feedback prints boundsString from
        // the stored zone rather than the two argument positions.
        BarrierZoneSavedData.Zone zone = data.findZoneByName(name);
        source.m_288197_(() -> Component.m_237113_(
                "Added barrier zone '" + name + "' in " + dimension + " " + zone.boundsString()), true);
        return 1;
    }

    /**
     * Deletes by exact name. When removeZone reports false, the source gets an error and the
     * command yields 0.
     */
    private static int removeZone(CommandSourceStack source, String name) {
        BarrierZoneSavedData data = BarrierZoneSavedData.get(source.m_81377_());
        boolean removed = data.removeZone(name);
        if (!removed) {
            source.m_81352_(Component.m_237113_("No barrier zone named '" + name + "' exists."));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Removed barrier zone '" + name + "'."), true);
        return 1;
    }

    /**
     * The result equals the number of zones shown. For example, with two zones it prints "Barrier
     * zones:" and two lines, then returns 2. An empty store yields one notice and 0.
     */
    private static int listZones(CommandSourceStack source) {
        BarrierZoneSavedData data = BarrierZoneSavedData.get(source.m_81377_());
        if (data.getZones().isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("No barrier zones are configured."), false);
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Barrier zones:"), false);
        // Each pass binds a new effectively final zone, so each lambda keeps its own zone.
        for (BarrierZoneSavedData.Zone zone : data.getZones()) {
            source.m_288197_(() -> Component.m_237113_("- " + zone.name()
                    + " | " + zone.dimension()
                    + " | " + zone.boundsString()), false);
        }
        return data.getZones().size();
    }
}
