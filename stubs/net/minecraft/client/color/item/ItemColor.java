// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client.color.item;

@FunctionalInterface
public interface ItemColor {
    /** getColor */
    int m_92671_(net.minecraft.world.item.ItemStack stack, int tintIndex);
}
