/*
 * Accumulates the damage dealt inside a Hakari domain in the persistent data of the domain's user;
 * HakariDoorService reads this total to cap the door reserve tier. onLivingDamage finds the
 * responsible domain owner, checks that the damaged entity lies inside the domain's cylinder, then
 * adds the weighted amount to the owner's total. beginIdleDeathGambleSession sets that total back
 * to zero for a new session.
 */
package com.talvotra.jujutsuaurolith.hakari;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks damage dealt inside an active Hakari domain.
 *
 * <p>The accumulated total caps the door reserve tier; damage to non-players counts at 0.33 weight.
 */
@Mod.EventBusSubscriber(
    modid = "jujutsucraft_aurelionite",
    bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class HakariJackpotChanceService {

    /** Persistent-data key for the accumulated domain damage. */
    private static final String DOMAIN_DAMAGE_KEY = "jujutsucraft_aurelionite:hakari_domain_damage";

    private HakariJackpotChanceService() {}

    /** Resets the tracked domain damage before a new Idle Death Gamble session. */
    public static void beginIdleDeathGambleSession(Entity entity) {
        // Only living entities keep a total; anything else is left untouched.
        if (!(entity instanceof LivingEntity lifeEntity)) return;
        lifeEntity.getPersistentData().m_128347_(DOMAIN_DAMAGE_KEY, 0.0D);
    }

    public static double getDomainDamageTotal(LivingEntity livingEntity) {
        return livingEntity.getPersistentData().m_128459_(DOMAIN_DAMAGE_KEY);
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        // The client side and zero or negative amounts are ignored.
        if (event.getEntity().m_9236_().m_5776_() || event.getAmount() <= 0.0F) return;

        Entity damagedEntity = event.getEntity();
        LivingEntity sourceEntity = resolveHakariDomainOwner(
            event.getSource(),
            event.getEntity().m_9236_(),
            damagedEntity
        );
        // The owner must have an active Hakari domain, and the damaged entity must be inside that
        // domain's bounds.
        if (sourceEntity == null || !isHakariDomainActive(sourceEntity)) return;
        if (!isInsideHakariDomain(sourceEntity, damagedEntity)) return;

        // Damage to non-players counts at a reduced weight.
        double effectiveDamage = event.getAmount();
        // Example: 10 damage to a player adds 10, while the same hit on a non-player adds 3.3.
        if (!(event.getEntity() instanceof Player)) {
            effectiveDamage *= 0.33D;
        }
        sourceEntity.getPersistentData().m_128347_(
            DOMAIN_DAMAGE_KEY,
            sourceEntity.getPersistentData().m_128459_(DOMAIN_DAMAGE_KEY) + effectiveDamage
        );
    }

    private static LivingEntity resolveHakariDomainOwner(
        net.minecraft.world.damagesource.DamageSource damageSource,
        net.minecraft.world.level.LevelAccessor level,
        Entity damagedEntity
    ) {
        // The direct attacker is tried first, then the entity named by its OWNER_UUID, then the
        // damaged entity. The first one with an active Hakari domain is used, so damage the domain
        // user takes inside their own domain can count too.
        if (damageSource == null || level == null) return null;

        Entity sourceEntity = damageSource.m_7639_();
        if (sourceEntity != null) {
            if (sourceEntity instanceof LivingEntity sourceLiving && isHakariDomainActive(sourceLiving)) {
                return sourceLiving;
            }

            String ownerUuid = sourceEntity.getPersistentData().m_128461_("OWNER_UUID");
            // A blank OWNER_UUID skips the lookup.
            if (!ownerUuid.isBlank()) {
                Entity ownerEntity = GetEntityFromUUIDProcedure.execute(level, ownerUuid);
                if (ownerEntity instanceof LivingEntity ownerLiving && isHakariDomainActive(ownerLiving)) {
                    return ownerLiving;
                }
            }
        }

        // Fall back to the damaged entity when it is itself an active Hakari domain user.
        if (damagedEntity instanceof LivingEntity damagedLiving && isHakariDomainActive(damagedLiving)) {
            return damagedLiving;
        }
        return null;
    }

    /**
     * Active means holding DOMAIN_EXPANSION with skill_domain equal to 29, the same technique id
     * HakariDoorService uses.
     */
    static boolean isHakariDomainActive(LivingEntity livingEntity) {
        if (livingEntity == null || !livingEntity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) return false;

        MobEffectInstance domainEffect = livingEntity.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        return domainEffect != null && livingEntity.getPersistentData().m_128459_("skill_domain") == 29.0D;
    }

    private static boolean isInsideHakariDomain(LivingEntity hakari, Entity potentialTarget) {
        if (hakari == null || potentialTarget == null) return false;

        // The check is a vertical cylinder around the stored domain centre: horizontal distance
        // within the radius and height offset within the radius. Example: with radius 16, a target
        // 10 blocks away and 20 above is outside.
        double domainRadius = JujutsucraftModVariables.MapVariables.get(hakari.m_9236_()).DomainExpansionRadius;
        double centerX = hakari.getPersistentData().m_128459_("x_pos_doma");
        double centerY = hakari.getPersistentData().m_128459_("y_pos_doma");
        double centerZ = hakari.getPersistentData().m_128459_("z_pos_doma");

        double dx = potentialTarget.m_20185_() - centerX;
        double dy = potentialTarget.m_20186_() - centerY;
        double dz = potentialTarget.m_20189_() - centerZ;
        double horizontalDistanceSq = dx * dx + dz * dz;
        return horizontalDistanceSq <= domainRadius * domainRadius && Math.abs(dy) <= domainRadius;
    }
}
