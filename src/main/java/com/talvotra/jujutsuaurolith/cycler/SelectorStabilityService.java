/*
 * After a native technique cycle on the server, brings the player's selection variables back in
 * line with a move that can be resolved. It does nothing while customization is bypassed or
 * probing. If a custom move is selected and the current technique has an active custom entry, it
 * restores that move's display instead. Otherwise it resolves the clamped select number, falling
 * back to the first available native move, and writes the result only when a displayed field
 * differs.
 */
package com.talvotra.jujutsuaurolith.cycler;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LevelAccessor;

public final class SelectorStabilityService {
	/**
	 * Upper bound for select numbers: 25 clamps to 21 and -3 clamps to 0.
	 */
	private static final int MAX_SELECT_NUMBER = 21;

	private SelectorStabilityService() {
	}

	public static void sanitizeAfterNativeCycle(LevelAccessor world, double x, double y, double z, ServerPlayer player) {
		sanitizeSelection(player, world, x, y, z);
	}

	private static void sanitizeSelection(ServerPlayer player, LevelAccessor world, double x, double y, double z) {
		if (CyclerCustomizationService.shouldBypass() || CyclerCustomizationService.isProbing())
			return;
		if (CyclerCustomizationService.hasActiveCustomEntryForCurrentTechnique(player)
				&& CyclerCustomizationService.hasSelectedCustomMove(player)) {
			CyclerCustomizationService.restoreSelectedCustomMoveDisplay(player);
			return;
		}
		// A selected custom move with no active entry for this technique is left untouched, and no
		// native move is applied.
		if (CyclerCustomizationService.hasSelectedCustomMove(player))
			return;

		JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(null);
		if (vars == null)
			return;

		// The number is rounded and then clamped, so 4.6 becomes 5 and 30.2 becomes 21.
		int selectNumber = clampSelectNumber((int) Math.round(vars.PlayerSelectCurseTechnique));
		CyclerMoveEntry resolved = CyclerCustomizationService.resolveNativeMoveSelection(player, world, x, y, z,
				selectNumber);
		if (resolved == null)
			resolved = CyclerCustomizationService.findFirstAvailableNativeMove(player, world, x, y, z);
		if (resolved == null)
			return;

		// Skipping the write when nothing differs avoids reapplying the same selection after every
		// cycle.
		if (isSelectionSynchronized(vars, selectNumber, resolved))
			return;

		CyclerCustomizationService.applyNativeMoveSelection(player, resolved);
	}

	/**
	 * If the stored number was out of range (for example 25 clamped to 21), the second comparison
	 * fails, which forces the clamped selection to be written. The costs are compared with a
	 * 0.0001 tolerance because they are doubles.
	 */
	private static boolean isSelectionSynchronized(JujutsucraftModVariables.PlayerVariables vars, int selectNumber, CyclerMoveEntry resolved) {
		return selectNumber == resolved.selectNumber()
				&& (int) Math.round(vars.PlayerSelectCurseTechnique) == selectNumber
				&& resolved.displayName().equals(vars.PlayerSelectCurseTechniqueName)
				&& Math.abs(vars.PlayerSelectCurseTechniqueCost - resolved.displayCost()) < 0.0001d
				&& Math.abs(vars.PlayerSelectCurseTechniqueCostOrgin - resolved.baseCost()) < 0.0001d
				&& vars.PassiveTechnique == resolved.passive()
				&& vars.PhysicalAttack == resolved.physical();
	}

	private static int clampSelectNumber(int selectNumber) {
		if (selectNumber < 0)
			return 0;
		if (selectNumber > MAX_SELECT_NUMBER)
			return MAX_SELECT_NUMBER;
		return selectNumber;
	}
}
