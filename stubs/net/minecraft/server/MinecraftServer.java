// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

/** Holds its levels (each ServerLevel made for it joins it), players, advancements, commands and registries. */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final net.minecraft.commands.Commands commands = new net.minecraft.commands.Commands();
    private final net.minecraft.core.RegistryAccess registryAccess = new net.minecraft.core.RegistryAccess();
    private final Path worldDirectory;

    public MinecraftServer() { this(Path.of("world")); }
    public MinecraftServer(Path worldDirectory) { this.worldDirectory = worldDirectory; }

    /** Called by ServerLevel's constructor. */
    public void addLevel(ServerLevel level) { levels.put(level.m_46472_(), level); }

    public PlayerList m_6846_() { return playerList; }
    public ServerLevel m_129880_(ResourceKey<Level> a0) { return levels.get(a0); }
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    public Iterable<ServerLevel> m_129785_() { return java.util.List.copyOf(levels.values()); }
    public Path m_129843_(net.minecraft.world.level.storage.LevelResource a0) { return worldDirectory.resolve(a0.m_78187_()).normalize(); }
    public ServerAdvancementManager m_129889_() { return advancements; }
    public net.minecraft.commands.Commands m_129892_() { return commands; }
    public net.minecraft.core.RegistryAccess m_206579_() { return registryAccess; }
    private final Map<java.util.UUID, Integer> operators = new java.util.HashMap<>();
    /** Stand-in hook: makes a profile an operator at the given level (the real server reads ops.json). */
    public void op(com.mojang.authlib.GameProfile profile, int level) { operators.put(profile.getId(), level); }
    public int m_129944_(com.mojang.authlib.GameProfile a0) { return operators.getOrDefault(a0.getId(), 0); }
    public boolean m_6982_() { return true; }
}
