/*
 * Wraps an existing damage source in a distinct subclass with the same damage type holder, direct
 * entity, causing entity and source position, so the hit is unchanged but code that checks the
 * class can tell it apart. The redirect helper builds one when a source entity carries the ignore
 * flag.
 */
package com.talvotra.jujutsuaurolith.armor;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class KronosTechniqueDamageSource extends DamageSource {
    public KronosTechniqueDamageSource(DamageSource damageSource) {
        this(
                damageSource.m_269150_(),
                damageSource.m_7640_(),
                damageSource.m_7639_(),
                damageSource.m_7270_()
        );
    }

    public KronosTechniqueDamageSource(Holder<DamageType> damageType, @Nullable Entity directEntity, @Nullable Entity causingEntity, @Nullable Vec3 sourcePosition) {
        super(damageType, directEntity, causingEntity, sourcePosition);
    }
}
