/*
 * A static facade over the cycler services: most methods forward unchanged to CyclerMoveService,
 * CyclerDisplayService, CyclerEditorService, CyclerNbtData, CyclerNbtKeys, TechniqueMoveRegistry
 * or CyclerDisplayStateUtil, giving callers one entry point. The few methods with logic of their
 * own take the current technique id from CyclerDisplayService and read the stored move id for it
 * from CyclerNbtData. It also listens for player clone events and carries cycler persistent data
 * onto the replacement player. Package-private helpers expose per-technique storage and move-entry
 * builders to the rest of the package.
 */
package com.talvotra.jujutsuaurolith.cycler;

import com.talvotra.jujutsuaurolith.cycler.cost.CyclerDisplayStateUtil;
import com.talvotra.jujutsuaurolith.cycler.data.CyclerNbtData;
import com.talvotra.jujutsuaurolith.cycler.data.CyclerNbtKeys;
import com.talvotra.jujutsuaurolith.cycler.service.CyclerDisplayService;
import com.talvotra.jujutsuaurolith.cycler.service.CyclerEditorService;
import com.talvotra.jujutsuaurolith.cycler.service.CyclerMoveService;

import java.util.List;
import java.util.Set;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CyclerCustomizationService {
    private CyclerCustomizationService() {
    }

    /**
     * Cycling, reset, main-skill and current-start entry points take a world, a position and a
     * plain Entity and pass all of them through to CyclerMoveService; no check on the entity's
     * type is made here.
     */
    public static boolean handleCustomCycle(LevelAccessor world, double x, double y, double z, Entity entity) {
        return CyclerMoveService.handleCustomCycle(world, x, y, z, entity);
    }

    public static boolean handleResetSelection(LevelAccessor world, double x, double y, double z, Entity entity) {
        return CyclerMoveService.handleResetSelection(world, x, y, z, entity);
    }

    /**
     * Editor opening, snapshot building and syncing go through CyclerDisplayService, with the
     * openScreen flag passed on as given.
     */
    public static void openEditor(ServerPlayer player) {
        CyclerDisplayService.openEditor(player);
    }

    public static CyclerSnapshot buildSnapshot(ServerPlayer player) {
        return CyclerDisplayService.buildSnapshot(player);
    }

    /**
     * An editor action and the move id it targets are forwarded together to CyclerEditorService.
     */
    public static void handleAction(ServerPlayer player, CyclerAction action, String moveId) {
        CyclerEditorService.handleAction(player, action, moveId);
    }

    public static void syncToPlayer(ServerPlayer player, boolean openScreen) {
        CyclerDisplayService.syncToPlayer(player, openScreen);
    }

    public static void syncIfTechniqueContextChanged(ServerPlayer player) {
        CyclerDisplayService.syncIfTechniqueContextChanged(player);
    }

    public static boolean handleCustomMainSkill(LevelAccessor world, double x, double y, double z, Entity entity) {
        return CyclerMoveService.handleCustomMainSkill(world, x, y, z, entity);
    }

    public static boolean handleCyclerCurrentStart(LevelAccessor world, double x, double y, double z, Entity entity) {
        return CyclerMoveService.handleCyclerCurrentStart(world, x, y, z, entity);
    }

    /**
     * Server-side hotkey entry points; the client counterparts further down are the ones
     * CyclerClientHotkeyBridge calls on press and release.
     */
    public static boolean handleMoveHotkeyPress(ServerPlayer player, String moveId) {
        return CyclerMoveService.handleMoveHotkeyPress(player, moveId);
    }

    public static boolean handleSelectedMoveHotkeyPress(ServerPlayer player) {
        return CyclerMoveService.handleSelectedMoveHotkeyPress(player);
    }

    public static String getCurrentMoveId(ServerPlayer player) {
        return CyclerMoveService.getCurrentMoveId(player);
    }

    public static void handleMoveHotkeyRelease(ServerPlayer player) {
        CyclerMoveService.handleMoveHotkeyRelease(player);
    }

    public static boolean shouldBypass() {
        return CyclerMoveService.shouldBypass();
    }

    public static boolean isProbing() {
        return CyclerMoveService.isProbing();
    }

    /**
     * The Runnable is handed to CyclerMoveService as is, and this class keeps no state around it.
     */
    public static void runBypassingCustomization(Runnable action) {
        CyclerMoveService.runBypassingCustomization(action);
    }

    public static boolean hasSelectedCustomMove(Entity entity) {
        return CyclerMoveService.hasSelectedCustomMove(entity);
    }

    /**
     * Whether a custom (non-native) move id is stored as the current move of the player's current
     * technique. Unlike hasSelectedCustomMove, the stored move need not still be available.
     */
    public static boolean hasActiveCustomEntryForCurrentTechnique(ServerPlayer player) {
        // The ServerPlayer is widened to Entity here, so the non-player branch of
        // hasSkillOverrideCustomMove never applies on this path.
        return hasSkillOverrideCustomMove(player);
    }

    public static void prepareServerSelectedNativeMove(LevelAccessor world, double x, double y, double z, ServerPlayer player) {
        CyclerMoveService.prepareServerSelectedNativeMove(world, x, y, z, player);
    }

    /**
     * The stored-move lookups in this class read under this technique id.
     */
    public static int getCurrentTechniqueId(ServerPlayer player) {
        return CyclerDisplayService.getCurrentTechniqueId(player);
    }

    public static CyclerMoveEntry resolveNativeMoveSelection(ServerPlayer player, LevelAccessor world, double x, double y, double z, int selectNumber) {
        return CyclerMoveService.resolveNativeMoveSelection(player, world, x, y, z, selectNumber);
    }

    public static CyclerMoveEntry findFirstAvailableNativeMove(ServerPlayer player, LevelAccessor world, double x, double y, double z) {
        return CyclerMoveService.findFirstAvailableNativeMove(player, world, x, y, z);
    }

    public static void applyNativeMoveSelection(ServerPlayer player, CyclerMoveEntry move) {
        CyclerMoveService.applyNativeMoveSelection(player, move);
    }

    public static boolean hasSkillOverrideCustomMove(Entity entity) {
        // Any entity that is not a ServerPlayer, client players included, gives false.
        if (!(entity instanceof ServerPlayer player)) {
            return false;
        }

        // The stored id is read under the player's current technique, so a move stored for a
        // different technique does not count.
        String currentMoveId = getCurrentMoveIdForRegistry(player, CyclerDisplayService.getCurrentTechniqueId(player));
        // A stored id counts as custom only when parsing it as a native id gives a negative select
        // number; when nothing is stored, the null id gives false.
        return currentMoveId != null && parseNativeMoveSelectNumber(currentMoveId) < 0;
    }

    public static boolean handleSelectedCustomMoveStart(LevelAccessor world, double x, double y, double z, Entity entity) {
        return CyclerMoveService.handleSelectedCustomMoveStart(world, x, y, z, entity);
    }

    public static void prepareClientSelectedNativeMove(LevelAccessor world, double x, double y, double z, Player player) {
        CyclerMoveService.prepareClientSelectedNativeMove(world, x, y, z, player);
    }

    /**
     * Client-side counterparts take a plain Player, because they run outside the server.
     */
    public static boolean handleClientMoveHotkeyPress(Player player, String moveId) {
        return CyclerMoveService.handleClientMoveHotkeyPress(player, moveId);
    }

    public static void handleClientMoveHotkeyRelease(Player player) {
        CyclerMoveService.handleClientMoveHotkeyRelease(player);
    }

    public static void handleTechniqueDecideWriteback(Entity entity) {
        CyclerMoveService.handleTechniqueDecideWriteback(entity);
    }

    /**
     * Hotkey codes are read by technique id and move id together.
     */
    public static int readHotkeyCode(ServerPlayer player, int techniqueId, String moveId) {
        return CyclerNbtData.readHotkeyCode(player, techniqueId, moveId);
    }

    public static void bindMoveHotkey(ServerPlayer player, String moveId, int keyCode) {
        CyclerEditorService.bindMoveHotkey(player, moveId, keyCode);
    }

    public static boolean isOverlayVisible(ServerPlayer player) {
        return CyclerEditorService.isOverlayVisible(player);
    }

    /**
     * Public so that copies made outside the clone event can use the same CyclerNbtData copy.
     */
    public static void copyPersistentData(Entity original, Entity replacement) {
        CyclerNbtData.copyPersistentData(original, replacement);
    }

    /** The cycler order, hidden moves, hotkeys and main move survive respawn, like the skill tree. */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Only a ServerPlayer replacement gets the data; the original is passed as a plain Entity.
        if (event.getEntity() instanceof ServerPlayer replacement) {
            copyPersistentData(event.getOriginal(), replacement);
        }
    }

    /**
     * Public counterpart of getCurrentMoveIdForRegistry that finds the technique id itself and
     * returns null for a null player.
     */
    public static String getStoredCurrentMoveId(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        return CyclerNbtData.getCurrentMoveId(player, CyclerDisplayService.getCurrentTechniqueId(player));
    }

    public static boolean isMainHotkeyEligible(CyclerMoveEntry move) {
        return CyclerMoveService.isMainHotkeyEligible(move);
    }

    /**
     * The package-private storage accessors below forward to CyclerNbtData, each keyed by
     * technique id, so package code reads and writes order, hidden ids, main move and current move
     * through this one class.
     */
    static List<String> readOrder(ServerPlayer player, int techniqueId) {
        return CyclerNbtData.readOrder(player, techniqueId);
    }

    static Set<String> getDisabledIds(ServerPlayer player, int techniqueId) {
        return CyclerNbtData.getDisabledIds(player, techniqueId);
    }

    static String readConfiguredMainMoveId(ServerPlayer player, int techniqueId) {
        return CyclerNbtData.readConfiguredMainMoveId(player, techniqueId);
    }

    static void clearConfiguredMainMove(ServerPlayer player, int techniqueId) {
        CyclerNbtData.clearConfiguredMainMove(player, techniqueId);
    }

    static String getCurrentMoveIdForRegistry(ServerPlayer player, int techniqueId) {
        return CyclerNbtData.getCurrentMoveId(player, techniqueId);
    }

    static void setCurrentMoveIdForRegistry(ServerPlayer player, int techniqueId, String moveId) {
        CyclerNbtData.setCurrentMoveId(player, techniqueId, moveId);
    }

    static void clearCurrentMoveIdForRegistry(ServerPlayer player, int techniqueId) {
        CyclerNbtData.clearCurrentMoveId(player, techniqueId);
    }

    /**
     * Player variables come from CyclerMoveService, not from CyclerNbtData.
     */
    static JujutsucraftModVariables.PlayerVariables getPlayerVariables(ServerPlayer player) {
        return CyclerMoveService.getPlayerVariables(player);
    }

    /**
     * nativeMoveId and parseNativeMoveSelectNumber convert between a select number and a stored
     * move id; hasSkillOverrideCustomMove relies on the parse giving a negative number for ids
     * that are not native.
     */
    static String nativeMoveId(int selectNumber) {
        return CyclerNbtKeys.nativeMoveId(selectNumber);
    }

    static int parseNativeMoveSelectNumber(String moveId) {
        return CyclerNbtKeys.parseNativeMoveSelectNumber(moveId);
    }

    static String resolveDefaultMainMoveId(ServerPlayer player, int techniqueId) {
        return CyclerMoveService.resolveDefaultMainMoveId(player, techniqueId);
    }

    static boolean isNativeMoveAvailable(LevelAccessor world, double x, double y, double z, ServerPlayer player, int techniqueId, int selectNumber) {
        return CyclerMoveService.isNativeMoveAvailable(world, x, y, z, player, techniqueId, selectNumber);
    }

    static CyclerMoveEntry resolveNativeMove(LevelAccessor world, double x, double y, double z, ServerPlayer player, int selectNumber) {
        return CyclerMoveService.resolveNativeMove(world, x, y, z, player, selectNumber);
    }

    /**
     * Entry builders for borrowed and extension moves come from TechniqueMoveRegistry.
     */
    static CyclerMoveEntry buildBorrowedTechniqueMoveEntry(BorrowedTechniqueMove move) {
        return TechniqueMoveRegistry.buildBorrowedTechniqueMoveEntry(move);
    }

    static CyclerMoveEntry buildTechniqueExtensionMoveEntry(TechniqueExtensionMove move) {
        return TechniqueMoveRegistry.buildTechniqueExtensionMoveEntry(move);
    }

    /**
     * The only public member of this helper group; it applies a custom move's display through
     * CyclerDisplayStateUtil.
     */
    public static void applyCustomMoveDisplayForRegistry(ServerPlayer player, CyclerMoveEntry move) {
        CyclerDisplayStateUtil.applyCustomMoveDisplay(player, move);
    }

    /**
     * Restoring the selected custom move's display goes to TechniqueMoveRegistry instead.
     */
    static void restoreSelectedCustomMoveDisplay(ServerPlayer player) {
        TechniqueMoveRegistry.restoreSelectedCustomMoveDisplay(player);
    }
}
