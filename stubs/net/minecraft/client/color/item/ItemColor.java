// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.minecraft.client.color.item;

@FunctionalInterface
public interface ItemColor {
    /** getColor */
    int m_92671_(net.minecraft.world.item.ItemStack stack, int tintIndex);
}
