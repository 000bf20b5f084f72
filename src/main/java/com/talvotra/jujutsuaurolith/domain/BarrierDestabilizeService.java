/*
 * Finds active domain expansions and barriers that lie wholly inside a given barrier, prices
 * breaking them in curse energy, and collapses them. collectTargets does the entity search, the
 * containment tests and the cost calculation. summarizeBarrier only reports that result.
 * destabilizeBarrier charges the owner and then collapses the targets, while onBarrierCollapsed
 * collapses the same kind of targets at no charge. A thread-local set of caster UUIDs is shared
 * between onBarrierCollapsed and collapseBarriers, so a caster already in the current cascade is
 * skipped. Containment is approximated by testing sampled points of each inner sphere or ellipsoid
 * against the outer ellipsoid.
 */
package com.talvotra.jujutsuaurolith.domain;

import com.talvotra.jujutsuaurolith.skilltree.SkillTreePassiveService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.BreakDomainProcedure;
import net.mcreator.jujutsucraft.procedures.ChangeCurseEnergyProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class BarrierDestabilizeService {
    /**
     * Cost when total resistance equals the owner's clash power, because the exponent is then 2^0
     * and the result is 800.
     */
    private static final double BASE_DESTABILIZE_COST = 800.0;
    /**
     * Per-thread set of barrier caster UUIDs already handled in the running collapse cascade; the
     * outermost call removes it when it finishes.
     */
    private static final ThreadLocal<Set<UUID>> ACTIVE_COLLAPSE_CASCADE = ThreadLocal.withInitial(HashSet::new);

    private BarrierDestabilizeService() {
    }

    /**
     * Runs the full search and cost calculation but spends nothing and collapses nothing.
     */
    public static DestabilizeSummary summarizeBarrier(ServerPlayer owner, LivingEntity barrierCaster) {
        return collectTargets(owner, barrierCaster).summary();
    }

    /**
     * Returns false, and collapses nothing, when no target lies inside or when the owner cannot
     * pay; domains are broken before nested barriers.
     */
    public static boolean destabilizeBarrier(ServerPlayer owner, LivingEntity barrierCaster) {
        CollectedTargets targets = collectTargets(owner, barrierCaster);
        if (!targets.summary().hasTargets()) {
            return false;
        }

        // A cost of zero or less passes without touching the owner's energy.
        if (!consumeCurseEnergy(owner, targets.cost())) {
            return false;
        }

        collapseDomains(targets.domains());
        collapseBarriers(targets.nestedBarriers());
        return true;
    }

    /**
     * Collapses whatever lies inside a barrier that is itself collapsing, without charging anyone;
     * the computed cost is ignored.
     */
    public static void onBarrierCollapsed(LivingEntity barrierCaster) {
        if (barrierCaster == null) {
            return;
        }

        Set<UUID> guard = ACTIVE_COLLAPSE_CASCADE.get();
        // An empty set marks the outermost call on this thread; only that call clears the set, so
        // nested calls keep seeing the UUIDs added above them.
        boolean rootCascade = guard.isEmpty();
        UUID casterId = barrierCaster.m_20148_();
        // add returns false for a caster already in this cascade, so re-entry for the same barrier
        // stops here instead of looping.
        if (!guard.add(casterId)) {
            return;
        }

        try {
            // The owner may be null; it only affects the cost, which is unused here.
            CollectedTargets targets = collectTargets(resolveBarrierOwner(barrierCaster), barrierCaster);
            collapseDomains(targets.domains());
            collapseBarriers(targets.nestedBarriers());
        } finally {
            if (rootCascade) {
                ACTIVE_COLLAPSE_CASCADE.remove();
            }
        }
    }

    /**
     * Sets both flags before calling the break procedure, so they are already written when it
     * runs.
     */
    public static void forceCollapseDomain(LivingEntity domainCaster) {
        if (domainCaster == null) {
            return;
        }

        domainCaster.getPersistentData().m_128379_("Failed", true);
        domainCaster.getPersistentData().m_128379_("DomainDefeated", true);
        BreakDomainProcedure.execute(domainCaster.m_9236_(), domainCaster);
        // Removing the effect afterwards makes hasActiveDomain false, so this caster is no longer
        // picked up as an active domain.
        domainCaster.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
    }

    /**
     * Returns an empty result when the caster is null, is not in a server level, or has no barrier
     * shape.
     */
    private static CollectedTargets collectTargets(ServerPlayer owner, LivingEntity barrierCaster) {
        if (!(barrierCaster != null && barrierCaster.m_9236_() instanceof ServerLevel level)) {
            return CollectedTargets.empty();
        }

        BarrierShape outerShape = resolveBarrierShape(barrierCaster);
        if (outerShape == null) {
            return CollectedTargets.empty();
        }

        double domainPowerTotal = 0.0D;
        double barrierPowerTotal = 0.0D;
        List<LivingEntity> domains = new ArrayList<>();
        List<LivingEntity> nestedBarriers = new ArrayList<>();

        // The query box is the outer barrier's bounds padded by 4 blocks on every side; it is only
        // a coarse filter, and exact containment is tested per candidate.
        AABB searchBox = new AABB(
                outerShape.center().f_82479_ - outerShape.radius() - 4.0D,
                outerShape.center().f_82480_ - outerShape.heightRadius() - 4.0D,
                outerShape.center().f_82481_ - outerShape.radius() - 4.0D,
                outerShape.center().f_82479_ + outerShape.radius() + 4.0D,
                outerShape.center().f_82480_ + outerShape.heightRadius() + 4.0D,
                outerShape.center().f_82481_ + outerShape.radius() + 4.0D);

        // The predicate drops the caster itself, dead entities, and entities that have neither an
        // active domain nor a barrier.
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, searchBox,
                entity -> entity != barrierCaster && entity.m_6084_() && (hasActiveDomain(entity) || isGenericBarrier(entity)))) {
            if (candidate == barrierCaster) {
                continue;
            }

            // The domain test runs first: a contained domain counts only as a domain. A domain
            // that pokes out but also owns a barrier falls through to the barrier test.
            if (hasActiveDomain(candidate)
                    && outerShape.fullyContainsSphere(resolveDomainCenter(candidate), resolveDomainRadius(candidate))) {
                domains.add(candidate);
                domainPowerTotal += estimateDomainClashPower(candidate);
                continue;
            }

            if (!isGenericBarrier(candidate)) {
                continue;
            }

            BarrierShape candidateShape = resolveBarrierShape(candidate);
            if (candidateShape == null || !outerShape.fullyContains(candidateShape)) {
                continue;
            }

            nestedBarriers.add(candidate);
            ServerPlayer nestedOwner = resolveBarrierOwner(candidate);
            // Each nested barrier adds its owner's clash multiplier, which is 1.0 when there is no
            // owner or the skill tree is off.
            barrierPowerTotal += getBarrierClashMultiplier(nestedOwner);
        }

        double ownerBarrierPower = getBarrierClashMultiplier(owner);

        double totalResistance = domainPowerTotal + barrierPowerTotal;
        // The cost doubles for each unit of resistance per unit of owner power, and owner power is
        // floored at 0.1. Example: resistance 10 with owner power 1 gives 800 × 2^9 = 409600;
        // resistance 1 gives 800.
        double cost = totalResistance <= 0.0D
                ? 0.0D
                : BASE_DESTABILIZE_COST * Math.pow(2.0D, (totalResistance / Math.max(ownerBarrierPower, 0.1D)) - 1.0D);
        // Capped at one million; for example, resistance 12 with owner power 1 gives 800 × 2^11 =
        // 1638400, which is clamped to 1000000.
        cost = Mth.m_14008_(cost, 0.0D, 1_000_000.0D);
        return new CollectedTargets(domains, nestedBarriers, cost);
    }

    private static boolean hasActiveDomain(LivingEntity entity) {
        return entity != null && entity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
    }

    private static boolean isGenericBarrier(LivingEntity entity) {
        return BarrierControlService.isManagedBarrierCaster(entity) || GenericBarrierService.isGenericBarrierCaster(entity);
    }

    /**
     * Managed barriers take precedence over generic ones; generic radii come from the level, not
     * from the caster.
     */
    private static BarrierShape resolveBarrierShape(LivingEntity barrierCaster) {
        if (BarrierControlService.isManagedBarrierCaster(barrierCaster)) {
            return new BarrierShape(
                    BarrierControlService.getManagedBarrierCenter(barrierCaster),
                    BarrierControlService.getManagedBarrierRadius(barrierCaster),
                    BarrierControlService.getManagedBarrierHeightRadius(barrierCaster));
        }

        if (GenericBarrierService.isGenericBarrierCaster(barrierCaster)) {
            return new BarrierShape(
                    GenericBarrierService.getBarrierCenter(barrierCaster),
                    GenericBarrierService.getBarrierRadius(barrierCaster.m_9236_()),
                    GenericBarrierService.getBarrierHeightRadius(barrierCaster.m_9236_()));
        }

        return null;
    }

    /**
     * Null when the entity is neither kind of barrier caster.
     */
    private static ServerPlayer resolveBarrierOwner(LivingEntity barrierCaster) {
        if (BarrierControlService.isManagedBarrierCaster(barrierCaster)) {
            return BarrierControlService.resolveManagedBarrierOwner(barrierCaster);
        }

        if (GenericBarrierService.isGenericBarrierCaster(barrierCaster)) {
            return GenericBarrierService.resolveBarrierOwner(barrierCaster);
        }

        return null;
    }

    /**
     * A stored centre whose squared length is at most 1e-6 is treated as unset, and the caster's
     * own position is used instead.
     */
    private static Vec3 resolveDomainCenter(LivingEntity candidate) {
        CompoundTag data = candidate.getPersistentData();
        double x = data.m_128459_("x_pos_doma");
        double y = data.m_128459_("y_pos_doma");
        double z = data.m_128459_("z_pos_doma");
        Vec3 center = new Vec3(x, y, z);
        return center.m_82556_() <= 1.0E-6D ? candidate.m_20182_() : center;
    }

    /**
     * The radius is the world-wide domain radius, floored at 0.1. An effect amplifier above 0
     * multiplies it by 9, so a base of 16 becomes 144.
     */
    private static double resolveDomainRadius(LivingEntity candidate) {
        double baseRadius = Math.max(JujutsucraftModVariables.MapVariables.get(candidate.m_9236_()).DomainExpansionRadius, 0.1D);
        MobEffectInstance domainEffect = candidate.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        if (domainEffect != null && domainEffect.m_19564_() > 0) {
            return baseRadius * 9.0D;
        }
        return baseRadius;
    }

    /**
     * Starts from 10 plus the strength level (amplifier + 1), then scales for amplifier, domain
     * id, health, duration and the caster's skill multiplier. Example: no strength, amplifier 0,
     * another id, undamaged, 600 ticks left gives 10 × 1 × 0.75 × 1 = 7.5.
     */
    private static double estimateDomainClashPower(LivingEntity domainCaster) {
        MobEffectInstance domainEffect = domainCaster.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        if (domainEffect == null) {
            return 0.0D;
        }

        MobEffectInstance strength = domainCaster.m_21124_(MobEffects.f_19600_);
        double power = (strength == null ? 0.0D : strength.m_19564_() + 1.0D) + 10.0D;
        if (domainEffect.m_19564_() > 0) {
            power *= 1.15D;
        }

        double domainId = resolveDomainId(domainCaster);
        if (domainId == 27.0D) {
            power *= 1.5D;
        } else if (domainId == 29.0D) {
            power *= 2.0D;
        }

        double maxHealth = Math.max(domainCaster.m_21233_(), 1.0D);
        double totalDamage = Math.max(domainCaster.getPersistentData().m_128459_("totalDamage"), 0.0D);
        // Damage counts double, so the factor reaches 0 once damage is half of max health. For
        // example, max health 20 and 5 damage give (20 - 10) / 20 = 0.5.
        double healthFactor = Math.max(maxHealth - totalDamage * 2.0D, 0.0D) / maxHealth;
        // Remaining duration is capped at 1200 ticks, so the factor runs from 0.5 at 0 ticks to
        // 1.0 at 1200 ticks or more.
        double durationFactor = Math.min(Math.min(domainEffect.m_19557_(), 1200) / 2400.0D + 0.5D, 1.0D);
        return power * healthFactor * durationFactor * getBarrierClashMultiplier(resolveOwningPlayer(domainCaster));
    }

    private static double resolveDomainId(LivingEntity domainCaster) {
        double skillDomain = domainCaster.getPersistentData().m_128459_("skill_domain");
        // skill_domain wins when it is non-zero; otherwise select is used.
        return skillDomain != 0.0D ? skillDomain : domainCaster.getPersistentData().m_128459_("select");
    }

    /**
     * Only a domain cast by a player gets a skill multiplier; other casters fall back to 1.0.
     */
    private static ServerPlayer resolveOwningPlayer(LivingEntity entity) {
        return entity instanceof ServerPlayer player ? player : null;
    }

    /**
     * Neutral 1.0 unless a player is given and their skill tree is enabled.
     */
    private static double getBarrierClashMultiplier(ServerPlayer player) {
        if (player != null && SkillTreeService.isEnabled(player)) {
            return SkillTreePassiveService.getDomainClashPowerMultiplier(player);
        }
        return 1.0D;
    }

    private static boolean consumeCurseEnergy(ServerPlayer player, double amount) {
        if (amount <= 0.0D) {
            return true;
        }

        // A player without the capability cannot pay, so the method returns false.
        return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(vars -> {
                    double available = vars.PlayerCursePower + vars.PlayerCursePowerChange;
                    // Available energy includes the pending change, and the 0.0001 slack lets tiny
                    // rounding differences still count as enough.
                    if (available + 0.0001D < amount) {
                        return false;
                    }

                    // The deduction goes through the shared procedure, and the variables are then
                    // synced so the client sees the new value.
                    ChangeCurseEnergyProcedure.execute(player, -amount);
                    vars.syncPlayerVariables(player);
                    return true;
                })
                .orElse(false);
    }

    private static void collapseDomains(List<LivingEntity> domains) {
        for (LivingEntity domain : domains) {
            forceCollapseDomain(domain);
        }
    }

    /**
     * Skips null or dead casters and any caster already in the current cascade; managed barriers
     * are checked before generic ones.
     */
    private static void collapseBarriers(List<LivingEntity> barriers) {
        Set<UUID> guard = ACTIVE_COLLAPSE_CASCADE.get();
        for (LivingEntity barrier : barriers) {
            if (barrier == null || !barrier.m_6084_() || guard.contains(barrier.m_20148_())) {
                continue;
            }

            if (BarrierControlService.isManagedBarrierCaster(barrier)) {
                BarrierControlService.forceCollapseManagedBarrier(barrier);
            } else if (GenericBarrierService.isGenericBarrierCaster(barrier)) {
                GenericBarrierService.forceCollapseBarrier(barrier);
            }
        }
    }

    /**
     * Returns 27 points: the centre, 6 axis extremes, 12 points at 45 degrees in each axis plane
     * and 8 on the cube diagonals. Each lies on the ellipsoid surface; for example, (r/√3)² × 3 /
     * r² = 1. Radii are floored at 0.0001.
     */
    private static Vec3[] sampleEllipsoidSurfacePoints(Vec3 center, double radius, double heightRadius) {
        double safeRadius = Math.max(radius, 0.0001D);
        double safeHeight = Math.max(heightRadius, 0.0001D);
        double diagonal2Radius = safeRadius / Math.sqrt(2.0D);
        double diagonal2Height = safeHeight / Math.sqrt(2.0D);
        double diagonal3Radius = safeRadius / Math.sqrt(3.0D);
        double diagonal3Height = safeHeight / Math.sqrt(3.0D);

        return new Vec3[] {
                center,
                center.m_82520_(safeRadius, 0.0D, 0.0D),
                center.m_82520_(-safeRadius, 0.0D, 0.0D),
                center.m_82520_(0.0D, safeHeight, 0.0D),
                center.m_82520_(0.0D, -safeHeight, 0.0D),
                center.m_82520_(0.0D, 0.0D, safeRadius),
                center.m_82520_(0.0D, 0.0D, -safeRadius),
                center.m_82520_(diagonal2Radius, 0.0D, diagonal2Radius),
                center.m_82520_(diagonal2Radius, 0.0D, -diagonal2Radius),
                center.m_82520_(-diagonal2Radius, 0.0D, diagonal2Radius),
                center.m_82520_(-diagonal2Radius, 0.0D, -diagonal2Radius),
                center.m_82520_(diagonal2Radius, diagonal2Height, 0.0D),
                center.m_82520_(diagonal2Radius, -diagonal2Height, 0.0D),
                center.m_82520_(-diagonal2Radius, diagonal2Height, 0.0D),
                center.m_82520_(-diagonal2Radius, -diagonal2Height, 0.0D),
                center.m_82520_(0.0D, diagonal2Height, diagonal2Radius),
                center.m_82520_(0.0D, diagonal2Height, -diagonal2Radius),
                center.m_82520_(0.0D, -diagonal2Height, diagonal2Radius),
                center.m_82520_(0.0D, -diagonal2Height, -diagonal2Radius),
                center.m_82520_(diagonal3Radius, diagonal3Height, diagonal3Radius),
                center.m_82520_(diagonal3Radius, diagonal3Height, -diagonal3Radius),
                center.m_82520_(diagonal3Radius, -diagonal3Height, diagonal3Radius),
                center.m_82520_(diagonal3Radius, -diagonal3Height, -diagonal3Radius),
                center.m_82520_(-diagonal3Radius, diagonal3Height, diagonal3Radius),
                center.m_82520_(-diagonal3Radius, diagonal3Height, -diagonal3Radius),
                center.m_82520_(-diagonal3Radius, -diagonal3Height, diagonal3Radius),
                center.m_82520_(-diagonal3Radius, -diagonal3Height, -diagonal3Radius)
        };
    }

    /**
     * Returns 15 points of the box: its centre, the 6 face centres and the 8 corners.
     */
    private static Vec3[] samplePoints(AABB bounds) {
        double centerX = (bounds.f_82288_ + bounds.f_82291_) * 0.5D;
        double centerY = (bounds.f_82289_ + bounds.f_82292_) * 0.5D;
        double centerZ = (bounds.f_82290_ + bounds.f_82293_) * 0.5D;

        return new Vec3[] {
                new Vec3(centerX, centerY, centerZ),
                new Vec3(bounds.f_82288_, centerY, centerZ),
                new Vec3(bounds.f_82291_, centerY, centerZ),
                new Vec3(centerX, bounds.f_82289_, centerZ),
                new Vec3(centerX, bounds.f_82292_, centerZ),
                new Vec3(centerX, centerY, bounds.f_82290_),
                new Vec3(centerX, centerY, bounds.f_82293_),
                new Vec3(bounds.f_82288_, bounds.f_82289_, bounds.f_82290_),
                new Vec3(bounds.f_82288_, bounds.f_82289_, bounds.f_82293_),
                new Vec3(bounds.f_82288_, bounds.f_82292_, bounds.f_82290_),
                new Vec3(bounds.f_82288_, bounds.f_82292_, bounds.f_82293_),
                new Vec3(bounds.f_82291_, bounds.f_82289_, bounds.f_82290_),
                new Vec3(bounds.f_82291_, bounds.f_82289_, bounds.f_82293_),
                new Vec3(bounds.f_82291_, bounds.f_82292_, bounds.f_82290_),
                new Vec3(bounds.f_82291_, bounds.f_82292_, bounds.f_82293_)
        };
    }

    /**
     * Counts and cost that callers can see without getting the entity lists.
     */
    public record DestabilizeSummary(int domainCount, int barrierCount, double cost) {
        public boolean hasTargets() {
            return domainCount > 0 || barrierCount > 0;
        }
    }

    /**
     * Keeps the target entities for collapsing alongside the cost; summary() drops the lists.
     */
    private record CollectedTargets(List<LivingEntity> domains, List<LivingEntity> nestedBarriers, double cost) {
        private static CollectedTargets empty() {
            return new CollectedTargets(List.of(), List.of(), 0.0D);
        }

        private DestabilizeSummary summary() {
            return new DestabilizeSummary(domains.size(), nestedBarriers.size(), cost);
        }
    }

    /**
     * Upright ellipsoid with the same horizontal radius on x and z and a separate vertical
     * half-height.
     */
    private record BarrierShape(Vec3 center, double radius, double heightRadius) {
        /**
         * Rejects points outside the vertical band first, then applies the normalised ellipsoid
         * equation, with squared radii floored at 0.0001. Example: radius 10, height 5, offset (6,
         * 3, 0) gives 0.36 + 0.36 = 0.72, so the point is inside.
         */
        private boolean contains(Vec3 position) {
            if (position == null) {
                return false;
            }

            double relativeY = position.f_82480_ - center.f_82480_;
            if (relativeY < -heightRadius || relativeY > heightRadius) {
                return false;
            }

            double horizontal = ((position.f_82479_ - center.f_82479_) * (position.f_82479_ - center.f_82479_)
                    + (position.f_82481_ - center.f_82481_) * (position.f_82481_ - center.f_82481_))
                    / Math.max(radius * radius, 0.0001D);
            double vertical = (relativeY * relativeY) / Math.max(heightRadius * heightRadius, 0.0001D);
            return horizontal + vertical <= 1.0D;
        }

        /**
         * Cheap box-overlap rejection comes first, then each centre test, then box sample points
         * in both directions; overlaps lying only between samples are not detected.
         */
        private boolean intersects(BarrierShape other) {
            if (other == null || !bounds().m_82381_(other.bounds())) {
                return false;
            }

            if (contains(other.center()) || other.contains(center())) {
                return true;
            }

            for (Vec3 sample : samplePoints(other.bounds())) {
                if (contains(sample)) {
                    return true;
                }
            }

            for (Vec3 sample : samplePoints(bounds())) {
                if (other.contains(sample)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Requires box overlap and then every sampled surface point of the other ellipsoid inside
         * this one, so a bulge between samples can go unnoticed.
         */
        private boolean fullyContains(BarrierShape other) {
            if (other == null || !bounds().m_82381_(other.bounds())) {
                return false;
            }

            for (Vec3 sample : sampleEllipsoidSurfacePoints(other.center(), other.radius(), other.heightRadius())) {
                if (!contains(sample)) {
                    return false;
                }
            }

            return contains(other.center());
        }

        /**
         * A zero or negative radius reduces to a point test; otherwise this uses box overlap, the
         * centre, the nearest box point and box samples.
         */
        private boolean intersectsSphere(Vec3 sphereCenter, double sphereRadius) {
            if (sphereCenter == null) {
                return false;
            }

            if (sphereRadius <= 0.0D) {
                return contains(sphereCenter);
            }

            AABB sphereBounds = new AABB(
                    sphereCenter.f_82479_ - sphereRadius,
                    sphereCenter.f_82480_ - sphereRadius,
                    sphereCenter.f_82481_ - sphereRadius,
                    sphereCenter.f_82479_ + sphereRadius,
                    sphereCenter.f_82480_ + sphereRadius,
                    sphereCenter.f_82481_ + sphereRadius);
            if (!bounds().m_82381_(sphereBounds)) {
                return false;
            }

            if (contains(sphereCenter)) {
                return true;
            }

            // Clamping this shape's centre into the sphere's box gives the point of that box
            // nearest to the centre.
            Vec3 closestPoint = new Vec3(
                    Mth.m_14008_(center.f_82479_, sphereBounds.f_82288_, sphereBounds.f_82291_),
                    Mth.m_14008_(center.f_82480_, sphereBounds.f_82289_, sphereBounds.f_82292_),
                    Mth.m_14008_(center.f_82481_, sphereBounds.f_82290_, sphereBounds.f_82293_));
            if (contains(closestPoint)) {
                return true;
            }

            for (Vec3 sample : samplePoints(sphereBounds)) {
                if (contains(sample)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Treats the sphere as an ellipsoid with equal radii and reuses the surface sampling; a
         * zero or negative radius reduces to a point test.
         */
        private boolean fullyContainsSphere(Vec3 sphereCenter, double sphereRadius) {
            if (sphereCenter == null) {
                return false;
            }

            if (sphereRadius <= 0.0D) {
                return contains(sphereCenter);
            }

            for (Vec3 sample : sampleEllipsoidSurfacePoints(sphereCenter, sphereRadius, sphereRadius)) {
                if (!contains(sample)) {
                    return false;
                }
            }

            return contains(sphereCenter);
        }

        /**
         * Axis-aligned box that just encloses the ellipsoid; the overlap pre-checks above use it.
         */
        private AABB bounds() {
            return new AABB(
                    center.f_82479_ - radius,
                    center.f_82480_ - heightRadius,
                    center.f_82481_ - radius,
                    center.f_82479_ + radius,
                    center.f_82480_ + heightRadius,
                    center.f_82481_ + radius);
        }
    }
}
