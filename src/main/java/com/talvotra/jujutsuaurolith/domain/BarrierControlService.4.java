package com.talvotra.jujutsuaurolith.domain;

import com.talvotra.jujutsuaurolith.init.AurolithBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BarrierControlService {
	private static final ResourceLocation DOMAIN_HOLE_ID = ResourceLocation.parse("jujutsucraft:domain_hole");

	private enum BarrierMode {
		NORMAL,
		EMPTY,
		CURTAIN
	}

	private static void createDefinition(ServerPlayer player) {
		ListTag barriers = getBarrierList(player);
		// At most 8 definitions are kept; further creates do nothing. The default name is derived
		// from the current count.
		if (barriers.size() >= 8) {
			return;
		}
		barriers.add(createBarrierDefinitionTag(player, nextBarrierName(barriers.size())));
	}

	private static void deleteDefinition(ServerPlayer player, String barrierId) {
		ListTag barriers = getBarrierList(player);
		for (int index = 0; index < barriers.size(); ++index) {
			CompoundTag barrier = barriers.m_128728_(index);
			if (!barrierId.equals(barrier.m_128461_("Id"))) {
				continue;
			}
			// The preview is cleared and the barrier collapsed while the definition is still in
			// the list. The hotkey binding is dropped only if it pointed at this barrier.
			if (isBuildModeActive(player, barrier)) {
				clearBuildPreview(player);
			}
			collapseBarrier(player, barrierId);
			barriers.remove(index);
			if (barrierId.equals(getHotkeyBarrierId(player))) {
				clearHotkeyBarrierBinding(player);
				resetHotkeyCancelHold(player, null);
			}
			return;
		}
	}

	private static void renameDefinition(ServerPlayer player, String barrierId, String rawName) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		if (barrier == null) {
			return;
		}
		// The current name, or the one derived from index 0, is passed as the fallback for an
		// unusable raw name.
		barrier.m_128359_("Name", sanitizeName(rawName, getBarrierName(barrier, 0)));
	}

	private static void setNumericField(ServerPlayer player, String barrierId, String key, double value) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		if (barrier == null) {
			return;
		}
		// Size, height and floor are locked once the barrier is initialized. Hardness is locked
		// only while a live barrier entity exists.
		if (isInitialized(barrier) && ("Diameter".equals(key) || "HeightScale".equals(key) || "FloorLevel".equals(key))) {
			return;
		}
		if (findActiveBarrierEntity(player, barrier) != null
			&& ("HardnessTotal".equals(key) || "HardnessInsideShare".equals(key))) {
			return;
		}
		if ("FloorLevel".equals(key)) {
			barrier.m_128405_(key, clampFloorLevel((int) Math.round(value)));
		} else if ("Diameter".equals(key)) {
			// Diameter is clamped to 12..max, then rounded to a whole number. For example, 95.4 on
			// a normal barrier becomes 88, and 7 becomes 12. The cap is 176 for curtains.
			barrier.m_128347_(key, Math.round(clamp(value, 12.0D, getMaxDiameter(barrier))));
		} else {
			// Any other key is stored exactly as given, with no range check.
			barrier.m_128347_(key, value);
		}
		// Shape inputs change the layout, so the cached one is dropped before any rebuild.
		if ("Diameter".equals(key) || "HeightScale".equals(key) || "FloorLevel".equals(key)) {
			clearBarrierShapeLayout(barrier);
		}
		rebuildIfActive(player, barrier);
	}

	private static void setOffset(ServerPlayer player, String barrierId, String key, int value) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		if (barrier == null) {
			return;
		}
		// Offsets are stored unclamped and nothing is rebuilt.
		barrier.m_128405_(key, value);
	}

	private static void toggleBoolean(ServerPlayer player, String barrierId, String key) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		if (barrier == null) {
			return;
		}
		// ShellOnly needs the advanced unlock and may only change before initialization. A missing
		// key reads as false, so the first toggle sets it.
		if ("ShellOnly".equals(key) && !hasAdvancedBarrierUnlock(player)) {
			return;
		}
		if ("ShellOnly".equals(key) && isInitialized(barrier)) {
			return;
		}
		barrier.m_128379_(key, !barrier.m_128471_(key));
		if ("ShellOnly".equals(key)) {
			clearBarrierShapeLayout(barrier);
		}
		syncAccessSettingsIfActive(player, barrier);
	}

	private static void cycleBarrierMode(ServerPlayer player, String barrierId) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		if (barrier == null || isInitialized(barrier)) {
			return;
		}
		List<BarrierMode> availableModes = getAvailableBarrierModes(player);
		if (availableModes.size() <= 1) {
			return;
		}

		BarrierMode currentMode = getBarrierMode(barrier);
		int currentIndex = availableModes.indexOf(currentMode);
		// A mode that is not currently available starts from index 0. With [NORMAL, CURTAIN] and a
		// stored EMPTY, the next mode is CURTAIN.
		if (currentIndex < 0) {
			currentIndex = 0;
		}
		int nextIndex = (currentIndex + 1) % availableModes.size();
		setBarrierMode(barrier, availableModes.get(nextIndex));
		// After the mode changes, the definition is sanitized against unlocks and its cached
		// layout is dropped.
		sanitizeBarrierDefinitionForUnlocks(player, barrier);
		clearBarrierShapeLayout(barrier);
	}

	private static boolean isCurtainBarrier(ServerPlayer player, String barrierId) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		return isCurtain(barrier);
	}

	private static double getMaxDiameter(CompoundTag barrier) {
		return isCurtain(barrier)
			? 176.0D
			: 88.0D;
	}

	private static double getMaxManagedDiameter(LivingEntity caster) {
		return isCurtainManagedBarrier(caster)
			? 176.0D
			: 88.0D;
	}

	private static boolean isCurtainManagedBarrier(LivingEntity caster) {
		// A caster counts as a curtain only if its persistent data carries the curtain id under
		// the outside-domain key; a null caster never does.
		return caster != null
			&& "jujutsucraft_aurelionite:curtain_barrier".equals(caster.getPersistentData().m_128461_("jujutsucraft_aurelionite:managed_barrier_domain_outside"));
	}

	private static List<BarrierMode> getAvailableBarrierModes(ServerPlayer player) {
		List<BarrierMode> modes = new ArrayList<>();
		if (hasSimpleBarrierUnlock(player)) {
			modes.add(BarrierMode.NORMAL);
		}
		if (hasAdvancedBarrierUnlock(player)) {
			modes.add(BarrierMode.EMPTY);
		}
		if (hasVeilsUnlock(player)) {
			modes.add(BarrierMode.CURTAIN);
		}
		// The list is never empty; NORMAL is the fallback when nothing is unlocked.
		if (modes.isEmpty()) {
			modes.add(BarrierMode.NORMAL);
		}
		return modes;
	}

	private static void toggleHotkeyBinding(ServerPlayer player, String barrierId) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		if (barrier == null) {
			return;
		}
		// Toggling the bound barrier unbinds it; any other barrier replaces the binding. The
		// cancel hold is reset either way.
		if (barrierId.equals(getHotkeyBarrierId(player))) {
			clearHotkeyBarrierBinding(player);
			resetHotkeyCancelHold(player, null);
			return;
		}
		setHotkeyBarrierId(player, barrierId);
		resetHotkeyCancelHold(player, null);
	}

	private static void toggleBuildMode(ServerPlayer player, String barrierId) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		// Build mode needs an initialized barrier that is not shell-only and is not currently
		// active.
		if (barrier == null || !isInitialized(barrier) || isShellOnly(barrier) || findActiveBarrierEntity(player, barrier) != null) {
			return;
		}
		if (isBuildModeActive(player, barrier)) {
			clearBuildPreview(player);
			return;
		}
		// The old preview is cleared before a new one is entered, so only one preview exists per
		// player.
		clearBuildPreview(player);
		enterBuildPreview(player, barrier);
	}

	private static void clearInterior(ServerPlayer player, String barrierId) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		// The interior cannot be cleared while the barrier is active. Clearing it also drops the
		// cached layout.
		if (barrier == null || findActiveBarrierEntity(player, barrier) != null) {
			return;
		}
		barrier.m_128365_("InteriorBlocks", new ListTag());
		clearBarrierShapeLayout(barrier);
	}

	private static void rebuildBuildPreview(ServerPlayer player, CompoundTag barrier) {
		if (player == null || barrier == null || !isBuildModeActive(player, barrier)) {
			return;
		}
		clearBuildPreview(player);
		enterBuildPreview(player, barrier);
	}

	private static void enterBuildPreview(ServerPlayer player, CompoundTag barrier) {
		if (player == null || barrier == null || !isInitialized(barrier)) {
			return;
		}
		if (!(player.m_9236_() instanceof ServerLevel level)) {
			return;
		}
		Vec3 center = resolveBarrierCenter(player, barrier);
		// The barrier id and dimension are recorded so that clearing later works in the level
		// where the preview was built, even after the player changes dimension.
		setBuildModeBarrierId(player, barrier.m_128461_("Id"));
		getRootData(player).m_128359_("BuildModeDimension", level.m_46472_().m_135782_().toString());

		ListTag previewBlocks = getBuildPreviewBlocks(player);
		previewBlocks.clear();
		// Shell, empty interior and interior run in this order, all appending to the same preview
		// list that clearing walks.
		buildPreviewShell(level, player, barrier, center, previewBlocks);
		buildPreviewEmptyInterior(level, player, barrier, center, previewBlocks);
		buildPreviewInterior(level, player, barrier, center, previewBlocks);
	}

	private static void clearBuildPreview(ServerPlayer player) {
		if (player == null) {
			return;
		}
		ListTag previewBlocks = getBuildPreviewBlocks(player);
		if (previewBlocks.isEmpty()) {
			clearBuildPreviewState(player);
			return;
		}
		ServerLevel level = resolveBuildPreviewLevel(player);
		if (level == null) {
			clearBuildPreviewState(player);
			return;
		}
		List<CompoundTag> stableEntries = new ArrayList<>();
		List<CompoundTag> fragileEntries = new ArrayList<>();
		for (int index = 0; index < previewBlocks.size(); ++index) {
			CompoundTag entry = previewBlocks.m_128728_(index);
			// Entries are split on the recorded original block, so fragile originals can wait
			// until the stable ones have been restored.
			if (BarrierTerrainRestoreService.isFragileRestoreState(entry.m_128461_("jujutsucraft_aurelionite:build_preview_old_block"))) {
				fragileEntries.add(entry);
			} else {
				stableEntries.add(entry);
			}
		}
		// Restoring bottom-up puts supporting blocks back before the blocks that rest on them.
		stableEntries.sort(Comparator.comparingInt(candidate -> candidate.m_128451_("y")));
		fragileEntries.sort(Comparator.comparingInt(candidate -> candidate.m_128451_("y")));
		restorePreviewEntries(level, stableEntries);
		// Fragile blocks wait for their support; retry a few passes before forcing the rest back.
		for (int pass = 0; pass < 4 && !fragileEntries.isEmpty(); ++pass) {
			List<CompoundTag> remaining = new ArrayList<>();
			for (CompoundTag entry : fragileEntries) {
				BlockPos pos = new BlockPos(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
				if (!shouldRestorePreviewBlock(level, pos, entry.m_128461_("jujutsucraft_aurelionite:build_preview_placed_block"))) {
					continue;
				}
				if (BarrierTerrainRestoreService.shouldDelayFragileRestore(level, pos, entry.m_128461_("jujutsucraft_aurelionite:build_preview_old_block"))) {
					remaining.add(entry);
					continue;
				}
				restoreTrackedBlock(level, pos, entry.m_128461_("jujutsucraft_aurelionite:build_preview_old_block"));
			}
			fragileEntries = remaining;
		}
		// Anything still delayed after the four passes is restored anyway, without the delay
		// check, so no preview block is left in the world.
		restorePreviewEntries(level, fragileEntries);
		clearBuildPreviewState(player);
	}

	private static void restorePreviewEntries(ServerLevel level, List<CompoundTag> entries) {
		for (CompoundTag entry : entries) {
			BlockPos pos = new BlockPos(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z"));
			if (!shouldRestorePreviewBlock(level, pos, entry.m_128461_("jujutsucraft_aurelionite:build_preview_placed_block"))) {
				continue;
			}
			restoreTrackedBlock(level, pos, entry.m_128461_("jujutsucraft_aurelionite:build_preview_old_block"));
		}
	}

	/**
	 * A position is restored only if it still holds the placed preview block, air, the in-barrier
	 * block, a barrier or a domain hole. Any other block was placed after the preview and is left
	 * alone.
	 */
	private static boolean shouldRestorePreviewBlock(ServerLevel level, BlockPos pos, String placedBlock) {
		String currentBlock = stateToBlockString(level.m_8055_(pos));
		if (currentBlock.equals(placedBlock)) {
			return true;
		}

		if ("minecraft:air".equals(currentBlock) || "jujutsucraft:in_barrier".equals(currentBlock)) {
			return true;
		}

		return DomainBarrierUtil.isBarrier(level, pos)
			|| DOMAIN_HOLE_ID.equals(ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos).m_60734_()));
	}

	private static ServerLevel resolveBuildPreviewLevel(ServerPlayer player) {
		if (player == null || player.f_8924_ == null) {
			return null;
		}
		String dimensionId = getRootData(player).m_128461_("BuildModeDimension");
		if (dimensionId.isBlank()) {
			// A blank or unresolvable dimension falls back to the player's current level.
			return player.m_284548_();
		}
		try {
			ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(dimensionId));
			ServerLevel level = player.f_8924_.m_129880_(dimensionKey);
			return level == null ? player.m_284548_() : level;
		} catch (IllegalArgumentException ignored) {
			return player.m_284548_();
		}
	}

	private static boolean handleBuildModePlace(ServerPlayer player, PlayerInteractEvent.RightClickBlock event) {
		CompoundTag barrier = findBarrierTag(player, getBuildModeBarrierId(player));
		if (barrier == null || !isInitialized(barrier) || findActiveBarrierEntity(player, barrier) != null) {
			return false;
		}
		// Only a click on a build-preview block while holding a block item is handled; anything
		// else falls through to normal interaction.
		if (!player.m_9236_().m_8055_(event.getPos()).m_60713_(AurolithBlocks.BARRIER_BUILD_PREVIEW.get())) {
			return false;
		}
		ItemStack stack = event.getItemStack();
		if (!(stack.m_41720_() instanceof BlockItem blockItem)) {
			return false;
		}
		UseOnContext useContext = new UseOnContext(player, event.getHand(), event.getHitVec());
		BlockPlaceContext placeContext = new BlockPlaceContext(useContext);
		BlockPos targetPos = event.getPos();
		Vec3 center = resolveBarrierCenter(player, barrier);
		if (!isValidBuildInteriorPosition(center, barrier, targetPos)) {
			return false;
		}
		BlockState placementState = blockItem.m_40614_().m_5573_(placeContext);
		// If the block gives no placement state, its default state is used instead.
		String blockState = stateToBlockString(placementState == null ? blockItem.m_40614_().m_49966_() : placementState);
		if (blockState.isBlank()) {
			return false;
		}
		upsertInteriorBlueprintEntry(barrier, center, targetPos, blockState);
		placeOrUpdatePreviewInteriorPhantomBlock(player.m_284548_(), player, barrier, targetPos, blockState);
		// The event is cancelled so that only the blueprint and phantom change and the held block
		// is not placed.
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
		return true;
	}

	private static boolean handleBuildModeRemove(ServerPlayer player, BlockPos pos) {
		CompoundTag barrier = findBarrierTag(player, getBuildModeBarrierId(player));
		if (barrier == null || pos == null) {
			return false;
		}
		CompoundTag previewEntry = findPreviewBlockEntry(getBuildPreviewBlocks(player), pos);
		if (previewEntry == null) {
			return false;
		}
		// Preview blocks that are not phantoms count as handled without touching the blueprint.
		if (!"phantom".equals(previewEntry.m_128461_("jujutsucraft_aurelionite:build_preview_kind"))) {
			return true;
		}
		Vec3 center = resolveBarrierCenter(player, barrier);
		if (!removeInteriorBlueprintEntry(barrier, center, pos)) {
			return false;
		}
		placeOrUpdatePreviewInteriorClear(player.m_284548_(), player, barrier, pos);
		return true;
	}

	private static void addSelfException(ServerPlayer player, String barrierId) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		if (barrier == null) {
			return;
		}
		addException(barrier, "player:" + player.m_20148_());
		syncAccessSettingsIfActive(player, barrier);
	}

	private static void addTargetException(ServerPlayer player, String barrierId) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		if (barrier == null) {
			return;
		}
		String targetEntry = resolveTargetExceptionEntry(player);
		if (targetEntry != null) {
			addException(barrier, targetEntry);
			syncAccessSettingsIfActive(player, barrier);
		}
	}

	private static void addGroupException(ServerPlayer player, String barrierId, String groupEntry) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		if (barrier == null) {
			return;
		}
		// A null or blank group entry is ignored.
		if (groupEntry == null || groupEntry.isBlank()) {
			return;
		}
		addException(barrier, groupEntry);
		syncAccessSettingsIfActive(player, barrier);
	}

	private static void removeException(ServerPlayer player, String barrierId, int index) {
		CompoundTag barrier = findBarrierTag(player, barrierId);
		if (barrier == null) {
			return;
		}
		ListTag exceptions = getExceptions(barrier);
		// An out-of-range index is ignored.
		if (index < 0 || index >= exceptions.size()) {
			return;
		}
		exceptions.remove(index);
		syncAccessSettingsIfActive(player, barrier);
	}

	private static CompoundTag findBarrierTag(Player player, String barrierId) {
		if (barrierId == null || barrierId.isBlank()) {
			return null;
		}
		ListTag barriers = getBarrierList(player);
		for (int index = 0; index < barriers.size(); ++index) {
			CompoundTag barrier = barriers.m_128728_(index);
			if (barrierId.equals(barrier.m_128461_("Id"))) {
				// For a server player, each lookup sanitizes the definition against current
				// unlocks, so a plain lookup can change the stored tag.
				if (player instanceof ServerPlayer serverPlayer) {
					sanitizeBarrierDefinitionForUnlocks(serverPlayer, barrier);
				}
				return barrier;
			}
		}
		return null;
	}

	private static int countOwnedActiveBarrierCasters(ServerPlayer player) {
		return countOwnedManagedBarrierCasters(player)
			+ GenericBarrierService.countOwnedGenericBarrierCasters(player);
	}

	private static int countOwnedManagedBarrierCasters(ServerPlayer player) {
		if (player == null || player.m_20194_() == null) {
			return 0;
		}
		String ownerId = player.m_20148_().toString();
		int count = 0;
		for (ServerLevel level : player.m_20194_().m_129785_()) {
			for (Entity entity : level.m_8583_()) {
				if (!(entity instanceof LivingEntity caster)) {
					continue;
				}
				// Every entity in every level is scanned. A caster counts only if it has the
				// caster tag, the owner UUID string matches, and its phase is counted.
				if (!caster.m_19880_().contains("aurolith_managed_barrier_caster")) {
					continue;
				}
				if (!ownerId.equals(caster.getPersistentData().m_128461_("jujutsucraft_aurelionite:managed_barrier_owner"))) {
					continue;
				}
				if (!isCountedManagedBarrierPhase(caster.getPersistentData().m_128451_("jujutsucraft_aurelionite:managed_barrier_phase"))) {
					continue;
				}
				++count;
			}
		}
		return count;
	}

	// Phases 1 through 6 count as a live barrier.
	private static boolean isCountedManagedBarrierPhase(int phase) {
		return phase == 1
			|| phase == 2
			|| phase == 3
			|| phase == 4
			|| phase == 5
			|| phase == 6;
	}

	private static String getHotkeyBarrierId(Player player) {
		if (player == null) {
			return "";
		}
		return getRootData(player).m_128461_("HotkeyBarrierId");
	}

	private static void setHotkeyBarrierId(Player player, String barrierId) {
		if (player == null) {
			return;
		}
		CompoundTag rootData = getRootData(player);
		if (barrierId == null || barrierId.isBlank()) {
			rootData.m_128473_("HotkeyBarrierId");
			return;
		}
		rootData.m_128359_("HotkeyBarrierId", barrierId);
	}

	private static void clearHotkeyBarrierBinding(Player player) {
		setHotkeyBarrierId(player, "");
	}

	private static String getValidatedHotkeyBarrierId(Player player) {
		String barrierId = getHotkeyBarrierId(player);
		if (barrierId.isBlank()) {
			return "";
		}
		if (findBarrierTag(player, barrierId) != null) {
			return barrierId;
		}
		// A binding to a barrier that no longer exists is removed the first time it is read.
		clearHotkeyBarrierBinding(player);
		return "";
	}

	private static boolean isBarrierActive(ServerPlayer player, CompoundTag barrier) {
		return findActiveBarrierEntity(player, barrier) != null;
	}

	private static String buildPositionLabel(ServerPlayer player, CompoundTag barrier) {
		Vec3 center = getDisplayedBarrierCenter(player, barrier);
		// Locale.ROOT keeps the label format independent of the server locale; %.0f rounds to
		// whole blocks.
		return String.format(Locale.ROOT, "x %.0f  y %.0f  z %.0f", center.f_82479_, center.f_82480_, center.f_82481_);
	}

	private static String buildTargetPositionLabel(ServerPlayer player, CompoundTag barrier) {
		Vec3 target = resolveBarrierPlacementTarget(player, barrier);
		return String.format(Locale.ROOT, "x %.0f  y %.0f  z %.0f", target.f_82479_, target.f_82480_, target.f_82481_);
	}

	private static List<String> buildExceptionLabels(CompoundTag barrier) {
		List<String> labels = new ArrayList<>();
		ListTag exceptions = getExceptions(barrier);
		for (int i = 0; i < exceptions.size(); ++i) {
			String value = exceptions.m_128778_(i);
			if ("group:player".equals(value)) {
				labels.add("All Players");
			} else if ("group:mob".equals(value)) {
				labels.add("All Mobs");
			} else if ("group:entity".equals(value)) {
				labels.add("All Entities");
			} else if (value.startsWith("player:")) {
				// Player UUIDs are shortened to their first 8 characters; the min guards shorter
				// values.
				labels.add("Player " + value.substring("player:".length(), Math.min(value.length(), "player:".length() + 8)));
			} else if (value.startsWith("type:")) {
				labels.add("Type " + value.substring("type:".length()));
			} else {
				labels.add(value);
			}
		}
		return labels;
	}

	private static List<String> buildExceptionEntries(CompoundTag barrier) {
		List<String> entries = new ArrayList<>();
		ListTag exceptions = getExceptions(barrier);
		for (int i = 0; i < exceptions.size(); ++i) {
			entries.add(exceptions.m_128778_(i));
		}
		return entries;
	}

	// Tag type 9 is a list, 8 a string.
	private static ListTag getExceptions(CompoundTag barrier) {
		// A missing or wrongly typed Exceptions entry is replaced with an empty list. The returned
		// list is the stored one, so edits to it persist.
		if (!barrier.m_128425_("Exceptions", 9)) {
			barrier.m_128365_("Exceptions", new ListTag());
		}
		return barrier.m_128437_("Exceptions", 8);
	}

}
