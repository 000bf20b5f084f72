// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The client's connection: keeps the tab list of online players. */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfoMap = new ConcurrentHashMap<>();
    public ClientPacketListener() {}
    /** getOnlinePlayers */
    public Collection<PlayerInfo> m_105142_() { return playerInfoMap.values(); }
    /** getPlayerInfo */
    public PlayerInfo m_104949_(UUID id) { return playerInfoMap.get(id); }
}
