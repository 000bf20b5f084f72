// Host stand-in (not shipped with the mod): the entity/player target argument (a selector token or a player name).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Reads {@code @s}, {@code @p}, {@code @a}, {@code @e} or a player name. Selector options in
 * square brackets are not supported by this stand-in.
 */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    /** One entity. */
    public static EntityArgument m_91449_() {
        return new EntityArgument(true, false);
    }

    public static Entity m_91452_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findEntities(context.getSource()).get(0);
    }

    /** One player. */
    public static EntityArgument m_91466_() {
        return new EntityArgument(true, true);
    }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findPlayers(context.getSource()).get(0);
    }

    /** One or more players. */
    public static EntityArgument m_91470_() {
        return new EntityArgument(false, true);
    }

    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.peek() : ' ';
            // Only s, p, a and e are accepted, so @r is rejected here, unlike Minecraft, which
            // also takes @r for a random player.
            if ("spae".indexOf(kind) < 0) {
                reader.setCursor(start);
                throw reader.error("Unknown selector type, expected @s, @p, @a or @e");
            }
            reader.skip();
            if (reader.canRead() && reader.peek() == '[') {
                throw reader.error("Selector options [...] are not supported");
            }
            if (single && (kind == 'a' || kind == 'e')) {
                reader.setCursor(start);
                throw reader.error("Only one entity is allowed here, but @" + kind + " may select several");
            }
            if (playersOnly && kind == 'e') {
                reader.setCursor(start);
                throw reader.error("Only players are allowed here, but @e selects any entity");
            }
            return new EntitySelector(kind, null, playersOnly);
        }
        String name = reader.readUnquotedString();
        if (name.isEmpty()) {
            throw reader.error("Expected a player name or a selector (@s, @p, @a, @e)");
        }
        return new EntitySelector((char) 0, name, playersOnly);
    }
}
