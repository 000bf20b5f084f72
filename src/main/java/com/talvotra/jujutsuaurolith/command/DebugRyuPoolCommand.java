/*
 * Registers /aurelionite debug ryupool, a player-only toggle for the Ryu pool debug HUD. It flips
 * the debug_ryu_pool_hud boolean in the player's persistent data and tells the player the new
 * state.
 */
package com.talvotra.jujutsuaurolith.command;

import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DebugRyuPoolCommand {

    private DebugRyuPoolCommand() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(
            Commands.m_82127_("aurelionite")
                .then(Commands.m_82127_("debug")
                    .then(Commands.m_82127_("ryupool")
                        .requires(src -> src.m_81373_() instanceof ServerPlayer)
                        .executes(ctx -> toggle(ctx.getSource())))));
    }

    private static int toggle(CommandSourceStack source) {
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237113_("§cMust be run as a player"));
            return 0;
        }
        // The new value is the inverse of the stored flag, and it is written back right away.
        boolean next = !player.getPersistentData().m_128471_("debug_ryu_pool_hud");
        player.getPersistentData().m_128379_("debug_ryu_pool_hud", next);
        // Turning the HUD off sends a clearing sync so it hides immediately.
        if (!next) {
            // Only the switch to off sends a sync from here; switching on sends nothing from this
            // method.
            AurolithNetwork.sendRyuPoolSync(player, 0.0, 0.0, false, 0);
        }
        source.m_243053_(Component.m_237113_(next ? "§aRyu pool HUD: ON" : "§7Ryu pool HUD: OFF"));
        return 1;
    }
}
