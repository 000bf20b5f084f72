package com.talvotra.jujutsuaurolith.client.framework;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Centralised sound playback for the Aurolith UI. One custom sound event
 * is used for node unlocks; other UI feedback uses vanilla SoundEvents.
 *
 * Methods are static so callers don't need to instantiate anything;
 * each call goes through the client sound manager.
 */
public final class SoundHelper {

    /** Custom Aurolith sound event used for node-unlock feedback. */
    public static final SoundEvent NODE_UNLOCK = SoundEvent.m_262824_(
            new ResourceLocation("jujutsuaurolith", "skilltree_node_unlock"));

    /**
     * No instances; every method is static and takes the client to play through.
     */
    private SoundHelper() {}

    /** Soft click — fired by buttons across the UI. */
    public static void playClick(Minecraft mc) {
        // This factory takes a single float, unlike the three-argument factory used below.
        mc.m_91106_().m_120367_(
                SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0f));
    }

    /**
     * Unlock chime — plays the custom {@link #NODE_UNLOCK} sound at
     * pitch 1.0 and volume 1.0.
     */
    public static void playNodeUnlock(Minecraft mc) {
        mc.m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(NODE_UNLOCK, 1.0f, 1.0f));
    }

    /**
     * Vanilla unlock sound played at pitch 0.9 and volume 1.0.
     */
    public static void playVanillaOrbUnlock(Minecraft mc) {
        // Only the 0.9 differs from playNodeUnlock's values; it is the pitch, per the method
        // comment.
        mc.m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(SoundEvents.f_11871_, 0.9f, 1.0f));
    }
}
