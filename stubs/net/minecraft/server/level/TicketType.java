// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.server.level;

public class TicketType<T> {
    private final String name;
    private final java.util.Comparator<T> comparator;
    private final long timeout;
    private TicketType(String name, java.util.Comparator<T> comparator, long timeout) { this.name = name; this.comparator = comparator; this.timeout = timeout; }
    public static <T> TicketType<T> m_9462_(String a0, java.util.Comparator<T> a1) { return new TicketType<>(a0, a1, 0L); }
    public static <T> TicketType<T> m_9465_(String a0, java.util.Comparator<T> a1, int a2) { return new TicketType<>(a0, a1, a2); }
    @Override public String toString() { return name; }
}
