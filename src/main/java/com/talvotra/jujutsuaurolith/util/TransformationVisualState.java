/*
 * Tracks which transformation visuals a living entity shows, as a byte bit mask. computeMask
 * builds the mask from mob effects, the player capability's technique slots and two other
 * handlers, and each has*Visual query tests one bit through hasVisual. Masks received for players
 * through applyClientState are stored by UUID and used in place of a local compute until
 * clearClientStates empties the store.
 */
package com.talvotra.jujutsuaurolith.util;

import com.talvotra.jujutsuaurolith.angel.AngelFlightToggleHandler;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.rct.HealingOutputHandler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class TransformationVisualState {
    /**
     * Each flag is a distinct power of two so flags can be OR-ed into one mask; only one more
     * flag, 64, still fits as a positive byte constant.
     */
    public static final byte MAHITO = 1;
    public static final byte YOROZU = 2;
    public static final byte ANGEL = 4;
    public static final byte DAGON = 8;
    public static final byte HEALING_OUTPUT = 16;
    public static final byte WING_KING = 32;

    private static final double ANGEL_TECHNIQUE_ID = 28.0D;
    private static final double DAGON_TECHNIQUE_ID = 8.0D;
    private static final Map<UUID, Byte> CLIENT_VISUAL_STATES = new ConcurrentHashMap<>();

    private TransformationVisualState() {
    }

    /**
     * Starts at 0 and ORs in one flag per active condition; for example, a player with the Angel
     * technique, cosmetic flight enabled and the WING_KING effect gets 4 | 32 = 36.
     */
    public static byte computeMask(LivingEntity entity) {
        byte mask = 0;
        if (entity.m_21023_(JujutsucraftModMobEffects.INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_EFFECT.get())) {
            mask |= MAHITO;
        }
        if (entity.m_21023_(JujutsucraftModMobEffects.INSECT_ARMOR_TECHNIQUE.get())) {
            mask |= YOROZU;
        }
        // ANGEL and DAGON both require hasTechnique, which is false for non-players, so those two
        // bits are only ever set for players even though isAngelVisualEnabled lets non-players
        // through.
        if (hasTechnique(entity, ANGEL_TECHNIQUE_ID) && isAngelVisualEnabled(entity)) {
            mask |= ANGEL;
        }
        if (hasTechnique(entity, DAGON_TECHNIQUE_ID)) {
            mask |= DAGON;
        }
        if (HealingOutputHandler.hasVisualState(entity)) {
            mask |= HEALING_OUTPUT;
        }
        if (entity.m_21023_(AurolithMobEffects.WING_KING.get())) {
            mask |= WING_KING;
        }
        return mask;
    }

    public static boolean hasMahitoVisual(LivingEntity entity) {
        return hasVisual(entity, MAHITO);
    }

    public static boolean hasYorozuVisual(LivingEntity entity) {
        return hasVisual(entity, YOROZU);
    }

    public static boolean hasAngelVisual(LivingEntity entity) {
        return hasVisual(entity, ANGEL);
    }

    public static boolean hasDagonVisual(LivingEntity entity) {
        return hasVisual(entity, DAGON);
    }

    public static boolean hasHealingOutputVisual(LivingEntity entity) {
        return hasVisual(entity, HEALING_OUTPUT);
    }

    public static boolean hasWingKingVisual(LivingEntity entity) {
        return hasVisual(entity, WING_KING);
    }

    public static void applyClientState(UUID playerId, byte mask) {
        CLIENT_VISUAL_STATES.put(playerId, mask);
    }

    public static void clearClientStates() {
        CLIENT_VISUAL_STATES.clear();
    }

    /**
     * A stored mask is used even if it is stale, and a player with no entry falls back to
     * computeMask; with a stored 36, ANGEL gives 36 & 4 = 4 (true) and DAGON gives 36 & 8 = 0
     * (false).
     */
    private static boolean hasVisual(LivingEntity entity, byte flag) {
        // On the client, prefer the synced mask for players; otherwise compute locally.
        if (entity.m_9236_().m_5776_() && entity instanceof Player player) {
            UUID playerId = player.m_20148_();
            if (CLIENT_VISUAL_STATES.containsKey(playerId)) {
                return (CLIENT_VISUAL_STATES.get(playerId) & flag) != 0;
            }
        }
        return (computeMask(entity) & flag) != 0;
    }

    /**
     * Matches the id against either the primary or the secondary technique slot, and returns false
     * for non-players or when the capability is absent.
     */
    private static boolean hasTechnique(LivingEntity entity, double techniqueId) {
        if (entity instanceof Player player) {
            JujutsucraftModVariables.PlayerVariables variables = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(null);
            if (variables == null) {
                return false;
            }
            return variables.PlayerCurseTechnique == techniqueId || variables.PlayerCurseTechnique2 == techniqueId;
        }
        return false;
    }

    private static boolean isAngelVisualEnabled(LivingEntity entity) {
        return !(entity instanceof Player player) || AngelFlightToggleHandler.isAngelCosmeticFlightEnabled(player);
    }
}
