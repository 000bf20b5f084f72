/*
 * Classifies damage for the redirect logic: whether a source has one of the two JJC technique
 * damage types, whether a hit counts as physical, which entity controls a projectile or summon,
 * and whether the attacker holds the split soul katana. Each check reads entity persistent NBT,
 * held items, active effects or the controlling player's JJC variables capability.
 * stampProjectileArmorClassification writes the owner's physical state onto a projectile at stamp
 * time, and isPhysicalAttackOrigin prefers that captured value over the owner's live state.
 */
package com.talvotra.jujutsuaurolith.armor;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

public final class TechniqueDamageSourceUtil {
    /**
     * Set on a projectile once its classification has been captured; when present, the stamped
     * value wins over live owner state.
     */
    public static final String ARMOR_CLASSIFICATION_CAPTURED_KEY = "KronosArmorClassificationCaptured";
    /**
     * Stored as the inverse of the owner's physical-attack flag, so true means the captured hit
     * was not physical.
     */
    public static final String USE_NON_WORN_ARMOR_ONLY_KEY = "KronosUseNonWornArmorOnly";
    /**
     * An entity carrying this flag is never classified as physical.
     */
    public static final String TECHNIQUE_ORIGIN_KEY = "kronos:technique_origin";
    /**
     * Technique damage taken under simple domain is scaled by 0.8, so a 10 damage hit becomes 8.
     */
    private static final float SIMPLE_DOMAIN_TECHNIQUE_DAMAGE_TAKEN_MULTIPLIER = 0.80F;

    private static final ResourceLocation JJC_CURSE_DAMAGE = ResourceLocation.parse("jujutsucraft:damage_curse");
    private static final ResourceLocation JJC_COMBAT_DAMAGE = ResourceLocation.parse("jujutsucraft:damage_combat");

    private TechniqueDamageSourceUtil() {
    }

    public static boolean isJjcSpellOrigin(DamageSource damageSource) {
        return matchesDamageType(damageSource, JJC_CURSE_DAMAGE);
    }

    public static boolean isJjcCombatOrigin(DamageSource damageSource) {
        return matchesDamageType(damageSource, JJC_COMBAT_DAMAGE);
    }

    public static boolean isJjcTechniqueOrigin(DamageSource damageSource) {
        return isJjcSpellOrigin(damageSource) || isJjcCombatOrigin(damageSource);
    }

    public static boolean isPhysicalAttackOrigin(DamageSource damageSource, LevelAccessor world) {
        if (damageSource == null) {
            return false;
        }
        // Checks the source's direct entity and causing entity; a null source is never physical.
        return isPhysicalAttackOrigin(damageSource.m_7640_(), damageSource.m_7639_(), world);
    }

    public static boolean isPhysicalAttackOrigin(Entity directEntity, Entity sourceEntity, LevelAccessor world) {
        // Precedence: a technique-origin flag on either entity means non-physical, then a captured
        // stamp on the direct entity decides, then one on the causing entity. After that, a player
        // controller's live flag decides, and only for non-player controllers do the attack flags
        // of the controller, direct or causing entity count.
        if (hasTechniqueOrigin(directEntity) || hasTechniqueOrigin(sourceEntity)) {
            return false;
        }
        if (directEntity != null && directEntity.getPersistentData().m_128471_(ARMOR_CLASSIFICATION_CAPTURED_KEY)) {
            return hasCapturedPhysicalClassification(directEntity);
        }
        if (sourceEntity != null && sourceEntity.getPersistentData().m_128471_(ARMOR_CLASSIFICATION_CAPTURED_KEY)) {
            return hasCapturedPhysicalClassification(sourceEntity);
        }

        Entity controllingEntity = resolveControllingEntity(sourceEntity != null ? sourceEntity : directEntity, world);
        if (controllingEntity instanceof Player player) {
            // A missing capability falls back to a new default variables object instead of
            // failing.
            JujutsucraftModVariables.PlayerVariables playerVariables = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            return playerVariables.PhysicalAttack;
        }

        return hasActiveAttackFlag(controllingEntity)
                || hasActiveAttackFlag(directEntity)
                || hasActiveAttackFlag(sourceEntity);
    }

    public static float getSimpleDomainTechniqueDamageTakenMultiplier(LivingEntity target, DamageSource damageSource) {
        if (target == null || damageSource == null) {
            return 1.0F;
        }
        return target.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())
                && isJjcTechniqueOrigin(damageSource)
                ? SIMPLE_DOMAIN_TECHNIQUE_DAMAGE_TAKEN_MULTIPLIER
                : 1.0F;
    }

    public static boolean isIgnoreTagged(Entity entity) {
        return entity != null && entity.getPersistentData().m_128471_("ignore");
    }

    /**
     * Checks only the causing entity's main hand, without resolving an owner.
     */
    public static boolean isWieldingSoulSplitKatana(DamageSource damageSource) {
        if (damageSource == null) {
            return false;
        }
        Entity entity = damageSource.m_7639_();
        if (entity instanceof LivingEntity livingEntity) {
            ItemStack mainHand = livingEntity.m_21205_();
            return !mainHand.m_41619_() && mainHand.m_41720_() == JujutsucraftModItems.SPLIT_SOUL_KATANA.get();
        }
        return false;
    }

    public static boolean isWieldingSoulSplitKatana(Entity entity) {
        if (entity instanceof LivingEntity livingEntity) {
            ItemStack mainHand = livingEntity.m_21205_();
            return !mainHand.m_41619_() && mainHand.m_41720_() == JujutsucraftModItems.SPLIT_SOUL_KATANA.get();
        }
        return false;
    }

    /**
     * Unlike the overloads above, this requires a physical-origin hit and checks the resolved
     * controller's main hand, so an owned projectile counts through its owner.
     */
    public static boolean isSplitSoulKatanaAttacker(DamageSource damageSource, LevelAccessor world) {
        if (damageSource == null) {
            return false;
        }
        if (!isPhysicalAttackOrigin(damageSource, world)) {
            return false;
        }
        Entity controllingEntity = resolveControllingEntity(damageSource.m_7639_(), world);
        if (controllingEntity instanceof LivingEntity livingEntity) {
            ItemStack mainHand = livingEntity.m_21205_();
            return !mainHand.m_41619_() && mainHand.m_41720_() == JujutsucraftModItems.SPLIT_SOUL_KATANA.get();
        }
        return false;
    }

    /**
     * Tries three matches in turn: the id text against the source's message id, then against the
     * holder's string form, then against the location of the holder's resource key when the holder
     * has one.
     */
    private static boolean matchesDamageType(DamageSource damageSource, ResourceLocation damageTypeId) {
        if (damageSource == null) {
            return false;
        }
        if (damageTypeId.toString().equals(damageSource.m_19385_())) {
            return true;
        }
        String holderString = String.valueOf(damageSource.m_269150_());
        if (holderString.equals(damageTypeId.toString())) {
            return true;
        }
        return damageSource.m_269150_().m_203543_()
                .map(damageTypeKey -> damageTypeKey.m_135782_().equals(damageTypeId))
                .orElse(false);
    }

    /**
     * Nothing is stamped when any argument is null or no player controls the source, so such
     * projectiles keep falling back to live checks.
     */
    public static void stampProjectileArmorClassification(Entity sourceEntity, Entity projectile, LevelAccessor world) {
        if (sourceEntity == null || projectile == null || world == null) {
            return;
        }
        Player controllingPlayer = resolveControllingPlayer(sourceEntity, world);
        if (controllingPlayer == null) {
            return;
        }
        JujutsucraftModVariables.PlayerVariables playerVariables = controllingPlayer.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        projectile.getPersistentData().m_128379_(ARMOR_CLASSIFICATION_CAPTURED_KEY, true);
        projectile.getPersistentData().m_128379_(USE_NON_WORN_ARMOR_ONLY_KEY, !playerVariables.PhysicalAttack);
    }

    public static Player resolveControllingPlayer(Entity sourceEntity, LevelAccessor world) {
        Entity controllingEntity = resolveControllingEntity(sourceEntity, world);
        return controllingEntity instanceof Player player ? player : null;
    }

    public static Entity resolveControllingEntity(Entity sourceEntity, LevelAccessor world) {
        if (sourceEntity instanceof Player player) {
            return player;
        }
        // Owner lookup happens only for entities with a non-empty OWNER_UUID that also have a
        // nonzero NameRanged_ranged value or the Player flag; a failed lookup falls through.
        if (sourceEntity != null && world != null
                && !sourceEntity.getPersistentData().m_128461_("OWNER_UUID").isEmpty()
                && (sourceEntity.getPersistentData().m_128459_("NameRanged_ranged") != 0.0
                || sourceEntity.getPersistentData().m_128471_("Player"))) {
            Entity owner = GetEntityFromUUIDProcedure.execute(world, sourceEntity.getPersistentData().m_128461_("OWNER_UUID"));
            if (owner != null) {
                return owner;
            }
        }
        // A non-living entity with no resolvable owner yields null, so the player and attack-flag
        // checks see no controller.
        return sourceEntity instanceof LivingEntity ? sourceEntity : null;
    }

    private static boolean hasTechniqueOrigin(Entity entity) {
        return entity != null && entity.getPersistentData().m_128471_(TECHNIQUE_ORIGIN_KEY);
    }

    private static boolean hasCapturedPhysicalClassification(Entity entity) {
        // Physical only when captured and not marked as non-worn-armor-only.
        return entity != null
                && entity.getPersistentData().m_128471_(ARMOR_CLASSIFICATION_CAPTURED_KEY)
                && !entity.getPersistentData().m_128471_(USE_NON_WORN_ARMOR_ONLY_KEY);
    }

    private static boolean hasActiveAttackFlag(Entity entity) {
        return entity != null && entity.getPersistentData().m_128471_("attack");
    }
}
