// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package com.mojang.logging;

public class LogUtils {
    public LogUtils() {}
    public static org.slf4j.Logger getLogger() { return null; }
}
