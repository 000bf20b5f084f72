// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.multiplayer;

/** The client's loaded chunks; the stand-in holds none. */
public class ClientChunkCache {
    public ClientChunkCache() {}
    /** getChunkNow: null when the chunk is not loaded. */
    public net.minecraft.world.level.chunk.LevelChunk m_7131_(int chunkX, int chunkZ) { return null; }
}
