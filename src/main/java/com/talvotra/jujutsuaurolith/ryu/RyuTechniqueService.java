/*
 * Scales Ryu entities and slash projectiles as they join a server level, and supplies a damage
 * multiplier for the unstable state. The join handler resolves the OWNER_UUID in the spawned
 * entity's persistent data to a server player. It sets the entity's max health from that player's
 * technique-damage attribute and copies the player's "skill" value onto the entity. The multiplier
 * method later reads that value through hasSkill.
 */
package com.talvotra.jujutsuaurolith.ryu;

import com.talvotra.jujutsuaurolith.init.AurolithAttributes;

import java.util.UUID;

import net.mcreator.jujutsucraft.entity.IshigoriRyuEntity;
import net.mcreator.jujutsucraft.entity.ProjectileSlashEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite")
public final class RyuTechniqueService {
    /**
     * These are compared against the rounded "skill" value: 1205 and 1206 are subject to the
     * unstable penalty, and 1220 exempts a hit from it.
     */
    private static final int GRANITE_BLAST_SKILL = 1205;
    private static final int GRANITE_BLAST_2_SKILL = 1206;
    private static final int DOMAIN_SKILL = 1220;
    private static final float UNSTABLE_DAMAGE_MULTIPLIER = 0.7F;

    private RyuTechniqueService() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRyuEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        Entity spawned = event.getEntity();
        if (!(spawned instanceof LivingEntity)) {
            return;
        }
        final double baseHp;
        final double ampScale;
        // With technique damage 2, a Ryu gets 150 + 2 × 12 = 174 health and a slash gets 30 + 2 ×
        // 21 = 72.
        if (spawned.m_6095_() == JujutsucraftModEntities.RYU.get()) {
            baseHp = 150.0;
            ampScale = 12.0;
        } else if (spawned instanceof ProjectileSlashEntity) {
            baseHp = 30.0;
            ampScale = 21.0;
        } else {
            return;
        }

        CompoundTag tag = spawned.getPersistentData();
        String ownerUuidStr = tag.m_128461_("OWNER_UUID");
        if (ownerUuidStr.isEmpty()) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }
        Entity owner;
        // A malformed string makes UUID.fromString throw, and the entity is then left unchanged.
        try {
            owner = serverLevel.m_8791_(UUID.fromString(ownerUuidStr));
        } catch (IllegalArgumentException ignored) {
            return;
        }
        if (!(owner instanceof ServerPlayer player)) {
            return;
        }
        AttributeInstance techAttr = player.m_21051_(AurolithAttributes.TECHNIQUE_DAMAGE.get());
        // A missing attribute, or a value of zero or less, leaves both health and "skill"
        // untouched.
        if (techAttr == null || techAttr.m_22135_() <= 0.0) {
            return;
        }
        double techDamage = techAttr.m_22135_();
        double newHp = baseHp + techDamage * ampScale;
        LivingEntity living = (LivingEntity) spawned;
        AttributeInstance maxHpAttr = living.m_21051_(Attributes.f_22276_);
        // Without a max-health attribute the health stays as it is, but "skill" is still copied
        // below.
        if (maxHpAttr != null) {
            maxHpAttr.m_22100_(newHp);
            living.m_21153_((float) newHp);
        }
        spawned.getPersistentData().m_128347_("skill", player.getPersistentData().m_128459_("skill"));
    }

    /**
     * Returns 0.7 only if the controller is living with UNSTABLE, none of the three entities has
     * the domain skill, and one of them has a granite-blast skill or the controller is an
     * IshigoriRyuEntity; every other case returns 1.0.
     */
    public static float getUnstableNonDomainDamageMultiplier(Entity directEntity, Entity sourceEntity, Entity controllingEntity) {
        if (!(controllingEntity instanceof LivingEntity livingEntity)
                || !livingEntity.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())) {
            return 1.0F;
        }

        // The domain skill is checked first, so it overrides a granite-blast skill on the same
        // hit.
        if (hasSkill(directEntity, DOMAIN_SKILL)
                || hasSkill(sourceEntity, DOMAIN_SKILL)
                || hasSkill(controllingEntity, DOMAIN_SKILL)) {
            return 1.0F;
        }

        boolean restrictedTechnique = hasSkill(directEntity, GRANITE_BLAST_SKILL)
                || hasSkill(directEntity, GRANITE_BLAST_2_SKILL)
                || hasSkill(sourceEntity, GRANITE_BLAST_SKILL)
                || hasSkill(sourceEntity, GRANITE_BLAST_2_SKILL)
                || hasSkill(controllingEntity, GRANITE_BLAST_SKILL)
                || hasSkill(controllingEntity, GRANITE_BLAST_2_SKILL)
                || controllingEntity instanceof IshigoriRyuEntity;
        return restrictedTechnique ? UNSTABLE_DAMAGE_MULTIPLIER : 1.0F;
    }

    private static boolean hasSkill(Entity entity, int skill) {
        // The stored double is rounded before comparing, so 1205.4 matches 1205 and 1205.6 matches
        // 1206; a null entity never matches.
        return entity != null && (int) Math.round(entity.getPersistentData().m_128459_("skill")) == skill;
    }
}
