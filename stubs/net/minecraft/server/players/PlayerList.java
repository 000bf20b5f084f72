// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.server.players;

import net.minecraft.server.level.ServerPlayer;

/** The players on the server, in joining order. */
public class PlayerList {
    private final net.minecraft.server.MinecraftServer server;
    private final java.util.List<ServerPlayer> players = new java.util.concurrent.CopyOnWriteArrayList<>();
    public PlayerList(net.minecraft.server.MinecraftServer server) { this.server = server; }
    public net.minecraft.server.MinecraftServer m_7873_() { return server; }
    public java.util.List<ServerPlayer> m_11314_() { return players; }
    public ServerPlayer m_11259_(java.util.UUID a0) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(a0)) return p;
        return null;
    }
    public ServerPlayer m_11255_(String a0) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(a0)) return p;
        return null;
    }
    public int m_11309_() { return players.size(); }
    /** placeNewPlayer, reduced to adding the player to the list and to its level. */
    public void m_11261_(Object a0, ServerPlayer a1) {
        players.add(a1);
        if (a1.m_284548_() != null) a1.m_284548_().m_8834_(a1);
    }
    public void m_11286_(ServerPlayer a0) {
        players.remove(a0);
        if (a0.m_284548_() != null) a0.m_284548_().m_143261_(a0);
    }
}
