/*
 * Registers /aurelionite debug hakari for player sources. Each run flips a boolean in the player's
 * persistent data and echoes the new state in chat. HUD_TAG is public so other classes can read
 * the flag; this class only toggles it.
 */
package com.talvotra.jujutsuaurolith.command;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Toggles the Hakari debug HUD overlay for the executing player.
 *
 * <pre>
 * /aurelionite debug hakari   — toggle debug overlay ON/OFF
 * </pre>
 *
 * State is stored in the player's {@code aurolith:hakari_debug} persistent NBT tag.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DebugHakariCommand {

    public static final String HUD_TAG = "aurolith:hakari_debug";

    private DebugHakariCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.m_82127_("aurelionite")
                .then(Commands.m_82127_("debug")
                        .then(Commands.m_82127_("hakari")
                                .requires(src -> src.m_81373_() instanceof ServerPlayer)
                                .executes(ctx -> toggle(ctx.getSource().m_81375_())))));
    }

    /**
     * Each run inverts the stored value: false becomes true and the player sees ON, and a second
     * run writes false and shows OFF. Returns 0 either way.
     */
    private static int toggle(ServerPlayer player) {
        boolean current = player.getPersistentData().m_128471_(HUD_TAG);
        boolean next = !current;
        player.getPersistentData().m_128379_(HUD_TAG, next);
        player.m_213846_(Component.m_237113_(next
                ? "§aHakari debug HUD: ON"
                : "§7Hakari debug HUD: OFF"));
        return 0;
    }
}
