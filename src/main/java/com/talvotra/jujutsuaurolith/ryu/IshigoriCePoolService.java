/*
 * Keeps a per-entity CE pool in persistent NBT data and turns it into a cast multiplier.
 * resolveTax picks the Ryu domain caster, if any, whose barrier strictly holds an occupant. During
 * a cast, drainPoolForChargeTick moves pool into the multiplier as the charge grows, while
 * commitPoolForCast takes the share in one step unless ticks already drained some. markShotFired
 * keeps the spending; otherwise endCast refunds it, and either way endCast clears the per-cast
 * keys. Writes happen only on the logical server.
 */
package com.talvotra.jujutsuaurolith.ryu;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;
import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceConfigManager;
import com.talvotra.jujutsuaurolith.cycler.service.CyclerMoveService;
import com.talvotra.jujutsuaurolith.domain.DomainBarrierUtil;
import com.talvotra.jujutsuaurolith.domain.DomainClashService;
import com.talvotra.jujutsuaurolith.domain.DomainRuntimeService;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class IshigoriCePoolService {
    /**
     * The methods below repeat these key strings as literals rather than using the constants, so
     * renaming a key means changing both.
     */
    public static final String POOL_KEY = "aurolith:ishigori_ce_pool";
    public static final String MULT_KEY = "aurolith:ishigori_pool_mult";
    public static final String MOB_LAST_SKILL_KEY = "aurolith:ishigori_mob_last_skill";
    public static final String CHARGE_BASE_KEY = "aurolith:ishigori_pool_base";
    public static final String CHARGE_SPENT_KEY = "aurolith:ishigori_pool_spent";
    public static final String SHOT_FIRED_KEY = "aurolith:ishigori_shot_fired";
    public static final double RYU_DOMAIN_SKILL = 12.0;
    public static final int GRANITE_BLAST_1_SKILL_ID = 1205;
    /**
     * Maps a skill id to its probed native cost, with -1.0 meaning the probe gave nothing; entries
     * live as long as the class and are never removed.
     */
    private static final Map<Integer, Double> NATIVE_PROBE_CACHE = new HashMap();

    private IshigoriCePoolService() {
    }

    /**
     * Returns the first taxing caster or null; a null or client-side occupant, or the
     * alternateSureHit rule being off, gives null at once.
     */
    public static LivingEntity resolveTax(Entity occupant) {
        if (occupant != null && occupant.m_9236_() != null && !occupant.m_9236_().m_5776_()) {
            if (occupant.m_9236_() instanceof ServerLevel serverLevel) {
                if (!AurolithGameRules.alternateSureHit(serverLevel)) {
                    return null;
                }
                for (LivingEntity caster : DomainRuntimeService.getActiveDomainCasters(serverLevel)) {
                    if (caster != null) {
                        // An occupant is never taxed by its own domain, but the loop goes on
                        // because another caster's domain may still hold it.
                        if (caster == occupant) {
                            if (RyuTaxDebug.ENABLED) {
                                RyuTaxDebug.verdict(occupant, "EXEMPT_CASTER");
                            }
                            continue;
                        }
                        // All four must hold: skill_domain 12, the DOMAIN_EXPANSION effect, no
                        // ongoing clash, and the occupant strictly inside; with overlapping
                        // domains the caster listed first by getActiveDomainCasters wins.
                        if (caster.getPersistentData().m_128459_("skill_domain") == RYU_DOMAIN_SKILL
                            && caster.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) != null
                            && !DomainClashService.isInActiveClash(caster)
                            && DomainBarrierUtil.isStrictlyInsideDomain(caster, occupant)) {
                            if (RyuTaxDebug.ENABLED) {
                                RyuTaxDebug.verdict(occupant, "TAXED by=" + RyuTaxDebug.name(caster));
                            }
                            return caster;
                        }
                    }
                }
                if (RyuTaxDebug.ENABLED) {
                    RyuTaxDebug.verdict(occupant, "NONE");
                }
                return null;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public static double taxMultiplier(Entity entity) {
        return resolveTax(entity) != null ? AurolithBalanceTuning.ishigoriCeTaxMultiplier() : 1.0;
    }

    public static void addToPool(LivingEntity ryu, double amount) {
        if (ryu != null && !ryu.m_9236_().m_5776_()) {
            // Zero, negative, NaN and infinite amounts are ignored, so this method never lowers
            // the pool.
            if (amount > 0.0 && Double.isFinite(amount)) {
                CompoundTag data = ryu.getPersistentData();
                data.m_128347_("aurolith:ishigori_ce_pool", data.m_128459_("aurolith:ishigori_ce_pool") + amount);
            }
        }
    }

    public static double getPool(LivingEntity ryu) {
        return ryu == null ? 0.0 : Math.max(ryu.getPersistentData().m_128459_("aurolith:ishigori_ce_pool"), 0.0);
    }

    // Charge (cnt6) is clamped to 0..5; a full charge uses the whole pool up to the cap.
    public static double chargeScaledUse(double pool, double cnt6) {
        double base = AurolithBalanceTuning.ishigoriGraniteBlastBaseCost();
        // Example: cnt6 2, pool 300, cap 200 gives 2/5 × 200 = 80. The base cost is only a gate
        // here; if it or the pool is not positive the result is 0.
        return base > 0.0 && pool > 0.0 ? Math.min(Math.max(cnt6, 0.0), 5.0) / 5.0 * Math.min(pool, AurolithBalanceTuning.ishigoriPoolCap()) : 0.0;
    }

    public static double drainPoolForChargeTick(LivingEntity caster, double cnt6) {
        if (caster != null && !caster.m_9236_().m_5776_()) {
            double base = AurolithBalanceTuning.ishigoriGraniteBlastBaseCost();
            if (!(base > 0.0)) {
                return 0.0;
            }
            CompoundTag data = caster.getPersistentData();
            double pool = getPool(caster);
            if (!(pool > 0.0)) {
                return 0.0;
            }
            // The pool is snapshotted on a cast's first draining tick and later ticks scale from
            // that snapshot; scaling from the shrinking live pool would lower each next target.
            if (!data.m_128441_("aurolith:ishigori_pool_base")) {
                data.m_128347_("aurolith:ishigori_pool_base", pool);
            }
            double snapshot = data.m_128459_("aurolith:ishigori_pool_base");
            if (!(snapshot > 0.0)) {
                return 0.0;
            }
            // Drains only the gap between the target for the current charge and what this cast has
            // already spent. With snapshot 100, cap at least 100 and base 20: cnt6 1 drains 20 and
            // mult becomes 1.0; cnt6 2 targets 40, drains 20 more, mult 2.0, pool 60. A charge
            // that falls back gets no refund here.
            double want = chargeScaledUse(snapshot, cnt6) - data.m_128459_("aurolith:ishigori_pool_spent");
            if (!(want > 0.0)) {
                return 0.0;
            }
            double drain = Math.min(want, pool);
            if (!(drain > 0.0)) {
                return 0.0;
            }
            data.m_128347_("aurolith:ishigori_ce_pool", pool - drain);
            data.m_128347_("aurolith:ishigori_pool_spent", data.m_128459_("aurolith:ishigori_pool_spent") + drain);
            data.m_128347_("aurolith:ishigori_pool_mult", getCastMultiplier(caster) + drain / base);
            return drain;
        } else {
            return 0.0;
        }
    }

    public static void endCast(LivingEntity caster) {
        if (caster != null && !caster.m_9236_().m_5776_()) {
            CompoundTag data = caster.getPersistentData();
            double mult = getCastMultiplier(caster);
            // Unless a shot was marked, mult × base returns to the pool, e.g. mult 2.0 with base
            // 20 gives back 40, the amount drained while base stays the same.
            if (mult > 0.0 && !data.m_128471_("aurolith:ishigori_shot_fired")) {
                double base = AurolithBalanceTuning.ishigoriGraniteBlastBaseCost();
                if (base > 0.0) {
                    addToPool(caster, mult * base);
                }
            }
            // Runs even without a refund, so the next cast starts with no multiplier, snapshot,
            // spent total or shot flag.
            clearCastMultiplier(caster);
            RyuPoolParticles.clearGroundRise(caster);
        }
    }

    /**
     * endCast refunds nothing once this flag is set, so it must be called before endCast.
     */
    public static void markShotFired(LivingEntity caster) {
        if (caster != null && !caster.m_9236_().m_5776_()) {
            CompoundTag data = caster.getPersistentData();
            data.m_128379_("aurolith:ishigori_shot_fired", true);
        }
    }

    public static double commitPoolForCast(LivingEntity caster) {
        if (caster != null && !caster.m_9236_().m_5776_()) {
            double base = AurolithBalanceTuning.ishigoriGraniteBlastBaseCost();
            if (!(base > 0.0)) {
                return 0.0;
            }
            CompoundTag data = caster.getPersistentData();
            // Once charge ticks have drained anything this cast, the one-step commit does nothing,
            // so the pool is not taken twice.
            if (data.m_128459_("aurolith:ishigori_pool_spent") > 0.0) {
                return 0.0;
            }
            double pool = getPool(caster);
            // Reads the live pool and the caster's stored cnt6; unlike the ticking path it records
            // no snapshot or spent total.
            double used = chargeScaledUse(pool, caster.getPersistentData().m_128459_("cnt6"));
            if (!(used > 0.0)) {
                return 0.0;
            }
            data.m_128347_("aurolith:ishigori_pool_mult", getCastMultiplier(caster) + used / base);
            data.m_128347_("aurolith:ishigori_ce_pool", pool - used);
            return used;
        } else {
            return 0.0;
        }
    }

    public static double getCastMultiplier(LivingEntity caster) {
        return caster == null ? 0.0 : Math.max(caster.getPersistentData().m_128459_("aurolith:ishigori_pool_mult"), 0.0);
    }

    public static double projectedCastMultiplier(LivingEntity caster) {
        double base = AurolithBalanceTuning.ishigoriGraniteBlastBaseCost();
        // The multiplier a full charge would give: at cnt6 5, chargeScaledUse returns min(pool,
        // cap), so pool 300, cap 200 and base 20 give 10.0.
        return !(base > 0.0) ? 0.0 : Math.min(getPool(caster), AurolithBalanceTuning.ishigoriPoolCap()) / base;
    }

    public static void clearCastMultiplier(LivingEntity caster) {
        if (caster != null && !caster.m_9236_().m_5776_()) {
            CompoundTag data = caster.getPersistentData();
            // Only the per-cast keys are removed; the pool and the mob last-skill key stay.
            data.m_128473_("aurolith:ishigori_pool_mult");
            data.m_128473_("aurolith:ishigori_pool_base");
            data.m_128473_("aurolith:ishigori_pool_spent");
            data.m_128473_("aurolith:ishigori_shot_fired");
        }
    }

    public static void clearAll(LivingEntity caster) {
        if (caster != null && !caster.m_9236_().m_5776_()) {
            CompoundTag data = caster.getPersistentData();
            data.m_128473_("aurolith:ishigori_ce_pool");
            data.m_128473_("aurolith:ishigori_pool_mult");
            data.m_128473_("aurolith:ishigori_mob_last_skill");
            data.m_128473_("aurolith:ishigori_pool_base");
            data.m_128473_("aurolith:ishigori_pool_spent");
            data.m_128473_("aurolith:ishigori_shot_fired");
        }
    }

    public static double resolveMobCastContribution(int skillId, ServerPlayer probeSubject, Entity context) {
        // A configured cost of zero or more wins even over a cached probe, because the resolver is
        // asked first on each call.
        double overrideCost = MoveBalanceConfigManager.activeResolver().resolveCost(skillId, -1.0);
        if (overrideCost >= 0.0) {
            return overrideCost;
        } else {
            Double cached = NATIVE_PROBE_CACHE.get(skillId);
            if (cached != null) {
                // A negative cached value marks a failed probe and maps to the default mob cast
                // cost.
                return cached < 0.0 ? AurolithBalanceTuning.ishigoriDefaultMobCastCost() : cached;
            } else {
                double probed = -1.0;
                if (probeSubject != null && context != null && !context.m_9236_().m_5776_()) {
                    // Ids are technique × 100 + select, so 1205 is technique 12, select 5; only
                    // techniques 1 to 50 are probed, which leaves ids under 100 or from 5100 up at
                    // -1.0.
                    int techniqueId = skillId / 100;
                    int select = skillId % 100;
                    if (techniqueId >= 1 && techniqueId <= 50 && select >= 0 && select < 100) {
                        probed = CyclerMoveService.probeNativeBaseCost(context.m_9236_(), context.m_20185_(), context.m_20186_(), context.m_20189_(), probeSubject, techniqueId, select).orElse(-1.0);
                    }
                }

                // A failed probe is cached too, so later calls for this skill skip probing and
                // return the default cost.
                NATIVE_PROBE_CACHE.put(skillId, probed);
                return probed < 0.0 ? AurolithBalanceTuning.ishigoriDefaultMobCastCost() : probed;
            }
        }
    }

    /**
     * With no subject or context nothing is probed, so the result is an override, a cached value
     * or the default cost.
     */
    public static double resolveMobCastContribution(int skillId) {
        return resolveMobCastContribution(skillId, null, null);
    }
}
