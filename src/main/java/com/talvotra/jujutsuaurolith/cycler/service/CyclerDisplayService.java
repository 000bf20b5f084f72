/*
 * Builds the cycler snapshot the client displays and sends it. buildSnapshot takes the current
 * technique from the player variables and reads both the editor-ordered move list and the ordered
 * live list. It turns each editor move into a CyclerMoveSnapshot holding reduced cost, remaining
 * and pending cooldown, hotkey, and enabled, live, current and main flags. syncToPlayer stores the
 * technique id and second-technique flag it synced under ClientSyncTechnique and ClientSyncSecond.
 * syncIfTechniqueContextChanged compares against those keys and resends only when either one
 * differs.
 */
package com.talvotra.jujutsuaurolith.cycler.service;

import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceConfigManager;
import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.cycler.CyclerMoveEntry;
import com.talvotra.jujutsuaurolith.cycler.CyclerMoveListService;
import com.talvotra.jujutsuaurolith.cycler.CyclerMoveSnapshot;
import com.talvotra.jujutsuaurolith.cycler.CyclerSnapshot;
import com.talvotra.jujutsuaurolith.cycler.cost.CyclerCostCalculator;
import com.talvotra.jujutsuaurolith.cycler.data.CyclerNbtData;
import com.talvotra.jujutsuaurolith.integration.jjc.JjcTechniqueLabelUtil;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

public final class CyclerDisplayService {

    /**
     * Snapshots follow the editor order, so a move missing from the live list still appears, with
     * its live flag false. The current move is resolved from the live list, but the effective main
     * move is resolved from the editor list.
     */
    public static CyclerSnapshot buildSnapshot(ServerPlayer player) {
        JujutsucraftModVariables.PlayerVariables playerVars = CyclerMoveService.getPlayerVariables(player);
        int techniqueId = getCurrentTechniqueId(playerVars);
        List<CyclerMoveEntry> orderedMoves =
                CyclerMoveListService.getEditorOrderedMoves(player, player.m_9236_(), player.m_20185_(),
                        player.m_20186_(), player.m_20189_(), techniqueId);
        List<CyclerMoveEntry> liveMoves =
                CyclerMoveListService.getOrderedMoves(player, player.m_9236_(), player.m_20185_(),
                        player.m_20186_(), player.m_20189_(), techniqueId);
        // The live ids are collected into a set so that the per-move live flag below is a set
        // lookup.
        Set<String> liveMoveIds = new HashSet<>();
        for (CyclerMoveEntry liveMove : liveMoves) {
            liveMoveIds.add(liveMove.id());
        }
        CyclerMoveEntry currentMove = CyclerMoveListService.resolveCurrentMove(player, liveMoves, techniqueId);
        CyclerMoveEntry effectiveMainMove =
                CyclerMoveListService.resolveEffectiveMainMove(player, orderedMoves, techniqueId);
        Set<String> disabledIds = CyclerNbtData.getDisabledIds(player, techniqueId);
        List<CyclerMoveSnapshot> moveSnapshots = new ArrayList<>(orderedMoves.size());
        // The shared physical cooldown is read once before the loop because every eligible
        // physical move shows the same value.
        int sharedPhysicalCooldownTicks =
                TechniqueCooldownService.getRemainingPhysicalCooldownTicks(player);
        for (CyclerMoveEntry move : orderedMoves) {
            CyclerEditorDisplayValues displayValues =
                    CyclerEditorDisplayValues.resolve(techniqueId, move,
                            MoveBalanceConfigManager.activeResolver());
            // The computed cost is rounded to the nearest int, so 12.5 shows as 13 and 12.4 shows
            // as 12.
            int reducedDisplayCost = (int) Math.round(
                    CyclerCostCalculator.computeDisplayCost(player, move, displayValues.displayCost()));
            // A physical move shows the shared physical cooldown only when it is main-hotkey
            // eligible, and 0 otherwise. A non-physical move uses its own cooldown, looked up by
            // technique and move id.
            int remainingTicks = move.physical()
                    ? (CyclerMoveService.isMainHotkeyEligible(move) ? sharedPhysicalCooldownTicks : 0)
                    : TechniqueCooldownService.getRemainingMoveCooldownTicks(
                            player, techniqueId, move.id());
            // Moves whose id starts with "kusakabe:" also take the simple-domain cooldown effect's
            // remaining duration, keeping the larger value. For example, 40 move ticks and 100
            // effect ticks show 100.
            if (move.id() != null && move.id().startsWith("kusakabe:")) {
                MobEffectInstance sdCooldown = player.m_21124_(
                        JujutsucraftModMobEffects.COOLDOWN_TIME_SIMPLE_DOMAIN.get());
                if (sdCooldown != null) {
                    remainingTicks = Math.max(remainingTicks, sdCooldown.m_19557_());
                }
            }
            // The pending-cooldown key is the id for custom moves and
            // "native:<technique>:<selectNumber>" for native ones. For example, technique 2 with
            // select number 5 gives "native:2:5".
            String cdMoveKey = move.custom() ? move.id() : "native:" + techniqueId + ":" + move.selectNumber();
            int pendingTicks = TechniqueCooldownService
                    .getPendingHeldCooldownTicks(player, cdMoveKey);
            var moveSnap = new CyclerMoveSnapshot(
                    move.id(),
                    move.displayName(),
                    reducedDisplayCost,
                    displayValues.cooldownTicks(),
                    remainingTicks,
                    CyclerNbtData.readHotkeyCode(player, techniqueId, move.id()),
                    !disabledIds.contains(move.id()),
                    liveMoveIds.contains(move.id()),
                    currentMove != null && currentMove.id().equals(move.id()),
                    move.physical(),
                    move.passive(),
                    move.custom(),
                    effectiveMainMove != null && effectiveMainMove.id().equals(move.id()),
                    pendingTicks);
            moveSnapshots.add(moveSnap);
        }
        // The second-technique flag follows the player's variables, so the label uses the
        // "Second Technique: " prefix when that technique is active.
        return new CyclerSnapshot(
                techniqueId,
                playerVars.SecondTechnique,
                buildTechniqueLabel(techniqueId, playerVars.SecondTechnique),
                CyclerNbtData.isOverlayVisible(player),
                moveSnapshots,
                resolveDisplayedCooldownNames(moveSnapshots));
    }

    /**
     * Keeps only non-physical moves that still have cooldown left, orders them by fewest remaining
     * ticks and keeps at most 10 names. The sort is stable, so ties keep the editor order.
     */
    static List<String> resolveDisplayedCooldownNames(List<CyclerMoveSnapshot> moveSnapshots) {
        return moveSnapshots.stream()
                .filter(move -> !move.physical() && move.remainingCooldownTicks() > 0)
                .sorted(Comparator.comparingInt(CyclerMoveSnapshot::remainingCooldownTicks))
                .limit(10)
                .map(CyclerMoveSnapshot::displayName)
                .collect(Collectors.toList());
    }

    /**
     * A null player is ignored. The context is stored before the snapshot is built, so the saved
     * keys describe the state that this snapshot reflects.
     */
    public static void syncToPlayer(ServerPlayer player, boolean openScreen) {
        if (player == null) {
            return;
        }
        rememberClientTechniqueContext(player);
        AurolithNetwork.syncCyclerSnapshot(player, buildSnapshot(player), openScreen);
    }

    /**
     * For a player never synced, the missing keys read as 0 and false, so any technique id other
     * than 0 triggers a sync. The sync sends a snapshot without opening the screen.
     */
    public static void syncIfTechniqueContextChanged(ServerPlayer player) {
        if (player == null) {
            return;
        }
        JujutsucraftModVariables.PlayerVariables playerVars = CyclerMoveService.getPlayerVariables(player);
        int techniqueId = getCurrentTechniqueId(playerVars);
        CompoundTag rootData = CyclerNbtData.getRootData(player);
        if (rootData.m_128451_("ClientSyncTechnique") == techniqueId
                && rootData.m_128471_("ClientSyncSecond") == playerVars.SecondTechnique) {
            return;
        }
        syncToPlayer(player, false);
    }

    public static void openEditor(ServerPlayer player) {
        syncToPlayer(player, true);
    }

    public static int getCurrentTechniqueId(ServerPlayer player) {
        return getCurrentTechniqueId(CyclerMoveService.getPlayerVariables(player));
    }

    /**
     * Uses PlayerCurseTechnique2 while SecondTechnique is set, otherwise PlayerCurseTechnique, and
     * rounds the stored double to an int, so 6.0 becomes 6.
     */
    public static int getCurrentTechniqueId(JujutsucraftModVariables.PlayerVariables playerVars) {
        return (int) Math.round(playerVars.SecondTechnique
                ? playerVars.PlayerCurseTechnique2
                : playerVars.PlayerCurseTechnique);
    }

    private static String buildTechniqueLabel(int techniqueId, boolean secondTechnique) {
        String techniqueLabel = JjcTechniqueLabelUtil.getTechniqueLabel(techniqueId);
        return secondTechnique
                ? "Second Technique: " + techniqueLabel
                : "Technique: " + techniqueLabel;
    }

    /**
     * Stores what the client was last synced with, which syncIfTechniqueContextChanged reads back.
     */
    private static void rememberClientTechniqueContext(ServerPlayer player) {
        JujutsucraftModVariables.PlayerVariables playerVars = CyclerMoveService.getPlayerVariables(player);
        CompoundTag rootData = CyclerNbtData.getRootData(player);
        rootData.m_128405_("ClientSyncTechnique", getCurrentTechniqueId(playerVars));
        rootData.m_128379_("ClientSyncSecond", playerVars.SecondTechnique);
    }

    private CyclerDisplayService() {}
}
