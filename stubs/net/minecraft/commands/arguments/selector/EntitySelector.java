// Host stand-in (not shipped with the mod): a parsed target selector (@s, @p, @a, @e or a player name), resolved when the command runs.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    private final char kind;
    private final String playerName;
    private final boolean playersOnly;

    /** {@code kind} is one of s, p, a, e; or 0 with a {@code playerName}. */
    public EntitySelector(char kind, String playerName, boolean playersOnly) {
        this.kind = kind;
        this.playerName = playerName;
        this.playersOnly = playersOnly;
    }

    /**
     * The selected entities, never empty. @s is the source entity, @p the player nearest to the
     * source position (in the source's level when it has one), @a every player, @e every entity
     * of every level, and a name the online player of that name (ignoring case).
     */
    public List<Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        List<Entity> found = new ArrayList<>();
        MinecraftServer server = source.m_81377_();
        switch (kind) {
            case 's' -> {
                Entity self = source.m_81373_();
                if (self != null && (!playersOnly || self instanceof ServerPlayer)) {
                    found.add(self);
                }
            }
            case 'p' -> {
                ServerPlayer nearest = null;
                double best = Double.MAX_VALUE;
                Vec3 origin = source.m_81371_();
                for (ServerPlayer player : players(server)) {
                    if (source.m_81372_() != null && (Object) player.m_9236_() != source.m_81372_()) {
                        continue;
                    }
                    double distance = origin == null ? 0.0D : player.m_20182_().m_82557_(origin);
                    if (nearest == null || distance < best) {
                        nearest = player;
                        best = distance;
                    }
                }
                if (nearest != null) {
                    found.add(nearest);
                }
            }
            case 'a' -> {
                for (ServerPlayer player : players(server)) {
                    found.add(player);
                }
            }
            case 'e' -> {
                if (server != null) {
                    for (ServerLevel level : server.m_129785_()) {
                        for (Entity entity : level.m_8583_()) {
                            found.add(entity);
                        }
                    }
                }
            }
            default -> {
                for (ServerPlayer player : players(server)) {
                    if (player.m_7755_().getString().equalsIgnoreCase(playerName)) {
                        found.add(player);
                        break;
                    }
                }
            }
        }
        if (found.isEmpty()) {
            throw new CommandSyntaxException(playersOnly ? "No player was found" : "No entity was found");
        }
        return found;
    }

    /** The selected players, never empty. */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : findEntities(source)) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        if (players.isEmpty()) {
            throw new CommandSyntaxException("No player was found");
        }
        return players;
    }

    private static List<ServerPlayer> players(MinecraftServer server) {
        List<ServerPlayer> players = new ArrayList<>();
        if (server != null) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                players.add(player);
            }
        }
        return players;
    }
}
