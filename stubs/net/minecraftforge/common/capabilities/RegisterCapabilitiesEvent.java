// Host stand-in (not shipped with the mod): event in which mods register the types of their capabilities.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.eventbus.api.Event;

public class RegisterCapabilitiesEvent extends Event {
    /** Marks the capability of type (the one CapabilityManager.get hands out for it) registered. */
    public <T> void register(Class<T> type) {
        CapabilityManager.get(type.getTypeName()).markRegistered();
    }
}
