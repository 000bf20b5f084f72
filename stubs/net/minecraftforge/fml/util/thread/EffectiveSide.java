// Host stand-in (not shipped with the mod): the logical side of the calling thread.
package net.minecraftforge.fml.util.thread;

import net.minecraftforge.fml.LogicalSide;

public final class EffectiveSide {
    private EffectiveSide() {}

    /** The stand-in runs client and server on one thread, which it counts as the server. */
    public static LogicalSide get() { return LogicalSide.SERVER; }
}
