/*
 * Routes the move cycler's inputs (cycle, reset, main-skill start, current-move start and per-move
 * hotkeys) onto the host's technique procedures. On the server it picks a CyclerMoveEntry from
 * CyclerMoveListService and stores its id per technique through CyclerNbtData. It then drives the
 * host change and start procedures by writing PlayerSelectCurseTechnique and noChangeTechnique.
 * Branches for players whose level reports m_5776_ work from CyclerClientState snapshots and
 * forward presses through AurolithNetwork. Two thread-local depth counters make every entry point
 * return early while this class is itself running a host procedure. Most start paths capture
 * player state first and restore it in finally blocks. The class also builds editor-only fallback
 * entries, copy-technique entries and quick availability checks.
 */
package com.talvotra.jujutsuaurolith.cycler.service;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;
import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceConfigManager;
import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceOverride;
import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceResolver;
import com.talvotra.jujutsuaurolith.bifrost.BifrostRouter;
import com.talvotra.jujutsuaurolith.client.CyclerClientState;
import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.cycler.BorrowedTechniqueMove;
import com.talvotra.jujutsuaurolith.cycler.CyclerMoveEntry;
import com.talvotra.jujutsuaurolith.cycler.CyclerMoveListService;
import com.talvotra.jujutsuaurolith.cycler.CyclerMoveSnapshot;
import com.talvotra.jujutsuaurolith.cycler.NativePhysicalSharedMoveMapper;
import com.talvotra.jujutsuaurolith.cycler.SharedTechniqueMoveHandler;
import com.talvotra.jujutsuaurolith.cycler.TechniqueExtensionMove;
import com.talvotra.jujutsuaurolith.cycler.TechniqueMoveRegistry;
import com.talvotra.jujutsuaurolith.cycler.cost.CostEngine;
import com.talvotra.jujutsuaurolith.cycler.cost.CyclerDisplayStateUtil;
import com.talvotra.jujutsuaurolith.cycler.data.CyclerNbtData;
import com.talvotra.jujutsuaurolith.cycler.data.CyclerNbtKeys;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.kaori.KaoriLapseGravityHandler;
import com.talvotra.jujutsuaurolith.kaori.KaoriSkillService;
import com.talvotra.jujutsuaurolith.mahoraga.MahoragaReworkService;
import com.talvotra.jujutsuaurolith.mahoraga.MahoragaReworkWheelToggleHandler;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreePassiveService;
import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;
import com.talvotra.jujutsuaurolith.yuta.YutaDomainService;
import com.talvotra.jujutsuaurolith.yuta.YutaRikaService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ChangeTechniqueTestProcedure;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

/**
 * Holds no instance state; everything lives in the two thread-local counters, the player's
 * capability variables, persistent data and CyclerNbtData.
 */
public final class CyclerMoveService {
	private static final int MAHORAGA_TOGGLE_WHEEL_COOLDOWN_TICKS = 20;
	/**
	 * Cooldown recorded for technique 16 slot 11. It is set only after toggleMode succeeds, so a
	 * failed toggle leaves the slot free to retry at once.
	 */
	private static final int MAHORAGA_TOGGLE_MODE_COOLDOWN_TICKS = 20;
	/**
	 * Recorded for technique 16 slot 10, and only when the wheel was enabled and disableWheel
	 * succeeded. The enabling branch records nothing and only checks the cooldown already on the
	 * native:16:10 key.
	 */
	private static final int MAHORAGA_CANCEL_WHEEL_COOLDOWN_TICKS = 400;
	/**
	 * A nesting counter per thread. withBypass and withProbeBypass raise it around host procedure
	 * calls, and shouldBypass reports any positive value. While such a call runs on this thread,
	 * the public entry points return false, and the host procedure proceeds without cycler
	 * handling.
	 */
	private static final ThreadLocal<Integer> BYPASS_DEPTH = ThreadLocal.withInitial(() -> 0);
	/**
	 * Raised only by withProbeBypass, and always together with the bypass counter. isProbing lets
	 * handleTechniqueDecideWriteback tell a resolveNativeMove probe apart from a real selection.
	 */
	private static final ThreadLocal<Integer> PROBE_DEPTH = ThreadLocal.withInitial(() -> 0);
	/**
	 * Read once when the class initialises. computeNativeDisplayCooldownTicks returns it for every
	 * select 20 entry, whatever the cost, the physical flag or the player.
	 */
	private static final int DOMAIN_DISPLAY_COOLDOWN_TICKS = AurolithBalanceTuning.domainCooldownTicks();

	/**
	 * Steps the stored selection one place through the enabled moves and applies it. It returns
	 * false and leaves the host to act for anything but a ServerPlayer, while bypassing, or when
	 * no move is enabled.
	 */
	public static boolean handleCustomCycle(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof ServerPlayer player) || shouldBypass()) {
			return false;
		}

		JujutsucraftModVariables.PlayerVariables playerVars = getPlayerVariables(player);
		int techniqueId = getCurrentTechniqueId(playerVars);
		List<CyclerMoveEntry> enabledMoves = CyclerMoveListService.getEnabledOrderedEntries(player, world, x, y, z, techniqueId);
		// With nothing enabled, the stored id for this technique is cleared so no stale selection
		// survives into the display or the hotkeys.
		if (enabledMoves.isEmpty()) {
			CyclerNbtData.clearCurrentMoveId(player, techniqueId);
			return false;
		}

		CyclerMoveEntry currentMove = CyclerMoveListService.resolveCurrentMove(player, enabledMoves, techniqueId);
		final CyclerMoveEntry targetMove;
		// When noChangeTechnique is set, the selection does not advance. The current move is
		// applied again, or the first enabled move when the stored id resolves to nothing.
		if (playerVars.noChangeTechnique) {
			targetMove = currentMove != null ? currentMove : enabledMoves.get(0);
		} else {
			// The direction is -1 when player.m_6144_() returns true and +1 otherwise.
			int direction = player.m_6144_() ? -1 : 1;
			int currentIndex = currentMove == null ? -1 : enabledMoves.indexOf(currentMove);
			int nextIndex;
			// No current move in the list: stepping backward lands on the last entry and stepping
			// forward on the first. With 5 entries that is index 4 or index 0.
			if (currentIndex < 0) {
				nextIndex = direction < 0 ? enabledMoves.size() - 1 : 0;
			} else {
				// floorMod wraps at both ends. With 5 entries, index 4 stepping forward gives
				// floorMod(5, 5) = 0, and index 0 stepping back gives floorMod(-1, 5) = 4. A plain
				// % would give -1 in the second case.
				nextIndex = Math.floorMod(currentIndex + direction, enabledMoves.size());
			}
			targetMove = enabledMoves.get(nextIndex);
		}

		applyMove(world, x, y, z, player, techniqueId, targetMove);
		return true;
	}

	/**
	 * Resets the selection to native slot 0 when that resolves, and otherwise to the first
	 * non-custom entry in the ordered list. If neither exists, the stored id is cleared and false
	 * is returned.
	 */
	public static boolean handleResetSelection(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (!(entity instanceof ServerPlayer player) || shouldBypass()) {
			return false;
		}

		JujutsucraftModVariables.PlayerVariables playerVars = getPlayerVariables(player);
		int techniqueId = getCurrentTechniqueId(playerVars);
		// resolveNativeMove probes slot 0 and falls back to the editor table, which has an attack
		// entry for slots 0 to 2 for every technique.
		CyclerMoveEntry resetMove = resolveNativeMove(world, x, y, z, player, 0);
		if (resetMove == null) {
			resetMove = CyclerMoveListService.getOrderedMoves(player, world, x, y, z, techniqueId).stream()
					.filter(move -> !move.custom())
					.findFirst()
					.orElse(null);
		}
		if (resetMove == null) {
			CyclerNbtData.clearCurrentMoveId(player, techniqueId);
			return false;
		}

		applyMove(world, x, y, z, player, techniqueId, resetMove);
		return true;
	}

	/**
	 * Runs the configured main move. The branch for a level reporting m_5776_ starts it from the
	 * client snapshot. The server branch only reselects a native main move (startTechnique is
	 * false) and rolls back the earlier state unless the start asked to keep it.
	 */
	public static boolean handleCustomMainSkill(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (shouldBypass()) {
			return false;
		}

		if (entity instanceof Player player && player.m_9236_().m_5776_()) {
			// The client side knows the main move only as a snapshot from CyclerClientState;
			// without one, nothing is started and the host keeps the key.
			CyclerMoveSnapshot mainMove = CyclerClientState.getMainMove().orElse(null);
			if (mainMove == null) {
				return false;
			}

			var customMove = BorrowedTechniqueMove.fromId(mainMove.id());
			if (customMove != null) {
				// A borrowed move flagged physical is reported handled without any client start.
				if (customMove.physical()) {
					return true;
				}
				CyclerClientService.startCustomMoveClient(player, customMove, mainMove.id(), true);
			} else {
				CyclerClientService.startConfiguredNativeMoveClient(world, x, y, z, player, mainMove, true);
			}
			// The hotkey packet is sent with key code -1000 and both flags true, and only while
			// the cycler overlay is visible.
			if (CyclerClientState.isOverlayVisible()) {
				AurolithNetwork.sendCyclerMoveHotkey(mainMove.id(), -1000, true, true);
			}
			return true;
		}

		if (!(entity instanceof ServerPlayer player)) {
			return false;
		}

		JujutsucraftModVariables.PlayerVariables playerVars = getPlayerVariables(player);
		int techniqueId = getCurrentTechniqueId(playerVars);
		List<CyclerMoveEntry> orderedMoves = CyclerMoveListService.getOrderedMoves(player, world, x, y, z, techniqueId);
		// Unlike handleCyclerCurrentStart, this resolves the move configured as main rather than
		// the stored current selection.
		CyclerMoveEntry mainMove = CyclerMoveListService.resolveConfiguredMainMove(player, orderedMoves, techniqueId);
		if (mainMove == null) {
			return false;
		}
		// The native selection variables and the stored current-move id are both captured before
		// anything changes, so the finally block can roll back either one.
		CyclerDisplayStateUtil.NativeSelectionState previousState = CyclerDisplayStateUtil.NativeSelectionState.capture(playerVars);

		ActiveCustomEntryState previousActive = captureActiveCustomEntryState(player);
		boolean preserveNativeRuntimeState = false;
		try {
			// A custom main move returns true with nothing started here. The preserve flag is
			// still false, so the finally block restores both captured states.
			if (mainMove.custom()) {
				return true;
			}
			// Passes useMainSkill true and startTechnique false, so the move is selected through
			// the host change procedure but the start procedure is not run. A true result keeps
			// the new selection.
			preserveNativeRuntimeState = startConfiguredNativeMove(world, x, y, z, player, playerVars, mainMove, true, false);
			return true;
		} finally {
			// The rollback also runs when an exception escapes the start, because the flag is only
			// set by a completed call.
			if (!preserveNativeRuntimeState) {
				previousActive.restore(player);
				CyclerDisplayStateUtil.restorePlayerVariables(player, previousState);
			}
		}
	}

	/**
	 * Same shape as handleCustomMainSkill, but for the currently selected move. The client branch
	 * returns the client start's result instead of true, and the server path always syncs the
	 * display afterwards.
	 */
	public static boolean handleCyclerCurrentStart(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (shouldBypass()) {
			return false;
		}

		if (entity instanceof Player player && player.m_9236_().m_5776_()) {
			CyclerMoveSnapshot currentMove = CyclerClientState.getSelectedMoveSnapshot().orElse(null);
			if (currentMove == null) {
				return false;
			}

			var customMove = BorrowedTechniqueMove.fromId(currentMove.id());
			if (customMove != null) {
				if (customMove.physical()) {
					return true;
				}
				return CyclerClientService.startCustomMoveClient(player, customMove, currentMove.id(), true);
			}
			return CyclerClientService.startConfiguredNativeMoveClient(world, x, y, z, player, currentMove, true);
		}

		if (!(entity instanceof ServerPlayer player)) {
			return false;
		}

		JujutsucraftModVariables.PlayerVariables playerVars = getPlayerVariables(player);
		int techniqueId = getCurrentTechniqueId(playerVars);
		List<CyclerMoveEntry> orderedMoves = CyclerMoveListService.getOrderedMoves(player, world, x, y, z, techniqueId);
		// resolveCurrentMove maps the stored id onto the ordered list; a missing or stale id
		// yields null and the press is left to the host.
		CyclerMoveEntry currentMove = CyclerMoveListService.resolveCurrentMove(player, orderedMoves, techniqueId);
		if (currentMove == null) {
			return false;
		}
		CyclerDisplayStateUtil.NativeSelectionState previousState = CyclerDisplayStateUtil.NativeSelectionState.capture(playerVars);

		ActiveCustomEntryState previousActive = captureActiveCustomEntryState(player);
		boolean preserveRuntimeState = false;
		try {
			if (currentMove.custom()) {
				return true;
			}

			preserveRuntimeState = startConfiguredNativeMove(world, x, y, z, player, playerVars, currentMove, true, false);
			return true;
		} finally {
			if (!preserveRuntimeState) {
				previousActive.restore(player);
				CyclerDisplayStateUtil.restorePlayerVariables(player, previousState);
			}
			// The sync runs on every exit and after any rollback, so the client display shows the
			// state that was actually kept.
			CyclerDisplayService.syncToPlayer(player, false);
		}
	}

	/**
	 * Starts one move by id whether or not it is the selected one. The id must match an entry of
	 * the current technique's ordered list exactly. Success is read back from the PRESS_Z
	 * persistent flag that the start leaves behind.
	 */
	public static boolean handleMoveHotkeyPress(ServerPlayer player, String moveId) {
		if (player == null || moveId == null || moveId.isBlank() || shouldBypass()) {
			return false;
		}

		JujutsucraftModVariables.PlayerVariables playerVars = getPlayerVariables(player);
		int techniqueId = getCurrentTechniqueId(playerVars);
		List<CyclerMoveEntry> orderedMoves = CyclerMoveListService.getOrderedMoves(player, player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), techniqueId);
		CyclerMoveEntry move = orderedMoves.stream().filter(entry -> entry.id().equals(moveId)).findFirst().orElse(null);
		if (move == null) {
			return false;
		}

		if (move.custom()) {
			// Custom moves start through TechniqueMoveRegistry. The return expression is evaluated
			// before the finally block runs, so it reflects PRESS_Z exactly as the start left it.
			CyclerDisplayStateUtil.NativeSelectionState previousState = CyclerDisplayStateUtil.NativeSelectionState.capture(playerVars);
			ActiveCustomEntryState previousActive = captureActiveCustomEntryState(player);
			try {
				TechniqueMoveRegistry.startConfiguredCustomMove(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, move);
				return player.getPersistentData().m_128471_("PRESS_Z");
			} finally {
				// The stored current-move id is always put back, so a hotkey press never changes
				// the cycler's selection. The native selection variables are rolled back only when
				// PRESS_Z shows the move did not fire.
				previousActive.restore(player);
				if (!player.getPersistentData().m_128471_("PRESS_Z")) {
					CyclerDisplayStateUtil.restorePlayerVariables(player, previousState);
				}
				CyclerDisplayService.syncToPlayer(player, false);
			}
		}

		ActiveCustomEntryState previousActive = captureActiveCustomEntryState(player);
		try {
			// Native hotkey path with useMainSkill false and startTechnique true, so the host
			// start procedure runs through TechniqueCooldownService. Afterwards only the stored
			// current-move id is restored, not the selection variables.
			startConfiguredNativeMove(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, playerVars, move, false, true);
			return player.getPersistentData().m_128471_("PRESS_Z");
		} finally {
			previousActive.restore(player);
			CyclerDisplayService.syncToPlayer(player, false);
		}
	}

	/**
	 * Replays the hotkey path for the id stored under the current technique. A missing or blank id
	 * returns false.
	 */
	public static boolean handleSelectedMoveHotkeyPress(ServerPlayer player) {
		if (player == null || shouldBypass()) {
			return false;
		}
		String currentMoveId = getCurrentMoveId(player);
		if (currentMoveId == null || currentMoveId.isBlank()) {
			return false;
		}
		return handleMoveHotkeyPress(player, currentMoveId);
	}

	public static String getCurrentMoveId(ServerPlayer player) {
		if (player == null) {
			return null;
		}
		// The stored id is looked up per technique, so each technique keeps its own selection.
		return CyclerNbtData.getCurrentMoveId(player, getCurrentTechniqueId(player));
	}

	public static void handleMoveHotkeyRelease(ServerPlayer player) {
		// A chargeable Bifrost skill (the antigravity punch) takes the release; otherwise the
		// host's release runs.
		if (player != null && !BifrostRouter.routeRelease(player)) {
			KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
		}
	}

	/**
	 * ServerPlayers delegate to TechniqueMoveRegistry. Other players use the client's selected id:
	 * a borrowed non-physical move is started on the client, and a physical one returns true
	 * without a start. Any other id, a missing capability or a blank selection returns false.
	 */
	public static boolean handleSelectedCustomMoveStart(LevelAccessor world, double x, double y, double z, Entity entity) {
		if (entity instanceof ServerPlayer player) {
			return TechniqueMoveRegistry.startSelectedCustomMove(world, x, y, z, player);
		}
		if (entity instanceof Player player) {
			JujutsucraftModVariables.PlayerVariables playerVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
			if (playerVars == null) {
				return false;
			}
			String selectedMoveId = CyclerClientState.getSelectedMoveId();
			if (selectedMoveId == null || selectedMoveId.isBlank()) {
				return false;
			}
			var localMove = BorrowedTechniqueMove.fromId(selectedMoveId);
			if (localMove != null) {
				if (localMove.physical()) {
					return true;
				}
				CyclerClientService.startCustomMoveClient(player, localMove, null, false);
				return true;
			}
		}
		return false;
	}

	/**
	 * Re-runs the host change procedure for the stored native selection so the host variables
	 * match it. Nothing happens if the id parses to a negative select number, if the slot does not
	 * resolve, or if the entry is custom.
	 */
	public static void prepareServerSelectedNativeMove(LevelAccessor world, double x, double y, double z, ServerPlayer player) {
		if (player == null) {
			return;
		}

		int techniqueId = getCurrentTechniqueId(player);
		String currentMoveId = CyclerNbtData.getCurrentMoveId(player, techniqueId);
		// A negative result means the stored id is not a native-move id, for example a copy or
		// extension id.
		int selectNumber = CyclerNbtKeys.parseNativeMoveSelectNumber(currentMoveId);
		if (selectNumber < 0) {
			return;
		}

		CyclerMoveEntry move = resolveNativeMove(world, x, y, z, player, selectNumber);
		if (move == null || move.custom()) {
			return;
		}

		applyNativeMoveSelection(world, x, y, z, player, move);
	}

	/**
	 * Client counterpart of prepareServerSelectedNativeMove. It writes the selected native slot,
	 * runs the change procedure with noChangeTechnique held true, then restores only
	 * noChangeTechnique; the new select number stays.
	 */
	public static void prepareClientSelectedNativeMove(LevelAccessor world, double x, double y, double z, Player player) {
		if (player == null || !player.m_9236_().m_5776_()) {
			return;
		}

		String selectedMoveId = CyclerClientState.getSelectedMoveId();
		int selectNumber = CyclerNbtKeys.parseNativeMoveSelectNumber(selectedMoveId);
		if (selectNumber < 0) {
			return;
		}

		JujutsucraftModVariables.PlayerVariables playerVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
		if (playerVars == null) {
			return;
		}

		boolean previousNoChange = playerVars.noChangeTechnique;
		playerVars.PlayerSelectCurseTechnique = selectNumber;
		playerVars.noChangeTechnique = true;
		// Bypassed, so any of these handlers reached on this thread during the procedure return
		// false at once.
		runBypassingCustomization(() -> KeyChangeTechniqueOnKeyPressedProcedure.execute(world, x, y, z, player));
		playerVars.noChangeTechnique = previousNoChange;
	}

	/**
	 * Client-only start for a hotkey. Borrowed moves start from their own definition, and physical
	 * ones report true without a start. Any other id must have a snapshot in CyclerClientState or
	 * the result is false.
	 */
	public static boolean handleClientMoveHotkeyPress(Player player, String moveId) {
		if (player == null || moveId == null || moveId.isBlank()) {
			return false;
		}

		var customMove = BorrowedTechniqueMove.fromId(moveId);
		if (customMove != null) {
			if (customMove.physical()) {
				return true;
			}
			return CyclerClientService.startCustomMoveClient(player, customMove, moveId, true);
		}

		CyclerMoveSnapshot snapshot = CyclerClientState.getMove(moveId).orElse(null);
		if (snapshot == null) {
			return false;
		}
		return CyclerClientService.startConfiguredNativeMoveClient(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, snapshot, false);
	}

	/**
	 * Tells the server only after the local start returned true, with both flags set to true.
	 */
	public static boolean handleClientMoveHotkeyPress(Player player, String moveId, int keyCode) {
		if (!handleClientMoveHotkeyPress(player, moveId)) {
			return false;
		}
		AurolithNetwork.sendCyclerMoveHotkey(moveId, keyCode, true, true);
		return true;
	}

	public static void handleClientMoveHotkeyRelease(Player player) {
		if (player != null) {
			KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
		}
	}

	/**
	 * Runs the local release first, then sends the release packet with both flags false. The
	 * result is false only for a null player or a missing or blank id.
	 */
	public static boolean handleClientMoveHotkeyRelease(Player player, String moveId, int keyCode) {
		if (player == null || moveId == null || moveId.isBlank()) {
			return false;
		}
		handleClientMoveHotkeyRelease(player);
		AurolithNetwork.sendCyclerMoveHotkey(moveId, keyCode, false, false);
		return true;
	}

	/**
	 * Returns without acting while either counter is raised. A call reached on this thread from
	 * inside a probe or a bypassed procedure therefore leaves the custom-move display untouched.
	 */
	public static void handleTechniqueDecideWriteback(Entity entity) {
		if (!(entity instanceof ServerPlayer player) || shouldBypass() || isProbing()) {
			return;
		}

		TechniqueMoveRegistry.restoreSelectedCustomMoveDisplay(player);
	}

	public static boolean hasSelectedCustomMove(Entity entity) {
		return TechniqueMoveRegistry.hasSelectedCustomMove(entity);
	}

	/**
	 * Records the id under the technique first, then refreshes either the custom display or the
	 * host selection, then syncs. Cycling, reset and the unavailable-move fallback all end here.
	 */
	static void applyMove(LevelAccessor world, double x, double y, double z, ServerPlayer player, int techniqueId, CyclerMoveEntry move) {
		CyclerNbtData.setCurrentMoveId(player, techniqueId, move.id());
		if (move.custom()) {
			CyclerDisplayStateUtil.applyCustomMoveDisplay(player, move);
		} else {
			applyNativeMoveSelection(world, x, y, z, player, move);
		}
		CyclerDisplayService.syncToPlayer(player, false);
	}

	/**
	 * Drives the host change procedure with the entry's select number and noChangeTechnique set to
	 * true. The flag is left true, and no sync is sent here; the callers send it.
	 */
	static void applyNativeMoveSelection(LevelAccessor world, double x, double y, double z, ServerPlayer player, CyclerMoveEntry move) {
		JujutsucraftModVariables.PlayerVariables playerVars = getPlayerVariables(player);
		playerVars.PlayerSelectCurseTechnique = move.selectNumber();
		playerVars.noChangeTechnique = true;
		runBypassingCustomization(() -> KeyChangeTechniqueOnKeyPressedProcedure.execute(world, x, y, z, player));
	}

	/**
	 * Public entry that ignores null and custom entries, uses the player's own level and position,
	 * and syncs afterwards.
	 */
	public static void applyNativeMoveSelection(ServerPlayer player, CyclerMoveEntry move) {
		if (move != null && !move.custom()) {
			applyNativeMoveSelection(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, move);
			CyclerDisplayService.syncToPlayer(player, false);
		}
	}

	/**
	 * Public alias for resolveNativeMove with the arguments in a different order.
	 */
	public static CyclerMoveEntry resolveNativeMoveSelection(ServerPlayer player, LevelAccessor world, double x, double y, double z, int selectNumber) {
		return resolveNativeMove(world, x, y, z, player, selectNumber);
	}

	public static CyclerMoveEntry findFirstAvailableNativeMove(ServerPlayer player, LevelAccessor world, double x, double y, double z) {
		return CyclerMoveListService.findFirstAvailableNativeMove(player, world, x, y, z);
	}

	/**
	 * Starts or selects a native move and returns true when the caller should keep the resulting
	 * state. Four technique/slot pairs are handled directly without host procedures. Every other
	 * move goes through the host change procedure, then possibly a mapped shared physical move,
	 * then, only if startTechnique is set, the host start procedure run by
	 * TechniqueCooldownService.
	 */
	static boolean startConfiguredNativeMove(LevelAccessor world, double x, double y, double z, ServerPlayer player, JujutsucraftModVariables.PlayerVariables playerVars, CyclerMoveEntry move, boolean useMainSkill, boolean startTechnique) {
		int techniqueId = getCurrentTechniqueId(playerVars);
		// Technique 16 slot 10 flips the wheel. An enabled wheel is disabled and a 400-tick
		// cooldown recorded; a disabled one is enabled only when native:16:10 is off cooldown. Any
		// failure returns false without setting PRESS_Z.
		if (techniqueId == 16 && move.selectNumber() == 10) {
			if (MahoragaReworkService.isWheelEnabled(player)) {
				if (!MahoragaReworkWheelToggleHandler.disableWheel(world, player)) {
					return false;
				}
				TechniqueCooldownService.recordImmediateNativeMoveCooldown(player, techniqueId, 10, MAHORAGA_CANCEL_WHEEL_COOLDOWN_TICKS);
			} else {
				if (TechniqueCooldownService.isMoveOnCooldown(player, "native:" + techniqueId + ":10")) {
					TechniqueCooldownService.sendDontUseMessage(player);
					return false;
				}
				if (!MahoragaReworkWheelToggleHandler.enableWheel(world, player)) {
					return false;
				}
			}
			// PRESS_Z is set to true on success so that handleMoveHotkeyPress reports the press as
			// fired and keeps the selection variables.
			player.getPersistentData().m_128379_("PRESS_Z", true);
			return true;
		}
		// Slot 11 of technique 16 toggles the mode. It is gated by its own cooldown key and
		// followed by a 20-tick cooldown.
		if (techniqueId == 16 && move.selectNumber() == 11) {
			if (TechniqueCooldownService.isMoveOnCooldown(player, "native:" + techniqueId + ":11")) {
				TechniqueCooldownService.sendDontUseMessage(player);
				return false;
			}
			if (!MahoragaReworkWheelToggleHandler.toggleMode(world, player)) {
				return false;
			}
			TechniqueCooldownService.recordImmediateNativeMoveCooldown(player, techniqueId, 11, MAHORAGA_TOGGLE_MODE_COOLDOWN_TICKS);
			player.getPersistentData().m_128379_("PRESS_Z", true);
			return true;
		}
		// Technique 41 slot 7 checks the cooldown, then CostEngine deducts the cost only if the
		// player can afford it. On success it applies the self effect, shows the matching
		// extension entry and records a cooldown from a 60-tick base adjusted by the skill tree.
		if (techniqueId == 41 && move.selectNumber() == 7) {
			if (TechniqueCooldownService.isMoveOnCooldown(player, "native:41:7")) {
				TechniqueCooldownService.sendDontUseMessage(player);
				return false;
			}
			if (!CostEngine.deductIfAffordable(player, playerVars, move)) {
				player.m_5661_(Component.m_237115_("jujutsu.message.dont_use"), true);
				return false;
			}
			KaoriSkillService.activateSelfAntiGravity(player);
			CyclerDisplayStateUtil.applyCustomMoveDisplay(player, TechniqueExtensionMove.KAORI_SELF_ANTI_GRAVITY.buildEntry(player));
			TechniqueCooldownService.recordImmediateNativeMoveCooldown(player, 41, 7, SkillTreePassiveService.getEffectiveSpellCooldownTicks(player, 60));
			player.getPersistentData().m_128379_("PRESS_Z", true);
			return true;
		}
		// Same sequence for slot 11, with the reversal effect and its sound played at the player's
		// position.
		if (techniqueId == 41 && move.selectNumber() == 11) {
			if (TechniqueCooldownService.isMoveOnCooldown(player, "native:41:11")) {
				TechniqueCooldownService.sendDontUseMessage(player);
				return false;
			}
			if (!CostEngine.deductIfAffordable(player, playerVars, move)) {
				player.m_5661_(Component.m_237115_("jujutsu.message.dont_use"), true);
				return false;
			}
			KaoriSkillService.activateReversalSelf(player);
			KaoriLapseGravityHandler.playReversalSound(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_());
			CyclerDisplayStateUtil.applyCustomMoveDisplay(player, TechniqueExtensionMove.KAORI_REVERSAL_SELF.buildEntry(player));
			TechniqueCooldownService.recordImmediateNativeMoveCooldown(player, 41, 11, SkillTreePassiveService.getEffectiveSpellCooldownTicks(player, 60));
			player.getPersistentData().m_128379_("PRESS_Z", true);
			return true;
		}
		// A non-physical move clears any active native physical runtime before it is selected.
		if (!move.physical()) {
			TechniqueCooldownService.clearActiveNativePhysicalRuntime(player);
		}
		// use_mainSkill is written on every native start, so main-skill and hotkey starts leave
		// different values behind.
		playerVars.use_mainSkill = useMainSkill;
		playerVars.PlayerSelectCurseTechnique = move.selectNumber();
		playerVars.noChangeTechnique = true;
		runBypassingCustomization(() -> KeyChangeTechniqueOnKeyPressedProcedure.execute(world, x, y, z, player));
		// If the host procedure changed the select number, it did not accept the slot for this
		// technique, and nothing further runs. Math.round is needed because the field holds a
		// double.
		if (Math.round(playerVars.PlayerSelectCurseTechnique) != move.selectNumber()) {
			return false;
		}
		// Starting a non-physical move cancels any shared physical move that is still active.
		if (!move.physical() && SharedTechniqueMoveHandler.hasActivePhysicalMove(player)) {
			SharedTechniqueMoveHandler.cancelActiveMove(player);
		}
		// A physical slot that maps to an available borrowed physical move starts as that custom
		// move. When that start returns true, it counts as success even with startTechnique false;
		// otherwise the native path continues.
		if (startMappedSharedPhysicalMove(world, x, y, z, player, techniqueId, move)) {
			return true;
		}

		// Selection-only callers stop here with true, and the host selection now points at the
		// move.
		if (!startTechnique) {
			return true;
		}

		// The cooldown derives from cost: half the base cost, rounded, with a floor of 20 ticks. A
		// cost of 500 gives 250; a cost of 25 gives 13, raised to 20. The balance resolver may
		// override this by skill id, and physical moves pass 0.
		int baseCooldown = Math.max((int) Math.round(move.baseCost() / 2.0D), 20);
		int overriddenCooldown = MoveBalanceConfigManager.activeResolver()
				.resolveCooldownTicks(MoveBalanceOverride.skillId(techniqueId, move.selectNumber()), baseCooldown);
		int expectedCooldown = move.physical() ? 0 : overriddenCooldown;
		// The key native:T:S, for example native:2:7, names the move to the cooldown service. The
		// fourth argument marks slots 0 to 2. The start procedure runs bypassed so these handlers
		// do not intercept it.
		return TechniqueCooldownService.startNativeCyclerMove(
				player,
				"native:" + techniqueId + ":" + move.selectNumber(),
				move.physical(),
				move.selectNumber() >= 0 && move.selectNumber() <= 2,
				expectedCooldown,
				() -> runBypassingCustomization(() -> KeyStartTechniqueOnKeyPressedProcedure.execute(world, x, y, z, player))
		);
	}

	/**
	 * Looks up a shared move id for a physical native slot and starts the matching borrowed move
	 * through the custom-move path. The result is false for non-physical input, for no mapping,
	 * and for a borrowed move that is missing, not physical or not available to this technique.
	 */
	private static boolean startMappedSharedPhysicalMove(LevelAccessor world, double x, double y, double z, ServerPlayer player, int techniqueId, CyclerMoveEntry nativeMove) {
		if (nativeMove == null || !nativeMove.physical()) {
			return false;
		}

		String sharedMoveId = NativePhysicalSharedMoveMapper.resolveSharedMoveId(techniqueId, nativeMove.selectNumber());
		if (sharedMoveId == null || sharedMoveId.isBlank()) {
			return false;
		}

		var borrowedMove = BorrowedTechniqueMove.fromId(sharedMoveId);
		if (borrowedMove == null || !borrowedMove.physical() || !borrowedMove.isAvailable(player, techniqueId)) {
			return false;
		}

		// The borrowed move is rebuilt as a cycler entry so it takes the same start path as a
		// configured custom move.
		CyclerMoveEntry sharedMove = TechniqueMoveRegistry.buildBorrowedTechniqueMoveEntry(borrowedMove);
		return TechniqueMoveRegistry.startConfiguredCustomMove(world, x, y, z, player, sharedMove);
	}

	/**
	 * Builds the cycler entry for a native slot without leaving the probe's changes on the player.
	 * A few slots get fixed entries. The rest are probed by running the host change procedure and
	 * reading back the name, cost and flags it writes. Rejected or unnamed slots fall back to the
	 * editor tables.
	 */
	public static CyclerMoveEntry resolveNativeMove(LevelAccessor world, double x, double y, double z, ServerPlayer player, int selectNumber) {
		JujutsucraftModVariables.PlayerVariables playerVars = getPlayerVariables(player);
		CyclerDisplayStateUtil.NativeSelectionState previousState = CyclerDisplayStateUtil.NativeSelectionState.capture(playerVars);
		int techniqueId = getCurrentTechniqueId(playerVars);

		// The technique 16 slot 10 label depends on whether the wheel is currently enabled. The
		// cost is 0 and the entry is neither passive nor physical.
		if (techniqueId == 16 && selectNumber == 10) {
			String key = MahoragaReworkService.isWheelEnabled(player) ? "jujutsu.technique.mahoraga_remove_wheel" : "jujutsu.technique.mahoraga_toggle_wheel";
			return buildEditorOnlyNativeFallback(10, key, 0.0D, false, false);
		}
		if (techniqueId == 16 && selectNumber == 11) {
			// Slot 11 of technique 16 skips the probe and goes straight to the fallback table.
			return resolveEditorOnlyNativeFallback(techniqueId, selectNumber, player);
		}
		if (techniqueId == 41 && selectNumber == 7) {
			return buildEditorOnlyNativeFallback(7, "kaori.technique.self_anti_gravity", 50.0D, true, false);
		}
		// Slot 18 of technique 10 exists only while the WING_KING effect is present; otherwise the
		// result is null and the slot is hidden.
		if (techniqueId == 10 && selectNumber == 18) {
			if (!player.m_21023_(AurolithMobEffects.WING_KING.get())) {
				return null;
			}
			return buildWingKingNativeFallback(player);
		}

		// These writes come before the try, but previousState was captured above, so the finally
		// block still puts both fields back.
		playerVars.PlayerSelectCurseTechnique = selectNumber;
		playerVars.noChangeTechnique = true;
		try {
			// withProbeBypass raises both counters, so any handler on this thread sees a bypass
			// and a probe while the host procedure runs.
			withProbeBypass(() -> KeyChangeTechniqueOnKeyPressedProcedure.execute(world, x, y, z, player));
			int resolvedSelectNumber = (int) Math.round(playerVars.PlayerSelectCurseTechnique);
			// A changed select number means the host refused the slot. For example, asking for 15
			// and reading back a different value sends the lookup to the fallback table, which
			// decides whether an editor-only entry exists.
			if (resolvedSelectNumber != selectNumber) {
				return resolveEditorOnlyNativeFallback(techniqueId, selectNumber, player);
			}

			String displayName = playerVars.PlayerSelectCurseTechniqueName;
			// A blank name or "-----" counts as an empty slot.
			if (displayName == null || displayName.isBlank() || "-----".equals(displayName)) {
				return resolveEditorOnlyNativeFallback(techniqueId, resolvedSelectNumber, player);
			}
			// Technique 5 names for slots 10 and 19 are replaced by fixed labels.
			if (techniqueId == 5) {
				displayName = overrideYutaDisplayName(resolvedSelectNumber, displayName, player);
			}

			// The probed cost fills both cost fields. Passive and physical come from the variables
			// the probe just wrote, and the entry is never custom.
			return new CyclerMoveEntry(
					CyclerNbtKeys.nativeMoveId(resolvedSelectNumber),
					resolvedSelectNumber,
					displayName,
					playerVars.PlayerSelectCurseTechniqueCostOrgin,
					playerVars.PlayerSelectCurseTechniqueCostOrgin,
					computeNativeDisplayCooldownTicks(player, resolvedSelectNumber, playerVars.PlayerSelectCurseTechniqueCostOrgin, playerVars.PhysicalAttack),
					playerVars.PassiveTechnique,
					playerVars.PhysicalAttack,
					false
			);
		} finally {
			previousState.restore(playerVars);
		}
	}

	/**
	 * Every custom move qualifies; native slots 20 and 21 never do.
	 */
	public static boolean isMainHotkeyEligible(CyclerMoveEntry move) {
		return move != null && (move.custom() || (move.selectNumber() != 20 && move.selectNumber() != 21));
	}

	/**
	 * Native id of the technique's default main slot, or "" when the technique has no default.
	 */
	public static String resolveDefaultMainMoveId(ServerPlayer player, int techniqueId) {
		int defaultSelectNumber = getDefaultMainSelectNumber(player, techniqueId);
		return defaultSelectNumber >= 0 ? CyclerNbtKeys.nativeMoveId(defaultSelectNumber) : "";
	}

	/**
	 * Technique -1 uses slot 7 when PHYSICAL_GIFTED_EFFECT is present and its m_19564_ value is
	 * above 0, otherwise slot 1. Other techniques map through a fixed table: 3 gives 8, 26 gives
	 * 11, and an unlisted id gives -1.
	 */
	private static int getDefaultMainSelectNumber(ServerPlayer player, int techniqueId) {
		if (techniqueId == -1) {
			LivingEntity livingEntity = player;
			return livingEntity.m_21023_(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get())
					&& livingEntity.m_21124_(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get()) != null
					&& livingEntity.m_21124_(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get()).m_19564_() > 0
					? 7
					: 1;
		}
		return switch (techniqueId) {
			case 1, 2, 7, 12, 13, 15, 19, 20, 21, 22, 24, 25, 30, 31, 32, 35, 40, 43, 44, 45, 47, 48, 49, 50 -> 5;
			case 42 -> 0;
			case 3, 39 -> 8;
			case 4, 10, 14, 17, 23, 29, 34 -> 6;
			case 6 -> 4;
			case 8 -> 7;
			case 11, 28 -> 15;
			case 26 -> 11;
			case 27, 33 -> 20;
			case 16, 36 -> 5;
			case 5, 9, 18, 37, 38, 41, 46 -> 10;
			default -> -1;
		};
	}

	/**
	 * The order of checks matters. Slots 0 to 2 and technique 10 slot 18 return before the domain
	 * blacklist is consulted, and technique 41 slot 7 returns true only after it. Everything else
	 * asks ChangeTechniqueTestProcedure, whose true result marks the slot unavailable, hence the
	 * negation.
	 */
	public static boolean isNativeMoveAvailable(LevelAccessor world, double x, double y, double z, ServerPlayer player, int techniqueId, int selectNumber) {
		if (selectNumber >= 0 && selectNumber <= 2) {
			return true;
		}
		if (techniqueId == 10 && selectNumber == 18) {
			return player.m_21023_(AurolithMobEffects.WING_KING.get());
		}
		if (YutaDomainService.isDomainBlacklistEffectiveForNativeCycler(YutaDomainService.isOwnAuthenticMutualLoveActive(player), techniqueId, selectNumber)) {
			return false;
		}
		if (techniqueId == 41 && selectNumber == 7) {
			return true;
		}
		// Technique 5 slot 15 also requires full manifestation.
		if (techniqueId == 5 && selectNumber == 15 && !YutaRikaService.isFullManifestation(player)) {
			return false;
		}
		return !ChangeTechniqueTestProcedure.execute(world, x, y, z, player, techniqueId, selectNumber);
	}

	public static boolean shouldBypass() {
		return BYPASS_DEPTH.get() > 0;
	}

	public static boolean isProbing() {
		return PROBE_DEPTH.get() > 0;
	}

	/**
	 * Public name for withBypass, used to run host procedures without these handlers intercepting
	 * them.
	 */
	public static void runBypassingCustomization(Runnable action) {
		withBypass(action);
	}

	/**
	 * Falls back to a fresh PlayerVariables when the capability is absent, so callers never
	 * receive null.
	 */
	public static JujutsucraftModVariables.PlayerVariables getPlayerVariables(ServerPlayer player) {
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(new JujutsucraftModVariables.PlayerVariables());
	}

	private static int getCurrentTechniqueId(JujutsucraftModVariables.PlayerVariables playerVars) {
		return CyclerDisplayService.getCurrentTechniqueId(playerVars);
	}

	private static int getCurrentTechniqueId(ServerPlayer player) {
		return CyclerDisplayService.getCurrentTechniqueId(getPlayerVariables(player));
	}

	/**
	 * Cooldown shown in the cycler. Select 20 uses the domain constant and physical moves show 0.
	 * Others use max(round(cost / 2), 20), adjusted by the skill tree when a player is given.
	 * Without a player, a cost of 300 shows 150.
	 */
	private static int computeNativeDisplayCooldownTicks(ServerPlayer player, int selectNumber, double baseCost, boolean physical) {
		if (selectNumber == 20) {
			return DOMAIN_DISPLAY_COOLDOWN_TICKS;
		}
		if (physical) {
			return 0;
		}
		int baseCooldownTicks = Math.max((int) Math.round(baseCost / 2.0D), 20);
		return player == null ? baseCooldownTicks : SkillTreePassiveService.getEffectiveSpellCooldownTicks(player, baseCooldownTicks);
	}

	/**
	 * present is false when no id is stored for the current technique; restore then clears the
	 * slot.
	 */
	private static ActiveCustomEntryState captureActiveCustomEntryState(ServerPlayer player) {
		int techniqueId = getCurrentTechniqueId(player);
		String moveId = CyclerNbtData.getCurrentMoveId(player, techniqueId);
		return new ActiveCustomEntryState(moveId != null, moveId, techniqueId);
	}

	/**
	 * Snapshot of the stored current-move id, used to put it back after a start. restore writes
	 * the saved id, or clears the slot when none or a blank one was saved.
	 */
	private record ActiveCustomEntryState(boolean present, String moveId, int techniqueId) {
		void restore(ServerPlayer player) {
			if (present && moveId != null && !moveId.isBlank()) {
				CyclerNbtData.setCurrentMoveId(player, techniqueId, moveId);
			} else {
				CyclerNbtData.clearCurrentMoveId(player, techniqueId);
			}
		}
	}

	private static CyclerMoveEntry resolveEditorOnlyNativeFallback(int techniqueId, int selectNumber) {
		return resolveEditorOnlyNativeFallback(techniqueId, selectNumber, null);
	}

	/**
	 * Editor-only entries for slots the host probe does not accept. For every technique, slots 0
	 * to 2 map to attack1 to attack3 (slot 1 gives jujutsu.technique.attack2) and slot 21 maps to
	 * cancel_domain. Other slots use the technique's own table, and techniques without a table
	 * give null.
	 */
	private static CyclerMoveEntry resolveEditorOnlyNativeFallback(int techniqueId, int selectNumber, ServerPlayer player) {
		if (selectNumber >= 0 && selectNumber <= 2) {
			return buildEditorOnlyNativeFallback(selectNumber, "jujutsu.technique.attack" + (selectNumber + 1), 0.0D, false, true);
		}
		if (selectNumber == 21) {
			return buildEditorOnlyNativeFallback(selectNumber, "jujutsu.technique.cancel_domain", 0.0D, true, true);
		}

		return switch (techniqueId) {
			case 1 -> resolveSukunaEditorFallback(selectNumber);
			case 2 -> resolveGojoEditorFallback(selectNumber);
			case 3 -> resolveInumakiEditorFallback(selectNumber);
			case 4 -> resolveJogoEditorFallback(selectNumber);
			case 5 -> resolveYutaEditorFallback(selectNumber);
			case 6 -> resolveMegumiEditorFallback(selectNumber);
			case 7 -> resolveKashimoEditorFallback(selectNumber);
			case 8 -> resolveDagonEditorFallback(selectNumber);
			case 9 -> resolveYukiEditorFallback(selectNumber);
			case 10 -> resolveChosoEditorFallback(selectNumber, player);
			case 11 -> resolveMeiMeiEditorFallback(selectNumber);
			case 12 -> resolveIshigoriEditorFallback(selectNumber);
			case 13 -> resolveNanamiEditorFallback(selectNumber);
			case 14 -> resolveHanamiEditorFallback(selectNumber);
			case 15 -> resolveMahitoEditorFallback(selectNumber);
			case 16 -> resolveMahoragaEditorFallback(selectNumber);
			case 17 -> resolveTakabaEditorFallback(selectNumber);
			case 18 -> resolveGetoEditorFallback(selectNumber, player);
			case 19 -> resolveNaoyaEditorFallback(selectNumber);
			case 21 -> resolveItadoriEditorFallback(selectNumber);
			case 22 -> resolveJinichiEditorFallback(selectNumber);
			case 23 -> resolveKurourushiEditorFallback(selectNumber);
			case 24 -> resolveUraumeEditorFallback(selectNumber);
			case 25 -> resolveSmallpoxEditorFallback(selectNumber);
			case 26 -> resolveOgiEditorFallback(selectNumber);
			case 27 -> resolveHigurumaEditorFallback(selectNumber);
			case 28 -> resolveAngelEditorFallback(selectNumber);
			case 29 -> resolveHakariEditorFallback(selectNumber);
			case 30 -> resolveMiguelEditorFallback(selectNumber);
			case 32 -> resolveChojuroEditorFallback(selectNumber);
			case 34 -> resolveKugisakiEditorFallback(selectNumber);
			case 35 -> resolveJunpeiEditorFallback(selectNumber);
			case 36 -> resolveNishimiyaEditorFallback(selectNumber);
			case 39 -> resolveYorozuEditorFallback(selectNumber);
			case 40 -> resolveInoEditorFallback(selectNumber);
			case 41 -> resolveKaoriEditorFallback(selectNumber);
			case 43 -> resolveRozetsuEditorFallback(selectNumber);
			case 44 -> resolveReggieEditorFallback(selectNumber);
			case 45 -> resolveHazenokiEditorFallback(selectNumber);
			case 46 -> resolveRantaEditorFallback(selectNumber);
			default -> null;
		};
	}

	/**
	 * Turns the translation key into the display name through Component.m_237115_ and getString.
	 * The cooldown is computed without a player, so it gets no skill-tree adjustment, and the
	 * entry is never custom.
	 */
	private static CyclerMoveEntry buildEditorOnlyNativeFallback(int selectNumber, String translationKey, double cost, boolean passive, boolean physical) {
		return new CyclerMoveEntry(
				CyclerNbtKeys.nativeMoveId(selectNumber),
				selectNumber,
				Component.m_237115_(translationKey).getString(),
				cost,
				cost,
				computeNativeDisplayCooldownTicks(null, selectNumber, cost, physical),
				passive,
				physical,
				false
		);
	}

	/**
	 * Like buildEditorOnlyNativeFallback, but takes a ready display string for names that are
	 * fixed or assembled from several keys.
	 */
	private static CyclerMoveEntry buildEditorOnlyNamedFallback(int selectNumber, String displayName, double cost, boolean passive, boolean physical) {
		return new CyclerMoveEntry(
				CyclerNbtKeys.nativeMoveId(selectNumber),
				selectNumber,
				displayName,
				cost,
				cost,
				computeNativeDisplayCooldownTicks(null, selectNumber, cost, physical),
				passive,
				physical,
				false
		);
	}

	private static String translated(String key) {
		return Component.m_237115_(key).getString();
	}

	/**
	 * Each per-technique table maps a slot to a translation key, a cost and the passive and
	 * physical flags. Unlisted slots return null, which resolveNativeMove passes on to its caller.
	 */
	private static CyclerMoveEntry resolveSukunaEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "jujutsu.technique.dismantle", 100.0D, false, false);
		if (selectNumber == 6) return buildEditorOnlyNativeFallback(6, "jujutsu.technique.cleave", 200.0D, false, false);
		if (selectNumber == 7) return buildEditorOnlyNativeFallback(7, "jujutsu.technique.open", 500.0D, false, false);
		if (selectNumber == 11) return buildEditorOnlyNativeFallback(11, "jujutsu.technique.dismantle1", 100.0D, false, true);
		if (selectNumber == 12) return buildEditorOnlyNativeFallback(12, "jujutsu.technique.dismantle2", 100.0D, false, true);
		if (selectNumber == 13) return buildEditorOnlyNativeFallback(13, "jujutsu.technique.dismantle3", 100.0D, false, true);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "jujutsu.technique.malevolent_shrine", 1250.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveGojoEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "jujutsu.technique.infinity", 0.0D, true, false);
		if (selectNumber == 6) return buildEditorOnlyNativeFallback(6, "jujutsu.technique.blue", 200.0D, false, false);
		if (selectNumber == 7) return buildEditorOnlyNativeFallback(7, "jujutsu.technique.red", 500.0D, false, false);
		if (selectNumber == 8) return buildEditorOnlyNativeFallback(8, "jujutsu.technique.gojo1", 200.0D, false, false);
		if (selectNumber == 15) return buildEditorOnlyNativeFallback(15, "jujutsu.technique.purple", 1000.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "jujutsu.technique.unlimited_void", 1250.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveInumakiEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "jujutsu.technique.explode", 400.0D, false, false);
		if (selectNumber == 6) return buildEditorOnlyNativeFallback(6, "jujutsu.technique.get_crushed", 250.0D, false, false);
		if (selectNumber == 7) return buildEditorOnlyNativeFallback(7, "jujutsu.technique.crumble_away", 500.0D, false, false);
		if (selectNumber == 8) return buildEditorOnlyNativeFallback(8, "jujutsu.technique.dont_move", 150.0D, false, false);
		if (selectNumber == 9) return buildEditorOnlyNativeFallback(9, "jujutsu.technique.blast_away", 300.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "effect.domain_expansion", 1000.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveJogoEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "jujutsu.technique.flame_fire", 180.0D, false, false);
		if (selectNumber == 6) return buildEditorOnlyNativeFallback(6, "jujutsu.technique.flame_fire2", 120.0D, false, false);
		if (selectNumber == 7) return buildEditorOnlyNativeFallback(7, "jujutsu.technique.ember_insects", 150.0D, false, false);
		if (selectNumber == 8) return buildEditorOnlyNativeFallback(8, "jujutsu.technique.flame_fire3", 150.0D, false, false);
		if (selectNumber == 9) return buildEditorOnlyNativeFallback(9, "jujutsu.technique.flame_fire4", 500.0D, false, false);
		if (selectNumber == 15) return buildEditorOnlyNativeFallback(15, "jujutsu.technique.meteor", 1250.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "jujutsu.technique.coffinofthe_iron_mountain", 1250.0D, false, false);
		return null;
	}

	/**
	 * Slots 10 and 19 use the same fixed names as overrideYutaDisplayName, so probed and fallback
	 * entries show the same label.
	 */
	private static CyclerMoveEntry resolveYutaEditorFallback(int selectNumber) {
		if (selectNumber == 3) return buildEditorOnlyNativeFallback(3, "jujutsu.technique.attack6", 50.0D, false, true);
		if (selectNumber == 10) return buildEditorOnlyNamedFallback(10, "Rika", 150.0D, false, false);
		if (selectNumber == 15) return buildEditorOnlyNativeFallback(15, "entity.jujutsucraft.pure_love_cannon", 1000.0D, false, false);
		if (selectNumber == 19) return buildEditorOnlyNamedFallback(19, "Return Rika", 0.0D, false, true);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "jujutsu.technique.okkotsu20", 1250.0D, false, false);
		return null;
	}

	/**
	 * Only slots 10 and 19 are renamed; every other name passes through unchanged.
	 */
	private static String overrideYutaDisplayName(int selectNumber, String nativeName, ServerPlayer player) {
		if (selectNumber == 10) {
			return "Rika";
		}
		if (selectNumber == 19) {
			return "Return Rika";
		}
		return nativeName;
	}

	/**
	 * Builds the cycler entries for the player's active copied technique. Each native slot 4 to 19
	 * is probed with that technique swapped in, filtered by blacklist, availability, item
	 * prerequisites and extension overlap, then priced through the balance resolver. Entries come
	 * back sorted.
	 */
	public static List<CyclerMoveEntry> getCopyMoveEntries(ServerPlayer player) {
		List<CyclerMoveEntry> entries = new ArrayList<>();
		// The result is empty without the advancement or without a positive id under
		// aurolith:active_copy_technique.
		if (!YutaCopyService.hasSkillCopyAdvancement(player)) {
			return entries;
		}

		int activeTechId = player.getPersistentData().m_128451_("aurolith:active_copy_technique");
		if (activeTechId <= 0) {
			return entries;
		}

		Optional<JujutsucraftModVariables.PlayerVariables> opt = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).resolve();
		if (opt.isEmpty()) {
			return entries;
		}
		JujutsucraftModVariables.PlayerVariables playerVars = opt.get();

		// The six values the probe touches are saved here and restored in finally, including the
		// "skill" persistent value.
		double savedCT = playerVars.PlayerCurseTechnique;
		double savedSelect = playerVars.PlayerSelectCurseTechnique;
		double savedSkill = player.getPersistentData().m_128459_("skill");
		boolean savedNoChange = playerVars.noChangeTechnique;
		boolean savedSecond = playerVars.SecondTechnique;
		double savedCT2 = playerVars.PlayerCurseTechnique2;
		// The copied technique becomes the current one with no second technique, so each
		// resolveNativeMove below resolves against it.
		playerVars.PlayerCurseTechnique = activeTechId;
		playerVars.SecondTechnique = false;
		playerVars.PlayerCurseTechnique2 = 0.0D;
		try {
			// Only slots 4 to 19 are probed, so slots 0 to 3 and 20 and above never become copy
			// entries.
			for (int nativeSelect = 4; nativeSelect <= 19; nativeSelect++) {
				if (YutaDomainService.isPermanentlyBlacklisted(activeTechId, nativeSelect)) {
					continue;
				}
				if (activeTechId == 5) continue; // Yuta cannot copy himself
				CyclerMoveEntry nativeEntry = resolveNativeMove(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, nativeSelect);
				// Fixed-slot branches and fallbacks can return a different select number; such
				// entries are skipped.
				if (nativeEntry == null || nativeEntry.selectNumber() != nativeSelect) {
					continue;
				}
				if (!isNativeMoveAvailable(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, activeTechId, nativeSelect)) {
					continue;
				}

				// Cost and cooldown go through the balance resolver keyed by skill id. Technique
				// 37 always uses skill id 506.
				int copySkillId = MoveBalanceOverride.skillId(activeTechId, nativeSelect);
				if (activeTechId == 37) copySkillId = 506;
				MoveBalanceResolver resolver = MoveBalanceConfigManager.activeResolver();
				double resolvedBaseCost = resolver.resolveCost(copySkillId, nativeEntry.baseCost());
				int resolvedCooldown = resolver.resolveCooldownTicks(copySkillId, nativeEntry.cooldownTicks());

				boolean prereqMet = true;
				// Technique 9 slots 4 and 5 need their matching item, either passing m_150930_ on
				// the m_21205_ stack or found in the inventory. Technique 37 offers slot 5 only.
				if (activeTechId == 9 && nativeSelect == 4) {
					prereqMet = player.m_21205_().m_150930_(JujutsucraftModItems.GARUDA_ITEM.get())
							|| player.m_150109_().m_36063_(new ItemStack(JujutsucraftModItems.GARUDA_ITEM.get()));
				} else if (activeTechId == 9 && nativeSelect == 5) {
					prereqMet = player.m_21205_().m_150930_(JujutsucraftModItems.GARUDA_ITEM_BALL.get())
							|| player.m_150109_().m_36063_(new ItemStack(JujutsucraftModItems.GARUDA_ITEM_BALL.get()));
				} else if (activeTechId == 37 && nativeSelect != 5) {
					prereqMet = false;
				}
				if (!prereqMet) {
					continue;
				}

				// Slots covered by a TechniqueExtensionMove of this technique are left to that
				// extension, so they are not listed twice.
				boolean hasExtMove = false;
				for (TechniqueExtensionMove extMove : TechniqueExtensionMove.values()) {
					if (extMove.techniqueId() == activeTechId && extMove.displaySelectNumber() == nativeSelect) {
						hasExtMove = true;
						break;
					}
				}
				if (hasExtMove) {
					continue;
				}

				String displayName = nativeEntry.displayName();
				if (activeTechId == 37) displayName = "Bat Shikigami";
				if (activeTechId == 15 && nativeSelect == 15 && player.m_21023_(JujutsucraftModMobEffects.INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_EFFECT.get())) {
					displayName = "Cancel Idle Mutation";
				}

				// Copy ids take the form copy:T:S, and the select number is shifted by 20.
				// Technique 9 slot 6 gives copy:9:6 with select 26. isQuickAvailableCheck parses
				// the same form.
				String id = "copy:" + activeTechId + ":" + nativeSelect;
				int offsetSelect = nativeSelect + 20;

				entries.add(new CyclerMoveEntry(
						id, offsetSelect, displayName,
						resolvedBaseCost, resolvedBaseCost, resolvedCooldown,
						nativeEntry.passive(), nativeEntry.physical(), true
				));
			}

		} finally {
			playerVars.PlayerCurseTechnique = savedCT;
			playerVars.PlayerSelectCurseTechnique = savedSelect;
			player.getPersistentData().m_128347_("skill", savedSkill);
			playerVars.noChangeTechnique = savedNoChange;
			playerVars.SecondTechnique = savedSecond;
			playerVars.PlayerCurseTechnique2 = savedCT2;
		}

		// Sorting by the shifted select number keeps native slot order.
		entries.sort(Comparator.comparingInt(CyclerMoveEntry::selectNumber));
		return entries;
	}

	/**
	 * Lists names and costs of native slots 4 to 19 of techId, plus its extension moves, for
	 * display. Unlike getCopyMoveEntries, it skips the availability and item checks and the
	 * advancement. Costs are truncated to int. Native slots come first in slot order, then
	 * extensions in enum order.
	 */
	public static List<MoveDisplayInfo> resolveCopyMoveDisplayInfos(ServerPlayer player, int techId) {
		Optional<JujutsucraftModVariables.PlayerVariables> opt = player.getCapability(
				JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).resolve();
		if (opt.isEmpty()) {
			return List.of();
		}
		JujutsucraftModVariables.PlayerVariables vars = opt.get();

		List<MoveDisplayInfo> result = new ArrayList<>();
		TechniqueProbe probe = TechniqueProbe.begin(player, vars, techId);
		try {
			for (int nativeSelect = 4; nativeSelect <= 19; nativeSelect++) {
				if (YutaDomainService.isPermanentlyBlacklisted(techId, nativeSelect)) continue;
				if (techId == 5) continue;
				// Technique 37 is narrowed to slot 5 before probing, matching getCopyMoveEntries.
				if (techId == 37 && nativeSelect != 5) continue;

				CyclerMoveEntry nativeEntry = resolveNativeMove(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, nativeSelect);
				if (nativeEntry == null || nativeEntry.selectNumber() != nativeSelect) continue;

				String hotkeyName = nativeEntry.displayName();
				if (hotkeyName == null || hotkeyName.isBlank() || "-----".equals(hotkeyName)) {
					continue;
				}

				if (techId == 37) hotkeyName = "Bat Shikigami";
				if (techId == 15 && nativeSelect == 15 && player.m_21023_(JujutsucraftModMobEffects.INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_EFFECT.get())) {
					hotkeyName = "Cancel Idle Mutation";
				}

				result.add(new MoveDisplayInfo(nativeSelect, hotkeyName, (int) nativeEntry.baseCost()));
			}

			// Extension moves are added without the blacklist or availability checks applied to
			// native slots.
			for (TechniqueExtensionMove extMove : TechniqueExtensionMove.values()) {
				if (extMove.techniqueId() != techId) continue;
				CyclerMoveEntry extEntry = TechniqueMoveRegistry.buildTechniqueExtensionMoveEntry(extMove);
				if (extEntry != null) {
					result.add(new MoveDisplayInfo(extMove.displaySelectNumber(), extEntry.displayName(), (int) extEntry.baseCost()));
				}
			}
		} finally {
			// Restored in finally, so an exception in any probe still puts the six values back.
			probe.restore();
		}
		return result;
	}

	/**
	 * Base cost of native slot select of techniqueId, probed the same way
	 * resolveCopyMoveDisplayInfos does: the technique is swapped into the player's variables, the
	 * slot is resolved with resolveNativeMove, and the swapped values are put back. Empty without
	 * the capability, or when the slot resolves to nothing or to another select number.
	 */
	public static Optional<Double> probeNativeBaseCost(Level world, double x, double y, double z, ServerPlayer player, int techniqueId, int select) {
		Optional<JujutsucraftModVariables.PlayerVariables> opt = player.getCapability(
				JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).resolve();
		if (opt.isEmpty()) {
			return Optional.empty();
		}

		TechniqueProbe probe = TechniqueProbe.begin(player, opt.get(), techniqueId);
		try {
			CyclerMoveEntry nativeEntry = resolveNativeMove(world, x, y, z, player, select);
			if (nativeEntry == null || nativeEntry.selectNumber() != select) {
				return Optional.empty();
			}
			return Optional.of(nativeEntry.baseCost());
		} finally {
			probe.restore();
		}
	}

	/**
	 * The six values swapped so that resolveNativeMove probes another technique. begin saves them
	 * and puts the technique in the first slot with no second technique; restore puts all of them
	 * back, including the "skill" persistent value.
	 */
	private record TechniqueProbe(ServerPlayer player, JujutsucraftModVariables.PlayerVariables vars,
			double savedCT, double savedSelect, double savedSkill, boolean savedNoChange, boolean savedSecond, double savedCT2) {
		/**
		 * Captures every value before swapping any; restore depends on begin having run before the
		 * first probe.
		 */
		static TechniqueProbe begin(ServerPlayer player, JujutsucraftModVariables.PlayerVariables vars, int techniqueId) {
			TechniqueProbe probe = new TechniqueProbe(player, vars, vars.PlayerCurseTechnique, vars.PlayerSelectCurseTechnique,
					player.getPersistentData().m_128459_("skill"), vars.noChangeTechnique, vars.SecondTechnique, vars.PlayerCurseTechnique2);
			vars.PlayerCurseTechnique = techniqueId;
			vars.SecondTechnique = false;
			vars.PlayerCurseTechnique2 = 0.0D;
			return probe;
		}

		void restore() {
			vars.PlayerCurseTechnique = savedCT;
			vars.PlayerSelectCurseTechnique = savedSelect;
			player.getPersistentData().m_128347_("skill", savedSkill);
			vars.noChangeTechnique = savedNoChange;
			vars.SecondTechnique = savedSecond;
			vars.PlayerCurseTechnique2 = savedCT2;
		}
	}

	/**
	 * Select number, display name and truncated cost of one move shown in copy listings.
	 */
	public record MoveDisplayInfo(int select, String name, int cost) {}

	/**
	 * Slot 4 is a zero-cost entry that is both passive and physical.
	 */
	private static CyclerMoveEntry resolveMegumiEditorFallback(int selectNumber) {
		if (selectNumber == 4) return buildEditorOnlyNativeFallback(4, "jujutsu.technique.cancel", 0.0D, true, true);
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "entity.jujutsucraft.divine_dog_white", 100.0D, false, false);
		if (selectNumber == 6) return buildEditorOnlyNativeFallback(6, "entity.jujutsucraft.divine_dog_black", 100.0D, false, false);
		if (selectNumber == 7) return buildEditorOnlyNativeFallback(7, "entity.jujutsucraft.divine_dog_totality", 400.0D, false, false);
		if (selectNumber == 8) return buildEditorOnlyNativeFallback(8, "entity.jujutsucraft.nue", 250.0D, false, false);
		if (selectNumber == 9) return buildEditorOnlyNativeFallback(9, "entity.jujutsucraft.great_serpent", 300.0D, false, false);
		if (selectNumber == 10) return buildEditorOnlyNativeFallback(10, "entity.jujutsucraft.toad", 150.0D, false, false);
		if (selectNumber == 11) return buildEditorOnlyNativeFallback(11, "entity.jujutsucraft.max_elephant", 750.0D, false, false);
		if (selectNumber == 12) return buildEditorOnlyNativeFallback(12, "entity.jujutsucraft.rabbit_escape", 125.0D, false, false);
		if (selectNumber == 13) return buildEditorOnlyNativeFallback(13, "entity.jujutsucraft.round_deer", 600.0D, false, false);
		if (selectNumber == 14) return buildEditorOnlyNativeFallback(14, "entity.jujutsucraft.piercing_ox", 400.0D, false, false);
		if (selectNumber == 15) return buildEditorOnlyNativeFallback(15, "entity.jujutsucraft.tiger_funeral", 400.0D, false, false);
		if (selectNumber == 17) return buildEditorOnlyNativeFallback(17, "entity.jujutsucraft.merged_beast_agito", 600.0D, false, false);
		if (selectNumber == 18) return buildEditorOnlyNativeFallback(18, "entity.jujutsucraft.eight_handled_sword_divergent_sila_divine_general_mahoraga", 1000.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "jujutsu.technique.chimera_shadow_garden", 1250.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveKashimoEditorFallback(int selectNumber) {
		if (selectNumber == 3) return buildEditorOnlyNativeFallback(3, "jujutsu.technique.kick", 50.0D, false, true);
		if (selectNumber == 4) return buildEditorOnlyNativeFallback(4, "jujutsu.technique.attack4", 50.0D, false, true);
		// Slots 5 and 10 are both passive and physical; slot 15 is passive but not physical.
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "jujutsu.technique.kashimo1", 200.0D, true, true);
		if (selectNumber == 10) return buildEditorOnlyNativeFallback(10, "jujutsu.technique.kashimo2", 100.0D, true, true);
		if (selectNumber == 15) return buildEditorOnlyNativeFallback(15, "effect.mythical_beast_amber_effect", 0.0D, true, false);
		if (selectNumber == 16) return buildEditorOnlyNativeFallback(16, "jujutsu.technique.kashimo_ah", 100.0D, false, false);
		if (selectNumber == 17) return buildEditorOnlyNativeFallback(17, "jujutsu.technique.kashimo_energy_wave", 250.0D, false, false);
		if (selectNumber == 19) return buildEditorOnlyNativeFallback(19, "jujutsu.technique.flying_kick", 400.0D, false, true);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "effect.domain_expansion", 1250.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveDagonEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "jujutsu.technique.dagon1", 100.0D, false, false);
		if (selectNumber == 6) return buildEditorOnlyNativeFallback(6, "jujutsu.technique.dagon2", 150.0D, false, false);
		if (selectNumber == 7) return buildEditorOnlyNativeFallback(7, "jujutsu.technique.dagon3", 150.0D, false, false);
		if (selectNumber == 9) return buildEditorOnlyNativeFallback(9, "jujutsu.technique.dagon5", 250.0D, false, false);
		if (selectNumber == 10) return buildEditorOnlyNativeFallback(10, "entity.jujutsucraft.bathynomus_giganteus", 400.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "jujutsu.technique.dagon20", 1250.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveYukiEditorFallback(int selectNumber) {
		if (selectNumber == 4) return buildEditorOnlyNativeFallback(4, "jujutsu.technique.attack7", 50.0D, false, true);
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "jujutsu.technique.shoot", 500.0D, false, false);
		if (selectNumber == 6) return buildEditorOnlyNativeFallback(6, "entity.jujutsucraft.garuda", 75.0D, false, false);
		if (selectNumber == 10) return buildEditorOnlyNativeFallback(10, "effect.star_rage", 0.0D, true, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "jujutsu.technique.tsukumo_domain", 1250.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveChosoEditorFallback(int selectNumber, ServerPlayer player) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "jujutsu.technique.choso1", 120.0D, false, false);
		if (selectNumber == 6) return buildEditorOnlyNativeFallback(6, "jujutsu.technique.choso2", 25.0D, false, false);
		if (selectNumber == 7) return buildEditorOnlyNativeFallback(7, "jujutsu.technique.choso3", 200.0D, false, false);
		if (selectNumber == 8) return buildEditorOnlyNativeFallback(8, "jujutsu.technique.choso4", 100.0D, false, false);
		if (selectNumber == 9) return buildEditorOnlyNativeFallback(9, "jujutsu.technique.choso5", 100.0D, true, false);
		if (selectNumber == 16) return buildEditorOnlyNativeFallback(16, "jujutsu.technique.choso6", 400.0D, false, false);
		// Slot 18 is the only entry here that goes through buildWingKingNativeFallback.
		if (selectNumber == 18) return buildWingKingNativeFallback(player);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "effect.domain_expansion", 1250.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry buildWingKingNativeFallback(ServerPlayer player) {
		return buildEditorOnlyNativeFallback(18, "item.jujutsucraft.wing_king_chestplate", 150.0D, false, false);
	}

	private static CyclerMoveEntry resolveMahoragaEditorFallback(int selectNumber) {
		if (selectNumber == 7) return buildEditorOnlyNativeFallback(7, "jujutsu.technique.air_cannon", 250.0D, false, true);
		if (selectNumber == 8) return buildEditorOnlyNativeFallback(8, "jujutsu.technique.mahoraga8", 150.0D, false, true);
		if (selectNumber == 15) return buildEditorOnlyNativeFallback(15, "jujutsu.technique.mahoraga15", 300.0D, false, true);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "effect.domain_expansion", 1250.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveIshigoriEditorFallback(int selectNumber) {
		// Two slots share one translated name and are told apart by a "1" or "2" suffix.
		if (selectNumber == 5) return buildEditorOnlyNamedFallback(5, translated("jujutsu.technique.granite_blast") + "1", 200.0D, false, false);
		if (selectNumber == 6) return buildEditorOnlyNamedFallback(6, translated("jujutsu.technique.granite_blast") + "2", 300.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "jujutsu.technique.ishigori_domain", 1000.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveMahitoEditorFallback(int selectNumber) {
		if (selectNumber == 3) return buildEditorOnlyNativeFallback(3, "jujutsu.technique.attack6", 50.0D, false, true);
		if (selectNumber == 4) return buildEditorOnlyNativeFallback(4, "jujutsu.technique.attack7", 50.0D, false, true);
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "jujutsu.technique.idle_transfiguration", 100.0D, false, false);
		if (selectNumber == 6) return buildEditorOnlyNativeFallback(6, "entity.jujutsucraft.entity_mahito_hand_3", 100.0D, false, false);
		if (selectNumber == 7) return buildEditorOnlyNativeFallback(7, "jujutsu.technique.mahito7", 25.0D, false, false);
		// Names here combine two translated strings joined by ": ".
		if (selectNumber == 8) return buildEditorOnlyNamedFallback(8, translated("jujutsu.technique.mahito_soul_multiplicity") + ": " + translated("jujutsu.technique.mahito_body_repel1"), 150.0D, false, false);
		if (selectNumber == 9) return buildEditorOnlyNamedFallback(9, translated("jujutsu.technique.mahito_soul_multiplicity") + ": " + translated("jujutsu.technique.mahito_body_repel2"), 300.0D, false, false);
		if (selectNumber == 10) return buildEditorOnlyNamedFallback(10, translated("jujutsu.technique.mahito_soul_multiplicity") + ": " + translated("entity.jujutsucraft.polymorphic_soul_isomer"), 200.0D, false, false);
		if (selectNumber == 15) return buildEditorOnlyNamedFallback(15, translated("jujutsucraft_aurelionite.technique.mahito_idle_mutation") + ": " + translated("effect.instant_spirit_bodyof_distorted_killing_effect"), 500.0D, false, false);
		if (selectNumber == 16) return buildEditorOnlyNativeFallback(16, "jujutsu.technique.attack8", 200.0D, false, true);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "jujutsu.technique.mahito_domain", 1250.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveGetoEditorFallback(int selectNumber) {
		return resolveGetoEditorFallback(selectNumber, null);
	}

	private static CyclerMoveEntry resolveGetoEditorFallback(int selectNumber, ServerPlayer player) {
		if (selectNumber == 10) return buildEditorOnlyNativeFallback(10, "jujutsu.technique.cancel", 0.0D, true, true);
		if (selectNumber == 15) return buildEditorOnlyNativeFallback(15, "jujutsu.technique.uzumaki", 300.0D, false, false);
		if (selectNumber == 16) return buildEditorOnlyNativeFallback(16, "jujutsu.technique.attack8", 200.0D, false, true);
		// Slots 17 to 19 are summon groups with rising costs of 1500, 1750 and 2000 and fixed
		// labels.
		if (selectNumber >= 17 && selectNumber <= 19) {
			String label = resolveGetoGroupLabel(selectNumber, player);
			double cost = switch (selectNumber) {
				case 17 -> 1500.0D;
				case 18 -> 1750.0D;
				default -> 2000.0D;
			};
			return buildEditorOnlyNamedFallback(selectNumber, label, cost, false, false);
		}
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "entity.jujutsucraft.entity_womb_profusion", 1250.0D, false, false);
		return null;
	}

	private static String resolveGetoGroupLabel(int selectNumber, ServerPlayer player) {
		return switch (selectNumber) {
			case 17 -> "\u00A77Summon Group 1";
			case 18 -> "\u00A77Summon Group 2";
			default -> "\u00A77Summon Group 3";
		};
	}

	private static CyclerMoveEntry resolveItadoriEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "jujutsu.technique.itadori1", 50.0D, false, true);
		if (selectNumber == 6) return buildEditorOnlyNativeFallback(6, "jujutsu.technique.attack9", 100.0D, false, true);
		if (selectNumber == 8) return buildEditorOnlyNativeFallback(8, "jujutsu.technique.dismantle", 200.0D, false, false);
		if (selectNumber == 13) return buildEditorOnlyNativeFallback(13, "advancements.skill_piercing_blood.title", 200.0D, false, false);
		if (selectNumber == 18) return buildEditorOnlyNativeFallback(18, "effect.jujutsucraft.deep_concentration", 1000.0D, false, true);
		if (selectNumber == 19) return buildEditorOnlyNativeFallback(19, "effect.sukuna_effect", 0.0D, true, true);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "effect.domain_expansion", 1250.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveHigurumaEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "item.jujutsucraft.gavel", 0.0D, false, true);
		if (selectNumber == 6) return buildEditorOnlyNativeFallback(6, "jujutsu.technique.attack4", 50.0D, false, true);
		if (selectNumber == 7) return buildEditorOnlyNativeFallback(7, "jujutsu.technique.higuruma1", 50.0D, false, true);
		if (selectNumber == 8) return buildEditorOnlyNativeFallback(8, "jujutsu.technique.higuruma2", 100.0D, false, true);
		if (selectNumber == 10) return buildEditorOnlyNativeFallback(10, "jujutsu.technique.attack8", 50.0D, false, true);
		if (selectNumber == 11) return buildEditorOnlyNativeFallback(11, "jujutsu.technique.higuruma3", 200.0D, false, true);
		if (selectNumber == 19) return buildEditorOnlyNativeFallback(19, "advancements.battle_hiromi_higuruma.title", 0.0D, true, true);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "jujutsu.technique.higuruma20", 1000.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveYorozuEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "jujutsu.technique.attack7", 50.0D, false, true);
		if (selectNumber == 6) return buildEditorOnlyNativeFallback(6, "jujutsu.technique.attack6", 50.0D, false, true);
		if (selectNumber == 7) return buildEditorOnlyNativeFallback(7, "jujutsu.technique.attack4", 50.0D, false, true);
		if (selectNumber == 8) return buildEditorOnlyNativeFallback(8, "jujutsu.technique.yorozu9", 10.0D, false, false);
		if (selectNumber == 9) return buildEditorOnlyNativeFallback(9, "jujutsu.technique.yorozu10", 25.0D, false, false);
		if (selectNumber == 12) return buildEditorOnlyNativeFallback(12, "jujutsu.technique.yorozu8", 400.0D, false, false);
		if (selectNumber == 14) return buildEditorOnlyNativeFallback(14, "item.jujutsucraft.insect_armor_chestplate", 1200.0D, false, false);
		if (selectNumber == 15) return buildEditorOnlyNativeFallback(15, "entity.jujutsucraft.true_sphere", 1500.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "jujutsu.technique.yorozu20", 1000.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveHakariEditorFallback(int selectNumber) {
		if (selectNumber == 4) return buildEditorOnlyNativeFallback(4, "jujutsu.technique.flying_kick", 100.0D, false, true);
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "jujutsu.technique.hakari5", 50.0D, true, false);
		if (selectNumber == 6) return buildEditorOnlyNativeFallback(6, "jujutsu.technique.hakari6", 50.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "jujutsu.technique.hakari20", 1000.0D, false, false);
		return null;
	}

	/**
	 * The decrements run in finally and are clamped at 0, so an exception from action cannot leave
	 * either counter raised.
	 */
	private static void withProbeBypass(Runnable action) {
		BYPASS_DEPTH.set(BYPASS_DEPTH.get() + 1);
		PROBE_DEPTH.set(PROBE_DEPTH.get() + 1);
		try {
			action.run();
		} finally {
			PROBE_DEPTH.set(Math.max(0, PROBE_DEPTH.get() - 1));
			BYPASS_DEPTH.set(Math.max(0, BYPASS_DEPTH.get() - 1));
		}
	}

	/**
	 * Calls can nest: each stacks the counter, and shouldBypass stays true until the outermost
	 * call unwinds.
	 */
	public static void withBypass(Runnable action) {
		BYPASS_DEPTH.set(BYPASS_DEPTH.get() + 1);
		try {
			action.run();
		} finally {
			BYPASS_DEPTH.set(Math.max(0, BYPASS_DEPTH.get() - 1));
		}
	}

    /**
     * Root-data key holding the tick of the last full availability check.
     */
    private static final String LAST_AVAILABILITY_CHECK_TICK = "LastAvailCheckTick";
    private static final int CHECK_INTERVAL_TICKS = 20;

    /**
     * Moves the selection off a stored move that has become unavailable. A quick per-id check runs
     * first. Only when it fails does a throttled rebuild of the ordered list decide; if the id is
     * gone, the first other entry is applied, or the selection is cleared.
     */
    public static void advanceFromUnavailableCurrentMove(ServerPlayer player) {
		if (player == null) {
			return;
		}

		JujutsucraftModVariables.PlayerVariables playerVars = getPlayerVariables(player);
		int techniqueId = getCurrentTechniqueId(playerVars);
		String currentMoveId = CyclerNbtData.getCurrentMoveId(player, techniqueId);
		if (currentMoveId == null || currentMoveId.isBlank()) {
			return;
		}

        // Quick check: verify current move is still valid without heavy CT probing
		if (isQuickAvailableCheck(player, techniqueId, currentMoveId)) {
			return;
		}

        // Current move is unavailable — fall through to full cycling logic
        // (throttled by CHECK_INTERVAL_TICKS to avoid rebuilding the move list every tick)
        CompoundTag rootData = CyclerNbtData.getRootData(player);
        // Example: a last check at tick 100 and a current tick of 115 gives 15 < 20, so nothing
        // happens. At 120 the check runs and stores 120. The tick is written only after a failed
        // quick check.
        long lastCheck = rootData.m_128454_(LAST_AVAILABILITY_CHECK_TICK);
        long currentTick = player.m_9236_().m_46467_();
        if (currentTick - lastCheck < CHECK_INTERVAL_TICKS) {
            return;
        }
        rootData.m_128356_(LAST_AVAILABILITY_CHECK_TICK, currentTick);

		LevelAccessor world = player.m_9236_();
		double x = player.m_20185_();
		double y = player.m_20186_();
		double z = player.m_20189_();
		// The ordered list decides, so an id the quick check rejected but the list still holds
		// stays selected.
		List<CyclerMoveEntry> availableMoves = CyclerMoveListService.getOrderedMoves(player, world, x, y, z, techniqueId);
		boolean stillAvailable = availableMoves.stream().anyMatch(m -> m.id().equals(currentMoveId));
		if (stillAvailable) {
			return;
		}
		// Every entry other than the current id is a candidate; the first in list order is
		// applied.
		CyclerMoveEntry nextMove = availableMoves.stream()
				.filter(m -> !m.id().equals(currentMoveId))
				.findFirst()
				.orElse(null);
		if (nextMove != null) {
			applyMove(world, x, y, z, player, techniqueId, nextMove);
		} else {
			// With nothing left, the selection is cleared and synced so the client stops showing
			// the old move.
			CyclerNbtData.clearCurrentMoveId(player, techniqueId);
			CyclerDisplayService.syncToPlayer(player, false);
		}
	}

    /**
     * Decides availability by the form of the id without rebuilding the list. It checks native
     * ids, copy:T:S, copy_ext:T:S, extension ids and borrowed ids in that order, and anything else
     * counts as unavailable.
     */
    private static boolean isQuickAvailableCheck(ServerPlayer player, int techniqueId, String currentMoveId) {
        int selectNumber = CyclerNbtKeys.parseNativeMoveSelectNumber(currentMoveId);
        if (selectNumber >= 0) {
            return isNativeMoveAvailable(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, techniqueId, selectNumber);
        }
        // copy_ext: ids do not match this prefix, because the character after "copy" differs, so
        // each form reaches its own branch.
        if (currentMoveId.startsWith("copy:")) {
            String[] parts = currentMoveId.split(":");
            // Example: copy:9:6 splits into copy, 9 and 6. Fewer than three parts, or a part that
            // is not a number, gives false.
            if (parts.length >= 3) {
                try {
                    int copyTechId = Integer.parseInt(parts[1]);
                    int copySelect = Integer.parseInt(parts[2]);
                    // The copied technique must still be owned and the slot not blocked by the
                    // copy domain blacklist; then the native availability test runs against the
                    // copied technique.
                    boolean owned = com.talvotra.jujutsuaurolith.yuta.YutaCopyService.hasAnyCopy(player, copyTechId);
                    if (!owned) return false;
                    if (com.talvotra.jujutsuaurolith.yuta.YutaDomainService.isDomainBlacklistEffectiveForCopy(
                            com.talvotra.jujutsuaurolith.yuta.YutaDomainService.isOwnAuthenticMutualLoveActive(player), copyTechId, copySelect)) {
                        return false;
                    }
                    return isNativeMoveAvailable(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player, copyTechId, copySelect);
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            return false;
        }
        if (currentMoveId.startsWith("copy_ext:")) {
            String[] parts = currentMoveId.split(":");
            if (parts.length >= 3) {
                try {
                    int extTechId = Integer.parseInt(parts[1]);
                    int extSelect = Integer.parseInt(parts[2]);
                    // Extension copies need ownership and an extension defined for that technique
                    // and display slot.
                    boolean owned = com.talvotra.jujutsuaurolith.yuta.YutaCopyService.hasAnyCopy(player, extTechId);
                    if (!owned) return false;
                    com.talvotra.jujutsuaurolith.cycler.TechniqueExtensionMove extMove =
                            com.talvotra.jujutsuaurolith.cycler.TechniqueExtensionMove.fromDisplaySelectNumber(extTechId, extSelect);
                    if (extMove == null) return false;
                    return extMove.isAvailable(player, extTechId);
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            return false;
        }
        // For plain ids, an extension move is checked against the current technique first, then a
        // borrowed move.
        com.talvotra.jujutsuaurolith.cycler.TechniqueExtensionMove extMove =
                com.talvotra.jujutsuaurolith.cycler.TechniqueExtensionMove.fromId(currentMoveId);
        if (extMove != null) {
            return extMove.isAvailable(player, techniqueId);
        }
        var borrowedMove = com.talvotra.jujutsuaurolith.cycler.BorrowedTechniqueMove.fromId(currentMoveId);
        if (borrowedMove != null) {
            return borrowedMove.isAvailable(player, techniqueId);
        }
        return false;
    }

	private static CyclerMoveEntry resolveMeiMeiEditorFallback(int selectNumber) {
		if (selectNumber == 15) return buildEditorOnlyNativeFallback(15, "jujutsu.technique.bird_strike", 200.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "effect.domain_expansion", 1250.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveNanamiEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "jujutsu.technique.nanami1", 25.0D, true, false);
		if (selectNumber == 10) return buildEditorOnlyNativeFallback(10, "jujutsu.technique.nanami2", 400.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "jujutsu.technique.nanami_domain", 1000.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveHanamiEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "jujutsu.technique.hanami1", 120.0D, false, false);
		if (selectNumber == 6) return buildEditorOnlyNativeFallback(6, "jujutsu.technique.hanami2", 80.0D, false, false);
		if (selectNumber == 10) return buildEditorOnlyNativeFallback(10, "jujutsu.technique.hanami10", 500.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "jujutsu.technique.hanami_domain", 1250.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveUraumeEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "jujutsu.technique.uraume_5", 50.0D, false, false);
		if (selectNumber == 6) return buildEditorOnlyNativeFallback(6, "jujutsu.technique.uraume_6", 120.0D, false, false);
		if (selectNumber == 8) return buildEditorOnlyNativeFallback(8, "jujutsu.technique.uraume_8", 250.0D, false, false);
		if (selectNumber == 9) return buildEditorOnlyNativeFallback(9, "jujutsu.technique.uraume_9", 300.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "effect.domain_expansion", 1250.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveAngelEditorFallback(int selectNumber) {
		if (selectNumber == 15) return buildEditorOnlyNativeFallback(15, "entity.jujutsucraft.entity_jacobs_ladder_circle", 700.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "effect.domain_expansion", 1000.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveTakabaEditorFallback(int selectNumber) {
		if (selectNumber == 6) return buildEditorOnlyNativeFallback(6, "jujutsu.technique.flying_kick", 100.0D, false, true);
		if (selectNumber == 10) return buildEditorOnlyNativeFallback(10, "jujutsu.technique.takaba2", 500.0D, false, false);
		if (selectNumber == 15) return buildEditorOnlyNativeFallback(15, "jujutsu.technique.takaba1", 200.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "effect.domain_expansion", 1000.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveNaoyaEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "jujutsu.technique.projection_sorcery", 40.0D, true, false);
		if (selectNumber == 7) return buildEditorOnlyNativeFallback(7, "jujutsu.technique.top_speed", 300.0D, false, false);
		if (selectNumber == 10) return buildEditorOnlyNativeFallback(10, "jujutsu.technique.air_explode", 125.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "entity.jujutsucraft.entity_time_cell_moon_palace", 1250.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveRozetsuEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "jujutsu.technique.rozetsu_shikigami", 200.0D, false, false);
		if (selectNumber == 6) return buildEditorOnlyNativeFallback(6, "jujutsu.technique.rozetsu_shikigami_vessel", 250.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "jujutsu.technique.rozetsu_domain", 1250.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveRantaEditorFallback(int selectNumber) {
		if (selectNumber == 10) return buildEditorOnlyNamedFallback(10, "Ranta's Eye", 250.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "effect.domain_expansion", 1000.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveJinichiEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "jujutsu.technique.jinichi5", 100.0D, false, false);
		if (selectNumber == 7) return buildEditorOnlyNativeFallback(7, "jujutsu.technique.jinichi7", 500.0D, false, false);
		if (selectNumber == 8) return buildEditorOnlyNativeFallback(8, "jujutsu.technique.jinichi8", 200.0D, false, false);
		if (selectNumber == 10) return buildEditorOnlyNativeFallback(10, "jujutsu.technique.jinichi10", 800.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "effect.domain_expansion", 1000.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveKurourushiEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "jujutsu.technique.cockroach1", 100.0D, false, false);
		if (selectNumber == 6) return buildEditorOnlyNativeFallback(6, "jujutsu.technique.cockroach2", 150.0D, false, false);
		if (selectNumber == 7) return buildEditorOnlyNativeFallback(7, "jujutsu.technique.cockroach3", 250.0D, false, false);
		if (selectNumber == 8) return buildEditorOnlyNativeFallback(8, "entity.jujutsucraft.earthen_insect_trance", 100.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "effect.domain_expansion", 1250.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveSmallpoxEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "entity.jujutsucraft.gravestone_3", 100.0D, false, false);
		if (selectNumber == 6) return buildEditorOnlyNativeFallback(6, "jujutsu.technique.breath", 100.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "effect.domain_expansion", 1250.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveOgiEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "item.jujutsucraft.blazing_courage", 100.0D, false, false);
		if (selectNumber == 11) return buildEditorOnlyNativeFallback(11, "jujutsu.technique.ogi1", 100.0D, false, false);
		if (selectNumber == 12) return buildEditorOnlyNativeFallback(12, "jujutsu.technique.ogi2", 50.0D, false, false);
		if (selectNumber == 13) return buildEditorOnlyNativeFallback(13, "jujutsu.technique.ogi3", 125.0D, false, false);
		if (selectNumber == 14) return buildEditorOnlyNativeFallback(14, "jujutsu.technique.ogi4", 150.0D, false, false);
		if (selectNumber == 15) return buildEditorOnlyNativeFallback(15, "jujutsu.technique.ogi5", 200.0D, false, false);
		if (selectNumber == 19) return buildEditorOnlyNativeFallback(19, "jujutsu.technique.ogi9", 800.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "effect.domain_expansion", 1250.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveMiguelEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "effect.jujutsucraft.prayer_song", 400.0D, true, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "effect.domain_expansion", 1000.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveChojuroEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "jujutsu.technique.chojuro1", 120.0D, false, false);
		if (selectNumber == 9) return buildEditorOnlyNativeFallback(9, "jujutsu.technique.chojuro2", 350.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "effect.domain_expansion", 1000.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveKugisakiEditorFallback(int selectNumber) {
		if (selectNumber == 6) return buildEditorOnlyNativeFallback(6, "jujutsu.technique.kugisaki2", 100.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "effect.domain_expansion", 1000.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveJunpeiEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "entity.jujutsucraft.moon_dregs", 250.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "effect.domain_expansion", 1250.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveNishimiyaEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "jujutsu.technique.nishimiya1", 50.0D, false, false);
		if (selectNumber == 6) return buildEditorOnlyNativeFallback(6, "jujutsu.technique.nishimiya2", 120.0D, false, false);
		if (selectNumber == 10) return buildEditorOnlyNativeFallback(10, "jujutsu.technique.nishimiya3", 400.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "effect.domain_expansion", 1250.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveInoEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "jujutsu.technique.ino1", 150.0D, false, false);
		if (selectNumber == 6) return buildEditorOnlyNativeFallback(6, "jujutsu.technique.ino2", 250.0D, true, false);
		if (selectNumber == 7) return buildEditorOnlyNativeFallback(7, "jujutsu.technique.ino3", 250.0D, true, false);
		if (selectNumber == 8) return buildEditorOnlyNativeFallback(8, "jujutsu.technique.ino4", 800.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "effect.domain_expansion", 1250.0D, false, false);
		return null;
	}

	/**
	 * Slots 7 and 11 are the passive self moves that startConfiguredNativeMove handles directly
	 * for technique 41.
	 */
	private static CyclerMoveEntry resolveKaoriEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "jujutsu.technique.kaori2", 75.0D, false, false);
		if (selectNumber == 7) return buildEditorOnlyNativeFallback(7, "kaori.technique.self_anti_gravity", 50.0D, true, false);
		if (selectNumber == 11) return buildEditorOnlyNativeFallback(11, "kaori.technique.reversal_self", 40.0D, true, false);
		if (selectNumber == 10) return buildEditorOnlyNativeFallback(10, "jujutsu.technique.kaori1", 150.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "effect.domain_expansion", 1250.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveReggieEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "entity.jujutsucraft.kitchen_knife", 50.0D, false, false);
		if (selectNumber == 10) return buildEditorOnlyNativeFallback(10, "entity.jujutsucraft.car", 200.0D, false, false);
		if (selectNumber == 11) return buildEditorOnlyNativeFallback(11, "entity.jujutsucraft.truck", 300.0D, false, false);
		if (selectNumber == 15) return buildEditorOnlyNativeFallback(15, "entity.jujutsucraft.entity_house", 600.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "effect.domain_expansion", 1000.0D, false, false);
		return null;
	}

	private static CyclerMoveEntry resolveHazenokiEditorFallback(int selectNumber) {
		if (selectNumber == 5) return buildEditorOnlyNativeFallback(5, "item.jujutsucraft.tooth", 100.0D, false, false);
		if (selectNumber == 10) return buildEditorOnlyNativeFallback(10, "item.jujutsucraft.eye", 400.0D, false, false);
		if (selectNumber == 20) return buildEditorOnlyNativeFallback(20, "effect.domain_expansion", 1000.0D, false, false);
		return null;
	}

	/**
	 * Private so the class, which has only static members, cannot be instantiated.
	 */
	private CyclerMoveService() {
	}
}
