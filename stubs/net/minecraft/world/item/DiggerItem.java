// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.item;

public class DiggerItem extends net.minecraft.world.item.TieredItem {
    public DiggerItem() {}
}
