// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

/** Keyboard and mouse keys; no native window, so a keyboard key reads as held while it is set down. */
public class InputConstants {
    /** UNKNOWN */
    public static final Key f_84822_ = Type.KEYSYM.m_84895_(-1);
    private static final java.util.Set<Integer> KEYS_DOWN = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private InputConstants() {}
    /** isKeyDown: whether the keyboard key is down (set down through KeyMapping.m_90837_ and not yet released). */
    public static boolean m_84830_(long window, int key) { return KEYS_DOWN.contains(key); }
    /** Stand-in hook for KeyMapping.m_90837_ (the keyboard's press or release): the keyboard state m_84830_ answers from. */
    public static void setKeyDown(Key key, boolean down) {
        if (key.m_84868_() != Type.KEYSYM) return;
        if (down) KEYS_DOWN.add(key.m_84873_());
        else KEYS_DOWN.remove(key.m_84873_());
    }
    /** getKey(keyCode, scanCode): the key code when known, else the scan code. */
    public static Key m_84827_(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.m_84895_(scanCode) : Type.KEYSYM.m_84895_(keyCode);
    }
    public enum Type {
        KEYSYM, SCANCODE, MOUSE;
        private final Map<Integer, Key> map = new HashMap<>();
        /** getOrCreate: one Key per type and value. */
        public Key m_84895_(int value) {
            synchronized (map) {
                return map.computeIfAbsent(value, v -> new Key(this, v));
            }
        }
    }
    public static final class Key {
        private final Type type;
        private final int value;
        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }
        /** getValue */
        public int m_84873_() { return value; }
        /** getType */
        public Type m_84868_() { return type; }
        /** getDisplayName */
        public Component m_84875_() { return Component.m_237113_(type + ":" + value); }
        @Override
        public String toString() { return type + ":" + value; }
    }
}
