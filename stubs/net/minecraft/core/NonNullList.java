// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.core;

/** A list that refuses nulls, of fixed size when made by m_122780_. */
public class NonNullList<E> extends java.util.AbstractList<E> {
    private final java.util.List<E> list;
    private final E defaultValue;
    protected NonNullList(java.util.List<E> list, E defaultValue) { this.list = list; this.defaultValue = defaultValue; }
    public static <E> NonNullList<E> m_122779_() { return new NonNullList<>(new java.util.ArrayList<>(), null); }
    public static <E> NonNullList<E> m_182647_(int a0) { return new NonNullList<>(new java.util.ArrayList<>(a0), null); }
    @SuppressWarnings("unchecked")
    public static <E> NonNullList<E> m_122780_(int a0, E a1) {
        java.util.Objects.requireNonNull(a1);
        Object[] values = new Object[a0];
        java.util.Arrays.fill(values, a1);
        return new NonNullList<>(java.util.Arrays.asList((E[]) values), a1);
    }
    @SafeVarargs
    public static <E> NonNullList<E> m_122783_(E a0, E... a1) { return new NonNullList<>(java.util.Arrays.asList(a1), a0); }
    @Override public E get(int a0) { return list.get(a0); }
    @Override public E set(int a0, E a1) { java.util.Objects.requireNonNull(a1); return list.set(a0, a1); }
    @Override public void add(int a0, E a1) { java.util.Objects.requireNonNull(a1); list.add(a0, a1); }
    @Override public E remove(int a0) { return list.remove(a0); }
    @Override public int size() { return list.size(); }
    @Override public void clear() {
        if (defaultValue == null) { super.clear(); return; }
        for (int i = 0; i < size(); i++) set(i, defaultValue);
    }
}
