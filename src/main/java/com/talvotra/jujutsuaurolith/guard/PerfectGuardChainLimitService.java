/*
 * Limits how long a run of closely spaced perfect guards can last. Each call stamps a refresh
 * time, starts a new chain after a pause longer than the gap, and succeeds only while the chain
 * start is within the budget.
 */
package com.talvotra.jujutsuaurolith.guard;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public final class PerfectGuardChainLimitService {
    private static final String CHAIN_START_KEY = "jujutsucraft_aurelionite:perfect_guard_chain_start";
    private static final String CHAIN_REFRESH_KEY = "jujutsucraft_aurelionite:perfect_guard_chain_refresh";

    private PerfectGuardChainLimitService() {
    }

    public static boolean tryConsumeChainBudget(LivingEntity livingEntity) {
        // Null entities and client-side calls never consume budget and return false, so only the
        // server tracks the chain.
        if (livingEntity == null || livingEntity.m_9236_().m_5776_()) {
            return false;
        }
        return tryConsumeChainBudget(
                livingEntity.getPersistentData(),
                livingEntity.m_9236_().m_46467_(),
                AurolithBalanceTuning.perfectGuardChainBudgetTicks(),
                AurolithBalanceTuning.perfectGuardChainGapTicks()
        );
    }

    // A new chain starts when the last refresh is older than the allowed gap.
    static boolean tryConsumeChainBudget(CompoundTag data, long now, int budgetTicks, int gapTicks) {
        long lastRefresh = data.m_128454_(CHAIN_REFRESH_KEY);
        // A refresh of zero means no chain was recorded. With a gap of 10, a refresh at 100 and a
        // call at 105 keeps the old start, while a call at 120 (20 > 10) restarts the chain at
        // 120.
        if (lastRefresh == 0L || now - lastRefresh > gapTicks) {
            data.m_128356_(CHAIN_START_KEY, now);
        }
        // The refresh is written even when the budget is exceeded, so guarding again within the
        // gap keeps failing until a longer pause.
        data.m_128356_(CHAIN_REFRESH_KEY, now);
        return now - data.m_128454_(CHAIN_START_KEY) <= budgetTicks;
    }
}
