// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package com.mojang.blaze3d.platform;

/** The game window: a fixed 854x480 size at gui scale 1, no native window. */
public class Window {
    public Window() {}
    /** getWindow: the native handle (none). */
    public long m_85439_() { return 0L; }
    /** getGuiScaledWidth */
    public int m_85445_() { return 854; }
    /** getGuiScaledHeight */
    public int m_85446_() { return 480; }
    /** getScreenWidth */
    public int m_85441_() { return 854; }
    /** getScreenHeight */
    public int m_85442_() { return 480; }
    /** getGuiScale */
    public double m_85449_() { return 1.0D; }
}
