// Host stand-in (not shipped with the mod): declares what the project calls; keeps the state the project reads back, other members return defaults.
package com.bawnorton.mixinsquared.canceller;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.bawnorton.mixinsquared.api.MixinCanceller;

/** Holds the registered cancellers, asked before each mixin is applied. */
public final class MixinCancellerRegistrar {
    private static final List<MixinCanceller> CANCELLERS = new CopyOnWriteArrayList<>();

    private MixinCancellerRegistrar() {}

    public static void register(MixinCanceller canceller) {
        CANCELLERS.add(canceller);
    }

    /** Whether a registered canceller cancels the mixin for those targets. */
    public static boolean shouldCancel(List<String> targetClassNames, String mixinClassName) {
        for (MixinCanceller canceller : CANCELLERS)
            if (canceller.shouldCancel(targetClassNames, mixinClassName))
                return true;
        return false;
    }
}
