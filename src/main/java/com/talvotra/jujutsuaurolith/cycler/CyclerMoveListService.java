/*
 * Builds the cycler's move lists for a player's technique and works out which move is current or
 * bound to the main hotkey. resolveAvailableMoves collects extension, native, custom and copy
 * moves into a LinkedHashMap keyed by move id, and resolveEditorMoves builds a wider set for the
 * editor. The public ordering methods lay the player's saved order over those maps and append any
 * moves the order lacks. Resolving the available moves has side effects: it can remove the
 * player's active copy technique tag and resync copy data. The current and main move resolvers
 * also clear saved ids they can no longer match.
 */
package com.talvotra.jujutsuaurolith.cycler;

import com.talvotra.jujutsuaurolith.cycler.cost.CyclerCostCalculator;
import com.talvotra.jujutsuaurolith.cycler.service.CyclerMoveService;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;
import com.talvotra.jujutsuaurolith.yuta.YutaDomainService;
import com.talvotra.jujutsuaurolith.yuta.YutaRikaService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.LevelAccessor;

public final class CyclerMoveListService {
	/**
	 * Highest select slot scanned; the loops run from 0 to 21 inclusive, so 22 slots.
	 */
	private static final int MAX_SELECT_NUMBER = 21;

	private CyclerMoveListService() {
	}

	/**
	 * Returns the play list in saved order with the disabled ids dropped; an empty disabled set
	 * leaves the full ordered list.
	 */
	public static List<CyclerMoveEntry> getEnabledOrderedEntries(ServerPlayer player, LevelAccessor world, double x, double y, double z, int techniqueId) {
		Set<String> disabledIds = CyclerCustomizationService.getDisabledIds(player, techniqueId);
		List<CyclerMoveEntry> enabled = new ArrayList<>();
		for (CyclerMoveEntry move : getOrderedMoves(player, world, x, y, z, techniqueId)) {
			if (!disabledIds.contains(move.id())) {
				enabled.add(move);
			}
		}
		return enabled;
	}

	/**
	 * Maps each ordered id back to its entry and skips ids with no entry. getOrderedMoveIds
	 * resolves the available moves a second time, so their side effects run twice per call.
	 */
	public static List<CyclerMoveEntry> getOrderedMoves(ServerPlayer player, LevelAccessor world, double x, double y, double z, int techniqueId) {
		Map<String, CyclerMoveEntry> availableMoves = resolveAvailableMoves(player, world, x, y, z, techniqueId);
		if (availableMoves.isEmpty()) {
			return List.of();
		}
		List<String> orderedIds = getOrderedMoveIds(player, world, x, y, z, techniqueId);
		List<CyclerMoveEntry> orderedMoves = new ArrayList<>(orderedIds.size());
		for (String moveId : orderedIds) {
			CyclerMoveEntry move = availableMoves.get(moveId);
			if (move != null) {
				orderedMoves.add(move);
			}
		}
		return orderedMoves;
	}

	/**
	 * Same merge as getOrderedMoves, but over the editor set, which also holds moves the play list
	 * filters out.
	 */
	public static List<CyclerMoveEntry> getEditorOrderedMoves(ServerPlayer player, LevelAccessor world, double x, double y, double z, int techniqueId) {
		Map<String, CyclerMoveEntry> editorMoves = resolveEditorMoves(player, world, x, y, z, techniqueId);
		if (editorMoves.isEmpty()) {
			return List.of();
		}
		List<String> orderedIds = getEditorOrderedMoveIds(player, world, x, y, z, techniqueId);
		List<CyclerMoveEntry> orderedMoves = new ArrayList<>(orderedIds.size());
		for (String moveId : orderedIds) {
			CyclerMoveEntry move = editorMoves.get(moveId);
			if (move != null) {
				orderedMoves.add(move);
			}
		}
		return orderedMoves;
	}

	/**
	 * Takes the saved order first, keeping each id only at its first position. It then drops ids
	 * that are no longer available and appends available ids not yet placed, in map insertion
	 * order. Example: saved [b, a, b, z] with available {a, b, c} gives [b, a, z], then [b, a],
	 * then [b, a, c].
	 */
	public static List<String> getOrderedMoveIds(ServerPlayer player, LevelAccessor world, double x, double y, double z, int techniqueId) {
		Map<String, CyclerMoveEntry> availableMoves = resolveAvailableMoves(player, world, x, y, z, techniqueId);

		List<String> orderedIds = new ArrayList<>();
		Set<String> seenIds = new HashSet<>();
		for (String moveId : CyclerCustomizationService.readOrder(player, techniqueId)) {
			if (seenIds.add(moveId)) {
				orderedIds.add(moveId);
			}
		}

		// Dropping stale ids before appending makes the result contain each available key exactly
		// once.
		orderedIds.removeIf(moveId -> !availableMoves.containsKey(moveId));
		for (String moveId : availableMoves.keySet()) {
			if (!orderedIds.contains(moveId)) {
				orderedIds.add(moveId);
			}
		}

		return orderedIds;
	}

	/**
	 * Same merge as getOrderedMoveIds against the editor map, so the editor and the play list
	 * share one saved order.
	 */
	public static List<String> getEditorOrderedMoveIds(ServerPlayer player, LevelAccessor world, double x, double y, double z, int techniqueId) {
		Map<String, CyclerMoveEntry> editorMoves = resolveEditorMoves(player, world, x, y, z, techniqueId);

		List<String> orderedIds = new ArrayList<>();
		Set<String> seenIds = new HashSet<>();
		for (String moveId : CyclerCustomizationService.readOrder(player, techniqueId)) {
			if (seenIds.add(moveId)) {
				orderedIds.add(moveId);
			}
		}

		orderedIds.removeIf(moveId -> !editorMoves.containsKey(moveId));
		for (String moveId : editorMoves.keySet()) {
			if (!orderedIds.contains(moveId)) {
				orderedIds.add(moveId);
			}
		}

		return orderedIds;
	}

	/**
	 * Tries the stored current id if it is still listed. Failing that, it tries the registry
	 * replacement for the native select number, then the native move at that number, with slots 20
	 * and 21 redirected to a fallback. Returns null for an empty list or when the native id has no
	 * match.
	 */
	public static CyclerMoveEntry resolveCurrentMove(ServerPlayer player, List<CyclerMoveEntry> availableMoves, int techniqueId) {
		if (availableMoves.isEmpty()) {
			return null;
		}
		String currentMoveId = CyclerCustomizationService.getCurrentMoveIdForRegistry(player, techniqueId);
		if (currentMoveId != null) {
			Optional<CyclerMoveEntry> currentMove = availableMoves.stream()
					.filter(move -> move.id().equals(currentMoveId))
					.findFirst();
			if (currentMove.isPresent()) {
				return currentMove.get();
			}
			// A stored id that no longer matches is cleared, so later calls go straight to the
			// native select.
			CyclerCustomizationService.clearCurrentMoveIdForRegistry(player, techniqueId);
		}
		// The stored select value is rounded before use as a slot, so 4.6 becomes 5.
		int currentSelectNumber = (int) Math.round(CyclerCustomizationService.getPlayerVariables(player).PlayerSelectCurseTechnique);
		CyclerMoveEntry replacementMove = TechniqueMoveRegistry.findReplacementMoveForNativeSelect(player, techniqueId, currentSelectNumber);
		if (replacementMove != null) {
			// Prefers the list's own entry with the replacement's id. When the list lacks it, the
			// registry entry is returned, so the result can be a move outside availableMoves.
			return availableMoves.stream()
					.filter(entry -> entry.id().equals(replacementMove.id()))
					.findFirst()
					.orElse(replacementMove);
		}
		String nativeId = CyclerCustomizationService.nativeMoveId(currentSelectNumber);
		CyclerMoveEntry nativeMove = availableMoves.stream()
				.filter(move -> move.id().equals(nativeId))
				.findFirst()
				.orElse(null);
		// Slots 20/21 fall back to the first non-custom move in slots 0-19.
		if (nativeMove != null && (nativeMove.selectNumber() == 20 || nativeMove.selectNumber() == 21)) {
			// Picks the first entry in list order that has select 0 to 19 and is not custom; if
			// there is none, the slot 20/21 move is returned as is.
			CyclerMoveEntry fallback = availableMoves.stream()
					.filter(move -> move.selectNumber() >= 0 && move.selectNumber() <= 19 && !move.custom())
					.findFirst()
					.orElse(null);
			if (fallback != null) {
				return fallback;
			}
		}
		return nativeMove;
	}

	/**
	 * Uses the configured main move first. Otherwise it takes the default main id and matches it
	 * directly against the list. If that fails and the id parses to a select number of 0 or more,
	 * it uses the registry replacement for that slot. A null or blank default gives null.
	 */
	public static CyclerMoveEntry resolveEffectiveMainMove(ServerPlayer player, List<CyclerMoveEntry> availableMoves, int techniqueId) {
		CyclerMoveEntry configuredMove = resolveConfiguredMainMove(player, availableMoves, techniqueId);
		if (configuredMove != null) {
			return configuredMove;
		}
		String defaultMainId = CyclerCustomizationService.resolveDefaultMainMoveId(player, techniqueId);
		if (defaultMainId == null || defaultMainId.isBlank()) {
			return null;
		}
		CyclerMoveEntry directMove = availableMoves.stream()
				.filter(move -> move.id().equals(defaultMainId))
				.findFirst()
				.orElse(null);
		if (directMove != null) {
			return directMove;
		}
		int defaultSelectNumber = CyclerCustomizationService.parseNativeMoveSelectNumber(defaultMainId);
		return defaultSelectNumber >= 0
				? TechniqueMoveRegistry.findReplacementMoveForNativeSelect(player, techniqueId, defaultSelectNumber)
				: null;
	}

	/**
	 * A listed, main-hotkey-eligible move is returned, and a listed but ineligible one clears the
	 * setting. An unlisted id is tried as a native select through its registry replacement. Each
	 * path that returns null after a non-blank id clears the setting. The read value must be
	 * non-null, since isBlank is called on it directly.
	 */
	public static CyclerMoveEntry resolveConfiguredMainMove(ServerPlayer player, List<CyclerMoveEntry> availableMoves, int techniqueId) {
		String configuredMainId = CyclerCustomizationService.readConfiguredMainMoveId(player, techniqueId);
		if (configuredMainId.isBlank()) {
			return null;
		}
		Optional<CyclerMoveEntry> configuredMove = availableMoves.stream()
				.filter(move -> move.id().equals(configuredMainId))
				.findFirst();
		if (configuredMove.isPresent()) {
			if (CyclerCustomizationService.isMainHotkeyEligible(configuredMove.get())) {
				return configuredMove.get();
			}
			CyclerCustomizationService.clearConfiguredMainMove(player, techniqueId);
			return null;
		}
		int configuredSelectNumber = CyclerCustomizationService.parseNativeMoveSelectNumber(configuredMainId);
		if (configuredSelectNumber >= 0) {
			CyclerMoveEntry replacementMove = TechniqueMoveRegistry.findReplacementMoveForNativeSelect(player, techniqueId, configuredSelectNumber);
			if (replacementMove != null && CyclerCustomizationService.isMainHotkeyEligible(replacementMove)) {
				return replacementMove;
			}
		}
		CyclerCustomizationService.clearConfiguredMainMove(player, techniqueId);
		return null;
	}

	/**
	 * Scans slots 0 to 21 and returns the first available native move that is not custom, or null.
	 * The technique id comes from the player, not from the caller.
	 */
	public static CyclerMoveEntry findFirstAvailableNativeMove(ServerPlayer player, LevelAccessor world, double x, double y, double z) {
		int techniqueId = CyclerCustomizationService.getCurrentTechniqueId(player);
		for (int selectNumber = 0; selectNumber <= MAX_SELECT_NUMBER; selectNumber++) {
			if (!CyclerCustomizationService.isNativeMoveAvailable(world, x, y, z, player, techniqueId, selectNumber)) {
				continue;
			}
			CyclerMoveEntry move = CyclerCustomizationService.resolveNativeMove(world, x, y, z, player, selectNumber);
			if (move != null && !move.custom()) {
				return move;
			}
		}
		return null;
	}

	private static Map<String, CyclerMoveEntry> resolveAvailableMoves(ServerPlayer player, LevelAccessor world, double x, double y, double z, int techniqueId) {
		// hasCT5 and hasCT18 check both of the player's technique slots, independent of the
		// techniqueId being resolved. A missing capability counts as neither.
		var opt = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).resolve();
		boolean hasCT5 = opt.isPresent() && (opt.get().PlayerCurseTechnique == 5.0 || opt.get().PlayerCurseTechnique2 == 5.0);
		boolean hasCT18 = opt.isPresent() && (opt.get().PlayerCurseTechnique == 18.0 || opt.get().PlayerCurseTechnique2 == 18.0);
		if (!hasCT5 && !hasCT18) {
			// Without CT5 or CT18 a leftover active copy technique is cleared and the copy data resynced.
			if (player.getPersistentData().m_128441_("aurolith:active_copy_technique")) {
				player.getPersistentData().m_128473_("aurolith:active_copy_technique");
				AurolithNetwork.syncCopyData(player);
			}
		}
		// Insertion order becomes list order: per slot, the extension move comes before the native
		// one, followed by custom moves and then copy moves.
		LinkedHashMap<String, CyclerMoveEntry> availableMoves = new LinkedHashMap<>();
		for (int selectNumber = 0; selectNumber <= MAX_SELECT_NUMBER; selectNumber++) {
			for (TechniqueExtensionMove extMove : TechniqueExtensionMove.values()) {
				// Only the first extension in enum order that matches this slot and technique is
				// considered. The break below stops the scan even when that one is unavailable, so
				// a later matching constant is never tried.
				if (extMove.displaySelectNumber() != selectNumber || extMove.techniqueId() != techniqueId) {
					continue;
				}
				if (extMove.isAvailable(player, techniqueId)) {
					CyclerMoveEntry entry = extMove.buildEntry(player);
					if (entry != null) {
						availableMoves.put(extMove.id(), entry);
					}
				}
				break;
			}
			if (!TechniqueMoveRegistry.shouldIncludeNativeMove(player, techniqueId, selectNumber)) {
				continue;
			}
			// Slot 19 on CT5 is also listed while any Rika is summoned
			if (CyclerCustomizationService.isNativeMoveAvailable(world, x, y, z, player, techniqueId, selectNumber)
					|| (techniqueId == 5 && selectNumber == 19 && YutaRikaService.hasAnyRika(player))) {
				// put rather than putIfAbsent: a native move with the same id as an extension
				// added above replaces that entry and keeps its position.
				CyclerMoveEntry move = CyclerCustomizationService.resolveNativeMove(world, x, y, z, player, selectNumber);
				if (move != null) {
					availableMoves.put(move.id(), move);
				}
			}
		}
		// Native selects 5/6/7 are never listed for CT5
		if (techniqueId == 5) {
			availableMoves.remove("native:5");
			availableMoves.remove("native:6");
			availableMoves.remove("native:7");
		}
		for (CyclerMoveEntry customMove : TechniqueMoveRegistry.getCustomMoves(player, techniqueId)) {
			// putIfAbsent lets an id already listed win over a custom move with the same id.
			availableMoves.putIfAbsent(customMove.id(), customMove);
		}
		if (techniqueId == 18) {
			// Only the extraction whose technique id equals the active copy value contributes; a
			// value of 0 or less adds no copy moves.
			int activeExtTech = player.getPersistentData().m_128451_("aurolith:active_copy_technique");
			if (activeExtTech > 0) {
				List<YutaCopyService.CopyEntry> extractions = YutaCopyService.getGetoExtractions(player);
				for (YutaCopyService.CopyEntry e : extractions) {
					// Filter to only the currently selected extraction
					if (e.techniqueId != activeExtTech) continue;
					List<CyclerMoveService.MoveDisplayInfo> infos = CyclerMoveService.resolveCopyMoveDisplayInfos(player, e.techniqueId);
					for (CyclerMoveService.MoveDisplayInfo info : infos) {
						String moveId = "copy:" + e.techniqueId + ":" + info.select();
						// Cost comes from resolveCopyMoveDisplayInfos
						double rawCost = info.cost();
						// This provisional entry carries the raw cost in both cost fields only so
						// the calculator can derive the reduced cost. The stored entry keeps the
						// raw base cost and the reduced display cost.
						CyclerMoveEntry entry = new CyclerMoveEntry(moveId, info.select(),
								info.name(), rawCost, rawCost, 0, false, false, true);
						double reducedCost = CyclerCostCalculator.computeDisplayCost(player, entry);
						availableMoves.putIfAbsent(moveId, new CyclerMoveEntry(moveId, info.select(),
								info.name(), rawCost, reducedCost, 0, false, false, true));
					}
				}
			}
		}
		// Copy moves are listed only during full manifestation or an active domain with a copy
		// technique selected, and the active copy value must be positive either way.
		if (techniqueId == 5 && (YutaRikaService.isFullManifestation(player) || hasDomainCopyTechnique(player))) {
			int activeTech = player.getPersistentData().m_128451_("aurolith:active_copy_technique");
			if (activeTech > 0) {
				List<CyclerMoveEntry> copyEntries = new ArrayList<>();
				for (CyclerMoveEntry copyMove : CyclerMoveService.getCopyMoveEntries(player)) {
					// While the player's own authentic mutual love domain is active, copy moves on
					// the domain blacklist are left out.
					if (YutaDomainService.isOwnAuthenticMutualLoveActive(player) && isCopyMoveDomainBlocked(copyMove, player)) continue;
					copyEntries.add(copyMove);
				}
				for (TechniqueExtensionMove extMove : TechniqueExtensionMove.values()) {
					if (extMove.techniqueId() == activeTech && extMove.isAvailable(player, activeTech)) {
						CyclerMoveEntry entry = CyclerCustomizationService.buildTechniqueExtensionMoveEntry(extMove);
						if (entry != null) {
							String extId = "copy_ext:" + activeTech + ":" + extMove.displaySelectNumber();
							// Extension moves are moved 20 slots up and keyed by active technique
							// and original slot. For example, active technique 7 with display slot
							// 3 gives id copy_ext:7:3 at select 23.
							int extSelect = extMove.displaySelectNumber() + 20;
							copyEntries.add(new CyclerMoveEntry(extId, extSelect, entry.displayName(),
									entry.baseCost(), entry.displayCost(), entry.cooldownTicks(),
									entry.passive(), entry.physical(), true));
						}
					}
				}
				// Sorting by select number before inserting places extension moves among the copy
				// moves in slot order. List.sort is stable, so equal numbers keep their earlier
				// order.
				copyEntries.sort(Comparator.comparingInt(CyclerMoveEntry::selectNumber));
				for (CyclerMoveEntry entry : copyEntries) {
					availableMoves.putIfAbsent(entry.id(), entry);
				}
			}
		}
		return availableMoves;
	}

	/**
	 * Unlike the play list, extension and native moves are added with no availability check.
	 * Natives use putIfAbsent, so an extension with the same id stays. CT18 lists every extraction
	 * at raw cost, and CT5 lists every copy move plus every extension of the active copy
	 * technique.
	 */
	private static Map<String, CyclerMoveEntry> resolveEditorMoves(ServerPlayer player, LevelAccessor world, double x, double y, double z, int techniqueId) {
		LinkedHashMap<String, CyclerMoveEntry> editorMoves = new LinkedHashMap<>();
		for (int selectNumber = 0; selectNumber <= MAX_SELECT_NUMBER; selectNumber++) {
			TechniqueExtensionMove extMove = TechniqueExtensionMove.fromDisplaySelectNumber(techniqueId, selectNumber);
			if (extMove != null) {
				CyclerMoveEntry entry = extMove.buildEntry(player);
				if (entry != null) {
					editorMoves.put(extMove.id(), entry);
				}
			}
			if (!TechniqueMoveRegistry.shouldIncludeNativeMove(player, techniqueId, selectNumber)) {
				continue;
			}
			CyclerMoveEntry move = CyclerCustomizationService.resolveNativeMove(world, x, y, z, player, selectNumber);
			if (move != null) {
				editorMoves.putIfAbsent(move.id(), move);
			}
		}
		// Native selects 5/6/7 are never listed for CT5
		if (techniqueId == 5) {
			editorMoves.remove("native:5");
			editorMoves.remove("native:6");
			editorMoves.remove("native:7");
		}
		// Runs after the native pass, so only disabled ids still missing are resolved. It also
		// runs before the custom moves, so a custom move with the same id as a persisted native is
		// skipped.
		addPersistedHiddenNativeMoves(editorMoves, player, world, x, y, z, techniqueId);
		for (CyclerMoveEntry customMove : TechniqueMoveRegistry.getEditorCustomMoves(player, techniqueId)) {
			editorMoves.putIfAbsent(customMove.id(), customMove);
		}
		if (techniqueId == 18) {
			List<YutaCopyService.CopyEntry> extractions = YutaCopyService.getGetoExtractions(player);
			for (YutaCopyService.CopyEntry e : extractions) {
				List<CyclerMoveService.MoveDisplayInfo> infos = CyclerMoveService.resolveCopyMoveDisplayInfos(player, e.techniqueId);
				for (CyclerMoveService.MoveDisplayInfo info : infos) {
					String moveId = "copy:" + e.techniqueId + ":" + info.select();
					editorMoves.putIfAbsent(moveId, new CyclerMoveEntry(moveId, info.select(),
							info.name(), info.cost(), info.cost(), 0, false, false, true));
				}
			}
		}
		// Editor mode lists all copy moves for CT5
		if (techniqueId == 5) {
			int activeTech = player.getPersistentData().m_128451_("aurolith:active_copy_technique");
			for (CyclerMoveEntry copyMove : CyclerMoveService.getCopyMoveEntries(player)) {
				editorMoves.putIfAbsent(copyMove.id(), copyMove);
			}
			// Also add extension moves for the currently active copied technique
			if (activeTech > 0) {
				for (TechniqueExtensionMove extMove : TechniqueExtensionMove.values()) {
					if (extMove.techniqueId() == activeTech) {
						CyclerMoveEntry entry = CyclerCustomizationService.buildTechniqueExtensionMoveEntry(extMove);
						if (entry != null) {
							String extId = "copy_ext:" + activeTech + ":" + extMove.displaySelectNumber();
							int extSelect = extMove.displaySelectNumber() + 20;
							editorMoves.putIfAbsent(extId, new CyclerMoveEntry(extId, extSelect, entry.displayName(),
									entry.baseCost(), entry.displayCost(), entry.cooldownTicks(),
									entry.passive(), entry.physical(), true));
						}
					}
				}
			}
		}
		return editorMoves;
	}

	/**
	 * Each disabled id not yet in the map that parses to a select number of 0 or more is resolved
	 * as a native move and stored under the resolved move's id.
	 */
	private static void addPersistedHiddenNativeMoves(LinkedHashMap<String, CyclerMoveEntry> editorMoves, ServerPlayer player, LevelAccessor world, double x, double y, double z, int techniqueId) {
		for (String moveId : CyclerCustomizationService.getDisabledIds(player, techniqueId)) {
			if (editorMoves.containsKey(moveId)) {
				continue;
			}
			int selectNumber = CyclerCustomizationService.parseNativeMoveSelectNumber(moveId);
			if (selectNumber < 0) {
				continue;
			}
			CyclerMoveEntry persistedMove = CyclerCustomizationService.resolveNativeMove(world, x, y, z, player, selectNumber);
			if (persistedMove != null) {
				editorMoves.put(persistedMove.id(), persistedMove);
			}
		}
	}

	/**
	 * Parses ids of the form copy:tech:select and checks them against the domain blacklist; for
	 * example, copy:12:4 gives technique 12 and select 4. Non-copy ids, ids with fewer than three
	 * parts and non-numeric parts all count as not blocked.
	 */
	private static boolean isCopyMoveDomainBlocked(CyclerMoveEntry copyMove, ServerPlayer player) {
		// copy:techId:selectNumber format
		String id = copyMove.id();
		if (!id.startsWith("copy:")) return false;
		String[] parts = id.split(":");
		if (parts.length < 3) return false;
		try {
			int techId = Integer.parseInt(parts[1]);
			int nativeSelect = Integer.parseInt(parts[2]);
			// Use the domain service's blacklist check
			return YutaDomainService.isDomainBlacklisted(techId, nativeSelect);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * True only while a domain is active and a positive active copy technique is stored.
	 */
	private static boolean hasDomainCopyTechnique(ServerPlayer player) {
		if (!YutaDomainService.isDomainActive(player)) return false;
		// If active_copy_technique is not set (0 = no selection), show nothing.
		return player.getPersistentData().m_128451_("aurolith:active_copy_technique") > 0;
	}
}
