// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package net.minecraft.world.inventory.tooltip;

/** Extra tooltip content of an item. */
public interface TooltipComponent {
}
