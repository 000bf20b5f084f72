/*
 * Registers /aurelionite debug domain_stability, which flips a boolean flag in the calling
 * player's persistent data and tells that player the new state.
 */
package com.talvotra.jujutsuaurolith.command;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DebugDomainDamageCommand {

    /**
     * The flag's key, used for both the read and the write in toggle.
     */
    private static final String HUD_TAG = "debug_stability_hud";

    private DebugDomainDamageCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Only the domain_stability node carries a requires check: the source's m_81373_ must be a
        // ServerPlayer, and no level is demanded.
        event.getDispatcher().register(
            Commands.m_82127_("aurelionite")
                .then(Commands.m_82127_("debug")
                    .then(Commands.m_82127_("domain_stability")
                        .requires(src -> src.m_81373_() instanceof ServerPlayer)
                        .executes(ctx -> toggle(ctx.getSource().m_81375_()))
                    )
                )
        );
    }

    /**
     * Reads the flag and writes its negation back under the same key, then sends a green ON or
     * grey OFF message using § colour codes. The result is always 0.
     */
    private static int toggle(ServerPlayer player) {
        boolean current = player.getPersistentData().m_128471_(HUD_TAG);
        boolean next = !current;
        player.getPersistentData().m_128379_(HUD_TAG, next);
        player.m_213846_(Component.m_237113_(next ? "\u00a7aDomain stability HUD: ON" : "\u00a77Domain stability HUD: OFF"));
        return 0;
    }
}
