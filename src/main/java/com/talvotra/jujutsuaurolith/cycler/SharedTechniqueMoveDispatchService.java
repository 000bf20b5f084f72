/*
 * Runs one of four jujutsucraft attack procedures for a server player whose active borrowed move
 * is a physical SharedTechniqueMove and whose stored "skill" value matches that move's skill. It
 * returns true only when one of those procedures ran.
 */
package com.talvotra.jujutsuaurolith.cycler;

import net.mcreator.jujutsucraft.procedures.AttackJumpProcedure;
import net.mcreator.jujutsucraft.procedures.AttackOverheadProcedure;
import net.mcreator.jujutsucraft.procedures.AttackSpeedProcedure;
import net.mcreator.jujutsucraft.procedures.AttackTackleProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public final class SharedTechniqueMoveDispatchService {
	private SharedTechniqueMoveDispatchService() {
	}

	public static boolean isDispatching() {
		return false;
	}

	public static boolean handleSharedMoveTick(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof ServerPlayer player))
			return false;
		BorrowedTechniqueMove activeMove = SharedTechniqueMoveHandler.getActiveMove(player);
		if (!(activeMove instanceof SharedTechniqueMove sharedMove) || !sharedMove.physical())
			return false;
		// Both sides are rounded before they are compared. A stored value of 3.0 against a move
		// skill of 3.4 gives 3 and 3, which match. A move skill of 3.6 rounds to 4, which does not
		// match.
		if (Math.round(player.getPersistentData().m_128459_("skill")) != Math.round(sharedMove.skill()))
			return false;
		switch (sharedMove) {
			case JUMPING_ATTACK -> AttackJumpProcedure.execute(world, x, y, z, player);
			case TACKLE -> AttackTackleProcedure.execute(world, x, y, z, player);
			case OVERHEAD_ATTACK -> AttackOverheadProcedure.execute(world, x, y, z, player);
			case SPEED_ATTACK -> AttackSpeedProcedure.execute(world, x, y, z, player);
			// Any other constant returns false, the same result as a failed check above.
			default -> {
				return false;
			}
		}
		return true;
	}
}
