// Host stand-in (not shipped with the mod): hands out the one Capability of each type.
package net.minecraftforge.common.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CapabilityManager {
    private static final Map<String, Capability<?>> BY_TYPE = new ConcurrentHashMap<>();

    private CapabilityManager() {
    }

    /** The capability of the token's type argument; every token of one type gets the same object. */
    public static <T> Capability<T> get(CapabilityToken<T> token) {
        return get(token.getType());
    }

    @SuppressWarnings("unchecked")
    static <T> Capability<T> get(String typeName) {
        return (Capability<T>) BY_TYPE.computeIfAbsent(typeName, Capability::new);
    }
}
