// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Keeps block states and block entities by position (air where none was set), the entities added, the rules and the time. */
public class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_end"));

    public final RandomSource f_46441_ = RandomSource.m_216327_();
    public boolean f_46443_;

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blockStates = new ConcurrentHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    protected final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final GameRules gameRules = new GameRules();
    private final RegistryAccess ownRegistryAccess = new RegistryAccess();
    private long gameTime;

    public Level() { this(f_46428_, false); }

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    public ResourceKey<Level> m_46472_() { return dimension; }
    @Override public boolean m_5776_() { return f_46443_; }
    @Override public MinecraftServer m_7654_() { return null; }
    @Override public RegistryAccess m_9598_() { MinecraftServer server = m_7654_(); return server != null ? server.m_206579_() : ownRegistryAccess; }
    /**
     * A new DamageSources is made on each call here, while the game keeps one per level.
     */
    public DamageSources m_269111_() { return new DamageSources(m_9598_()); }
    @Override public GameRules m_46469_() { return gameRules; }
    @Override public long m_46467_() { return gameTime; }
    public void m_7951_(long a0) { gameTime = a0; }
    @Override public RandomSource m_213780_() { return f_46441_; }

    // ----- blocks
    @Override public BlockState m_8055_(BlockPos a0) {
        // Any position left unset reads as plain air, with no build height check, where the game
        // gives void air outside the build height.
        BlockState state = blockStates.get(a0.m_7949_());
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }
    @Override public BlockEntity m_7702_(BlockPos a0) { return blockEntities.get(a0.m_7949_()); }
    public void m_151523_(BlockEntity a0) { a0.m_142339_(this); blockEntities.put(a0.m_58899_().m_7949_(), a0); }
    public void m_46747_(BlockPos a0) { blockEntities.remove(a0.m_7949_()); }
    @Override public boolean m_7731_(BlockPos a0, BlockState a1, int a2) {
        // The flags are ignored and the call always returns true, where the game returns false
        // outside the build height or for an unchanged state and sends neighbour and client
        // updates by flag.
        BlockPos pos = a0.m_7949_();
        BlockState old = m_8055_(pos);
        if (a1 == null || a1.m_60795_()) blockStates.remove(pos);
        else blockStates.put(pos, a1);
        // As the game does: a changed block drops its block entity, and an entity block gets a new one.
        if (a1 == null || old.m_60734_() != a1.m_60734_()) {
            blockEntities.remove(pos);
            if (a1 != null && a1.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock entityBlock) {
                BlockEntity be = entityBlock.m_142194_(pos, a1);
                if (be != null) m_151523_(be);
            }
        }
        return true;
    }
    /** Stand-in view: the block states set (non-air) and block entities placed, by position. */
    public Map<BlockPos, BlockState> storedBlockStates() { return java.util.Collections.unmodifiableMap(blockStates); }
    public Map<BlockPos, BlockEntity> storedBlockEntities() { return java.util.Collections.unmodifiableMap(blockEntities); }
    public boolean m_46597_(BlockPos a0, BlockState a1) { return m_7731_(a0, a1, 3); }
    public void m_7260_(BlockPos a0, BlockState a1, BlockState a2, int a3) {}
    public void m_6801_(int a0, BlockPos a1, int a2) {}
    public net.minecraft.world.level.chunk.LevelChunk m_46745_(BlockPos a0) { return m_6325_(a0.m_123341_() >> 4, a0.m_123343_() >> 4); }
    /**
     * A new chunk object is made on each call, not a loaded one as in the game.
     */
    public net.minecraft.world.level.chunk.LevelChunk m_6325_(int a0, int a1) { return new net.minecraft.world.level.chunk.LevelChunk(this, new ChunkPos(a0, a1)); }

    // ----- entities
    @Override public boolean m_7967_(Entity a0) {
        if (a0 == null || entities.contains(a0)) return false;
        a0.m_284535_(this);
        entities.add(a0);
        return true;
    }
    protected List<Entity> liveEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e.m_213877_()) entities.remove(e);
            else out.add(e);
        }
        return out;
    }
    public Entity m_6815_(int a0) {
        for (Entity e : liveEntities()) if (e.m_19879_() == a0) return e;
        return null;
    }
    @Override public List<Entity> m_6249_(Entity a0, AABB a1, Predicate<? super Entity> a2) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : liveEntities())
            if (e != a0 && e.m_20191_().m_82381_(a1) && (a2 == null || a2.test(e))) out.add(e);
        return out;
    }
    @Override public <T extends Entity> List<T> m_6443_(Class<T> a0, AABB a1, Predicate<? super T> a2) {
        List<T> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (!a0.isInstance(e) || !e.m_20191_().m_82381_(a1)) continue;
            T t = a0.cast(e);
            if (a2 == null || a2.test(t)) out.add(t);
        }
        return out;
    }
    @Override public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    // ----- effects with nothing to keep
    public void m_6263_(Player a0, double a1, double a2, double a3, SoundEvent a4, SoundSource a5, float a6, float a7) {}
    public void m_7785_(double a0, double a1, double a2, SoundEvent a3, SoundSource a4, float a5, float a6, boolean a7) {}
    /**
     * Only the Explosion object is made: nothing is damaged, pushed or broken, unlike the game.
     */
    public Explosion m_254849_(Entity a0, double a1, double a2, double a3, float a4, ExplosionInteraction a5) { return new Explosion(a1, a2, a3, a4); }

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }
}
