// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** A level of a server: joins its server when made and keeps its players among its entities. */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private BlockPos sharedSpawnPos = BlockPos.f_121853_;

    public ServerLevel() { this(null, Level.f_46428_); }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        if (server != null) server.addLevel(this);
    }

    @Override public MinecraftServer m_7654_() { return server; }
    @Override public ServerLevel m_6018_() { return this; }
    public ServerChunkCache m_7726_() { return chunkSource; }
    public DimensionDataStorage m_8895_() { return dataStorage; }
    public BlockPos m_220360_() { return sharedSpawnPos; }
    public void m_8733_(BlockPos a0, float a1) { sharedSpawnPos = a0; }

    public Entity m_8791_(UUID a0) {
        for (Entity e : liveEntities()) if (e.m_20148_().equals(a0)) return e;
        return null;
    }
    public Iterable<Entity> m_8583_() { return liveEntities(); }
    public LevelEntityGetter<Entity> m_142646_() { return this::liveEntities; }
    @Override public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }
    /** addNewPlayer. */
    public void m_8834_(ServerPlayer a0) { m_7967_(a0); }
    /** removePlayerImmediately, reduced to leaving the level's entities. */
    public void m_143261_(ServerPlayer a0) { entities.remove(a0); }

    public <T extends ParticleOptions> int m_8767_(T a0, double a1, double a2, double a3, int a4, double a5, double a6, double a7, double a8) { return 0; }
}
