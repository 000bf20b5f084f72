// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class MeteorEntity extends PathfinderMob {
    public MeteorEntity(EntityType<MeteorEntity> type, Level world) {
        super(type, world);
    }
}
