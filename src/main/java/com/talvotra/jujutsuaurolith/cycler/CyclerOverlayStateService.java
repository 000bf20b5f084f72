/*
 * Decides whether the cooldown overlay for the cycler's selected move should show, using the
 * client-side cycler state. The check returns true at the first source that reports a block:
 * tracked cooldown ticks, then the global cooldown, then the native start procedure. For that last
 * check the player variables are switched to the selected move and then restored through
 * OverlaySelectionState.
 */
package com.talvotra.jujutsuaurolith.cycler;

import com.talvotra.jujutsuaurolith.client.CyclerClientState;
import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicStartProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class CyclerOverlayStateService {
	private CyclerOverlayStateService() {
	}

	/**
	 * Any player with a selected move gets the override, whether or not that move is on cooldown.
	 */
	public static boolean shouldOverrideSelectedMoveCooldownOverlay(Entity entity) {
		return entity instanceof Player && CyclerClientState.hasSelectedMove();
	}

	public static boolean isSelectedMoveCooldownOverlayActive(Entity entity) {
		if (!(entity instanceof Player player))
			return false;
		if (CyclerClientState.getSelectedMoveCooldownTicks() > 0)
			return true;
		CyclerMoveSnapshot snapshot = CyclerClientState.getSelectedMoveSnapshot().orElse(null);
		if (snapshot == null)
			return false;
		if (TechniqueCooldownService.isGlobalCooldownBlocking(player, snapshot.physical()))
			return true;
		var runtimeVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (runtimeVars == null)
			return false;
		// Temporarily apply the selected move to the player variables so the start check sees it
		OverlaySelectionState previous = OverlaySelectionState.capture(runtimeVars);
		boolean overlayActive;
		// The finally block restores the captured fields even if the start procedure throws, so
		// querying the overlay never leaves the selection changed.
		try {
			applySelectedMoveDisplayState(runtimeVars, snapshot);
			// A false result from the start procedure means the move could not start now, so the
			// overlay is shown.
			overlayActive = !TechniqueCooldownService.runWithStartContext(snapshot.physical(), () -> LogicStartProcedure.execute(player));
		} finally {
			previous.restore(runtimeVars);
		}
		return overlayActive;
	}

	private static void applySelectedMoveDisplayState(JujutsucraftModVariables.PlayerVariables playerVars, CyclerMoveSnapshot snapshot) {
		if (playerVars == null || snapshot == null)
			return;
		playerVars.PlayerSelectCurseTechnique = resolveDisplaySelectNumber(snapshot, playerVars);
		playerVars.PhysicalAttack = snapshot.physical();
		playerVars.PassiveTechnique = snapshot.passive();
		// This is forced to false only for the check; the captured original value is put back
		// afterwards.
		playerVars.noChangeTechnique = false;
	}

	/**
	 * The id is resolved in order: "native:N" parses N (for example "native:12" gives 12), then
	 * borrowed moves, then extension moves. Anything else keeps the current select number,
	 * rounded, or 0 when there are no variables.
	 */
	private static int resolveDisplaySelectNumber(CyclerMoveSnapshot snapshot, JujutsucraftModVariables.PlayerVariables playerVars) {
		if (snapshot == null)
			return playerVars == null ? 0 : (int) Math.round(playerVars.PlayerSelectCurseTechnique);

		String id = snapshot.id();
		if (id != null && id.startsWith("native:")) {
			try {
				return Integer.parseInt(id.substring("native:".length()));
			} catch (NumberFormatException ignored) {
			}
		}

		var borrowedMove = BorrowedTechniqueMove.fromId(id);
		if (borrowedMove != null)
			return borrowedMove.displaySelectNumber();

		var extensionMove = TechniqueExtensionMove.fromId(id);
		if (extensionMove != null)
			return extensionMove.displaySelectNumber();

		return playerVars == null ? 0 : (int) Math.round(playerVars.PlayerSelectCurseTechnique);
	}

	/**
	 * Holds exactly the four fields that applySelectedMoveDisplayState overwrites, so capture and
	 * restore must stay in step with it.
	 */
	private record OverlaySelectionState(double selectTechnique, boolean physicalAttack, boolean passiveTechnique, boolean noChangeTechnique) {
		private static OverlaySelectionState capture(JujutsucraftModVariables.PlayerVariables playerVars) {
			return new OverlaySelectionState(
					playerVars.PlayerSelectCurseTechnique,
					playerVars.PhysicalAttack,
					playerVars.PassiveTechnique,
					playerVars.noChangeTechnique);
		}

		private void restore(JujutsucraftModVariables.PlayerVariables playerVars) {
			playerVars.PlayerSelectCurseTechnique = selectTechnique;
			playerVars.PhysicalAttack = physicalAttack;
			playerVars.PassiveTechnique = passiveTechnique;
			playerVars.noChangeTechnique = noChangeTechnique;
		}
	}
}
