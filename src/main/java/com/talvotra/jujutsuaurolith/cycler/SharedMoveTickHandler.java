/*
 * Runs one tick of whichever borrowed move SharedTechniqueMoveHandler reports as active for the
 * entity. Each SharedTechniqueMove is forwarded, with the tick's world and coordinates, to its
 * native procedure, or for FLOW_STATE to FlowStateService.tick. Any other BorrowedTechniqueMove
 * passes through with no effect. After a dispatch, a moving server player is flagged so its
 * velocity is sent, and a move with no case is logged once per id.
 */
package com.talvotra.jujutsuaurolith.cycler;

import com.talvotra.jujutsuaurolith.JujutsuAurolithMod;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.procedures.Attack4ConsecutiveAttacksProcedure;
import net.mcreator.jujutsucraft.procedures.AttackJumpProcedure;
import net.mcreator.jujutsucraft.procedures.AttackOverheadProcedure;
import net.mcreator.jujutsucraft.procedures.AttackOverheadSuperProcedure;
import net.mcreator.jujutsucraft.procedures.AttackSpeedProcedure;
import net.mcreator.jujutsucraft.procedures.AttackStrongMahitoProcedure;
import net.mcreator.jujutsucraft.procedures.AttackTackleProcedure;
import net.mcreator.jujutsucraft.procedures.DivergentFistProcedure;
import net.mcreator.jujutsucraft.procedures.KashimoRotateKickProcedure;
import net.mcreator.jujutsucraft.procedures.MahoragaCutTheWorldProcedure;
import net.mcreator.jujutsucraft.procedures.SkillTakabaKickProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueIaiYudukiProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueKusakabe1Procedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

/**
 * Drives an active borrowed move each tick: the shared moves and the
 * Kusakabe techniques, each delegated to its native procedure.
 */
public final class SharedMoveTickHandler {
    // Logs once per move that has no tick case, so the gap is visible in the
    // console instead of the move silently doing nothing.
    private static final Set<String> WARNED_UNHANDLED = ConcurrentHashMap.newKeySet();

    private SharedMoveTickHandler() {
    }

    /**
     * Returns early for a null entity or when no move is active, so getActiveMove is never called
     * with null.
     */
    public static void onTick(LevelAccessor world,
                              double x,
                              double y,
                              double z,
                              Entity entity) {
        if (entity == null) return;
        BorrowedTechniqueMove active = SharedTechniqueMoveHandler.getActiveMove(entity);
        if (active == null) return;

        if (active instanceof SharedTechniqueMove move) {
            // OVERHEAD_ATTACK and WEAPON_STRIKE share AttackOverheadProcedure. Every current
            // constant has a case, so default is reached only by a constant added to the enum
            // without one here.
            switch (move) {
                case JUMPING_ATTACK -> AttackJumpProcedure.execute(world, x, y, z, entity);
                case STRONG_OVERHEAD -> AttackOverheadSuperProcedure.execute(world, entity);
                case FOUR_CONSECUTIVE_ATTACKS -> Attack4ConsecutiveAttacksProcedure.execute(world, entity);
                case OVERHEAD_ATTACK -> AttackOverheadProcedure.execute(world, x, y, z, entity);
                case SPEED_ATTACK -> AttackSpeedProcedure.execute(world, x, y, z, entity);
                case TACKLE -> AttackTackleProcedure.execute(world, x, y, z, entity);
                case FLYING_KICK -> SkillTakabaKickProcedure.execute(world, x, y, z, entity);
                case STRIKE -> KashimoRotateKickProcedure.execute(world, x, y, z, entity);
                case DIVERGENT_FIST -> DivergentFistProcedure.execute(world, x, y, z, entity);
                case WEAPON_STRIKE -> AttackOverheadProcedure.execute(world, x, y, z, entity);
                case SLASH_ATTACK -> AttackStrongMahitoProcedure.execute(world, x, y, z, entity);
                case TRUE_STRIKE -> MahoragaCutTheWorldProcedure.execute(world, x, y, z, entity);
                case FLOW_STATE -> FlowStateService.tick(world, x, y, z, entity);
                case KUSAKABE_BATTO -> TechniqueKusakabe1Procedure.execute(world, x, y, z, entity);
                case KUSAKABE_EVENING_MOON -> TechniqueIaiYudukiProcedure.execute(world, x, y, z, entity);
                default -> warnUnhandled(move);
            }
            // Mark the player's velocity dirty so the change reaches the client.
            syncPlayerVelocity(entity);
            return;
        }
    }

    /**
     * Flags only server players whose m_82556_ value exceeds 0.0001, so a player standing still is
     * not marked each tick; this also runs after the default case.
     */
    private static void syncPlayerVelocity(Entity entity) {
        if (entity instanceof ServerPlayer player
                && player.m_20184_().m_82556_() > 0.0001) {
            player.f_19864_ = true;
        }
    }

    /**
     * add returns true only for an id not yet in the set, so each id is logged once for the life
     * of the class, even when ticks for several players run at once.
     */
    private static void warnUnhandled(SharedTechniqueMove move) {
        if (WARNED_UNHANDLED.add(move.id())) {
            JujutsuAurolithMod.LOGGER.warn(
                    "[SharedMoveTickHandler] no tick case for shared move '{}' — the move will not run",
                    move.id());
        }
    }
}
