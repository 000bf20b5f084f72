// Host stand-in (not shipped with the mod): listener priorities, delivered in declaration order.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
