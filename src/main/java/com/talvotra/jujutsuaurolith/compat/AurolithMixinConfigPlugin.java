/*
 * Registers JjcvMixinCanceller through onLoad and otherwise leaves mixin loading unchanged: every
 * mixin is applied, no extra mixins or refmap are supplied, and the target and apply hooks do
 * nothing.
 */
package com.talvotra.jujutsuaurolith.compat;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Mixin config plugin named by jujutsucraft_aurelionite.mixins.json. Its only job is to register
 * {@link JjcvMixinCanceller} when the config loads, before any mixin is applied.
 */
public final class AurolithMixinConfigPlugin implements IMixinConfigPlugin {

    @Override
    public void onLoad(String mixinPackage) {
        JjcvMixinCanceller.ensureRegistered();
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // No target or mixin is filtered out here, so every mixin the config lists is applied.
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Returning null adds no mixins beyond those named in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
