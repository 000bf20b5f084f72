/*
 * Tracks one borrowed technique move per player in persistent data and ends it once the underlying
 * jujutsucraft technique state ends. A move starts through markMoveActive on the server or
 * markMoveActiveLocal on the client, which store the move id and, for physical moves, the start
 * tick. On each server tick onPlayerTick reads that id, fires any scheduled tap release, refunds
 * the flow-state cooldown, keeps a new physical move's native state alive, and runs
 * SharedMoveTickHandler while the technique lasts. When the move ends it clears the state. On the
 * server, clearing a physical move also sends a clear sync, while the client path only resets
 * local keys.
 */
package com.talvotra.jujutsuaurolith.cycler;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyReleasedProcedure;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge bus so onPlayerTick is called for every player on both logical sides.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SharedTechniqueMoveHandler {
    /**
     * Stores the active move id. Every lookup resolves it through BorrowedTechniqueMove.fromId, so
     * a missing or unknown id counts as no move.
     */
    private static final String ACTIVE_MOVE_KEY = "jujutsucraft_aurelionite:shared_move_active";
    /**
     * Game tick at which a scheduled tap release fires. A missing key reads as 0, which
     * releaseTapMoveIfDue treats as nothing scheduled.
     */
    private static final String RELEASE_AT_TICK_KEY = "jujutsucraft_aurelionite:shared_move_release_at";
    private static final String PHYSICAL_ENHANCED_RELEASE_DONE_KEY = "jujutsucraft_aurelionite:shared_move_physical_release_done";
    /**
     * Game time at which a physical move became active. It is read as 0 when absent, so the
     * startup window is skipped.
     */
    private static final String START_TICK_KEY = "jujutsucraft_aurelionite:shared_move_start_tick";
    /**
     * The startup window spans the start tick plus two more: a move started at tick 100 is
     * stabilized on ticks 100, 101 and 102.
     */
    private static final long PHYSICAL_STARTUP_STABILIZE_TICKS = 2L;
    /**
     * Only this move id qualifies for the cooldown refund in refundFlowStateCooldownOnLand.
     */
    public static final String FLOW_STATE_MOVE_ID = "shared:plus_ultra";

    private SharedTechniqueMoveHandler() {
    }

    /**
     * Server entry point; a move must be marked before onPlayerTick will track it.
     */
    public static void markMoveActive(ServerPlayer player, BorrowedTechniqueMove move) {
        if (player == null || move == null) {
            return;
        }
        markMoveActiveCommon(player, move);
    }

    /**
     * Client-side copy of markMoveActive; it does nothing unless the player's level is
     * client-side.
     */
    public static void markMoveActiveLocal(Player player, BorrowedTechniqueMove move) {
        if (player == null || move == null || !player.m_9236_().m_5776_()) {
            return;
        }
        markMoveActiveCommon(player, move);
    }

    /**
     * Only non-physical moves flagged tapRelease are scheduled. For example, game time 500 stores
     * 501, and the release runs on the first tick whose time is 501 or later.
     */
    public static void scheduleTapRelease(ServerPlayer player, BorrowedTechniqueMove move) {
        if (player == null || move == null || !move.tapRelease() || move.physical()) {
            return;
        }
        // Release the technique key on the next server tick
        player.getPersistentData().m_128356_(RELEASE_AT_TICK_KEY, player.m_9236_().m_46467_() + 1L);
    }

    /**
     * Accepts any entity and is false for anything that is not a server player.
     */
    public static boolean isPhysicalMoveActive(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            return false;
        }
        BorrowedTechniqueMove move = getActiveMove(player);
        return move != null && move.physical();
    }

    public static boolean hasActivePhysicalMove(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        BorrowedTechniqueMove move = getActiveMove(player);
        return move != null && move.physical();
    }

    /**
     * Always returns false, whatever the entity.
     */
    public static boolean shouldSuppressNativeRelease(Entity entity) {
        return false;
    }

    /**
     * Returns the move's fixed skill value, or 0 when the player or move is null.
     */
    public static double resolveRuntimeSkill(Player player, BorrowedTechniqueMove move) {
        if (player == null || move == null) {
            return 0.0D;
        }
        return move.skill();
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs only in the END phase, so each tick is handled once, after the player's own update.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // The client path goes through handleLocalPlayerTick.
        if (event.player.m_9236_().m_5776_()) {
            handleLocalPlayerTick(event.player);
            return;
        }

        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        BorrowedTechniqueMove move = getActiveMove(player);
        if (move == null) {
            return;
        }

        // A dead or removed player loses any simple domain and all move state.
        if (!player.m_6084_() || player.m_213877_()) {
            cleanupKusakabeSd(player);
            clearMoveState(player);
            return;
        }

        // Kusakabe moves end as soon as the simple-domain cooldown effect appears.
        if (move.id().startsWith("kusakabe:") && player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_SIMPLE_DOMAIN.get())) {
            cleanupKusakabeSd(player);
            clearMoveState(player);
            return;
        }

        // Stabilizing runs before the end check below, so on a physical move's startup ticks the
        // cursed technique effect is restored first and the move is not cleared at once.
        releaseTapMoveIfDue(player);
        refundFlowStateCooldownOnLand(player, move);
        stabilizePhysicalMoveRuntime(player, move);
        // The borrowed move runs its procedure each tick while its technique state lasts.
        if (player.getPersistentData().m_128459_("skill") != 0.0D && hasNativeTechniqueTickState(player)) {
            SharedMoveTickHandler.onTick(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
        }

        // The native technique has ended once skill is reset or the cursed technique effect is gone
        if (player.getPersistentData().m_128459_("skill") == 0.0D || !hasNativeTechniqueTickState(player)) {
            if (move.id().startsWith("kusakabe:")) {
                cleanupKusakabeSd(player);
            }
            clearMoveState(player);
        }
    }

    public static void sendDontUseMessage(ServerPlayer player) {
        sendDontUse(player);
    }

    /**
     * Not null-safe; the Entity overload below returns null for a null entity.
     */
    public static BorrowedTechniqueMove getActiveMove(ServerPlayer player) {
        return BorrowedTechniqueMove.fromId(player.getPersistentData().m_128461_(ACTIVE_MOVE_KEY));
    }

    public static BorrowedTechniqueMove getActiveMove(Entity entity) {
        if (entity == null) {
            return null;
        }
        return BorrowedTechniqueMove.fromId(entity.getPersistentData().m_128461_(ACTIVE_MOVE_KEY));
    }

    /**
     * Fires the native key release, zeroes skill and cooldown ticks, and removes the cursed
     * technique and combat cooldown effects before dropping the move state.
     */
    public static void cancelActiveMove(ServerPlayer player) {
        if (player == null) {
            return;
        }
        clearNativeRuntimeState(player, true);
        clearMoveState(player);
    }

    /**
     * Cancels only when the stored move matches moveId and returns true only in that case;
     * removing simple domain is optional.
     */
    public static boolean cancelActiveMoveIf(ServerPlayer player, String moveId, boolean removeSimpleDomain) {
        if (player == null || moveId == null || moveId.isBlank()) {
            return false;
        }
        BorrowedTechniqueMove move = getActiveMove(player);
        if (move == null || !moveId.equals(move.id())) {
            return false;
        }
        cancelActiveMove(player);
        if (removeSimpleDomain) {
            player.m_21195_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
        }
        return true;
    }

    /**
     * Sends the release sync only while a physical move is active on a server player.
     */
    public static void syncServerRelease(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            BorrowedTechniqueMove move = getActiveMove(player);
            if (move != null && move.physical()) {
                AurolithNetwork.syncSharedPhysicalMoveRelease(player, move.id());
            }
        }
    }

    /**
     * Client-side clear; it sends nothing over the network.
     */
    public static void syncLocalMoveCleared(Player player) {
        clearLocalMoveState(player);
    }

    public static void handleLocalPlayerTick(Player player) {
        if (player == null || !player.m_9236_().m_5776_()) {
            return;
        }
        onLocalPlayerTick(player);
    }

    /**
     * Compares the raw stored id without resolving it, so an id that fromId does not recognize can
     * still match here.
     */
    static boolean isMoveActive(Player player, String moveId) {
        if (player == null || moveId == null || moveId.isBlank()) {
            return false;
        }
        return moveId.equals(player.getPersistentData().m_128461_(ACTIVE_MOVE_KEY));
    }

    /**
     * Besides the move keys, this zeroes skill, lets the player change technique again, syncs the
     * player variables and restores the selected move display.
     */
    public static void clearMoveState(ServerPlayer player) {
        clearTrackedMoveOwnership(player, true);
        player.getPersistentData().m_128473_("TARGET1");
        player.getPersistentData().m_128473_("PRESS_Z");
        player.getPersistentData().m_128347_("skill", 0.0D);
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
            .ifPresent(variables -> {
                variables.noChangeTechnique = false;
                variables.syncPlayerVariables(player);
            });
        TechniqueMoveRegistry.restoreSelectedCustomMoveDisplay(player);
    }

    /**
     * Removes the simple domain effect only if it is present.
     */
    public static void cleanupKusakabeSd(ServerPlayer player) {
        if (player.m_21023_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get())) {
            player.m_21195_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
        }
    }

    /**
     * Client counterpart of clearMoveState. It resets only the persistent data keys, not the
     * capability or the display.
     */
    private static void clearLocalMoveState(Player player) {
        if (player == null) {
            return;
        }
        clearTrackedMoveOwnership(player);
        player.getPersistentData().m_128473_("TARGET1");
        player.getPersistentData().m_128473_("PRESS_Z");
        player.getPersistentData().m_128347_("skill", 0.0D);
    }

    private static void resetMoveStartState(ServerPlayer player, BorrowedTechniqueMove move) {
        resetMoveStartStateCommon(player, move);
    }

    /**
     * A pending tap release from an earlier move is always dropped. Physical moves also lose their
     * release-done flag and start tick, which markMoveActiveCommon then rewrites.
     */
    private static void resetMoveStartStateCommon(Player player, BorrowedTechniqueMove move) {
        player.getPersistentData().m_128473_(RELEASE_AT_TICK_KEY);
        if (!move.physical()) {
            return;
        }
        player.getPersistentData().m_128473_(PHYSICAL_ENHANCED_RELEASE_DONE_KEY);
        player.getPersistentData().m_128473_(START_TICK_KEY);
    }

    /**
     * The reset comes before storing the new id, so a stale release or start tick cannot carry
     * over into this move.
     */
    private static void markMoveActiveCommon(Player player, BorrowedTechniqueMove move) {
        resetMoveStartStateCommon(player, move);
        player.getPersistentData().m_128359_(ACTIVE_MOVE_KEY, move.id());
        if (move.physical()) {
            player.getPersistentData().m_128356_(START_TICK_KEY, player.m_9236_().m_46467_());
        }
    }

    /**
     * The sync has to read the active move before the overload below removes its key, or the clear
     * would never be sent.
     */
    private static void clearTrackedMoveOwnership(ServerPlayer player, boolean syncClear) {
        BorrowedTechniqueMove move = getActiveMove(player);
        if (syncClear && move != null && move.physical()) {
            AurolithNetwork.syncSharedPhysicalMoveClear(player, move.id());
        }
        clearTrackedMoveOwnership(player);
    }

    private static void clearTrackedMoveOwnership(Player player) {
        if (player == null) {
            return;
        }
        player.getPersistentData().m_128473_(ACTIVE_MOVE_KEY);
        player.getPersistentData().m_128473_(RELEASE_AT_TICK_KEY);
        player.getPersistentData().m_128473_(PHYSICAL_ENHANCED_RELEASE_DONE_KEY);
        player.getPersistentData().m_128473_(START_TICK_KEY);
    }

    /**
     * Removing the cursed technique effect makes hasNativeTechniqueTickState false, so later ticks
     * treat the technique as ended.
     */
    private static void clearNativeRuntimeState(ServerPlayer player, boolean clearCombatCooldown) {
        KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
        player.getPersistentData().m_128379_("PRESS_Z", false);
        player.getPersistentData().m_128347_("skill", 0.0D);
        player.getPersistentData().m_128347_("COOLDOWN_TICKS", 0.0D);
        player.getPersistentData().m_128473_("TARGET1");
        player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        if (clearCombatCooldown) {
            player.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
        }
        ResetCounterProcedure.execute(player);
    }

    /**
     * The key is removed before the release procedure runs, so each scheduled release fires only
     * once.
     */
    private static void releaseTapMoveIfDue(ServerPlayer player) {
        long releaseAt = player.getPersistentData().m_128454_(RELEASE_AT_TICK_KEY);
        if (releaseAt <= 0L) {
            return;
        }
        if (player.m_9236_().m_46467_() < releaseAt) {
            return;
        }
        player.getPersistentData().m_128473_(RELEASE_AT_TICK_KEY);
        KeyStartTechniqueOnKeyReleasedProcedure.execute(player);
    }

    /**
     * Refunds only when three things hold: the move is the flow-state move, physical cooldown
     * ticks remain, and the player has the ZONE effect. It then clears the physical and combat
     * cooldowns and pushes the updated customization to the client.
     */
    private static void refundFlowStateCooldownOnLand(ServerPlayer player, BorrowedTechniqueMove move) {
        if (move == null || !FLOW_STATE_MOVE_ID.equals(move.id())) {
            return;
        }
        if (TechniqueCooldownService.getRemainingPhysicalCooldownTicks(player) <= 0) {
            return;
        }
        if (!player.m_21023_(JujutsucraftModMobEffects.ZONE.get())) {
            return;
        }

        TechniqueCooldownService.clearPhysicalCooldown(player);
        player.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
        CyclerCustomizationService.syncToPlayer(player, false);
    }

    private static void sendDontUse(ServerPlayer player) {
        player.m_5661_(Component.m_237115_("jujutsu.message.dont_use"), true);
    }

    /**
     * The cursed technique effect is the only signal used to tell that the native technique is
     * still running.
     */
    private static boolean hasNativeTechniqueTickState(Player player) {
        return player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
    }

    private static void stabilizePhysicalMoveRuntime(ServerPlayer player, BorrowedTechniqueMove move) {
        stabilizePhysicalMoveRuntimeCommon(player, move);
    }

    /**
     * Mirrors the server tick on the client, without the tap release, the refund, the per-tick
     * procedure or any sync.
     */
    private static void onLocalPlayerTick(Player player) {
        BorrowedTechniqueMove move = BorrowedTechniqueMove.fromId(player.getPersistentData().m_128461_(ACTIVE_MOVE_KEY));
        if (move == null) {
            return;
        }

        if (!player.m_6084_() || player.m_213877_()) {
            clearLocalMoveState(player);
            return;
        }

        stabilizePhysicalMoveRuntimeCommon(player, move);

        // Uses a tolerance instead of an exact zero check, so a skill value of 0.00005 also counts
        // as ended here.
        if (Math.abs(player.getPersistentData().m_128459_("skill")) < 0.0001D || !hasNativeTechniqueTickState(player)) {
            clearLocalMoveState(player);
        }
    }

    /**
     * Only physical moves with a recorded start tick are affected.
     */
    private static void stabilizePhysicalMoveRuntimeCommon(Player player, BorrowedTechniqueMove move) {
        if (player == null || move == null || !move.physical()) {
            return;
        }

        long gameTime = player.m_9236_().m_46467_();
        long startedAt = player.getPersistentData().m_128454_(START_TICK_KEY);
        // With startedAt 100, game time 102 gives a difference of 2, still inside the window,
        // while time 103 falls outside it.
        boolean startupWindow = startedAt > 0L && gameTime - startedAt <= PHYSICAL_STARTUP_STABILIZE_TICKS;
        boolean initialTick = startedAt > 0L && gameTime == startedAt;

        // Keep the native technique state alive during the first ticks of a physical move
        if (initialTick && !player.getPersistentData().m_128471_("PRESS_Z")) {
            player.getPersistentData().m_128379_("PRESS_Z", true);
        }
        if (startupWindow && !player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
            // Integer.MAX_VALUE duration keeps the effect until something removes it, such as
            // clearNativeRuntimeState. The two false flags make it a non-ambient effect with no
            // visible particles.
            player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(), Integer.MAX_VALUE, 0, false, false));
        }
    }
}
