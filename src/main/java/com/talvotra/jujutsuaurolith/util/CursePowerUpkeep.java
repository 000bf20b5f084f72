package com.talvotra.jujutsuaurolith.util;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Rate-limited curse power drains for abilities with upkeep. Each ability stores the game
 * time of its last drain in the player's persistent data under its own key, so abilities
 * don't share a cadence.
 */
public final class CursePowerUpkeep {

    /**
     * Callers can tell a drain that is waiting for its interval apart from an exhausted pool.
     */
    public enum Result {
        /** The drain fired this tick. */
        DRAINED,
        /** The interval since the last drain hasn't elapsed yet. */
        NOT_DUE,
        /** Nothing to gate on or drain from (not server-side, creative, no caps). */
        UNAVAILABLE,
        /** The curse power couldn't cover the drain. */
        OUT_OF_CURSE_POWER
    }

    private CursePowerUpkeep() {
    }

    /**
     * Drains amount from the live PlayerCursePower, at most once per intervalTicks.
     * Nothing is drained when the pool can't cover the cost.
     */
    public static Result drainFromPool(Player player, String drainKey, double amount, int intervalTicks) {
        // Ineligible players return before the gate, so their timestamp is never read or written.
        if (notUpkeepApplicable(player)) {
            return Result.UNAVAILABLE;
        }
        if (!isDue(player, drainKey, intervalTicks)) {
            return Result.NOT_DUE;
        }

        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(
                        JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(null);
        if (vars == null) {
            return Result.UNAVAILABLE;
        }

        if (vars.PlayerCursePower < amount) {
            // Out of curse power: drop the timestamp so the drain is due again on the
            // next tick and fires as soon as the pool covers the cost.
            player.getPersistentData().m_128473_(drainKey);
            return Result.OUT_OF_CURSE_POWER;
        }

        vars.PlayerCursePower = Math.max(0D, vars.PlayerCursePower - amount);
        // The timestamp is the game time of this tick, so the next drain is due intervalTicks
        // later.
        recordDrain(player, drainKey, vars);
        return Result.DRAINED;
    }

    /**
     * Books amount against PlayerCursePowerChange instead of the live pool, gated like
     * {@link #drainFromPool}. Reports out of curse power once the pool plus the pending
     * change reaches zero.
     */
    public static Result drainFromReserve(Player player, String drainKey, double amount, int intervalTicks) {
        if (notUpkeepApplicable(player)) {
            return Result.UNAVAILABLE;
        }
        if (!isDue(player, drainKey, intervalTicks)) {
            return Result.NOT_DUE;
        }

        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(
                        JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(null);
        if (vars == null) {
            return Result.UNAVAILABLE;
        }

        // Nothing is booked while the pool plus the pending change is already exhausted.
        if (vars.PlayerCursePower + vars.PlayerCursePowerChange <= 0D) {
            player.getPersistentData().m_128473_(drainKey);
            return Result.OUT_OF_CURSE_POWER;
        }
        // The cost is booked first; if that leaves nothing, reset the gate so the drain
        // is due again on the next tick.
        vars.PlayerCursePowerChange -= amount;
        // Example: pool 10, pending -6 and amount 4 give a change of -10 and a sum of 0. That
        // reports out of curse power while the -4 stays booked.
        if (vars.PlayerCursePower + vars.PlayerCursePowerChange <= 0D) {
            player.getPersistentData().m_128473_(drainKey);
            return Result.OUT_OF_CURSE_POWER;
        }
        recordDrain(player, drainKey, vars);
        return Result.DRAINED;
    }

    /**
     * Clears the per-ability drain timestamp.
     */
    public static void clear(Player player, String drainKey) {
        // A null player is ignored.
        if (player != null) {
            player.getPersistentData().m_128473_(drainKey);
        }
    }

    /** Whether the holder should skip upkeep entirely. */
    private static boolean notUpkeepApplicable(Player player) {
        // Upkeep only runs server-side for non-creative players.
        return !(player instanceof ServerPlayer)
                || player.m_9236_().m_5776_()
                || player.m_7500_();
    }

    private static boolean isDue(Player player, String drainKey, int intervalTicks) {
        long gameTime = player.m_9236_().m_46467_();
        long lastDrainTick = player.getPersistentData().m_128454_(drainKey);
        // Example: with interval 20 and the last drain at 100, the drain is due from tick 120. An
        // interval of 0 or less makes every call due.
        return gameTime - lastDrainTick >= intervalTicks;
    }

    private static void recordDrain(Player player, String drainKey, JujutsucraftModVariables.PlayerVariables vars) {
        vars.syncPlayerVariables(player);
        player.getPersistentData().m_128356_(drainKey, player.m_9236_().m_46467_());
    }
}
