// Host stand-in (not shipped with the mod): a function that is never given null.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullFunction<T, R> {
    R apply(T t);
}
