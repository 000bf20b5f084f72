// Host stand-in (not shipped with the mod): a handle to an object a DeferredRegister creates at registration.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    final ResourceLocation id;
    private volatile T value;

    RegistryObject(ResourceLocation id) {
        this.id = id;
    }

    void bind(T value) {
        this.value = value;
    }

    /** The registered object; before its RegisterEvent was posted there is none, and this throws. */
    @Override
    public T get() {
        T result = value;
        if (result == null)
            throw new NullPointerException("Registry Object not present: " + id);
        return result;
    }

    @Override
    public String toString() {
        return "RegistryObject{" + id + "}";
    }
}
