/*
 * A neutral mob effect bound to one move index, whose shown name comes from the client cycler
 * state for that index.
 */
package com.talvotra.jujutsuaurolith.cooldown;

import com.talvotra.jujutsuaurolith.client.CyclerClientState;

import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class IndexedMoveTechniqueCooldownEffect extends MobEffect {
    private final int index;

    public IndexedMoveTechniqueCooldownEffect(int index) {
        super(MobEffectCategory.NEUTRAL, 0x4A90D9);
        this.index = index;
    }

    @Override
    public Component m_19482_() {
        String displayedName = CyclerClientState.getDisplayedCooldownName(index);
        // A null or blank name falls back to the superclass's result instead.
        return displayedName != null && !displayedName.isBlank() ? Component.m_237113_(displayedName) : super.m_19482_();
    }
}
