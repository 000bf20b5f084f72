// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.mcreator.jujutsucraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import software.bernie.geckolib.animatable.GeoEntity;

public class Rika2Entity extends TamableAnimal implements GeoEntity {
    private String animation = "empty";

    /** The GeckoLib animation to play next (the stand-in only keeps the name). */
    public void setAnimation(String animation) { this.animation = animation; }

    public Rika2Entity(EntityType<Rika2Entity> type, Level world) {
        super(type, world);
    }
}
