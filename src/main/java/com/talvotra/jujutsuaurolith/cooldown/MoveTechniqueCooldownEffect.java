/*
 * Neutral mob effect whose shown name follows the cooldown name currently held in the client
 * cycler state, re-read on every lookup.
 */
package com.talvotra.jujutsuaurolith.cooldown;

import com.talvotra.jujutsuaurolith.client.CyclerClientState;

import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Cooldown effect whose display name is taken from
 * {@link com.talvotra.jujutsuaurolith.client.CyclerClientState} when one is set.
 */
public final class MoveTechniqueCooldownEffect extends MobEffect {

    public MoveTechniqueCooldownEffect() {
        // The second argument is the effect's colour as packed RGB.
        super(MobEffectCategory.NEUTRAL, 0x4A90D9);
    }

    @Override
    public Component m_19482_() {
        String n = CyclerClientState.getDisplayedCooldownName();
        if (n != null && !n.isBlank()) {
            return Component.m_237113_(n);
        }
        // Null, empty or whitespace-only names fall back to the effect's registered name.
        return super.m_19482_();
    }
}
