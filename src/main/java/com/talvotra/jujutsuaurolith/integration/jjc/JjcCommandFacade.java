package com.talvotra.jujutsuaurolith.integration.jjc;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Runs command strings the way the JJC procedures do, for the hooks that stand in for them.
 */
public final class JjcCommandFacade {
    private JjcCommandFacade() {
    }

    /**
     * Runs the command unchanged through the server's command handler and returns its result.
     */
    public static int performPrefixedCommand(Commands commands, CommandSourceStack source, String command) {
        return commands.m_230957_(source, command);
    }

    /**
     * Runs the command as the player at permission level 4 with output muted, so @s is the player
     * and positions are taken from where the player stands and looks.
     */
    public static int runEntityCommand(ServerPlayer player, String command) {
        ServerLevel level = player.m_284548_();
        return level.m_7654_().m_129892_().m_230957_(
                new CommandSourceStack(
                        CommandSource.f_80164_,
                        player.m_20182_(),
                        player.m_20155_(),
                        level,
                        4,
                        player.m_7755_().getString(),
                        player.m_5446_(),
                        level.m_7654_(),
                        player),
                command);
    }
}
