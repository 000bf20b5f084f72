// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world;

public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;
    public InteractionResultHolder(InteractionResult a0, T a1) { result = a0; object = a1; }
    public InteractionResult m_19089_() { return result; }
    public T m_19095_() { return object; }
    public static <T> InteractionResultHolder<T> m_19090_(T a0) { return new InteractionResultHolder<>(InteractionResult.SUCCESS, a0); }
    public static <T> InteractionResultHolder<T> m_19096_(T a0) { return new InteractionResultHolder<>(InteractionResult.CONSUME, a0); }
    public static <T> InteractionResultHolder<T> m_19098_(T a0) { return new InteractionResultHolder<>(InteractionResult.PASS, a0); }
    public static <T> InteractionResultHolder<T> m_19100_(T a0) { return new InteractionResultHolder<>(InteractionResult.FAIL, a0); }
}
