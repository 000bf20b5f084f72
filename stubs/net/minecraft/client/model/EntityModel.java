// Host stand-in (not shipped with the mod): Minecraft's model of an entity type.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> extends Model {
    protected EntityModel() {
    }
}
