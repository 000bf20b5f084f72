// Host stand-in (not shipped with the mod): generated from the project's call sites; members return defaults.
package com.mojang.logging;

public class LogUtils {
    public LogUtils() {}
    public static org.slf4j.Logger getLogger() { return null; }
}
