package com.talvotra.jujutsuaurolith.armor;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Armor and toughness are read from the entity's vanilla attributes;
 * the damage source is not consulted.
 */
public final class ArmorStatUtil {

    private ArmorStatUtil() {}

    /**
     * The source parameter is ignored, so every damage type gets the same armor value for a given
     * target.
     */
    public static float getArmorValueForDamage(LivingEntity target, DamageSource source) {
        return target.m_21230_();
    }

    /**
     * Toughness is narrowed from double to float.
     */
    public static float getArmorToughnessForDamage(LivingEntity target, DamageSource source) {
        return (float) target.m_21133_(Attributes.f_22285_);
    }
}
