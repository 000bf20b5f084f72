/*
 * Combines the base curse-power max held in the jujutsucraft player variables with a bonus
 * attribute, and watches that base for changes made elsewhere. hasExternalDrift keeps one
 * last-seen value and tick per player UUID in a static map and compares each call's value with the
 * previous one. forget drops a player's entry, so the next call starts fresh.
 */
package com.talvotra.jujutsuaurolith.skilltree;

import com.talvotra.jujutsuaurolith.JujutsuAurolithMod;
import com.talvotra.jujutsuaurolith.init.AurolithAttributes;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

public final class CursePowerMaxUtil {
    /**
     * Entries leave this map only through forget or the size-triggered prune in hasExternalDrift.
     */
    private static final Map<UUID, Observation> LAST_OBSERVED_CE_MAX = new HashMap<>();
    private static final int OBSERVATION_CACHE_PRUNE_SIZE = 128;
    private static final long STALE_OBSERVATION_TICKS = 200L;
    private static final double DRIFT_EPSILON = 1E-3;

    private CursePowerMaxUtil() {
    }

    public static double getBonus(Player player) {
        AttributeInstance attr = player.m_21051_(AurolithAttributes.CURSE_POWER_MAX_BONUS.get());
        return attr != null ? attr.m_22135_() : 0.0;
    }


    public static double getEffectiveMax(Player player) {
        double baseMax = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(vars -> vars.PlayerCursePowerMAX)
                .orElse(0.0);
        double bonus = getBonus(player);
        // The sum is clamped, not the base: a base of 100 with a bonus of -150 yields 0.
        return Math.max(0.0, baseMax + bonus);
    }


    public static double getEffectiveMaxForClamp(JujutsucraftModVariables.PlayerVariables playerVars, Entity entity) {
        // Unlike getEffectiveMax, the base is clamped before the bonus is added, and non-player
        // entities get no bonus.
        double baseMax = Math.max(0.0, playerVars.PlayerCursePowerMAX);
        double bonus = 0.0;
        if (entity instanceof Player player) {
            bonus = getBonus(player);
        }
        return Math.max(0.0, baseMax + bonus);
    }


    public static boolean hasExternalDrift(ServerPlayer player) {
        double currentMax = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(vars -> vars.PlayerCursePowerMAX)
                .orElse(0.0);
        UUID uuid = player.m_20148_();
        long now = player.m_9236_().m_46467_();
        Observation previous = LAST_OBSERVED_CE_MAX.get(uuid);
        LAST_OBSERVED_CE_MAX.put(uuid, new Observation(currentMax, now));
        // The new observation is stored first, so a player's first call returns false and only
        // sets the baseline.
        if (previous == null) {
            return false;
        }
        // Pruning runs only once a player already has an entry and the map holds more than 128
        // entries. It removes entries older than 200 ticks, never the one just written.
        if (LAST_OBSERVED_CE_MAX.size() > OBSERVATION_CACHE_PRUNE_SIZE) {
            LAST_OBSERVED_CE_MAX.entrySet()
                    .removeIf(entry -> now - entry.getValue().tick() > STALE_OBSERVATION_TICKS);
        }
        if (Math.abs(currentMax - previous.value()) <= DRIFT_EPSILON) {
            return false;
        }
        JujutsuAurolithMod.LOGGER.info(
                "[CeMaxDiag] external CE-max change tick={} player={} prev={} now={} storedBase={}",
                now,
                player.m_36316_().getName(),
                previous.value(),
                currentMax,
                SkillTreeStorage.getStoredCursePowerBaseMax(player));
        return true;
    }

    public static void forget(ServerPlayer player) {
        LAST_OBSERVED_CE_MAX.remove(player.m_20148_());
    }

    private record Observation(double value, long tick) {
    }
}
