// Host stand-in (not shipped with the mod): one capability (a kind of data an object can expose), one per type.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.common.util.LazyOptional;

public final class Capability<T> {
    private final String name;
    private volatile boolean registered;

    Capability(String name) {
        this.name = name;
    }

    void markRegistered() {
        registered = true;
    }

    /** Whether a RegisterCapabilitiesEvent listener registered this capability's type. */
    public boolean isRegistered() {
        return registered;
    }

    /** inst, typed as asked, when toCheck is this capability; otherwise empty. */
    public <R> LazyOptional<R> orEmpty(Capability<R> toCheck, LazyOptional<T> inst) {
        return this == toCheck ? inst.cast() : LazyOptional.empty();
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
