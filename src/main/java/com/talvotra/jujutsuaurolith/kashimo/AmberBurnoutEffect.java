/*
 * A harmful mob effect, colored 0xD48B32, that registers two -1.0 MULTIPLY_TOTAL attribute
 * modifiers under fixed IDs. It hands each m_6742_ call to AmberBurnoutEffectService.tick, and on
 * m_6386_ lets the superclass run before AmberBurnoutEffectService.onRemoved.
 */
package com.talvotra.jujutsuaurolith.kashimo;

import java.util.UUID;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class AmberBurnoutEffect extends MobEffect {
    /**
     * These are package-visible because AmberBurnoutEffectService.onRemoved removes modifiers by
     * these exact IDs.
     */
    static final UUID MOVEMENT_SPEED_MODIFIER_ID = UUID.fromString("2c9d8e7b-2d24-4f1e-bcef-94d4f306d1bb");
    static final UUID FLYING_SPEED_MODIFIER_ID = UUID.fromString("2f1aefb7-0f65-4cde-a2ea-7dd82432e2e0");

    public AmberBurnoutEffect() {
        super(MobEffectCategory.HARMFUL, 0xD48B32);
        // MULTIPLY_TOTAL with -1.0 multiplies the final value by 1 + (-1.0) = 0, so a base of 0.1
        // becomes 0.0.
        this.m_19472_(Attributes.f_22279_, MOVEMENT_SPEED_MODIFIER_ID.toString(), -1.0D, AttributeModifier.Operation.MULTIPLY_TOTAL);
        this.m_19472_(Attributes.f_22280_, FLYING_SPEED_MODIFIER_ID.toString(), -1.0D, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @Override
    public void m_6742_(LivingEntity livingEntity, int amplifier) {
        AmberBurnoutEffectService.tick(livingEntity);
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return true;
    }

    @Override
    public void m_6386_(LivingEntity livingEntity, AttributeMap attributeMap, int amplifier) {
        super.m_6386_(livingEntity, attributeMap, amplifier);
        AmberBurnoutEffectService.onRemoved(livingEntity);
    }
}
