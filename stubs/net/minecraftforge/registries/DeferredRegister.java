// Host stand-in (not shipped with the mod): a mod's list of (name, supplier) entries for one registry, created at registration.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class DeferredRegister<T> {
    private record Entry<I>(RegistryObject<I> object, Supplier<? extends I> supplier) {
        void create(IForgeRegistry<? super I> registry) {
            I value = supplier.get();
            registry.register(object.id, value);
            object.bind(value);
        }
    }

    private final IForgeRegistry<T> registry;
    private final String modid;
    private final List<Entry<? extends T>> entries = new ArrayList<>();
    private boolean created;

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    /** Adds an entry modid:name; its supplier runs when the registry's RegisterEvent is posted. */
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        RegistryObject<I> object = new RegistryObject<>(new ResourceLocation(modid, name));
        entries.add(new Entry<>(object, supplier));
        return object;
    }

    /** Listens on bus (the mod bus) for the RegisterEvent of this register's registry. */
    public void register(IEventBus bus) {
        bus.register(new Object() {
            @SubscribeEvent
            public void onRegister(RegisterEvent event) {
                addEntries(event);
            }
        });
    }

    /** Creates every entry, in the order added, and puts it in the registry; a second event changes nothing. */
    private synchronized void addEntries(RegisterEvent event) {
        if (event.getForgeRegistry() != registry || created)
            return;
        created = true;
        for (Entry<? extends T> entry : entries)
            entry.create(registry);
    }
}
