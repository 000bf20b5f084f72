// Host stand-in (not shipped with the mod): Minecraft's entity model made of head and body part lists.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class AgeableListModel<T extends Entity> extends EntityModel<T> {
    protected AgeableListModel() {
    }
}
