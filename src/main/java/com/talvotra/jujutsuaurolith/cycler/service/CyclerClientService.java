/*
 * Starts cycler moves on the client. startCustomMoveClient saves the native selection state and
 * writes the borrowed move into the display state. It then runs the start procedure inside a
 * cooldown start context and restores the saved state if the start is refused.
 * startConfiguredNativeMoveClient forces a native select number through the key-change procedure
 * and rolls it back if the number does not stick. initPhysicalAttackPowerOnClient turns the look
 * direction into stored power values and then into velocity.
 */
package com.talvotra.jujutsuaurolith.cycler.service;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.cycler.BorrowedTechniqueMove;
import com.talvotra.jujutsuaurolith.cycler.CyclerMoveSnapshot;
import com.talvotra.jujutsuaurolith.cycler.SharedTechniqueMoveHandler;
import com.talvotra.jujutsuaurolith.cycler.TechniqueMoveRegistry;
import com.talvotra.jujutsuaurolith.cycler.cost.CyclerDisplayStateUtil;
import com.talvotra.jujutsuaurolith.cycler.data.CyclerNbtKeys;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.GetPowerFixProcedure;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.LogicStartProcedure;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

public final class CyclerClientService {

    /**
     * Returns false with no side effects when the capability is missing. The capture must come
     * before the prepare call so that a restore undoes only this method's changes.
     */
    static boolean startCustomMoveClient(Player player, BorrowedTechniqueMove move, String moveId,
            boolean restoreDisplayState) {
        var playerVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (playerVars == null) return false;

        var entry = TechniqueMoveRegistry.buildBorrowedTechniqueMoveEntry(move);
        var previousState = CyclerDisplayStateUtil.NativeSelectionState.capture(playerVars);
        CyclerDisplayStateUtil.prepareClientSharedDisplayState(player, playerVars, move, entry);

        // The start procedure runs inside a start context keyed by whether the move is physical,
        // and a false result means the start was refused.
        boolean allowed = TechniqueCooldownService.runWithStartContext(
                move.physical(),
                () -> LogicStartProcedure.execute(player));
        if (!allowed) {
            previousState.restore(playerVars);
            return false;
        }
        // The runtime start and the active mark happen only after the start was allowed, so a
        // refused start leaves no active move behind.
        TechniqueMoveRegistry.applySharedMoveRuntimeStart(player, move);
        SharedTechniqueMoveHandler.markMoveActiveLocal(player, move);

        // When restoreDisplayState is false, the borrowed move's display state stays in playerVars
        // after the method returns.
        if (restoreDisplayState) {
            previousState.restore(playerVars);
        }
        return true;
    }

    /**
     * Handles only non-custom snapshots whose id parses to a select number of zero or more.
     * useMainSkill is not read here.
     */
    static boolean startConfiguredNativeMoveClient(LevelAccessor world, double x, double y, double z, Player player,
            CyclerMoveSnapshot move, boolean useMainSkill) {
        if (move == null || move.custom()) {
            return false;
        }

        int selectNumber = CyclerNbtKeys.parseNativeMoveSelectNumber(move.id());
        if (selectNumber < 0) {
            return false;
        }

        var playerVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (playerVars == null) {
            return false;
        }

        var previousState = CyclerDisplayStateUtil.NativeSelectionState.capture(playerVars);
        // The target number is written straight into the variables, with noChangeTechnique set,
        // before the key-change procedure runs with customization bypassed.
        playerVars.PlayerSelectCurseTechnique = selectNumber;
        playerVars.noChangeTechnique = true;
        CyclerMoveService.runBypassingCustomization(() -> KeyChangeTechniqueOnKeyPressedProcedure.execute(world, x, y, z, player));

        // Success means the selection still rounds to selectNumber. For example, with selectNumber
        // 5 a result of 5.0 returns true, while a procedure that moved it to 6 falls through to
        // the restore.
        if (!(Math.round(playerVars.PlayerSelectCurseTechnique) != selectNumber)) {
            return true;
        }

        previousState.restore(playerVars);
        return false;
    }

    /**
     * The look vector is scaled by 3 into x_power, y_power and z_power, and GetPowerFixProcedure
     * may rewrite them. The stored values are then read back and doubled into velocity. For
     * example, a look of (0, 0, 1) stores z_power 3, which gives a z velocity of 6 if the
     * procedure leaves it unchanged.
     */
    public static void initPhysicalAttackPowerOnClient(Player player) {
        player.getPersistentData().m_128347_("cnt3", 1.0);
        var look = player.m_20154_();
        player.getPersistentData().m_128347_("x_power", look.f_82479_ * 3.0);
        player.getPersistentData().m_128347_("y_power", look.f_82480_ * 3.0);
        player.getPersistentData().m_128347_("z_power", look.f_82481_ * 3.0);
        player.getPersistentData().m_128379_("canFly", true);
        GetPowerFixProcedure.execute(player);
        double xPowerVel = player.getPersistentData().m_128459_("x_power") * 2.0;
        double yPowerVel = player.getPersistentData().m_128459_("y_power") * 2.0;
        double zPowerVel = player.getPersistentData().m_128459_("z_power") * 2.0;
        player.m_20256_(new Vec3(xPowerVel, yPowerVel, zPowerVel));
        player.f_19864_ = true;
    }

    private CyclerClientService() {}
}
