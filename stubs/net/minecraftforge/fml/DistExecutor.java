// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

/** Runs side-only code; the stand-in process is the client with its loopback server (Dist.CLIENT). */
public class DistExecutor {
    private static final Dist CURRENT = Dist.CLIENT;

    public DistExecutor() {}

    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (dist == CURRENT)
            toRun.get().run();
    }
}
