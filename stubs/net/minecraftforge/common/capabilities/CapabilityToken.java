// Host stand-in (not shipped with the mod): names a capability's type, written as `new CapabilityToken<Type>() {}`.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class CapabilityToken<T> {
    /** The type argument the anonymous subclass was declared with (recorded in its class file). */
    final String getType() {
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType parameterized))
            throw new IllegalStateException("A CapabilityToken must be an anonymous subclass with its type argument: " + getClass());
        return parameterized.getActualTypeArguments()[0].getTypeName();
    }
}
