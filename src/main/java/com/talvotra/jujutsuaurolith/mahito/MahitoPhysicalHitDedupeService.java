/*
 * Suppresses a repeated physical combat hit on a living victim when the attacker uses Mahito's
 * technique. The attacker is taken as the controlling entity of the source (or direct) entity. A
 * signature string of that attacker and its current state is compared with the last one stored in
 * the victim's persistent data. A match means the same hit arrived again and should be dropped.
 * Any other signature replaces the stored one, so each victim remembers only one signature.
 */
package com.talvotra.jujutsuaurolith.mahito;

import com.talvotra.jujutsuaurolith.armor.TechniqueDamageSourceUtil;

import net.mcreator.jujutsucraft.procedures.LogicSwordProcedure;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

public final class MahitoPhysicalHitDedupeService {

    /**
     * Persistent-data key on the victim that holds the most recent signature.
     */
    private static final String LAST_MAHITO_HIT_SIGNATURE_KEY = "jujutsucraft_aurelionite:last_mahito_physical_hit_signature";

    private MahitoPhysicalHitDedupeService() {
    }

    /**
     * Returns true only for a repeat; every earlier exit returns false, so the hit is not
     * suppressed.
     */
    public static boolean shouldSuppressDuplicateCombatHit(Entity victim, DamageSource damageSource, Entity directEntity,
            Entity sourceEntity, LevelAccessor world) {
        if (!(victim instanceof LivingEntity livingVictim)) {
            return false;
        }
        if (damageSource == null
                || !TechniqueDamageSourceUtil.isJjcCombatOrigin(damageSource)
                || !TechniqueDamageSourceUtil.isPhysicalAttackOrigin(directEntity, sourceEntity, world)) {
            return false;
        }

        // The source entity is preferred over the direct entity.
        Entity controllingEntity = TechniqueDamageSourceUtil.resolveControllingEntity(
                sourceEntity != null ? sourceEntity : directEntity,
                world);
        if (controllingEntity == null || !IdleTransfigurationBandaidService.isMahitoTechniqueUser(controllingEntity)) {
            return false;
        }

        // Leave hits alone while LogicSwordProcedure applies to the attacker.
        if (LogicSwordProcedure.execute(controllingEntity)) {
            return false;
        }

        // A hit is a duplicate when attacker, tick and technique state all match the last recorded hit.
        long gameTime = livingVictim.m_9236_().m_46467_();
        long skill = Math.round(controllingEntity.getPersistentData().m_128459_("skill"));
        long cnt1 = Math.round(controllingEntity.getPersistentData().m_128459_("cnt1"));
        long cnt2 = Math.round(controllingEntity.getPersistentData().m_128459_("cnt2"));

        // For example, two hits in the same tick with equal skill, cnt1 and cnt2 values give
        // identical strings, so the second is suppressed; a hit one tick later differs and
        // overwrites the stored value.
        String signature = controllingEntity.m_20149_() + "|" + gameTime + "|" + skill + "|" + cnt1 + "|" + cnt2;
        if (signature.equals(livingVictim.getPersistentData().m_128461_(LAST_MAHITO_HIT_SIGNATURE_KEY))) {
            return true;
        }

        // Runs only for a new signature, so a suppressed repeat never rewrites the key.
        livingVictim.getPersistentData().m_128359_(LAST_MAHITO_HIT_SIGNATURE_KEY, signature);
        return false;
    }
}
