/*
 * Deals a redirected technique or physical hit after recomputing its amount. Starting from the
 * fallback amount, applyTechniqueDamageRedirect multiplies in skill-tree, Ryu, slash-distance,
 * Mahito body-form and simple-domain factors. It may swap the source for a
 * KronosTechniqueDamageSource, can cancel a duplicate hit, subtracts a flat amount in one domain
 * and status-effect case, and adds a share of the victim's max health for split soul katana
 * wielders. After the hurt call it measures the health actually lost and passes it to Kurourushi
 * infestation, and for a player attacker of technique damage also to skill-tree XP.
 */
package com.talvotra.jujutsuaurolith.armor;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;
import com.talvotra.jujutsuaurolith.kurourushi.KurourushiInfestationService;
import com.talvotra.jujutsuaurolith.mahito.MahitoBodyFormService;
import com.talvotra.jujutsuaurolith.mahito.MahitoPhysicalHitDedupeService;
import com.talvotra.jujutsuaurolith.ryu.RyuTechniqueService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreePassiveService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

public final class TechniqueDamageRedirectHelper {
    /**
     * Value of the rounded persistent skill number that marks the shared slash attack, which
     * triggers distance falloff.
     */
    private static final int SHARED_SLASH_ATTACK_SKILL = 1107;

    private TechniqueDamageRedirectHelper() {
    }

    /**
     * Returns the target's hurt result, or false without dealing damage when the hit is dropped as
     * a duplicate.
     */
    public static boolean applyTechniqueDamageRedirect(Entity damagedEntity, DamageSource incomingDamageSource, float fallbackAmount, DamageSource originalDamageSource, Entity directEntity, Entity incomingImmediateSourceEntity, Entity incomingSourceEntity, LevelAccessor world) {
        float resolvedAmount = fallbackAmount;
        // A missing immediate entity falls back to the causing entity. The controlling entity
        // resolved from it is the owner for owned projectiles and summons, so multipliers and XP
        // go to that owner.
        Entity immediateSourceEntity = incomingImmediateSourceEntity != null ? incomingImmediateSourceEntity : incomingSourceEntity;
        Entity resolvedSourceEntity = TechniqueDamageSourceUtil.resolveControllingEntity(immediateSourceEntity, world);
        boolean jjcTechniqueOrigin = TechniqueDamageSourceUtil.isJjcTechniqueOrigin(originalDamageSource);
        boolean physicalAttackOrigin = TechniqueDamageSourceUtil.isPhysicalAttackOrigin(originalDamageSource, world);
        Player player = null;

        // The attacking player is only recorded for damage with one of the technique damage types.
        // Any other damage leaves it null, which later routes the hit to the infestation branch
        // that grants no XP.
        if (jjcTechniqueOrigin) {
            player = resolvedSourceEntity instanceof Player attackerPlayer ? attackerPlayer : null;
            if (player != null) {
                resolvedAmount *= (float) SkillTreePassiveService.getEffectiveTechniqueDamageMultiplier(player);
            }
            // Ryu's unstable multiplier is skipped for physical attacks.
            if (!physicalAttackOrigin) {
                resolvedAmount *= RyuTechniqueService.getUnstableNonDomainDamageMultiplier(
                        incomingImmediateSourceEntity,
                        incomingSourceEntity,
                        resolvedSourceEntity
                );
            }
        }

        if (damagedEntity instanceof LivingEntity livingTarget
                && isSharedSlashAttackSource(incomingImmediateSourceEntity, incomingSourceEntity, resolvedSourceEntity)) {
            resolvedAmount *= getTrueStrikeStyleFalloffMultiplier(resolvedSourceEntity, livingTarget);
        }

        if (physicalAttackOrigin) {
            resolvedAmount *= MahitoBodyFormService.getPhysicalDamageMultiplier(resolvedSourceEntity);
        }
        if (damagedEntity instanceof LivingEntity livingTarget) {
            resolvedAmount *= TechniqueDamageSourceUtil.getSimpleDomainTechniqueDamageTakenMultiplier(livingTarget, originalDamageSource);
        }

        DamageSource resolvedDamageSource = incomingDamageSource;
        if (TechniqueDamageSourceUtil.isIgnoreTagged(incomingImmediateSourceEntity)
                || TechniqueDamageSourceUtil.isIgnoreTagged(incomingSourceEntity)) {
            resolvedDamageSource = new KronosTechniqueDamageSource(incomingDamageSource);
        }

        // Runs after the amount is computed but before any damage, and only when the victim is the
        // direct entity itself.
        if (damagedEntity == directEntity
                && MahitoPhysicalHitDedupeService.shouldSuppressDuplicateCombatHit(
                damagedEntity,
                originalDamageSource,
                incomingImmediateSourceEntity,
                incomingSourceEntity,
                world
        )) {
            return false;
        }

        // Server only, and only when the attacker is in domain expansion and the target has
        // falling blossom emotion plus neutralization above amplifier zero. In that case each
        // ranged-ammo or domain-attack hit loses a flat 15 × (1 + 0.33 × the target's strength
        // amplifier), clamped at zero. With strength amplifier 2 that flat amount is 24.9, so a 30
        // damage hit drops to 5.1 and a 20 damage hit drops to 0.
        if (!world.m_5776_()
                && damagedEntity instanceof LivingEntity livingTarget
                && resolvedSourceEntity instanceof LivingEntity livingSource
                && livingSource.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                && livingTarget.m_21023_(JujutsucraftModMobEffects.FALLING_BLOSSOM_EMOTION.get())
                && livingTarget.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get())
                && livingTarget.m_21124_(JujutsucraftModMobEffects.NEUTRALIZATION.get()).m_19564_() > 0) {
            int strengthAmplifier = livingTarget.m_21023_(MobEffects.f_19600_) ? livingTarget.m_21124_(MobEffects.f_19600_).m_19564_() : 0;
            float damagePerHit = (float) (15.0 * (1.0 + strengthAmplifier * 0.33));
            Entity domainProjectile = immediateSourceEntity != null ? immediateSourceEntity : incomingSourceEntity;
            boolean isRangedAmmo = domainProjectile != null && domainProjectile.m_6095_().m_204039_(
                    TagKey.m_203882_(
                            Registries.f_256939_,
                            ResourceLocation.parse("forge:ranged_ammo")
                    )
            );
            boolean isDomainAttack = domainProjectile != null && domainProjectile.getPersistentData().m_128471_("DomainAttack");
            if (isRangedAmmo || isDomainAttack) {
                resolvedAmount = Math.max(resolvedAmount - damagePerHit, 0.0F);
            }
            // A living ranged-ammo entity takes the same flat amount back as curse damage credited
            // to the target.
            if (isRangedAmmo && domainProjectile instanceof LivingEntity livingProjectile) {
                livingProjectile.m_6469_(
                        new DamageSource(world.m_9598_().m_175515_(Registries.f_268580_).m_246971_(
                                ResourceKey.m_135785_(
                                        Registries.f_268580_,
                                        ResourceLocation.parse("jujutsucraft:damage_curse")
                                )
                        ), livingTarget),
                        damagePerHit
                );
            }
        }

        if (incomingSourceEntity instanceof LivingEntity livingAttacker
                && TechniqueDamageSourceUtil.isWieldingSoulSplitKatana(livingAttacker)) {
            // The split soul katana bonus adds victim max health × ratio. The ratio stays 0.005
            // for skill 3105 or for a skill whose absolute rounded value ends in 02 or 93.
            // Otherwise it is 0.025 plus up to another 0.025 scaled by cnt6 capped at 5, so a cnt6
            // of 2 gives 0.035 and a 100 max health victim takes 3.5 extra.
            double splitSoulKatanaSkill = livingAttacker.getPersistentData().m_128459_("skill");
            double splitSoulKatanaCounter = livingAttacker.getPersistentData().m_128459_("cnt6");
            long splitSoulKatanaSkillTier = Math.abs(Math.round(splitSoulKatanaSkill)) % 100L;
            float splitSoulKatanaHealthRatio = 0.005F;
            if (splitSoulKatanaSkill != 3105.0 && splitSoulKatanaSkillTier != 2L && splitSoulKatanaSkillTier != 93L) {
                splitSoulKatanaHealthRatio = 0.025F + (float) Math.min(splitSoulKatanaCounter, 5.0) / 5.0F * 0.025F;
            }
            if (splitSoulKatanaHealthRatio > 0.0F && damagedEntity instanceof LivingEntity livingVictim) {
                resolvedAmount += livingVictim.m_21233_() * splitSoulKatanaHealthRatio;
            }
        }

        // -1 marks a non-living target so the post-hit accounting is skipped.
        float damagedHealthBefore = damagedEntity instanceof LivingEntity livingDamaged ? livingDamaged.m_21223_() : -1.0F;
        boolean didHit = damagedEntity.m_6469_(resolvedDamageSource, resolvedAmount);

        if (!damagedEntity.m_9236_().m_5776_() && player instanceof ServerPlayer serverPlayer
                && damagedHealthBefore >= 0.0F && damagedEntity instanceof LivingEntity livingDamaged) {
            // Damage is measured as health actually lost, clamped at zero, so 20 health falling to
            // 12 reports 8 regardless of the requested amount.
            float actualDamageDealt = Math.max(0.0F, damagedHealthBefore - livingDamaged.m_21223_());
            if (actualDamageDealt > 0.0F) {
                KurourushiInfestationService.handleSuccessfulJjcDamage(
                        livingDamaged,
                        originalDamageSource,
                        incomingImmediateSourceEntity,
                        incomingSourceEntity,
                        world,
                        actualDamageDealt
                );
                SkillTreeService.addInnateTechniqueXp(serverPlayer, actualDamageDealt);
            }
        }

        // This branch excludes the one above: hits without a server-player attacker still feed
        // infestation but grant no XP.
        if (!damagedEntity.m_9236_().m_5776_()
                && damagedHealthBefore >= 0.0F
                && damagedEntity instanceof LivingEntity livingDamaged
                && !(player instanceof ServerPlayer)) {
            float actualDamageDealt = Math.max(0.0F, damagedHealthBefore - livingDamaged.m_21223_());
            if (actualDamageDealt > 0.0F) {
                KurourushiInfestationService.handleSuccessfulJjcDamage(
                        livingDamaged,
                        originalDamageSource,
                        incomingImmediateSourceEntity,
                        incomingSourceEntity,
                        world,
                        actualDamageDealt
                );
            }
        }

        return didHit;
    }

    private static boolean isSharedSlashAttackSource(Entity incomingImmediateSourceEntity, Entity incomingSourceEntity, Entity resolvedSourceEntity) {
        return hasActiveSkill(incomingImmediateSourceEntity, SHARED_SLASH_ATTACK_SKILL)
                || hasActiveSkill(incomingSourceEntity, SHARED_SLASH_ATTACK_SKILL)
                || hasActiveSkill(resolvedSourceEntity, SHARED_SLASH_ATTACK_SKILL);
    }

    private static boolean hasActiveSkill(Entity entity, int skill) {
        // Rounding the stored double means 1106.6 also counts as 1107; a null entity never
        // matches.
        return entity != null && (int) Math.round(entity.getPersistentData().m_128459_("skill")) == skill;
    }

    private static float getTrueStrikeStyleFalloffMultiplier(Entity sourceEntity, LivingEntity target) {
        if (sourceEntity == null || target == null) {
            return 1.0F;
        }
        // Distance is floored to whole blocks, so anything under one block applies no falloff.
        // Beyond that, the per-block factor is raised to the block count and floored at the
        // minimum ratio. With a factor of 0.9 at 3 blocks, for example, the multiplier would be
        // 0.729 unless the minimum is higher.
        int distance = Math.max(0, (int) Math.floor(sourceEntity.m_20270_(target)));
        if (distance <= 0) {
            return 1.0F;
        }
        return (float) Math.max(
                Math.pow(
                        AurolithBalanceTuning.trueStrikeFalloffPerBlock(),
                        distance
                ),
                AurolithBalanceTuning.trueStrikeMinDamageRatio()
        );
    }
}
