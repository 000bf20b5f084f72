// Host stand-in (not shipped with the mod): the server's command registry and runner, over a brigadier dispatcher.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

/**
 * Holds the commands registered through RegisterCommandsEvent. Vanilla commands (setblock, data,
 * particle, playsound, effect, attribute, ...) are not part of this stand-in, so running one
 * reports an unknown command to the source.
 */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** The dispatcher that commands are registered on. */
    public CommandDispatcher<CommandSourceStack> m_82094_() {
        return dispatcher;
    }

    /**
     * Runs a command line, with or without a leading slash, as {@code source}. Any error is sent
     * to the source as a failure and gives 0; otherwise the command's result is returned.
     */
    public int m_230957_(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_(e instanceof CommandSyntaxException ? e.getMessage() : "Command failed: " + e));
            return 0;
        }
    }
}
