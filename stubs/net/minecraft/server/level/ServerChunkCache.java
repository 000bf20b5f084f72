// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.server.level;

/** Every chunk counts as loaded; tickets are kept but change nothing. */
public class ServerChunkCache {
    private final ServerLevel level;
    private final java.util.Map<java.util.List<Object>, Integer> tickets = new java.util.HashMap<>();
    public ServerChunkCache(ServerLevel level) { this.level = level; }
    public boolean m_5563_(int a0, int a1) { return true; }
    public net.minecraft.world.level.chunk.LevelChunk m_7131_(int a0, int a1) { return level.m_6325_(a0, a1); }
    /** addRegionTicket */
    public <T> void m_8387_(TicketType<T> a0, net.minecraft.world.level.ChunkPos a1, int a2, T a3) { tickets.merge(java.util.List.of(a0, a1, a3), 1, Integer::sum); }
    /** removeRegionTicket */
    public <T> void m_8438_(TicketType<T> a0, net.minecraft.world.level.ChunkPos a1, int a2, T a3) { tickets.computeIfPresent(java.util.List.of(a0, a1, a3), (k, n) -> n > 1 ? n - 1 : null); }
    /** Stand-in view: how many tickets of the named type are held. */
    public int storedTickets(String type) {
        return tickets.entrySet().stream().filter(e -> e.getKey().get(0).toString().equals(type)).mapToInt(java.util.Map.Entry::getValue).sum();
    }
}
