// Host stand-in (not shipped with the mod): who runs a command, from where, with what permission, and where replies go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final CommandSource source;
    private final Vec3 position;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    /**
     * {@code source} receives every reply (see CommandSource). The text and display names are
     * accepted but not used by this stand-in. {@code entity} may be null (console-like source).
     */
    public CommandSourceStack(CommandSource source, Vec3 position, Vec2 rotation, ServerLevel level, int permissionLevel,
            String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, position, rotation, level, permissionLevel, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 position, Vec2 rotation, ServerLevel level, int permissionLevel,
            MinecraftServer server, Entity entity, boolean silent) {
        this.source = source;
        this.position = position;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    /** A copy whose replies are all dropped. */
    public CommandSourceStack m_81324_() {
        return new CommandSourceStack(source, position, rotation, level, permissionLevel, server, entity, true);
    }

    @Override
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** The position the command runs at. */
    public Vec3 m_81371_() {
        return position;
    }

    /** The rotation the command runs with (x = pitch, y = yaw, degrees). */
    public Vec2 m_81376_() {
        return rotation;
    }

    public ServerLevel m_81372_() {
        return level;
    }

    /** The entity running the command, or null. */
    public Entity m_81373_() {
        return entity;
    }

    /** The player running the command; fails when the source is not a player. */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    /** Sends a success reply; telling other operators ({@code broadcastToAdmins}) is not modelled. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) {
            source.m_213846_(message.get());
        }
    }

    /** Sends a failure reply. */
    public void m_81352_(Component message) {
        if (!silent) {
            source.m_213846_(message);
        }
    }

    /** Sends a plain reply. */
    public void m_243053_(Component message) {
        if (!silent) {
            source.m_213846_(message);
        }
    }
}
