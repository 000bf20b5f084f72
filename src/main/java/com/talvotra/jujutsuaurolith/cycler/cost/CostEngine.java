/*
 * Prices a cycler move in CE and charges it to the player's PlayerCursePower. computeReducedCost
 * lets the active move balance resolver replace the entry's base cost by move id, then hands the
 * result to CyclerCostCalculator.computeDisplayCost for the modifiers. deductIfAffordable prices
 * the move, charges it through deductAmount, and only after a successful charge sends the
 * unmodified base cost to the tax pool that IshigoriCePoolService resolves for the player.
 */
package com.talvotra.jujutsuaurolith.cycler.cost;

import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceConfigManager;
import com.talvotra.jujutsuaurolith.cycler.CyclerMoveEntry;
import com.talvotra.jujutsuaurolith.ryu.IshigoriCePoolService;
import com.talvotra.jujutsuaurolith.ryu.RyuPoolParticles;
import com.talvotra.jujutsuaurolith.ryu.RyuTaxDebug;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class CostEngine {

    // Returns the final CE price after the balance override and all cost modifiers
    // are applied, without any side effects.
    public static double computeReducedCost(ServerPlayer player, CyclerMoveEntry entry) {
        // A null entry prices at zero. Otherwise the entry's own base cost is passed to
        // resolveMoveIdCost as the fallback value.
        double base = entry == null ? 0.0 : entry.baseCost();
        if (entry != null && entry.id() != null) {
            base = MoveBalanceConfigManager.activeResolver().resolveMoveIdCost(entry.id(), base);
        }
        return computeReducedCost(player, entry, base);
    }

    // Without a player or move the base cost is only clamped to zero.
    public static double computeReducedCost(ServerPlayer player, CyclerMoveEntry entry, double baseCost) {
        if (player == null || entry == null) {
            return Math.max(0.0, baseCost);
        }

        return CyclerCostCalculator.computeDisplayCost(player, entry, baseCost);
    }

    /**
     * This overload charges with entry.baseCost() directly, so no balance override by move id is
     * applied on this path. A null entry passes 0.0 here and is then rejected by the four-argument
     * overload.
     */
    public static boolean deductIfAffordable(ServerPlayer player, JujutsucraftModVariables.PlayerVariables playerVars, CyclerMoveEntry entry) {
        return deductIfAffordable(player, playerVars, entry, entry == null ? 0.0 : entry.baseCost());
    }

    public static boolean deductIfAffordable(ServerPlayer player, JujutsucraftModVariables.PlayerVariables playerVars, CyclerMoveEntry entry, double baseCost) {
        if (player == null || playerVars == null || entry == null) {
            return false;
        }

        double cost = computeReducedCost(player, entry, baseCost);
        // A failed charge returns before the pool step, so unaffordable moves add nothing to the
        // pool.
        if (!deductAmount(player, playerVars, cost)) {
            return false;
        }

        // Route the base cost of a paid move into the Ryu tax pool when one applies.
        if (baseCost > 0.0) {
            LivingEntity ryu = IshigoriCePoolService.resolveTax(player);
            if (ryu != null) {
                IshigoriCePoolService.addToPool(ryu, baseCost);
                RyuPoolParticles.emitInflow(ryu, player, baseCost);
                if (RyuTaxDebug.ENABLED) {
                    RyuTaxDebug.event(
                            "ADDON_SPEND",
                            RyuTaxDebug.name(player)
                                    + " base=" + baseCost
                                    + " deducted=" + cost
                                    + " poolTotal=" + IshigoriCePoolService.getPool(ryu)
                    );
                }
            }
        }
        return true;
    }

    public static boolean deductAmount(ServerPlayer player, JujutsucraftModVariables.PlayerVariables playerVars, double cost) {
        if (player == null || playerVars == null) {
            return false;
        }
        // When m_7500_() is false, the player needs at least cost, and an equal amount is enough,
        // leaving exactly zero. When it is true, both the check and the subtraction are skipped
        // and the call still reports success.
        if (!player.m_7500_() && playerVars.PlayerCursePower < cost) {
            return false;
        }
        if (!player.m_7500_()) {
            playerVars.PlayerCursePower -= cost;
        }
        return true;
    }

    private CostEngine() {
    }
}
