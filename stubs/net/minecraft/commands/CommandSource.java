// Host stand-in (not shipped with the mod): the receiver of a command source's replies.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/**
 * Where the replies of a CommandSourceStack go (success, failure and system messages alike).
 * A program driving commands can pass its own sink, e.g. {@code message -> System.out.println(message.getString())},
 * as the first argument of the CommandSourceStack constructor.
 */
@FunctionalInterface
public interface CommandSource {
    /** The sink that drops every message. */
    CommandSource f_80164_ = message -> {
    };

    /** Receives one reply. */
    void m_213846_(Component message);
}
