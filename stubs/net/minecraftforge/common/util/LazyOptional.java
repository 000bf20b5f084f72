// Host stand-in (not shipped with the mod): a capability value, made on first use by its supplier, that can be invalidated.
package net.minecraftforge.common.util;

import java.util.Objects;
import java.util.Optional;

/** Empty when made empty, or once invalidated; cast() views share one state. */
public final class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final NonNullSupplier<T> supplier;
    private T value;
    private volatile boolean valid = true;

    private LazyOptional(NonNullSupplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(NonNullSupplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    /** This optional, typed as the caller knows it to be. */
    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    /** The value, made on first call; null when empty or invalidated. */
    private synchronized T value() {
        if (!valid || supplier == null)
            return null;
        if (value == null)
            value = Objects.requireNonNull(supplier.get(), "LazyOptional supplier returned null");
        return value;
    }

    public void ifPresent(NonNullConsumer<? super T> consumer) {
        T present = value();
        if (present != null)
            consumer.accept(present);
    }

    /** The mapper's result (empty when it returns null), applied now; empty when this is. */
    public <U> LazyOptional<U> map(NonNullFunction<? super T, ? extends U> mapper) {
        T present = value();
        if (present == null)
            return empty();
        U mapped = mapper.apply(present);
        return mapped == null ? empty() : of(() -> mapped);
    }

    public T orElse(T other) {
        T present = value();
        return present != null ? present : other;
    }

    public T orElseGet(NonNullSupplier<? extends T> other) {
        T present = value();
        return present != null ? present : other.get();
    }

    public <X extends Throwable> T orElseThrow(NonNullSupplier<? extends X> exceptionSupplier) throws X {
        T present = value();
        if (present == null)
            throw exceptionSupplier.get();
        return present;
    }

    public Optional<T> resolve() {
        return Optional.ofNullable(value());
    }

    /** Makes this optional (and every cast of it) empty for good, as when its owner is removed. */
    public void invalidate() {
        valid = false;
    }
}
