package com.talvotra.jujutsuaurolith.combat;

import com.talvotra.jujutsuaurolith.JujutsuAurolithMod;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ChangeCurseEnergyProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Drains cursed energy while a technique is being charged.
 *
 * <p>The per-tick drain target is {@code cost × dt ÷ cap}, where the cost
 * comes from {@code used_technique_cost} (falling back to the player's
 * {@code PlayerSelectCurseTechniqueCost}) and the cap is chosen per
 * skill id by {@link #capFor}. {@link #correctChargeTick} adjusts the
 * drain against what was already drained natively this tick, while
 * {@link #drainChargeTick} applies the full target.
 *
 * <ul>
 *   <li>{@link #DEBUG} — runtime-settable debug flag. Off by default.</li>
 *   <li>{@link #MAX_TICK_DELTA} — ticks whose delta exceeds this are
 *       ignored.</li>
 * </ul>
 */
public final class ChargeDrainService {

    private ChargeDrainService() {}

    /** Runtime-settable debug flag. */
    public static volatile boolean DEBUG = false;

    /**
     * Per-move cap — {@code skillId → cap}. Skill ids whose last two
     * digits are {@code 00} or {@code 01}, and unlisted skill ids, use 5.0.
     */
    public static double capFor(int skillId) {
        // This check runs before the switch, so ids like 300 or 1201 get 5.0 whatever the switch
        // holds. A case such as 1200 added below would never be reached.
        int base = skillId % 100;
        if (base == 0 || base == 1) return 5.0;
        // Smaller caps drain faster. With cost 20 and dt 1.0, id 1206 (cap 2.5) drains 8 per tick,
        // and id 2505 (cap 10) drains 2.
        return switch (skillId) {
            case 206 -> 3.0;
            case 207 -> 3.0;
            case 105 -> 3.0;
            case 1206 -> 2.5;
            case 2505 -> 10.0;
            case 215 -> 6.0;
            default -> 5.0;
        };
    }

    /**
     * Tick-delta ceiling above which the drain is skipped. This is the
     * fallback value applied by {@link #chargeDrainAmount(double, double, double)};
     * some skill ids use a different ceiling via {@link #maxDeltaFor}.
     */
    public static final double MAX_TICK_DELTA = 1.3;

    /**
     * Per-move ceiling on the tick delta. Skill ids 206, 207 and 215 use
     * a lower ceiling of 1.1; all others use {@link #MAX_TICK_DELTA}.
     */
    public static double maxDeltaFor(int skillId) {
        return switch (skillId) {
            // For these ids a dt of 1.2 already counts as a hitch and drains nothing, while other
            // ids still drain at 1.2.
            case 206, 207, 215 -> 1.1;
            default -> MAX_TICK_DELTA;
        };
    }

    /**
     * Resolve the cost to drain per-tick for {@code entity} — reads
     * {@code used_technique_cost} from the entity's persistent data first,
     * with a fallback to {@code PlayerSelectCurseTechniqueCost} on the
     * player capability. Returns 0 if neither is positive.
     */
    public static double resolveMoveCost(Entity entity) {
        if (entity == null) return 0;
        double cost = entity.getPersistentData().m_128459_("used_technique_cost");
        // A stored value of zero or below falls through to the capability. Non-players keep the
        // stored value, so they get 0 here.
        if (cost <= 0.0 && entity instanceof Player player) {
            try {
                JujutsucraftModVariables.PlayerVariables vars =
                        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
                if (vars != null) cost = vars.PlayerSelectCurseTechniqueCost;
            } catch (Exception e) {
                // The failure is only logged at debug level. The cost keeps the stored value, so
                // the method returns 0.
                JujutsuAurolithMod.LOGGER.debug("ChargeDrainService: cost read failed for {}", entity, e);
            }
        }
        // A negative cost from either source is clamped to 0, never returned.
        return cost > 0.0 ? cost : 0.0;
    }

    /**
     * Read {@code PlayerCursePowerChange} from the player capability.
     * Returns 0 for non-player entities or when the capability is absent.
     */
    public static double readCeChange(Entity entity) {
        if (!(entity instanceof Player player)) return 0;
        try {
            JujutsucraftModVariables.PlayerVariables vars =
                    player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
            return vars == null ? 0 : vars.PlayerCursePowerChange;
        } catch (Exception e) {
            JujutsuAurolithMod.LOGGER.debug("ChargeDrainService: CE accumulator read failed for {}", entity, e);
            return 0;
        }
    }

    /**
     * Pure drain-target formula: {@code usedCost × dt ÷ cap}.
     *
     * <p>Returns 0 for hitch ticks ({@code dt <= 0} or
     * {@code dt > MAX_TICK_DELTA}), non-positive {@code usedCost} and
     * non-positive {@code cap}.
     *
     * <p>Returns the drain target — callers that need a delta against
     * the native drain should use {@link #chargeAdjustment}.
     */
    public static double chargeDrainAmount(double usedCost, double dt, double cap) {
        return chargeDrainAmount(usedCost, dt, cap, MAX_TICK_DELTA);
    }

    /**
     * Per-move-ceiling variant of {@link #chargeDrainAmount(double, double, double)}.
     */
    public static double chargeDrainAmount(double usedCost, double dt, double cap, double maxDt) {
        if (usedCost <= 0.0) return 0.0;
        // The test is strict, so dt exactly equal to maxDt still drains.
        if (dt <= 0.0 || dt > maxDt) return 0.0;
        if (cap <= 0.0) return 0.0;
        double result = usedCost * dt / cap;
        // Example: cost 10, dt 1.0, cap 5 gives 2.0. A NaN input gets past the guards above, but
        // NaN > 0 is false, so it returns 0 here.
        return result > 0.0 ? result : 0.0;
    }

    /**
     * Pure delta formula. Returns the signed amount by which the drain
     * target differs from {@code preCursePowerChange}, the amount already
     * drained natively this tick.
     *
     * <ul>
     *   <li>Returns 0 when the drain target is not positive.</li>
     *   <li>Returns 0 when {@code preCursePowerChange < 0}
     *       or {@code > usedCost}.</li>
     *   <li>Returns 0 when the deviation is within {@code 1e-6}.</li>
     *   <li>Otherwise returns {@code target − native}; this may be
     *       negative.</li>
     * </ul>
     */
    public static double chargeAdjustment(double usedCost, double dt, double cap, double maxDt,
                                           double preCursePowerChange) {
        double target = chargeDrainAmount(usedCost, dt, cap, maxDt);
        if (target <= 0.0) return 0.0;
        // If the native drain is outside 0..usedCost, no correction is made, even when it differs
        // from the target.
        if (preCursePowerChange < 0.0 || preCursePowerChange > usedCost) return 0.0;
        // Example: target 2.0 and native 3.0 give -1.0. Native 1.5 gives +0.5.
        double deviation = target - preCursePowerChange;
        if (Math.abs(deviation) < 1e-6) return 0.0;
        return deviation;
    }

    /**
     * Server-side, players only: reads the current skill id from the
     * persistent data, looks up its cap and ceiling, computes the delta
     * via {@link #chargeAdjustment}, and applies it via
     * {@link ChangeCurseEnergyProcedure#execute} when non-zero.
     * Returns the applied adjustment.
     */
    public static double correctChargeTick(Entity entity, double dt, double preCursePowerChange) {
        if (entity == null || entity.m_9236_().m_5776_()) return 0.0;
        if (!(entity instanceof Player)) return 0.0;
        // The skill id is stored as a double and rounded, so 205.6 maps to 206.
        int skillId = (int) Math.round(entity.getPersistentData().m_128459_("skill"));
        double usedCost = resolveMoveCost(entity);
        double cap = capFor(skillId);
        double maxDt = maxDeltaFor(skillId);
        double adjustment = chargeAdjustment(usedCost, dt, cap, maxDt, preCursePowerChange);
        if (adjustment == 0.0) return 0.0;
        // This uses the same negation as drainChargeTick. A positive deviation is passed as a
        // negative amount, just as the full target is there.
        ChangeCurseEnergyProcedure.execute(entity, -adjustment);
        return adjustment;
    }

    /**
     * Drain target with the default cap of 5.0.
     */
    public static double chargeDrainAmount(double usedCost, double dt) {
        // This always uses cap 5.0 and MAX_TICK_DELTA, whatever skill is active.
        return chargeDrainAmount(usedCost, dt, 5.0);
    }

    /**
     * Server-side, players only: resolves {@code used_technique_cost}
     * and subtracts the full drain target via
     * {@link ChangeCurseEnergyProcedure#execute} when it is positive.
     * Uses the default cap of 5.0.
     */
    public static void drainChargeTick(Entity entity, double dt) {
        drainChargeTick(entity, dt, 5.0);
    }

    public static void drainChargeTick(Entity entity, double dt, double cap) {
        // An explicit cap still gets the default 1.3 ceiling, not maxDeltaFor of any skill.
        drainChargeTick(entity, dt, cap, MAX_TICK_DELTA);
    }

    public static void drainChargeTick(Entity entity, double dt, double cap, double maxDt) {
        if (entity == null || entity.m_9236_().m_5776_()) return;
        if (!(entity instanceof Player)) return;
        double usedCost = resolveMoveCost(entity);
        if (usedCost <= 0.0) return;
        // The full target is applied with no netting against the native drain, unlike
        // correctChargeTick.
        double amount = chargeDrainAmount(usedCost, dt, cap, maxDt);
        if (amount <= 0.0) return;
        ChangeCurseEnergyProcedure.execute(entity, -amount);
    }
}
