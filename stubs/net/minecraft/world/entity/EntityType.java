// Host stand-in (not shipped with the mod): Minecraft's entity type, holding what its builder was given and creating entities through its factory.
package net.minecraft.world.entity;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /** ARMOR_STAND. */
    public static final EntityType<ArmorStand> f_20529_ = Builder.<ArmorStand>m_20704_(
            (type, level) -> new ArmorStand(type, level), MobCategory.MISC)
            .m_20699_(0.5F, 1.975F).m_20702_(10).m_20712_("minecraft:armor_stand");
    /** PLAYER: players are never made by their type, so its factory makes nothing. */
    public static final EntityType<Player> f_20532_ = Builder.<Player>m_20704_((type, level) -> null, MobCategory.MISC)
            .m_20699_(0.6F, 1.8F).m_20702_(32).m_20717_(2).m_20712_("minecraft:player");

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final int clientTrackingRange;
    private final int updateInterval;
    /** The id given to the builder's build call, e.g. "severed_limb" or "minecraft:player". */
    private final String id;

    EntityType(EntityFactory<T> factory, MobCategory category, float width, float height,
            int clientTrackingRange, int updateInterval, String id) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.id = id;
    }

    /** create(Level): a new entity from the factory, or null if the factory makes none. */
    public T m_20615_(Level level) {
        return factory.create(this, level);
    }

    /** spawn(ServerLevel, BlockPos, MobSpawnType): creates, places at the block's centre and adds to the level. */
    public T m_262496_(ServerLevel level, BlockPos pos, MobSpawnType spawnType) {
        return m_262451_(level, null, null, pos, spawnType, true, false);
    }

    /**
     * spawn(ServerLevel, CompoundTag, Consumer, BlockPos, MobSpawnType, boolean, boolean): as above, handing the
     * entity to the consumer before it is added. The tag and the two y-offset flags change nothing here.
     */
    public T m_262451_(ServerLevel level, CompoundTag tag, Consumer<T> beforeAdd, BlockPos pos,
            MobSpawnType spawnType, boolean offsetY, boolean offsetYMore) {
        T entity = m_20615_(level);
        if (entity == null) {
            return null;
        }
        entity.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        if (beforeAdd != null) {
            beforeAdd.accept(entity);
        }
        level.m_7967_(entity);
        return entity;
    }

    /** is(TagKey): the stand-in holds no tag contents, so no type is in any tag. */
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        return false;
    }

    /** getDimensions: the size given to the builder. */
    public EntityDimensions m_20680_() {
        return EntityDimensions.m_20395_(width, height);
    }

    /** getDescriptionId, e.g. "entity.minecraft.player". */
    public String m_20675_() {
        return "entity." + id.replace(':', '.');
    }

    /** toShortString: the id without its namespace. */
    public String m_147048_() {
        return id.substring(id.indexOf(':') + 1);
    }

    @Override
    public String toString() {
        return m_20675_();
    }

    /** Makes an entity of the given type in the given level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of(EntityFactory, MobCategory). */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** sized(width, height). */
        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** clientTrackingRange(chunks). */
        public Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        /** updateInterval(ticks). */
        public Builder<T> m_20717_(int interval) {
            this.updateInterval = interval;
            return this;
        }

        /** build(id). */
        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, category, width, height, clientTrackingRange, updateInterval, id);
        }
    }
}
