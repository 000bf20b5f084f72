/*
 * Once every 20 ticks of the caster's own tick count, computes a strength score from the caster's
 * attack-damage attribute, a vanilla effect's amplifier and the TECHNIQUE_DAMAGE attribute. It
 * turns that score into a base damage and hurts every living entity in the sure-hit box that
 * passes SureHitTargeting.damageVerdict and lacks SIMPLE_DOMAIN. The hurt calls happen inside a
 * SureHitTargeting damage window that is opened before the loop and closed afterwards.
 */
package com.talvotra.jujutsuaurolith.domain.domainactive;

import com.talvotra.jujutsuaurolith.init.AurolithAttributes;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class DhruvDomainActive {
    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null) return;
        if (world.m_5776_()) return;
        // The modulo gate makes this fire on one tick in twenty, so damage lands about once per
        // second however often it is called.
        if (entity.f_19797_ % 20 != 0) return;

        if (world instanceof Level _level && world instanceof ServerLevel _serverLevel && entity instanceof LivingEntity _le) {
            // Calculate strength level, then derive damage
            double maxEffect = 0;

            // passive levels (from attack damage attribute)
            AttributeInstance atkAttr = _le.m_21051_(Attributes.f_22281_);
            if (atkAttr != null) {
                // The attack attribute counts whatever its value, so a negative value lowers the
                // score.
                maxEffect += atkAttr.m_22135_() * 0.333;
            }

            // bonus from active effect level
            if (_le.m_21023_(MobEffects.f_19600_)) {
                // Amplifier 0 adds 1, amplifier 1 adds 2, so the bonus equals the effect level.
                maxEffect += 1 + _le.m_21124_(MobEffects.f_19600_).m_19564_();
            }
            // technique potential from technique damage attribute
            AttributeInstance techAttr = _le.m_21051_(AurolithAttributes.TECHNIQUE_DAMAGE.get());
            // The technique attribute counts only when it is positive.
            if (techAttr != null && techAttr.m_22135_() > 0) {
                maxEffect += techAttr.m_22135_() * 0.333;
            }

            // derive attack damage from strength level
            float attackDamage = (float) (12.0 * (1 + maxEffect * 0.333));

            // Worked example: with an attack attribute of 9 and nothing else, maxEffect is 2.997,
            // and attackDamage is 12 × (1 + 0.998) ≈ 23.98. The damage source uses the
            // jujutsucraft damage_curse type with the caster as its attacker.
            DamageSource damageSource = new DamageSource(_level.m_9598_()
                    .m_175515_(Registries.f_268580_)
                    .m_246971_(ResourceKey.m_135785_(Registries.f_268580_, ResourceLocation.parse("jujutsucraft:damage_curse"))), entity);
            Vec3 center = SureHitTargeting.center(_le);
            double sureHitRadius = SureHitTargeting.radius(world, _le);
            SureHitTargeting.DamageWindow window =
                    SureHitTargeting.openDamageWindow(entity);
            // The finally block closes the window even if a hurt call throws, so the window never
            // stays open past this method.
            try {
                for (Entity target : _level.m_45976_(LivingEntity.class, new AABB(center, center).m_82400_(sureHitRadius))) {
                    if (target == entity) continue;
                    if (!SureHitTargeting.damageVerdict(world, entity, target)) continue;
                    if (target instanceof LivingEntity _target
                            && _target.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) continue;
                    float finalDamage = attackDamage;
                    // Entities whose type carries the forge:ranged_ammo tag take 2.5 times as
                    // much, so 23.98 becomes about 59.95.
                    if (target.m_6095_().m_204039_(TagKey.m_203882_(Registries.f_256939_, ResourceLocation.parse("forge:ranged_ammo"))))
                        finalDamage *= 2.5F;
                    target.m_6469_(damageSource, finalDamage);
                }
            } finally {
                SureHitTargeting.closeDamageWindow(entity, window);
            }
        }
    }
}
