// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraftforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;

public abstract class RegisterColorHandlersEvent extends net.minecraftforge.eventbus.api.Event {
    protected RegisterColorHandlersEvent() {}
    /** Collects one colour handler per item. */
    public static class Item extends RegisterColorHandlersEvent {
        private final Map<ItemLike, ItemColor> colors = new LinkedHashMap<>();
        public Item() {}
        public void register(ItemColor itemColor, ItemLike... items) {
            for (ItemLike item : items) {
                colors.put(item, itemColor);
            }
        }
        /** Stand-in only: the handlers registered so far, by item (read-only view). */
        public Map<ItemLike, ItemColor> getItemColors() { return Collections.unmodifiableMap(colors); }
    }
}
