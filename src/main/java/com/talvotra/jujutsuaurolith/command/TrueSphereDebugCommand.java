/*
 * Registers a tsdebug command whose requires check admits only sources whose m_81373_ value is a
 * ServerPlayer, then flips that player's flag and tells them the new state.
 */
package com.talvotra.jujutsuaurolith.command;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Toggle command: /tsdebug
 * Flips the persistent data flag "aurolith:ts_debug" on the executing player.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TrueSphereDebugCommand {

    private TrueSphereDebugCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(final RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        // Because of the requires predicate, m_81375_ in executes is only reached for player
        // sources; no level argument is checked, so any such player can run it.
        dispatcher.register(Commands.m_82127_("tsdebug")
                .requires(src -> src.m_81373_() instanceof ServerPlayer)
                .executes(ctx -> toggleDebug(ctx.getSource().m_81375_())));
    }

    private static int toggleDebug(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        boolean next = !data.m_128471_("aurolith:ts_debug");
        // The negated value is written back under the same key, so each run reverses the one
        // before it.
        data.m_128379_("aurolith:ts_debug", next);
        // The § codes colour the status word, green for ON and red for OFF.
        player.m_240418_(Component.m_237113_("True Sphere debug " + (next ? "§aON" : "§cOFF")), true);

        // Clear action bar instantly when toggling off
        if (!next) {
            player.m_5661_(Component.m_237113_(""), true);
        }
        // Always returns 1, since this handler has no failure path.
        return 1;
    }
}
