/*
 * Turns the domain hotkey into the underlying mod's technique-key procedures for a server player.
 * A press temporarily sets the selected technique to the domain select number, or to the cancel
 * number while the domain expansion effect is active. It then runs the change and start key
 * procedures with cycler customization bypassed, restores the captured selection state and syncs
 * it. A full release forwards to the key-released procedure only when the player's persistent
 * "skill" value ends in 20 or 21.
 */
package com.talvotra.jujutsuaurolith.domain;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.cycler.CyclerCustomizationService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class DomainHotkeyService {
	private static final double DOMAIN_SELECT = 20.0D;
	private static final double CANCEL_DOMAIN_SELECT = 21.0D;

	private DomainHotkeyService() {
	}

	public static void handle(ServerPlayer player, boolean held, boolean pressed) {
		if (player == null) {
			return;
		}

		// Neither held nor pressed counts as a release; a held key without a new press returns
		// below, so only the initial press acts.
		if (!held && !pressed) {
			releaseDomainHold(player);
			return;
		}

		if (!pressed) {
			return;
		}

		player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(capability -> {
			SelectionState previousState = SelectionState.capture(capability);
			boolean cancelDomain = shouldCancelDomain(player);
			double desiredSelect = cancelDomain ? CANCEL_DOMAIN_SELECT : DOMAIN_SELECT;

			// The cooldown block is checked only for starting a domain, so cancelling always
			// proceeds.
			if (!cancelDomain && TechniqueCooldownService.shouldBlockDomainStart(player)) {
				TechniqueCooldownService.sendDontUseMessage(player);
				return;
			}

			CyclerCustomizationService.runBypassingCustomization(() -> {
				if (cancelDomain) {
					applyTemporaryCancelSelection(player, capability);
					// On the cancel path the decide call has already set the selection, so the
					// start procedure runs without a change step.
					KeyStartTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
				} else {
					applyTemporarySelect(player, capability, desiredSelect);
					KeyChangeTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);

					// Start runs only if the change procedure left the selection on the desired
					// number; rounding makes 19.9999 and 20.0 compare equal.
					if (Math.round(capability.PlayerSelectCurseTechnique) == Math.round(desiredSelect)) {
						KeyStartTechniqueOnKeyPressedProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
					}
				}

				// Restoring after the procedures leaves the player's own selection as it was
				// before the hotkey, and the sync pushes those restored values to the client.
				previousState.restore(capability);
				capability.syncPlayerVariables(player);
			});
		});
	}

	private static void releaseDomainHold(ServerPlayer player) {
		// The remainder keeps the last two digits, e.g. 1021.0 % 100 gives 21 and triggers the
		// release, while 1005.0 gives 5 and returns.
		int select = (int) Math.round(player.getPersistentData().m_128459_("skill") % 100.0D);
		if (select != 20 && select != 21) {
			return;
		}

		KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
	}

	private static boolean shouldCancelDomain(ServerPlayer player) {
		return player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
	}

	/**
	 * The temporary select is synced before the procedures run; restore later overwrites these
	 * values, including noChangeTechnique.
	 */
	private static void applyTemporarySelect(ServerPlayer player, JujutsucraftModVariables.PlayerVariables capability, double desiredSelect) {
		capability.PlayerSelectCurseTechnique = desiredSelect;
		capability.noChangeTechnique = true;
		capability.syncPlayerVariables(player);
	}

	private static void applyTemporaryCancelSelection(ServerPlayer player, JujutsucraftModVariables.PlayerVariables capability) {
		// The second technique's id is used when SecondTechnique is set, otherwise the first.
		int techniqueId = (int) Math.round(capability.SecondTechnique ? capability.PlayerCurseTechnique2 : capability.PlayerCurseTechnique);
		TechniqueDecideProcedure.execute(player, true, true, 0.0D, techniqueId, CANCEL_DOMAIN_SELECT, Component.m_237115_("jujutsu.technique.cancel_domain").getString());
		capability.noChangeTechnique = true;
		capability.syncPlayerVariables(player);
	}

	private record SelectionState(double technique1, double technique2, boolean secondTechnique, double selectNumber,
			double cost, double costOrigin, boolean physical, boolean passive, boolean noChange,
			boolean useMainSkill, String name, String overlayCost, String overlayCursePower) {
		/**
		 * Captures every field that restore writes back; a field added to one must be added to the
		 * other or it will not survive the hotkey.
		 */
		private static SelectionState capture(JujutsucraftModVariables.PlayerVariables capability) {
			return new SelectionState(capability.PlayerCurseTechnique, capability.PlayerCurseTechnique2,
					capability.SecondTechnique, capability.PlayerSelectCurseTechnique,
					capability.PlayerSelectCurseTechniqueCost, capability.PlayerSelectCurseTechniqueCostOrgin,
					capability.PhysicalAttack, capability.PassiveTechnique, capability.noChangeTechnique,
					capability.use_mainSkill, capability.PlayerSelectCurseTechniqueName, capability.OverlayCost,
					capability.OverlayCursePower);
		}

		private void restore(JujutsucraftModVariables.PlayerVariables capability) {
			capability.PlayerCurseTechnique = technique1;
			capability.PlayerCurseTechnique2 = technique2;
			capability.SecondTechnique = secondTechnique;
			capability.PlayerSelectCurseTechnique = selectNumber;
			capability.PlayerSelectCurseTechniqueCost = cost;
			capability.PlayerSelectCurseTechniqueCostOrgin = costOrigin;
			capability.PhysicalAttack = physical;
			capability.PassiveTechnique = passive;
			capability.noChangeTechnique = noChange;
			capability.use_mainSkill = useMainSkill;
			capability.PlayerSelectCurseTechniqueName = name;
			capability.OverlayCost = overlayCost;
			capability.OverlayCursePower = overlayCursePower;
		}
	}
}
