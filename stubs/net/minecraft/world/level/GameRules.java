// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

/** One level's rule values; a rule registered with m_46189_ starts at its type's default. */
public class GameRules {
    private static final Map<Key<?>, Type<?>> TYPES = new ConcurrentHashMap<>();

    public static final Key<BooleanValue> f_46132_ = m_46189_("mobGriefing", Category.MOBS, BooleanValue.m_46250_(true));
    public static final Key<BooleanValue> f_46136_ = m_46189_("doTileDrops", Category.DROPS, BooleanValue.m_46250_(true));

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    public GameRules() {}

    /**
     * A name registered twice keeps both keys here, while the game throws on a duplicate
     * registration.
     */
    public static <T extends Value<T>> Key<T> m_46189_(String a0, Category a1, Type<T> a2) {
        Key<T> key = new Key<>(a0, a1);
        TYPES.put(key, a2);
        return key;
    }

    /** Stand-in hook for the example host's /gamerule: the key registered under that name, or null. */
    public static Key<?> byName(String name) {
        for (Key<?> key : TYPES.keySet()) if (key.m_46328_().equals(name)) return key;
        return null;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends Value<T>> T m_46170_(Key<T> a0) {
        // Values are made on first read in this stub, so an unregistered key throws; the game
        // fills every rule when built and gives null for such a key.
        return (T) rules.computeIfAbsent(a0, k -> {
            Type<?> type = TYPES.get(k);
            if (type == null) throw new IllegalArgumentException("Tried to access invalid game rule " + k.m_46328_());
            return type.m_46352_();
        });
    }

    public boolean m_46207_(Key<BooleanValue> a0) { return m_46170_(a0).m_46223_(); }
    public int m_46215_(Key<IntegerValue> a0) { return m_46170_(a0).m_46288_(); }

    public enum Category { PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;
        public Key(String id, Category category) { this.id = id; this.category = category; }
        public String m_46328_() { return id; }
        public Category m_46332_() { return category; }
        @Override public String toString() { return id; }
    }

    public static class Type<T extends Value<T>> {
        private final Supplier<T> constructor;
        Type(Supplier<T> constructor) { this.constructor = constructor; }
        public T m_46352_() { return constructor.get(); }
    }

    public abstract static class Value<T extends Value<T>> {
        public abstract String m_5831_();
        @Override public String toString() { return m_5831_(); }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;
        public BooleanValue(boolean value) { this.value = value; }
        public static Type<BooleanValue> m_46250_(boolean a0) { return new Type<>(() -> new BooleanValue(a0)); }
        public boolean m_46223_() { return value; }
        /**
         * The server argument is ignored, so setting fires no change callback, unlike the game.
         */
        public void m_46246_(boolean a0, MinecraftServer a1) { value = a0; }
        @Override public String m_5831_() { return Boolean.toString(value); }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;
        public IntegerValue(int value) { this.value = value; }
        public static Type<IntegerValue> m_46312_(int a0) { return new Type<>(() -> new IntegerValue(a0)); }
        public int m_46288_() { return value; }
        /**
         * Likewise ignores the server.
         */
        public void m_151489_(int a0, MinecraftServer a1) { value = a0; }
        @Override public String m_5831_() { return Integer.toString(value); }
    }
}
