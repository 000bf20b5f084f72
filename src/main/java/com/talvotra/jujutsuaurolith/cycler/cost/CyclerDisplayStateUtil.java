/*
 * Writes a cycler move's select number, cost, attack flags and name into the jujutsucraft player
 * variables so the overlay shows that move, and can save and put back the player's own selection.
 * applyCustomMoveDisplay and restorePlayerVariables look up the capability themselves and sync to
 * the client after writing. The prepare and apply methods only change the PlayerVariables they are
 * given and leave syncing to the caller. A NativeSelectionState has to be captured before any of
 * these writes, or restore would bring back the overwritten values.
 */
package com.talvotra.jujutsuaurolith.cycler.cost;

import com.talvotra.jujutsuaurolith.cycler.BorrowedTechniqueMove;
import com.talvotra.jujutsuaurolith.cycler.CyclerMoveEntry;
import com.talvotra.jujutsuaurolith.cycler.CyclerMoveSnapshot;
import com.talvotra.jujutsuaurolith.cycler.TechniqueExtensionMove;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class CyclerDisplayStateUtil {
    private CyclerDisplayStateUtil() {
    }

    /**
     * Does nothing if the player has no variables capability. Otherwise it fills every display
     * field from the entry and then syncs once.
     */
    public static void applyCustomMoveDisplay(ServerPlayer player, CyclerMoveEntry move) {
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(playerVars -> {
                    // The cost field gets the adjusted cost from CyclerCostCalculator, while the
                    // CostOrgin field keeps the move's unadjusted base cost, so the two fields can
                    // differ.
                    double displayedCost = CyclerCostCalculator.computeDisplayCost(player, move);
                    playerVars.PlayerSelectCurseTechnique = move.selectNumber();
                    playerVars.PlayerSelectCurseTechniqueCost = displayedCost;
                    playerVars.PlayerSelectCurseTechniqueCostOrgin = move.baseCost();
                    playerVars.PhysicalAttack = move.physical();
                    playerVars.PassiveTechnique = move.passive();
                    playerVars.noChangeTechnique = false;
                    playerVars.PlayerSelectCurseTechniqueName = move.displayName();
                    // The overlay labels are stored as strings already resolved from translation
                    // keys, not as the keys themselves.
                    playerVars.OverlayCost = Component.m_237115_("jujutsu.overlay.cost").getString();
                    playerVars.OverlayCursePower = Component.m_237115_("jujutsu.overlay.curse_power").getString();
                    // Syncing happens after every field is set, so the client gets one complete
                    // update rather than a half-written selection.
                    playerVars.syncPlayerVariables(player);
                });
    }

    /**
     * Returns silently if any argument is null. Unlike the other writers, it takes the select
     * number from the borrowed move's runtimeSelectNumber and the cost from the caller. It leaves
     * the overlay labels alone and does not sync.
     */
    public static void prepareSharedDisplayState(
            JujutsucraftModVariables.PlayerVariables playerVars,
            BorrowedTechniqueMove move,
            CyclerMoveEntry entry,
            double displayedCost) {
        if (playerVars == null || move == null || entry == null) {
            return;
        }
        playerVars.PlayerSelectCurseTechnique = move.runtimeSelectNumber();
        playerVars.PlayerSelectCurseTechniqueCost = displayedCost;
        playerVars.PlayerSelectCurseTechniqueCostOrgin = move.baseCost();
        playerVars.PhysicalAttack = move.physical();
        playerVars.PassiveTechnique = move.passive();
        playerVars.noChangeTechnique = false;
        playerVars.PlayerSelectCurseTechniqueName = entry.displayName();
    }

    /**
     * Computes the cost itself from the entry and takes the select number from the entry instead
     * of the move. It has no null guard, so a missing argument throws a NullPointerException.
     */
    public static void prepareClientSharedDisplayState(
            Player player,
            JujutsucraftModVariables.PlayerVariables playerVars,
            BorrowedTechniqueMove move,
            CyclerMoveEntry entry) {
        double displayedCost = CyclerCostCalculator.computeDisplayCost(player, entry);
        playerVars.PlayerSelectCurseTechnique = entry.selectNumber();
        playerVars.PlayerSelectCurseTechniqueCost = displayedCost;
        playerVars.PlayerSelectCurseTechniqueCostOrgin = move.baseCost();
        playerVars.PhysicalAttack = move.physical();
        playerVars.PassiveTechnique = move.passive();
        playerVars.noChangeTechnique = false;
        playerVars.PlayerSelectCurseTechniqueName = entry.displayName();
        playerVars.OverlayCost = Component.m_237115_("jujutsu.overlay.cost").getString();
        playerVars.OverlayCursePower = Component.m_237115_("jujutsu.overlay.curse_power").getString();
    }

    /**
     * Updates only the select number and the two attack flags, and clears noChangeTechnique. Cost,
     * name and overlay labels keep whatever values they already had.
     */
    public static void applySelectedMoveDisplayState(
            JujutsucraftModVariables.PlayerVariables playerVars,
            CyclerMoveSnapshot selectedMove) {
        if (playerVars == null || selectedMove == null) {
            return;
        }
        playerVars.PlayerSelectCurseTechnique = resolveDisplaySelectNumber(selectedMove, playerVars);
        playerVars.PhysicalAttack = selectedMove.physical();
        playerVars.PassiveTechnique = selectedMove.passive();
        playerVars.noChangeTechnique = false;
    }

    /**
     * Tries sources in order: a "native:" id parsed as a number, then a borrowed move, then a
     * technique extension, and finally the current selection rounded. With null variables the
     * fallback is 0.
     */
    private static int resolveDisplaySelectNumber(
            CyclerMoveSnapshot selectedMove,
            JujutsucraftModVariables.PlayerVariables playerVars) {
        if (selectedMove == null) {
            return playerVars == null ? 0 : (int) Math.round(playerVars.PlayerSelectCurseTechnique);
        }
        String moveId = selectedMove.id();
        // For example, "native:12" returns 12. "native:x" fails to parse, and the full id then
        // goes on to the borrowed and extension lookups.
        if (moveId != null && moveId.startsWith("native:")) {
            try {
                return Integer.parseInt(moveId.substring("native:".length()));
            } catch (NumberFormatException ignored) {
            }
        }
        BorrowedTechniqueMove borrowedMove = BorrowedTechniqueMove.fromId(moveId);
        if (borrowedMove != null) {
            return borrowedMove.displaySelectNumber();
        }
        TechniqueExtensionMove extensionMove = TechniqueExtensionMove.fromId(moveId);
        if (extensionMove != null) {
            return extensionMove.displaySelectNumber();
        }
        // Keeping the stored selection means an unknown id changes nothing visible. A stored 3.6
        // becomes 4.
        return playerVars == null ? 0 : (int) Math.round(playerVars.PlayerSelectCurseTechnique);
    }

    /**
     * The state must be non-null. Every captured field is written back before the single sync.
     */
    public static void restorePlayerVariables(ServerPlayer player, NativeSelectionState state) {
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(playerVars -> {
                    state.restore(playerVars);
                    playerVars.syncPlayerVariables(player);
                });
    }

    public static int getCurrentTechniqueId(JujutsucraftModVariables.PlayerVariables playerVars) {
        // Reads the second technique id when SecondTechnique is set and the first otherwise,
        // rounding the stored double, so 7.5 becomes 8.
        return (int) Math.round(playerVars.SecondTechnique ? playerVars.PlayerCurseTechnique2 : playerVars.PlayerCurseTechnique);
    }

    /**
     * A snapshot of the thirteen selection-related variables. It covers the technique ids and
     * use_mainSkill, which none of the display writers here change.
     */
    public record NativeSelectionState(
            double technique1,
            double technique2,
            boolean secondTechnique,
            double selectNumber,
            double cost,
            double costOrigin,
            boolean physical,
            boolean passive,
            boolean noChange,
            boolean useMainSkill,
            String name,
            String overlayCost,
            String overlayCursePower) {
        public static NativeSelectionState capture(JujutsucraftModVariables.PlayerVariables playerVars) {
            return new NativeSelectionState(
                    playerVars.PlayerCurseTechnique,
                    playerVars.PlayerCurseTechnique2,
                    playerVars.SecondTechnique,
                    playerVars.PlayerSelectCurseTechnique,
                    playerVars.PlayerSelectCurseTechniqueCost,
                    playerVars.PlayerSelectCurseTechniqueCostOrgin,
                    playerVars.PhysicalAttack,
                    playerVars.PassiveTechnique,
                    playerVars.noChangeTechnique,
                    playerVars.use_mainSkill,
                    playerVars.PlayerSelectCurseTechniqueName,
                    playerVars.OverlayCost,
                    playerVars.OverlayCursePower);
        }

        /**
         * Writes back exactly the fields capture read, so a capture followed by restore leaves
         * these thirteen variables as they were.
         */
        public void restore(JujutsucraftModVariables.PlayerVariables playerVars) {
            playerVars.PlayerCurseTechnique = technique1;
            playerVars.PlayerCurseTechnique2 = technique2;
            playerVars.SecondTechnique = secondTechnique;
            playerVars.PlayerSelectCurseTechnique = selectNumber;
            playerVars.PlayerSelectCurseTechniqueCost = cost;
            playerVars.PlayerSelectCurseTechniqueCostOrgin = costOrigin;
            playerVars.PhysicalAttack = physical;
            playerVars.PassiveTechnique = passive;
            playerVars.noChangeTechnique = noChange;
            playerVars.use_mainSkill = useMainSkill;
            playerVars.PlayerSelectCurseTechniqueName = name;
            playerVars.OverlayCost = overlayCost;
            playerVars.OverlayCursePower = overlayCursePower;
        }
    }
}
