// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import software.bernie.geckolib.animatable.GeoEntity;

public class EntityDoorsEntity extends PathfinderMob implements GeoEntity {
    private String texture = "";

    /** The texture the door is drawn with. */
    public void setTexture(String texture) { this.texture = texture; }

    public EntityDoorsEntity(EntityType<EntityDoorsEntity> type, Level world) {
        super(type, world);
    }
}
