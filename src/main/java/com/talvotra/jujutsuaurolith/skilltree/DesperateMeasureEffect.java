/*
 * A beneficial mob effect coloured 0xCC3333 that adds no behaviour beyond MobEffect's own.
 */
package com.talvotra.jujutsuaurolith.skilltree;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class DesperateMeasureEffect extends MobEffect {
    public DesperateMeasureEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xCC3333);
    }

}
