// Host stand-in (not shipped with the mod): mod-bus event asking each DeferredRegister to fill one registry.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

public class RegisterEvent extends Event {
    private final IForgeRegistry<?> registry;

    public RegisterEvent(IForgeRegistry<?> registry) {
        this.registry = registry;
    }

    /** The registry being filled; a DeferredRegister for another one ignores the event. */
    public IForgeRegistry<?> getForgeRegistry() {
        return registry;
    }

    /** What the loader does once the mods are constructed: one event per ForgeRegistries registry, in order. */
    public static void postAll(IEventBus modBus) {
        for (IForgeRegistry<?> registry : ForgeRegistries.IN_ORDER)
            modBus.post(new RegisterEvent(registry));
    }
}
