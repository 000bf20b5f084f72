/*
 * Decides whether two casters with an active DOMAIN_EXPANSION effect are in a domain clash. It
 * also tracks whether an entity knows the anti-open-barrier domain. A pair clashes when all four
 * tests in areDomainsClashing hold: both casters are on the same level, both are eligible
 * according to their persistent-data keys, they do not share a non-zero friend_num, and their
 * domains touch. Domains touch when the distance between the centers from resolveDomainCenter is
 * within the two build radii added together; failing that, a strict-inside test in
 * DomainBarrierUtil is used. isInActiveClash applies this pairwise test to each caster listed by
 * DomainRuntimeService for the level.
 */
package com.talvotra.jujutsuaurolith.domain;

import java.util.Locale;

import net.mcreator.jujutsucraft.entity.GojoSatoruEntity;
import net.mcreator.jujutsucraft.entity.HigurumaHiromiEntity;
import net.mcreator.jujutsucraft.entity.KenjakuEntity;
import net.mcreator.jujutsucraft.entity.OkkotsuYutaCullingGameEntity;
import net.mcreator.jujutsucraft.entity.OkkotsuYutaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class DomainClashService {
    /**
     * Tolerance for comparing the stored friend_num doubles.
     */
    private static final double FRIEND_NUM_EPSILON = 0.0001D;
    /**
     * A stored center with all three coordinates within this distance of zero counts as never set.
     */
    private static final double UNSET_DOMAIN_CENTER_EPSILON = 0.0001D;
    public static final String ANTI_OPEN_ADVANCEMENT_ID = "jujutsucraft:anti_open_barrier_type_domain";
    /**
     * Stored as a boolean in the player's persistent data by setForcedTestClash.
     */
    private static final String FORCED_TEST_CLASH_KEY = "jujutsucraft_aurelionite:forced_test_clash";

    private DomainClashService() {
    }

    public static boolean hasActiveDomainEffect(LivingEntity entity) {
        return entity != null && entity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
    }

    public static boolean isOpenDomain(LivingEntity entity) {
        if (!hasActiveDomainEffect(entity)) {
            return false;
        }
        MobEffectInstance instance = entity.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // Reached only after hasActiveDomainEffect has confirmed the effect; a domain is open when
        // m_19564_() is above zero, the same test getDomainBuildRadius uses for its ×9.
        return instance.m_19564_() > 0;
    }

    public static boolean knowsAntiOpenBarrierDomain(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        // Players are judged only by the advancement; the data, effect and entity-type checks
        // below apply to non-players.
        if (entity instanceof ServerPlayer player) {
            return hasAntiOpenBarrierAdvancement(player);
        }
        // Any one of these is enough: a positive cnt_learn_domain, the SUKUNA_EFFECT, or one of
        // the listed entity classes.
        return entity.getPersistentData().m_128459_("cnt_learn_domain") > 0.0D
                || entity.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())
                || entity instanceof GojoSatoruEntity
                || entity instanceof HigurumaHiromiEntity
                || entity instanceof OkkotsuYutaEntity
                || entity instanceof OkkotsuYutaCullingGameEntity
                || entity instanceof KenjakuEntity;
    }

    public static boolean hasAntiOpenBarrierAdvancement(ServerPlayer player) {
        // Returns false when the server has no advancement registered under that id.
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(ResourceLocation.m_135822_(ANTI_OPEN_ADVANCEMENT_ID, ':'));
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }

    public static void learnAntiOpenBarrierDomain(ServerPlayer player) {
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(ResourceLocation.m_135822_(ANTI_OPEN_ADVANCEMENT_ID, ':'));
        if (advancement == null) {
            return;
        }
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        // Already complete, so nothing is awarded.
        if (progress.m_8193_()) {
            return;
        }
        // Awards each criterion that m_8219_ lists, which completes the advancement.
        for (String criterion : progress.m_8219_()) {
            player.m_8960_().m_135988_(advancement, criterion);
        }
    }

    public static boolean hasActiveDomainState(LivingEntity entity) {
        if (!hasActiveDomainEffect(entity)) {
            return false;
        }
        CompoundTag data = entity.getPersistentData();
        // Unlike isClashEligibleDomain, this does not count a positive select.
        return data.m_128459_("skill_domain") > 0.0D || data.m_128471_("Cover");
    }

    /**
     * Clash-eligible: domain effect active and skill_domain > 0, select > 0 or Cover set
     * (also covers a domain still at skill_domain=0 whose select/Cover is already set).
     */
    public static boolean isClashEligibleDomain(LivingEntity entity) {
        if (!hasActiveDomainEffect(entity)) {
            return false;
        }
        CompoundTag data = entity.getPersistentData();
        // Any one of the three is enough, so a domain whose skill_domain is still 0 but whose
        // select is already set can take part in a clash.
        return data.m_128459_("skill_domain") > 0.0D
                || data.m_128459_("select") > 0.0D
                || data.m_128471_("Cover");
    }

    /**
     * Whether any other active domain caster on the same server level clashes with this entity.
     * Allies = equal non-zero {@code friend_num}.
     */
    public static boolean isInActiveClash(LivingEntity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // Stops at the first clashing caster; with no registered casters the result is false.
        for (LivingEntity other : DomainRuntimeService.getActiveDomainCasters(level)) {
            if (other == entity) {
                continue;
            }
            if (areDomainsClashing(entity, other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks or unmarks the player's domain as clashing for barrier-damage tests. Turning it off
     * removes the mark rather than storing false.
     */
    public static void setForcedTestClash(ServerPlayer player, boolean enabled) {
        if (player == null) {
            return;
        }
        if (enabled) {
            player.getPersistentData().m_128379_(FORCED_TEST_CLASH_KEY, true);
        } else {
            // Removing the key means a later read sees the key as absent instead of finding false
            // stored under it.
            player.getPersistentData().m_128473_(FORCED_TEST_CLASH_KEY);
        }
    }

    public static boolean areDomainsAllied(LivingEntity first, LivingEntity second) {
        if (first == null || second == null) {
            return false;
        }
        double firstFriendNum = first.getPersistentData().m_128459_("friend_num");
        double secondFriendNum = second.getPersistentData().m_128459_("friend_num");
        // The first entity's friend_num must be non-zero, and the two values must match within the
        // epsilon. For example, 3.0 and 3.00005 are allied, but two zeros are not.
        return Math.abs(firstFriendNum) > FRIEND_NUM_EPSILON
                && Math.abs(firstFriendNum - secondFriendNum) <= FRIEND_NUM_EPSILON;
    }

    /**
     * Stable domain clash judgment:
     * - Same map and not self
     * - Both sides can participate in clash (see {@link #isClashEligibleDomain(LivingEntity)})
     * - Not allied (same non-zero friend_num)
     * - Center distance <= sum of building radii, or either side strictly inside the other's domain
     */
    public static boolean areDomainsClashing(LivingEntity first, LivingEntity second) {
        // The cheap identity and level checks come first, so the data reads and geometry below run
        // only for a pair that could clash.
        if (first == null || second == null || first == second || first.m_9236_() != second.m_9236_()) {
            return false;
        }
        if (!isClashEligibleDomain(first) || !isClashEligibleDomain(second)) {
            return false;
        }
        if (areDomainsAllied(first, second)) {
            return false;
        }
        Vec3 firstCenter = resolveDomainCenter(first);
        Vec3 secondCenter = resolveDomainCenter(second);
        double combinedRadius = getDomainBuildRadius(first) + getDomainBuildRadius(second);
        // Compared with combinedRadius squared. For example, a closed radius of 16 plus an open
        // one of 144 gives 160, so centers 150 apart clash.
        if (firstCenter.m_82557_(secondCenter) <= combinedRadius * combinedRadius) {
            return true;
        }
        // Fallback: either caster is strictly inside the other's domain.
        boolean insideFirst = DomainBarrierUtil.isStrictlyInsideDomain(first, second);
        boolean insideSecond = DomainBarrierUtil.isStrictlyInsideDomain(second, first);
        if (insideFirst || insideSecond) {
            // The message is only built if debugging is on and this pair's key has not logged
            // within the last second.
            DomainClashDebug.rateLimited(
                    "insideFallback:" + first.m_20148_() + ":" + second.m_20148_(),
                    "CLASH_INSIDE_FALLBACK",
                    () -> "centerDistance=" + String.format(Locale.ROOT, "%.2f", firstCenter.m_82554_(secondCenter))
                            + " combinedRadius=" + combinedRadius
                            + " insideFirst=" + insideFirst
                            + " insideSecond=" + insideSecond
                            + " " + DomainClashDebug.clashExplain(first, second));
            return true;
        }
        return false;
    }

    public static String getClashEligibilityDebug(LivingEntity entity) {
        if (entity == null) {
            return "NULL";
        }
        boolean hasEffect = hasActiveDomainEffect(entity);
        CompoundTag data = entity.getPersistentData();
        double skill = data.m_128459_("skill_domain");
        double sel = data.m_128459_("select");
        boolean cover = data.m_128471_("Cover");
        boolean defeated = data.m_128471_("DomainDefeated");
        // DomainDefeated is shown here even though isClashEligibleDomain never reads it.
        return String.format("eff=%b sk=%.0f sel=%.0f cov=%b def=%b",
                hasEffect, skill, sel, cover, defeated);
    }

    public static Vec3 resolveDomainCenter(LivingEntity entity) {
        if (entity == null) {
            return Vec3.f_82478_;
        }
        CompoundTag persistentData = entity.getPersistentData();
        double x = persistentData.m_128459_("x_pos_doma");
        double y = persistentData.m_128459_("y_pos_doma");
        double z = persistentData.m_128459_("z_pos_doma");
        // A center stored exactly at the origin also counts as unset.
        if (Math.abs(x) <= UNSET_DOMAIN_CENTER_EPSILON
                && Math.abs(y) <= UNSET_DOMAIN_CENTER_EPSILON
                && Math.abs(z) <= UNSET_DOMAIN_CENTER_EPSILON) {
            // Falls back to the entity's own position, with y raised by half of m_20206_().
            return new Vec3(entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.5D, entity.m_20189_());
        }
        return new Vec3(x, y, z);
    }

    /**
     * 建造半径：取 DomainExpansionRadius；开放领域乘以 9，最小为 1。
     */
    public static double getDomainBuildRadius(LivingEntity entity) {
        if (entity == null) {
            return 1.0D;
        }
        // The base radius comes from the level's shared DomainExpansionRadius, so every caster on
        // that level starts from the same value.
        double radius = JujutsucraftModVariables.MapVariables.get(entity.m_9236_()).DomainExpansionRadius;
        MobEffectInstance domainEffect = entity.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // Open domains are nine times larger: a base of 16 becomes 144.
        if (domainEffect != null && domainEffect.m_19564_() > 0) {
            radius *= 9.0D;
        }
        // Keeps the radius at least 1, so a base of 0 or below still yields 1.
        return Math.max(radius, 1.0D);
    }
}
