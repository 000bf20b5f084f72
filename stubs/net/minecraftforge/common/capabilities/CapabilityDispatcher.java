// Host stand-in (not shipped with the mod): the capability providers attached to one object, asked in turn.
package net.minecraftforge.common.capabilities;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/**
 * For host stand-ins: an Entity can answer with
 * {@code return CapabilityDispatcher.of(this).getCapability(cap, side);}.
 * The first call for an object posts an AttachCapabilitiesEvent for it on the FORGE bus and keeps the
 * providers the listeners added (while the object lives). The stand-in bus does not tell
 * AttachCapabilitiesEvent&lt;Entity&gt; from other kinds, so call it for entities only.
 */
public final class CapabilityDispatcher implements ICapabilityProvider {
    private static final Map<Object, CapabilityDispatcher> ATTACHED = Collections.synchronizedMap(new WeakHashMap<>());

    private final List<ICapabilityProvider> providers;
    private final Map<ResourceLocation, ICapabilityProvider> byKey;

    public CapabilityDispatcher(Map<ResourceLocation, ICapabilityProvider> providers) {
        this.providers = List.copyOf(providers.values());
        this.byKey = Map.copyOf(providers);
    }

    /** The dispatcher of object, gathering its providers on first use. */
    public static CapabilityDispatcher of(Object object) {
        CapabilityDispatcher dispatcher = ATTACHED.get(object);
        if (dispatcher == null) {
            AttachCapabilitiesEvent<Object> event = new AttachCapabilitiesEvent<>(object);
            MinecraftForge.EVENT_BUS.post(event);
            dispatcher = new CapabilityDispatcher(event.getCapabilities());
            CapabilityDispatcher earlier = ATTACHED.putIfAbsent(object, dispatcher);
            if (earlier != null)
                dispatcher = earlier;
        }
        return dispatcher;
    }

    /** The first non-empty answer of the providers, in the order they were attached. */
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        for (ICapabilityProvider provider : providers) {
            LazyOptional<T> answer = provider.getCapability(cap, side);
            if (answer.resolve().isPresent())
                return answer;
        }
        return LazyOptional.empty();
    }

    /** The saved state of each provider that has one, under its key (an entity's "ForgeCaps"). */
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        byKey.forEach((key, provider) -> {
            if (provider instanceof INBTSerializable<?> saved && saved.serializeNBT() instanceof CompoundTag state)
                tag.m_128365_(key.toString(), state);
        });
        return tag;
    }

    /** Hands each provider that has saved state its tag back. */
    @SuppressWarnings("unchecked")
    public void deserializeNBT(CompoundTag tag) {
        byKey.forEach((key, provider) -> {
            if (provider instanceof INBTSerializable<?> saved && tag.m_128441_(key.toString()))
                ((INBTSerializable<CompoundTag>) saved).deserializeNBT(tag.m_128469_(key.toString()));
        });
    }
}
