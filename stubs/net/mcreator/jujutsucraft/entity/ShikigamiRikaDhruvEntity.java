// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

public class ShikigamiRikaDhruvEntity extends TamableAnimal {
    public ShikigamiRikaDhruvEntity(EntityType<ShikigamiRikaDhruvEntity> type, Level world) {
        super(type, world);
    }
}
