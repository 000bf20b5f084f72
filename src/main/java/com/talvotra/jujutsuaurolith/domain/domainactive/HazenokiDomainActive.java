/*
 * Every 100 ticks of the caster's tick count, this fires a domain-wide burst through
 * RangeAttackProcedure. It first saves skill and COOLDOWN_TICKS, writes the burst parameters into
 * the caster's persistent data, and then calls the procedure at the caster's position. Afterwards
 * it restores the two saved keys and sprays three particle clouds. Inside a SureHitTargeting
 * damage window, it then gives each eligible target in the sure-hit box one randomly picked
 * 40-tick debuff. Targets pass the same filters as the other sure-hit effects: not the caster,
 * SureHitTargeting.damageVerdict true, and no SIMPLE_DOMAIN.
 */
package com.talvotra.jujutsuaurolith.domain.domainactive;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class HazenokiDomainActive {
    public static void execute(LevelAccessor world, Entity entity) {
        if (entity == null) return;
        if (world.m_5776_()) return;
        // This gate limits the whole burst, particles and debuffs included, to one tick in a
        // hundred.
        if (entity.f_19797_ % 100 != 0) return;

        if (world instanceof ServerLevel _serverLevel) {
            // Save original skill values
            double savedSkill = entity.getPersistentData().m_128459_("skill");
            double savedCooldown = entity.getPersistentData().m_128459_("COOLDOWN_TICKS");

            // The burst range is twice the map-wide DomainExpansionRadius, so a radius of 16 gives
            // a Range of 32.
            double domainRadius = JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius * 2.0;

            // Override values for the domain burst
            entity.getPersistentData().m_128347_("skill", 4510.0);
            entity.getPersistentData().m_128347_("COOLDOWN_TICKS", 40.0);
            entity.getPersistentData().m_128347_("Damage", 14);
            entity.getPersistentData().m_128347_("effect", 6.0);
            entity.getPersistentData().m_128347_("effectConfirm", 2.0);
            entity.getPersistentData().m_128347_("Range", domainRadius);
            entity.getPersistentData().m_128347_("knockback", 0.5);
            entity.getPersistentData().m_128379_("DomainAttack", true);
            entity.getPersistentData().m_128379_("attack", false);

            // The keys are written before this call. Afterwards only skill and COOLDOWN_TICKS get
            // their saved values back; Damage, effect, effectConfirm, Range, knockback,
            // DomainAttack and attack keep the burst values.
            RangeAttackProcedure.execute(world, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity);

            // Restore original skill values
            entity.getPersistentData().m_128347_("skill", savedSkill);
            entity.getPersistentData().m_128347_("COOLDOWN_TICKS", savedCooldown);

            // Particle effects
            double effectRadius = Math.min(domainRadius * 0.3, 6.0);
            // The first cloud has 20 particles spread over the full effect radius. The next two
            // have 10 each in a tighter spread of 0.3 times that radius, all with vertical spread
            // 1.0 and speed 0.5.
            _serverLevel.m_8767_(ParticleTypes.f_123813_, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 20, effectRadius, 1.0, effectRadius, 0.5);
            _serverLevel.m_8767_(ParticleTypes.f_123755_, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 10, effectRadius * 0.3, 1.0, effectRadius * 0.3, 0.5);
            _serverLevel.m_8767_(ParticleTypes.f_123796_, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 10, effectRadius * 0.3, 1.0, effectRadius * 0.3, 0.5);

            // Additional debuffs
            if (entity instanceof LivingEntity _le) {
                double sureHitRadius = SureHitTargeting.radius(world, _le);
                Vec3 center = SureHitTargeting.center(entity);
                // The finally block closes this window even if an effect call throws.
                SureHitTargeting.DamageWindow window = SureHitTargeting.openDamageWindow(entity);
                try {
                    for (Entity target : _serverLevel.m_45976_(LivingEntity.class, new AABB(center, center).m_82400_(sureHitRadius))) {
                        if (target == entity) continue;
                        if (!SureHitTargeting.damageVerdict(world, entity, target)) continue;
                        if (target instanceof LivingEntity _target
                                && _target.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) continue;
                        // One random roll picks the debuff
                        int roll = (int) (Math.random() * 3);
                        MobEffectInstance debuff = roll == 0 ? new MobEffectInstance(MobEffects.f_19610_, 40, 0, false, false)
                                : roll == 1 ? new MobEffectInstance(MobEffects.f_19597_, 40, 3, false, false)
                                : new MobEffectInstance(MobEffects.f_19613_, 40, 3, false, false);
                        if (target instanceof LivingEntity _target)
                            _target.m_7292_(debuff);
                    }
                } finally {
                    SureHitTargeting.closeDamageWindow(entity, window);
                }
            }
        }
    }
}
