// Host stand-in (not shipped with the mod): the event bus interface the mod and host stand-ins call.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods; any other object its instance ones. */
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    /** Delivers to every matching listener; returns whether the event ended canceled. */
    boolean post(Event event);
}
