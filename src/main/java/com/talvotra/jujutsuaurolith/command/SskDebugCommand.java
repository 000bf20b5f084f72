/*
 * Registers sskdebug as a client-side command through RegisterClientCommandsEvent; running it
 * flips overlayEnabled and replies to that client with a colour-coded enabled or disabled message.
 */
package com.talvotra.jujutsuaurolith.command;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SskDebugCommand {

    /**
     * The client's own flag, read by SskDebugOverlay. The command runs on the client, so each run
     * flips it for that client only.
     */
    public static boolean overlayEnabled = false;

    private SskDebugCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("sskdebug")
                        .executes(ctx -> toggleOverlay(ctx.getSource()))
        );
    }

    private static int toggleOverlay(CommandSourceStack source) {
        // Toggles rather than sets, so the first run after the class loads enables the overlay and
        // a second run turns it off again.
        overlayEnabled = !overlayEnabled;
        source.m_243053_(Component.m_237113_(
                overlayEnabled ? "§aSSK overlay enabled" : "§cSSK overlay disabled"));
        return 1;
    }
}
