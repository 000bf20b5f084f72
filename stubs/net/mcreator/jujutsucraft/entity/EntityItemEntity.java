// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class EntityItemEntity extends PathfinderMob {
    public static final EntityDataAccessor<Boolean> DATA_domain_decoration = new EntityDataAccessor<>(101);

    public EntityItemEntity(EntityType<EntityItemEntity> type, Level world) {
        super(type, world);
        this.m_20088_().m_135372_(DATA_domain_decoration, false);
    }
}
