// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.network.chat.Component;

/** A named key binding: keeps its key, held state and pending clicks. */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;
    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.defaultKey = type.m_84895_(keyCode);
        this.key = defaultKey;
        synchronized (ALL) {
            ALL.add(this);
        }
    }
    /** click: each mapping bound to the key gets one pending click. */
    public static void m_90835_(InputConstants.Key key) {
        for (KeyMapping mapping : all()) {
            if (mapping.key == key) {
                mapping.clickCount++;
            }
        }
    }
    /** set: the key is pressed or released; each mapping bound to it is held or released. */
    public static void m_90837_(InputConstants.Key key, boolean down) {
        InputConstants.setKeyDown(key, down);
        for (KeyMapping mapping : all()) {
            if (mapping.key == key) {
                mapping.m_7249_(down);
            }
        }
    }
    /** resetMapping: rebuilds the key lookup (the stand-in looks keys up directly). */
    public static void m_90854_() {}
    private static List<KeyMapping> all() {
        synchronized (ALL) {
            return new ArrayList<>(ALL);
        }
    }
    /** getName */
    public String m_90860_() { return name; }
    /** getCategory */
    public String m_90858_() { return category; }
    /** getDefaultKey */
    public InputConstants.Key m_90861_() { return defaultKey; }
    public InputConstants.Key getKey() { return key; }
    /** setKey */
    public void m_90848_(InputConstants.Key key) { this.key = key; }
    /** isDown */
    public boolean m_90857_() { return isDown; }
    /** setDown */
    public void m_7249_(boolean down) { this.isDown = down; }
    /** consumeClick */
    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }
    /** getTranslatedKeyMessage */
    public Component m_90863_() { return key.m_84875_(); }
    /** isUnbound */
    public boolean m_90862_() { return key == InputConstants.f_84822_; }
    public boolean isActiveAndMatches(InputConstants.Key keyCode) {
        return keyCode != InputConstants.f_84822_ && keyCode == key;
    }
}
