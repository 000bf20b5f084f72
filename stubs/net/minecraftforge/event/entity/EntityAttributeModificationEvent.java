// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.eventbus.api.Event;

/**
 * Posted (mod bus) so mods can give entity types more attributes. The stand-in's living entities
 * hold every attribute asked of them, so adding one changes nothing.
 */
public class EntityAttributeModificationEvent extends Event {
    public EntityAttributeModificationEvent() {}

    public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute) {}
}
