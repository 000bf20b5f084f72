/*
 * Stops a fixed list of jujutsucraftv mixin classes from applying by registering a MixinSquared
 * canceller that matches each mixin's fully qualified name against the set. Registration goes
 * through double-checked locking on a volatile flag, so repeated or concurrent calls register at
 * most one instance.
 */
package com.talvotra.jujutsuaurolith.compat;

import com.bawnorton.mixinsquared.api.MixinCanceller;
import com.bawnorton.mixinsquared.canceller.MixinCancellerRegistrar;

import java.util.List;
import java.util.Set;

/**
 * Cancels the listed jujutsucraftv mixins. Registration happens once, on first
 * call to {@link #ensureRegistered()}.
 */
public final class JjcvMixinCanceller implements MixinCanceller {
    static final Set<String> CANCELLED = Set.of(
            "net.mcreator.jujutsucraftv.mixins.DomainActiveProcedureMixin",
            "net.mcreator.jujutsucraftv.mixins.GetDomainBlockProcedureMixin",
            "net.mcreator.jujutsucraftv.mixins.KeyChangeTechniqueOnKeyPressedProcedureMixin",
            "net.mcreator.jujutsucraftv.mixins.ReturnEnergyColorProcedureMixin",
            "net.mcreator.jujutsucraftv.mixins.CursedTechniqueEffectTickMixin",
            "net.mcreator.jujutsucraftv.mixins.SelectedProcedureMixin",
            "net.mcreator.jujutsucraftv.mixins.WhenRespawnProcedureMixin");

    private static volatile boolean registered;

    public static void ensureRegistered() {
        if (registered) return;
        synchronized (JjcvMixinCanceller.class) {
            if (registered) return;
            MixinCancellerRegistrar.register(new JjcvMixinCanceller());
            // The flag is set only after register returns, so a registration that throws leaves it
            // false and a later call tries again.
            registered = true;
        }
    }

    @Override
    public boolean shouldCancel(List<String> targetClassNames, String mixinClassName) {
        // Target class names play no part; only an exact match on the mixin's own name cancels it.
        return CANCELLED.contains(mixinClassName);
    }
}
