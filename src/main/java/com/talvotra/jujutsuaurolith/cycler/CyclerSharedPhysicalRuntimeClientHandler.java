/*
 * Applies an action code for a shared physical move to the client's local player, and does nothing
 * when there is no local player. Code 0 starts the move's runtime and marks it active locally.
 * Code 1 runs the key-released procedure only for an active physical move. Code 2 clears the local
 * move state. Other codes are ignored.
 */
package com.talvotra.jujutsuaurolith.cycler;

import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public final class CyclerSharedPhysicalRuntimeClientHandler {
	private CyclerSharedPhysicalRuntimeClientHandler() {
	}

	public static void handle(String moveId, int action) {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		if (player == null) {
			return;
		}
		BorrowedTechniqueMove move = BorrowedTechniqueMove.fromId(moveId);
		switch (action) {
			case 0 -> {
				if (move == null || !move.physical()) {
					return;
				}
				TechniqueMoveRegistry.applySharedMoveRuntimeStart(player, move);
				SharedTechniqueMoveHandler.markMoveActiveLocal(player, move);
			}
			case 1 -> {
				if (move == null || !move.physical() || !SharedTechniqueMoveHandler.isMoveActive(player, move.id())) {
					return;
				}
				KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
			}
			case 2 -> {
				// A null or blank id clears unconditionally; a named id clears only while that
				// move is active.
				if (moveId != null && !moveId.isBlank() && !SharedTechniqueMoveHandler.isMoveActive(player, moveId)) {
					return;
				}
				SharedTechniqueMoveHandler.syncLocalMoveCleared(player);
			}
			default -> {
			}
		}
	}
}
