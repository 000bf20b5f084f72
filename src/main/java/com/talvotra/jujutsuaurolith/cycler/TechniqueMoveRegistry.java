/*
 * Lists the ability cycler's custom moves for a technique and starts whichever custom move the
 * player has armed. The list methods merge extension moves and shared borrowed moves into an
 * id-keyed ordered map. The same availability checks decide whether a custom move takes over a
 * native select slot. At start time, resolveSelectedCustomMove reads the stored move id, moving
 * legacy NBT keys over when needed, and startConfiguredCustomMove routes it by id to the
 * extension, borrowed or copy starter. Most starters check the cooldown first, take curse power
 * only after their other checks pass, and set persistent-data keys such as skill and PRESS_Z
 * before launching.
 */
package com.talvotra.jujutsuaurolith.cycler;

import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceConfigManager;
import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceOverride;
import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceResolver;
import com.talvotra.jujutsuaurolith.bifrost.BifrostRouter;
import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.cycler.cost.CostEngine;
import com.talvotra.jujutsuaurolith.cycler.cost.CyclerCostCalculator;
import com.talvotra.jujutsuaurolith.cycler.cost.CyclerDisplayStateUtil;
import com.talvotra.jujutsuaurolith.cycler.data.CyclerNbtData;
import com.talvotra.jujutsuaurolith.cycler.service.CyclerMoveService;
import com.talvotra.jujutsuaurolith.geto.GetoExtractionService;
import com.talvotra.jujutsuaurolith.hakari.HakariDoorCounterService;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.mahoraga.MahoragaReworkService;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreePassiveService;
import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;
import com.talvotra.jujutsuaurolith.yuta.YutaDomainService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueOnPotionActiveTickProcedure;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.ResetCounterProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelAccessor;

// Registry for hand-coded custom move entries and the runtime selection
// resolver used by the ability cycler.
public final class TechniqueMoveRegistry {
    /**
     * Written into the cnt6 persistent key by applySharedMoveRuntimeStart, and only when the move
     * being started is SharedTechniqueMove.TRUE_STRIKE.
     */
    private static final double TRUE_STRIKE_FULL_CHARGE_COUNTER = 10.0D;

    /**
     * Every member is static, so the class is never instantiated.
     */
    private TechniqueMoveRegistry() {
    }

    // Wraps a borrowed technique move into a display entry, using the move's
    // translated name and the custom-entry cooldown summary.
    public static CyclerMoveEntry buildBorrowedTechniqueMoveEntry(BorrowedTechniqueMove move) {
        // The base cost fills both the cost and the origin-cost arguments. The name is resolved
        // from the translation key when the entry is built. The final true marks the entry as
        // custom, which resolveSelectedCustomMove and startConfiguredCustomMove both require
        // before they act on it.
        return new CyclerMoveEntry(
                move.id(),
                move.displaySelectNumber(),
                Component.m_237115_(move.translationKey()).getString(),
                move.baseCost(),
                move.baseCost(),
                computeCustomDisplayCooldownTicks(move),
                move.passive(),
                move.physical(),
                true
        );
    }

    // Same shape as borrowed move entries but for hand-curated extension moves
    // which already carry their own cost and cooldown.
    public static CyclerMoveEntry buildTechniqueExtensionMoveEntry(TechniqueExtensionMove move) {
        // Unlike the borrowed builder, this uses the move's own displayName as given and its raw
        // cooldownTicks without clamping, and it also passes true as the custom flag.
        return new CyclerMoveEntry(
                move.id(),
                move.displaySelectNumber(),
                move.displayName(),
                move.baseCost(),
                move.baseCost(),
                move.cooldownTicks(),
                move.passive(),
                move.physical(),
                true
        );
    }

    /**
     * Clamps to a non-negative display value: a null move or a cooldown of 0 or less shows 0,
     * while for example 40 stays 40.
     */
    private static int computeCustomDisplayCooldownTicks(BorrowedTechniqueMove move) {
        return move != null && move.cooldownTicks() > 0 ? move.cooldownTicks() : 0;
    }

    // Decides whether the native technique move at this select slot should be
    // listed. Hakari's slot 8 is also excluded while jackpot is active.
    static boolean shouldIncludeNativeMove(ServerPlayer player, int techniqueId, int selectNumber) {
        // Any extension or shared move that is available on this select number hides the native
        // move, because the cycler would otherwise list two entries for one slot.
        if (hasReplacementCustomMoveOnSelect(player, techniqueId, selectNumber)) {
            return false;
        }
        // This second rule applies even when no custom replacement exists: technique 29's slot 8
        // is hidden for as long as the player has the JACKPOT effect.
        if (techniqueId == 29 && selectNumber == 8 && player.m_21023_(JujutsucraftModMobEffects.JACKPOT.get())) {
            return false;
        }
        return true;
    }

    // Collects the full custom-move set for a technique in the runtime
    // context: extension moves and shared borrowed moves.
    public static List<CyclerMoveEntry> getCustomMoves(ServerPlayer player, int techniqueId) {
        // Keyed by move id with insertion order kept, so extension moves come before shared ones
        // in the result. If a later move reuses an id, its entry replaces the earlier value but
        // keeps the earlier position.
        LinkedHashMap<String, CyclerMoveEntry> moves = new LinkedHashMap<>();
        for (TechniqueExtensionMove move : TechniqueExtensionMove.values()) {
            if (move.isAvailable(player, techniqueId)) {
                moves.put(move.id(), move.buildEntry(player));
            }
        }
        // SharedTechniqueMove constants are passed where a BorrowedTechniqueMove is expected, so
        // the availability check and entry building are the borrowed-move ones.
        for (SharedTechniqueMove move : SharedTechniqueMove.values()) {
            addBorrowedMoveIfAvailable(moves, player, techniqueId, move);
        }
        return new ArrayList<>(moves.values());
    }

    // Editor-context variant of the same lookup. Differs by gating through the
    // editor visibility predicates instead of the runtime availability ones.
    public static List<CyclerMoveEntry> getEditorCustomMoves(ServerPlayer player, int techniqueId) {
        LinkedHashMap<String, CyclerMoveEntry> moves = new LinkedHashMap<>();
        for (TechniqueExtensionMove move : TechniqueExtensionMove.values()) {
            // Extension moves are matched only by technique id here, not by isAvailable, so the
            // editor shows them even when the player couldn't start them right now.
            if (move.techniqueId() == techniqueId) {
                moves.put(move.id(), move.buildEntry(player));
            }
        }
        for (SharedTechniqueMove move : SharedTechniqueMove.values()) {
            addBorrowedMoveIfEditorVisible(moves, player, techniqueId, move);
        }
        return new ArrayList<>(moves.values());
    }

    // Resolves the first available custom move that occupies the given
    // native select slot.
    public static CyclerMoveEntry findReplacementMoveForNativeSelect(ServerPlayer player, int techniqueId, int selectNumber) {
        // Extension moves are searched before shared ones, each in enum declaration order, and the
        // first match wins. A null result means the native move keeps its slot.
        for (TechniqueExtensionMove move : TechniqueExtensionMove.values()) {
            if (move.displaySelectNumber() == selectNumber && move.isAvailable(player, techniqueId)) {
                return move.buildEntry(player);
            }
        }
        for (SharedTechniqueMove move : SharedTechniqueMove.values()) {
            if (move.displaySelectNumber() == selectNumber && move.isAvailable(player, techniqueId)) {
                return CyclerCustomizationService.buildBorrowedTechniqueMoveEntry(move);
            }
        }
        return null;
    }

    // Returns the custom move entry the player has armed via the cycler, or
    // null when the active slot is native or unset.
    public static CyclerMoveEntry resolveSelectedCustomMove(ServerPlayer player) {
        // With no player, or while the customization service reports bypass, no custom move is
        // resolved and native handling stays in effect.
        if (player == null || CyclerCustomizationService.shouldBypass()) return null;
        int techniqueId = CyclerCustomizationService.getCurrentTechniqueId(player);
        String currentMoveId = CyclerCustomizationService.getCurrentMoveIdForRegistry(player, techniqueId);
        // A stored id that parses to a native select number (0 or more) means the player armed a
        // native slot, so there is no custom move.
        if (currentMoveId != null && CyclerCustomizationService.parseNativeMoveSelectNumber(currentMoveId) >= 0) {
            return null;
        }
        // Only a missing id falls back to the legacy keys. A stored custom id is never overridden
        // by them.
        if (currentMoveId == null) {
            currentMoveId = migrateOldActiveCustomEntry(player, techniqueId);
            if (currentMoveId == null) {
                return null;
            }
        }
        // findById re-checks availability, so an id whose move is no longer usable resolves to
        // null and the stored id stays as it is. The custom() check drops anything that is not a
        // custom entry.
        CyclerMoveEntry selected = findById(player, techniqueId, currentMoveId);
        return selected != null && selected.custom() ? selected : null;
    }

    // Older data stored custom entries directly under ActiveEntry and
    // ActiveTechnique. Move that form into the per-technique slot on the fly.
    private static String migrateOldActiveCustomEntry(ServerPlayer player, int techniqueId) {
        // Nothing moves unless ActiveEntry exists, ActiveTechnique matches the current technique
        // and the stored id is not blank. When the technique doesn't match, the old keys are left
        // in place for a later call with that technique.
        CompoundTag rootData = CyclerNbtData.getRootData(player);
        if (!rootData.m_128441_("ActiveEntry")) return null;
        if (rootData.m_128451_("ActiveTechnique") != techniqueId) return null;
        String entryId = rootData.m_128461_("ActiveEntry");
        if (entryId.isBlank()) return null;
        // The id is written to the per-technique slot before the old keys are removed, so the
        // selection is still stored after the removal.
        CyclerCustomizationService.setCurrentMoveIdForRegistry(player, techniqueId, entryId);
        rootData.m_128473_("ActiveEntry");
        rootData.m_128473_("ActiveTechnique");
        return entryId;
    }

    // Convenience starter that resolves the armed custom move and runs it.
    public static boolean startSelectedCustomMove(LevelAccessor world, double x, double y, double z, ServerPlayer player) {
        // A null result, meaning a native slot, no selection or an unavailable move, returns false
        // so the caller can fall back to native handling.
        CyclerMoveEntry selectedMove = resolveSelectedCustomMove(player);
        if (selectedMove == null) {
            return false;
        }
        return startConfiguredCustomMove(world, x, y, z, player, selectedMove);
    }

    // Dispatches to the correct starter handler based on the move's source
    // family: extension perks, borrowed shared moves, native copies, or the
    // hakari door counter. Returns false for moves that can't be resolved.
    public static boolean startConfiguredCustomMove(LevelAccessor world, double x, double y, double z, ServerPlayer player, CyclerMoveEntry move) {
        if (move == null || player == null || !move.custom()) return false;

        // Dispatch order matters. Exact extension ids and borrowed ids come first, then the
        // copy_ext: prefix, then the exact copy:29:8 id, and only then the general copy: prefix.
        // If the copy: check came earlier, copy:29:8 would be handled as a plain copy move.
        TechniqueExtensionMove extensionMove = TechniqueExtensionMove.fromId(move.id());
        if (extensionMove != null) {
            startTechniqueExtensionMove(world, x, y, z, player, extensionMove);
            return true;
        }

        BorrowedTechniqueMove borrowedMove = BorrowedTechniqueMove.fromId(move.id());
        if (borrowedMove != null) {
            startBorrowedMove(world, x, y, z, player, borrowedMove, move);
            return true;
        }

        // Format is copy_ext:<techniqueId>:<select>. For example, copy_ext:12:3 starts the first
        // extension move with technique id 12 and display slot 3. Fewer than three parts, or no
        // matching constant, returns false.
        if (move.id().startsWith("copy_ext:")) {
            String[] parts = move.id().split(":");
            if (parts.length >= 3) {
                int extTechId = Integer.parseInt(parts[1]);
                int extSelect = Integer.parseInt(parts[2]);
                for (TechniqueExtensionMove candidate : TechniqueExtensionMove.values()) {
                    if (candidate.displaySelectNumber() == extSelect && candidate.techniqueId() == extTechId) {
                        startTechniqueExtensionMove(world, x, y, z, player, candidate);
                        return true;
                    }
                }
            }
            return false;
        }

        // This exact copy id is handled as Hakari's door counter extension move instead of going
        // through the copied native move path.
        if ("copy:29:8".equals(move.id())) {
            startTechniqueExtensionMove(world, x, y, z, player,
                    TechniqueExtensionMove.HAKARI_DOOR_COUNTER);
            return true;
        }

        // True here means the id was recognised and dispatched. startCopyMove reports its own
        // refusals to the player with action-bar messages.
        if (move.id().startsWith("copy:")) {
            startCopyMove(world, x, y, z, player, move);
            return true;
        }

        return false;
    }

    // Yuta "copy" moves: borrow another technique's native move for one shot,
    // pay for it, then restore the player's real technique selection afterward.
    private static void startCopyMove(LevelAccessor world, double x, double y, double z, ServerPlayer player, CyclerMoveEntry move) {
        // Ids have the form copy:<techniqueId>:<select>. The skill value is techniqueId times 100
        // plus select, so copy:26:5 gives 2605.0, except that technique 37 is always given 506.0.
        // A non-numeric part ends the method through the NumberFormatException catch.
        String[] parts = move.id().split(":");
        if (parts.length < 3) return;
        try {
            int techId = Integer.parseInt(parts[1]);
            int nativeSelect = Integer.parseInt(parts[2]);
            double skillValue = techId * 100.0 + nativeSelect;
            if (techId == 37) {
                skillValue = 506.0;
            }
            // The cooldown check runs before any cost, ownership or availability work, so a move
            // that is still on cooldown never reaches the checks or effects below.
            if (TechniqueCooldownService.shouldBlockCustomMoveStart(player, move.id(), move.physical())) {
                TechniqueCooldownService.sendDontUseMessage(player);
                return;
            }
            JujutsucraftModVariables.PlayerVariables playerVars = CyclerCustomizationService.getPlayerVariables(player);
            // Balance lookups use MoveBalanceOverride's skill id, and technique 37 is again fixed
            // at 506, so its cost, cooldown and override all resolve against that id.
            int skillId = MoveBalanceOverride.skillId(techId, nativeSelect);
            if (techId == 37) {
                skillId = 506;
            }
            // Cost is built in layers: the entry's base cost goes through the active balance
            // resolver, and the result is adjusted per player by computeDisplayCost. That final
            // value is what gets deducted.
            MoveBalanceResolver resolver = MoveBalanceConfigManager.activeResolver();
            double baseCost = move.baseCost();
            double resolvedCost = resolver.resolveCost(skillId, baseCost);
            double cost = CyclerCostCalculator.computeDisplayCost(player, move, resolvedCost);
            boolean isYutaCopy = false;
            // The player must hold at least one copy of the source technique. Without one, nothing
            // has been changed yet.
            if (!YutaCopyService.hasAnyCopy(player, techId)) {
                player.m_5661_(Component.m_237113_("You don't own a copy of this technique!"), true);
                return;
            }
            isYutaCopy = true;
            double savedCT = playerVars.PlayerCurseTechnique;
            double savedSelect = playerVars.PlayerSelectCurseTechnique;
            boolean savedNoChange = playerVars.noChangeTechnique;
            // Availability is checked as if the copied technique were selected.
            try {
                // The finally block below puts the saved technique, select and no-change values
                // back even when this check returns early, so a refusal leaves the player's real
                // selection as it was.
                playerVars.PlayerCurseTechnique = techId;
                playerVars.PlayerSelectCurseTechnique = nativeSelect;
                playerVars.noChangeTechnique = true;
                if (!CyclerMoveService.isNativeMoveAvailable(world, x, y, z, player, techId, nativeSelect)) {
                    player.m_5661_(Component.m_237113_("This move is not available right now!"), true);
                    return;
                }
            } finally {
                playerVars.PlayerCurseTechnique = savedCT;
                playerVars.PlayerSelectCurseTechnique = savedSelect;
                playerVars.noChangeTechnique = savedNoChange;
            }
            // The domain blacklist check is given whether the player's own authentic mutual love
            // domain is active.
            boolean domainExpanded = YutaDomainService.isOwnAuthenticMutualLoveActive(player);
            if (YutaDomainService.isDomainBlacklistEffectiveForCopy(domainExpanded, techId, nativeSelect)) {
                player.m_5661_(Component.m_237113_("This technique is sealed within the domain!"), true);
                return;
            }
            // That helper sends its own refusal message, so this branch returns without a message
            // of its own.
            if (!isCopyMoveAllowedForTechnique(player, techId, nativeSelect)) {
                return;
            }
            // Paying is the last check: every refusal above leaves the player's curse power
            // untouched, and once payment succeeds the move always proceeds.
            if (!CostEngine.deductAmount(player, playerVars, cost)) {
                player.m_5661_(Component.m_237113_("Not enough curse power!"), true);
                return;
            }
            // These keys are set before the native procedures run so that they read them. Copied
            // moves use a 0.80 damage multiplier, the copy's skill value and a pressed Z flag.
            player.getPersistentData().m_128347_("aurolith:player_damage_multiplier", 0.80D);
            player.getPersistentData().m_128347_("skill", skillValue);
            player.getPersistentData().m_128379_("PRESS_Z", true);
            // The copied technique is selected a second time, now for real, so the key-change
            // procedure and the tick procedure both see it. The key-change procedure runs with
            // cycler customization bypassed.
            playerVars.PlayerCurseTechnique = techId;
            playerVars.PlayerSelectCurseTechnique = nativeSelect;
            playerVars.noChangeTechnique = true;
            CyclerCustomizationService.runBypassingCustomization(() ->
                    KeyChangeTechniqueOnKeyPressedProcedure.execute(world, x, y, z, player));
            // Cost fields are written after the key-change procedure, so these are the values in
            // place when the tick procedure runs.
            playerVars.PlayerSelectCurseTechniqueCost = cost;
            playerVars.PlayerSelectCurseTechniqueCostOrgin = resolvedCost;
            playerVars.noChangeTechnique = true;
            ResetCounterProcedure.execute(player);
            ItemStack savedMain = ItemStack.f_41583_;
            // Technique 26 slot 5 is given a SWORD_OGI item in the main hand for the tick
            // procedure only. The previous main-hand stack is saved first and put back in the
            // finally block.
            if (techId == 26 && nativeSelect == 5) {
                savedMain = player.m_21205_();
                player.m_8061_(
                    EquipmentSlot.MAINHAND,
                    new ItemStack((ItemLike) JujutsucraftModItems.SWORD_OGI.get()));
            }
            try {
                // The finally block restores the hand item and the player's real technique
                // selection even if the procedure throws, so the borrowed technique lasts only for
                // this one call.
                CursedTechniqueOnPotionActiveTickProcedure.execute(world, x, y, z, player);
            } finally {
                if (techId == 26 && nativeSelect == 5) {
                    player.m_8061_(EquipmentSlot.MAINHAND, savedMain);
                }
                playerVars.PlayerCurseTechnique = savedCT;
                playerVars.PlayerSelectCurseTechnique = savedSelect;
                playerVars.noChangeTechnique = savedNoChange;
            }
            // CURSED_TECHNIQUE is added with effectively unlimited duration and is hidden (not
            // ambient, not visible). It is skipped if already present, so an existing instance
            // isn't replaced.
            if (!player.m_21023_(
                    JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
                player.m_7292_(new MobEffectInstance(
                    JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                    Integer.MAX_VALUE, 0, false, false));
            }
            // The base cooldown is half the unresolved base cost, rounded, with a floor of 20
            // ticks. A base cost of 100 gives 50 and a base cost of 30 gives 15, which is raised
            // to 20. The resolver may then override it for this skill id.
            int baseCooldown = Math.max((int) Math.round(baseCost / 2.0), 20);
            int resolvedCooldown = resolver.resolveCooldownTicks(skillId, baseCooldown);
            TechniqueCooldownService.recordCustomMoveStart(player, move.id(), resolvedCooldown);
            // aurolith_active_skill is written only when the balance config has an override entry
            // for this skill id.
            resolver.findBySkillId(skillId).ifPresent(override -> {
                CompoundTag tag = player.getPersistentData();
                tag.m_128347_("aurolith_active_skill", override.skillId());
            });
            // When the held item carries an aurolith:copy_tech tag, the skill value is also saved
            // as an int. For example, 2605.0 is stored as 2605.
            ItemStack held = player.m_21205_();
            if (held.m_41782_() && held.m_41783_().m_128441_("aurolith:copy_tech")) {
                player.getPersistentData().m_128405_(
                    "aurolith:katana_skill_value", (int) Math.round(skillValue));
            }
            if (isYutaCopy) {
                // Extraction uses no copy. On the first use it sets an expiry 600 game ticks from
                // now, and later uses leave it alone while the key is still non-zero. Without
                // extraction, one use of the copy is consumed.
                if (GetoExtractionService.hasExtraction(player, techId)) {
                    if (player.getPersistentData().m_128454_(
                            "aurolith:extraction_expires_at") == 0) {
                        player.getPersistentData()
                                .m_128356_("aurolith:extraction_expires_at",
                                player.m_9236_().m_46467_() + 600L);
                    }
                } else {
                    YutaCopyService.consumeCopyUse(player, techId);
                }
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Only server players can have a selected custom move; any other entity returns false.
     */
    public static boolean hasSelectedCustomMove(Entity entity) {
        return entity instanceof ServerPlayer player && resolveSelectedCustomMove(player) != null;
    }

    // Whether the armed custom move is physical.
    public static boolean hasSelectedPhysicalMove(Entity entity) {
        return entity instanceof ServerPlayer player
                && resolveSelectedCustomMove(player) != null
                && resolveSelectedCustomMove(player).physical();
    }

    /**
     * Pushes the armed move's name, cost and flags back into the cycler display. It does nothing
     * when no custom move is armed.
     */
    public static void restoreSelectedCustomMoveDisplay(ServerPlayer player) {
        CyclerMoveEntry selectedMove = resolveSelectedCustomMove(player);
        if (selectedMove != null) {
            CyclerCustomizationService.applyCustomMoveDisplayForRegistry(player, selectedMove);
        }
    }

    // Looks up a custom move entry in either the extension or borrowed lists
    // by id, returning the live entry or null when no longer available.
    private static CyclerMoveEntry findById(ServerPlayer player, int techniqueId, String moveId) {
        // Null or blank ids return null straight away. Extension ids are tried before borrowed
        // ids, and in both cases the move must be available for this technique.
        if (moveId == null || moveId.isBlank()) {
            return null;
        }
        TechniqueExtensionMove extensionMove = TechniqueExtensionMove.fromId(moveId);
        if (extensionMove != null && extensionMove.isAvailable(player, techniqueId)) {
            return extensionMove.buildEntry(player);
        }
        BorrowedTechniqueMove borrowedMove = BorrowedTechniqueMove.fromId(moveId);
        if (borrowedMove != null && borrowedMove.isAvailable(player, techniqueId)) {
            return CyclerCustomizationService.buildBorrowedTechniqueMoveEntry(borrowedMove);
        }
        return null;
    }

    /**
     * put replaces any entry already stored under the same id, so a later move with that id wins.
     */
    private static void addBorrowedMoveIfAvailable(LinkedHashMap<String, CyclerMoveEntry> moves, ServerPlayer player, int techniqueId, BorrowedTechniqueMove move) {
        if (move.isAvailable(player, techniqueId)) {
            moves.put(move.id(), CyclerCustomizationService.buildBorrowedTechniqueMoveEntry(move));
        }
    }

    /**
     * Editor visibility uses the editor predicate instead of isAvailable.
     */
    private static void addBorrowedMoveIfEditorVisible(LinkedHashMap<String, CyclerMoveEntry> moves, ServerPlayer player, int techniqueId, BorrowedTechniqueMove move) {
        if (move.isEditorVisible(player, techniqueId)) {
            moves.put(move.id(), CyclerCustomizationService.buildBorrowedTechniqueMoveEntry(move));
        }
    }

    /**
     * Builds a full replacement entry just to test for one, so it applies the same rules as
     * findReplacementMoveForNativeSelect.
     */
    private static boolean hasReplacementCustomMoveOnSelect(ServerPlayer player, int techniqueId, int selectNumber) {
        return findReplacementMoveForNativeSelect(player, techniqueId, selectNumber) != null;
    }

    // Hand-coded entrypoints for the curated extension moves. Each variant
    // implements its own cost, cooldown, and state preparation; most launch
    // the underlying skill via BifrostRouter.
    private static void startTechniqueExtensionMove(LevelAccessor world, double x, double y, double z, ServerPlayer player, TechniqueExtensionMove move) {
        // Extension moves without a case here fall to the empty default, so starting them does
        // nothing.
        switch (move) {
            case HAKARI_DOOR_COUNTER -> {
                // Hakari's door counter is refused while on cooldown, while CURSED_TECHNIQUE is
                // already active, or when the cost can't be paid. Only after payment does the
                // counter start, with a 360-tick base cooldown adjusted by skill tree passives.
                if (TechniqueCooldownService.shouldBlockCustomMoveStart(player, move.id(), false)) {
                    TechniqueCooldownService.sendDontUseMessage(player);
                    return;
                }
                if (player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
                    player.m_5661_(Component.m_237115_("jujutsu.message.dont_use"), true);
                    return;
                }
                JujutsucraftModVariables.PlayerVariables playerVars = CyclerCustomizationService.getPlayerVariables(player);
                if (!CostEngine.deductIfAffordable(player, playerVars, move.buildEntry(player))) {
                    player.m_5661_(Component.m_237115_("jujutsu.message.dont_use"), true);
                    return;
                }
                HakariDoorCounterService.startCounter(player);
                TechniqueCooldownService.recordCustomMoveStart(player, move.id(), SkillTreePassiveService.getEffectiveSpellCooldownTicks(player, 360));
                player.getPersistentData().m_128379_("PRESS_Z", true);
            }
            case MAKORA_TOGGLE_WHEEL -> {
                if (TechniqueCooldownService.shouldBlockCustomMoveStart(player, move.id(), false)) {
                    TechniqueCooldownService.sendDontUseMessage(player);
                    return;
                }
                // The wheel state is read before the skill toggles it. Turning off a wheel that
                // was enabled costs a 400-tick cooldown, while turning it on costs only 20.
                boolean wasEnabled = MahoragaReworkService.isWheelEnabled(player);
                TechniqueCooldownService.recordCustomMoveStart(player, move.id(), wasEnabled ? 400 : 20);
                BifrostRouter.startSkill(player, 1610.0D);
            }
            case MAKORA_TOGGLE_MODE -> {
                if (TechniqueCooldownService.shouldBlockCustomMoveStart(player, move.id(), false)) {
                    TechniqueCooldownService.sendDontUseMessage(player);
                    return;
                }
                TechniqueCooldownService.recordCustomMoveStart(player, move.id(), 20);
                BifrostRouter.startSkill(player, 1611.0D);
            }
            case MAHITO_CANCEL_IDLE_MUTATION -> {
                // No cooldown or cost check. The stored move id for the current technique is
                // cleared before the skill starts, so the cycler no longer has this move armed.
                CyclerCustomizationService.clearCurrentMoveIdForRegistry(player, CyclerCustomizationService.getCurrentTechniqueId(player));
                BifrostRouter.startSkill(player, 1511.0D);
            }
            case WING_KING_TOGGLE -> {
                if (TechniqueCooldownService.shouldBlockCustomMoveStart(player, move.id(), false)) {
                    TechniqueCooldownService.sendDontUseMessage(player);
                    return;
                }
                // Only turning the toggle on costs curse power.
                if (!player.m_21023_(AurolithMobEffects.WING_KING.get())) {
                    // If the player already has the WING_KING effect, this start is free and skips
                    // straight to the cooldown and skill.
                    JujutsucraftModVariables.PlayerVariables playerVars = CyclerCustomizationService.getPlayerVariables(player);
                    if (!CostEngine.deductIfAffordable(player, playerVars, move.buildEntry(player))) {
                        TechniqueCooldownService.sendDontUseMessage(player);
                        return;
                    }
                }
                TechniqueCooldownService.recordCustomMoveStart(player, move.id(), 20);
                BifrostRouter.startSkill(player, 1019.0D);
            }
            case KAORI_REVERSAL_SELF -> {
                if (TechniqueCooldownService.shouldBlockCustomMoveStart(player, move.id(), false)) {
                    TechniqueCooldownService.sendDontUseMessage(player);
                    return;
                }
                TechniqueCooldownService.recordCustomMoveStart(player, move.id(), 20);
                BifrostRouter.startSkill(player, 4111.0D);
            }
            case KAORI_SELF_ANTI_GRAVITY -> {
                if (TechniqueCooldownService.shouldBlockCustomMoveStart(player, move.id(), false)) {
                    TechniqueCooldownService.sendDontUseMessage(player);
                    return;
                }
                TechniqueCooldownService.recordCustomMoveStart(player, move.id(), 20);
                BifrostRouter.startSkill(player, 4108.0D);
            }
            case KAORI_ANTIGRAVITY_PUNCH -> {
                if (TechniqueCooldownService.shouldBlockCustomMoveStart(player, move.id(), move.physical())) {
                    TechniqueCooldownService.sendDontUseMessage(player);
                    return;
                }
                JujutsucraftModVariables.PlayerVariables playerVars = CyclerCustomizationService.getPlayerVariables(player);
                if (!CostEngine.deductIfAffordable(player, playerVars, move.buildEntry(player))) {
                    TechniqueCooldownService.sendDontUseMessage(player);
                    return;
                }
                // The cnt6 counter is reset, and the rock variant flag and the press tick (for the
                // rock's 5-tick minimum hold) are captured before skill 4112 starts. The combat
                // cooldown effect lasts 1 tick in creative.
                player.getPersistentData().m_128347_("cnt6", 0.0D);
                player.getPersistentData().m_128379_("PRESS_Z", true);
                player.getPersistentData().m_128379_("aurolith:agp_rock_variant", player.m_6144_());
                player.getPersistentData().m_128356_("aurolith:agp_press_tick", player.m_9236_().m_46467_());
                // The persistent physical cooldown and the combat cooldown effect both come from
                // the move's cooldownTicks, but the effect is cut to 1 tick in creative.
                TechniqueCooldownService.recordPhysicalMoveCooldown(player, move.cooldownTicks());
                player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), player.m_7500_() ? 1 : move.cooldownTicks(), 0, false, false));
                BifrostRouter.startSkill(player, 4112.0D);
            }
            case YUTA_FULL_MANIFESTATION -> {
                // Unlike the other cases, a blocked start returns here without sending the
                // don't-use message.
                if (TechniqueCooldownService.shouldBlockCustomMoveStart(player, move.id(), false)) {
                    return;
                }
                JujutsucraftModVariables.PlayerVariables playerVars = CyclerCustomizationService.getPlayerVariables(player);
                // Select 10 is set, locked and synced before the native key-start procedure runs
                // with customization bypassed. The skill value of 511 is written after that
                // procedure, so it replaces whatever the procedure left.
                playerVars.PlayerSelectCurseTechnique = 10.0D;
                playerVars.noChangeTechnique = true;
                playerVars.syncPlayerVariables(player);
                player.getPersistentData().m_128379_("PRESS_Z", true);
                CyclerCustomizationService.runBypassingCustomization(() ->
                        KeyStartTechniqueOnKeyPressedProcedure.execute(world, x, y, z, player));
                player.getPersistentData().m_128347_("skill", 511.0D);
                CyclerCustomizationService.applyCustomMoveDisplayForRegistry(player,
                        CyclerCustomizationService.buildTechniqueExtensionMoveEntry(move));
            }
            default -> {
            }
        }
    }

    // Launches a borrowed shared technique move: cancels an active physical
    // move when starting a technique, pre-sets display state and pays the cost
    // (rolling back on failure), then starts the runtime skill and applies the
    // per-move cooldown / tap release.
    private static void startBorrowedMove(LevelAccessor world, double x, double y, double z, ServerPlayer player, BorrowedTechniqueMove move, CyclerMoveEntry entry) {
        // Starting a technique move clears any lingering native physical and technique runtime
        // first. Physical borrowed moves skip this step.
        if (!move.physical()) {
            TechniqueCooldownService.clearActiveNativePhysicalRuntime(player);
            TechniqueCooldownService.clearLingeringNativeRuntimeForTechniqueStart(player);
        }
        // Starting a technique move cancels a borrowed physical move that is still running, so the
        // two don't overlap.
        if (!move.physical() && SharedTechniqueMoveHandler.hasActivePhysicalMove(player)) {
            SharedTechniqueMoveHandler.cancelActiveMove(player);
        }
        // Even when the start is blocked, the entry's display is applied, so the cycler still
        // shows the selected move.
        if (TechniqueCooldownService.shouldBlockCustomMoveStart(player, move.id(), move.physical())) {
            CyclerCustomizationService.applyCustomMoveDisplayForRegistry(player, entry);
            TechniqueCooldownService.sendDontUseMessage(player);
            return;
        }
        JujutsucraftModVariables.PlayerVariables playerVars = CyclerCustomizationService.getPlayerVariables(player);
        // The snapshot is taken before any display field is changed, so a failed payment can
        // restore exactly what the player had.
        SharedMoveDisplayState previousDisplayState = SharedMoveDisplayState.capture(playerVars);
        double cost = CostEngine.computeReducedCost(player, entry);
        // kusakabe: ids are cast to SharedTechniqueMove and get their pre-start preparation before
        // the display state and cost are touched.
        if (move.id().startsWith("kusakabe:")) {
            ((SharedTechniqueMove) move).prepareBeforeNativeStart(player);
        }
        try {
            // Display fields are set before the deduction, because the deduction and the skill
            // start read them. On a failed payment or any runtime exception they are rolled back;
            // the exception is then rethrown.
            CyclerDisplayStateUtil.prepareSharedDisplayState(playerVars, move, entry, cost);
            if (!CostEngine.deductAmount(player, playerVars, cost)) {
                previousDisplayState.restore(playerVars);
                CyclerCustomizationService.applyCustomMoveDisplayForRegistry(player, entry);
                SharedTechniqueMoveHandler.sendDontUseMessage(player);
                return;
            }
            // The technique lock is released and synced only after payment succeeds.
            playerVars.noChangeTechnique = false;
            playerVars.syncPlayerVariables(player);
        } catch (RuntimeException exception) {
            previousDisplayState.restore(playerVars);
            throw exception;
        }
        // Runtime skill data is set only after payment. kusakabe: moves then get their second
        // preparation step.
        applySharedMoveRuntimeStart(player, move);
        if (move.id().startsWith("kusakabe:")) {
            ((SharedTechniqueMove) move).prepareRuntimeStart(player);
        }
        SharedTechniqueMoveHandler.markMoveActive(player, move);
        // Physical moves notify the client and record a persistent physical cooldown. Technique
        // moves instead record a custom-move cooldown further down, so each move gets only one of
        // the two.
        if (move.physical()) {
            AurolithNetwork.syncSharedPhysicalMoveStart(player, move.id());
            TechniqueCooldownService.recordPhysicalMoveCooldown(
                    player, resolveSharedMovePersistentCooldownTicks(player, move));
        }
        // Only the shared:plus_ultra move also starts the flow state.
        if ("shared:plus_ultra".equals(move.id())) {
            FlowStateService.start(player);
        }
        if (!move.physical()) {
            TechniqueCooldownService.recordCustomMoveStart(player, move.id(), move.cooldownTicks());
        }
        // Display is re-applied last, after the tap release is scheduled, so it overwrites
        // anything the start steps changed.
        SharedTechniqueMoveHandler.scheduleTapRelease(player, move);
        CyclerCustomizationService.applyCustomMoveDisplayForRegistry(player, entry);
    }

    // Returns the duration of the initial COOLDOWN_TIME_COMBAT effect; players
    // in creative get the minimum.
    static int resolveSharedMoveInitialCooldownEffectTicks(Player player, BorrowedTechniqueMove move) {
        // A null move gives 0. A technique move gives 0 in creative and its cooldown otherwise. A
        // physical move gives 1 in creative and at least 1 otherwise, so a physical move with
        // cooldown 0 still gets 1 tick.
        if (move == null) {
            return 0;
        }
        if (!move.physical()) {
            return player != null && player.m_7500_() ? 0 : move.cooldownTicks();
        }
        if (player != null && player.m_7500_()) {
            return 1;
        }
        return Math.max(1, move.cooldownTicks());
    }

    /**
     * A null move, or a physical move in creative, falls back to 10 ticks. Otherwise the result is
     * the cooldown with a floor of 1. Technique moves keep their full cooldown even in creative.
     */
    static int resolveSharedMovePersistentCooldownTicks(Player player, BorrowedTechniqueMove move) {
        if (move == null) {
            return 10;
        }
        if (move.physical() && player != null && player.m_7500_()) {
            return 10;
        }
        return Math.max(1, move.cooldownTicks());
    }

    // Driven by startBorrowedMove once the cost has been paid. Seeds the
    // runtime `skill` value Jujutsucraft expects for this move, applies the
    // one-time TrueStrike charge counter, and adds an initial combat cooldown
    // effect for physical moves.
    public static void applySharedMoveRuntimeStart(Player player, BorrowedTechniqueMove move) {
        // The initial cooldown is computed before the skill value is written.
        if (player == null || move == null) {
            return;
        }
        int initialCooldownEffectTicks = resolveSharedMoveInitialCooldownEffectTicks(player, move);
        double runtimeSkill = SharedTechniqueMoveHandler.resolveRuntimeSkill(player, move);
        if (player instanceof ServerPlayer serverPlayer) {
            // skill is written both before and after the counter reset and the CURSED_TECHNIQUE
            // effect, so the final value is this move's runtime skill even if those steps changed
            // it. Non-server players get only the skill value.
            player.getPersistentData().m_128347_("skill", runtimeSkill);
            player.getPersistentData().m_128379_("PRESS_Z", true);
            ResetCounterProcedure.execute(serverPlayer);
            if (!serverPlayer.m_21023_(
                    JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
                serverPlayer.m_7292_(new MobEffectInstance(
                        JujutsucraftModMobEffects.CURSED_TECHNIQUE.get(),
                        Integer.MAX_VALUE, 0, false, false));
            }
            player.getPersistentData().m_128347_("skill", runtimeSkill);
        } else {
            player.getPersistentData().m_128347_("skill", runtimeSkill);
        }
        // TRUE_STRIKE's charge counter is set after the skill value, so it starts at the full
        // 10.0.
        if (move == SharedTechniqueMove.TRUE_STRIKE) {
            player.getPersistentData().m_128347_("cnt6", TRUE_STRIKE_FULL_CHARGE_COUNTER);
        }
        // Only physical moves get the initial combat cooldown effect, and only when the computed
        // length is above zero. Since a physical move's length is at least 1, in practice every
        // physical move gets it.
        if (move.physical() && initialCooldownEffectTicks > 0) {
            player.m_7292_(new MobEffectInstance(
                    JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(),
                    initialCooldownEffectTicks, 0, false, false));
        }
    }

    // Snapshot of the player display variables a borrowed move overwrote, so
    // we can roll them back when the cost check fails before the move
    // actually starts.
    private record SharedMoveDisplayState(
        double selectNumber,
        double cost,
        double costOrigin,
        boolean physical,
        boolean passive,
        boolean noChange,
        String name
    ) {
        /**
         * Captures the seven fields that prepareSharedDisplayState and the cost deduction may
         * change: select number, both costs, the physical and passive flags, the lock and the
         * name.
         */
        private static SharedMoveDisplayState capture(JujutsucraftModVariables.PlayerVariables playerVars) {
            return new SharedMoveDisplayState(
                playerVars.PlayerSelectCurseTechnique,
                playerVars.PlayerSelectCurseTechniqueCost,
                playerVars.PlayerSelectCurseTechniqueCostOrgin,
                playerVars.PhysicalAttack,
                playerVars.PassiveTechnique,
                playerVars.noChangeTechnique,
                playerVars.PlayerSelectCurseTechniqueName
            );
        }

        /**
         * Writes every captured field back. It does not sync to the client, so callers sync or
         * re-apply the display afterwards.
         */
        private void restore(JujutsucraftModVariables.PlayerVariables playerVars) {
            playerVars.PlayerSelectCurseTechnique = selectNumber;
            playerVars.PlayerSelectCurseTechniqueCost = cost;
            playerVars.PlayerSelectCurseTechniqueCostOrgin = costOrigin;
            playerVars.PhysicalAttack = physical;
            playerVars.PassiveTechnique = passive;
            playerVars.noChangeTechnique = noChange;
            playerVars.PlayerSelectCurseTechniqueName = name;
        }
    }

    private static boolean isCopyMoveAllowedForTechnique(ServerPlayer player, int techId, int nativeSelect) {
        // Select 20 is refused for every copied technique. Beyond that, only technique 10 has
        // extra rules; every other technique is allowed.
        if (nativeSelect == 20) {
            player.m_5661_(Component.m_237113_("Domain expansion is not available as a copy!"), true);
            return false;
        }
        return switch (techId) {
            case 10 -> isChosoCopyMoveAllowed(player, nativeSelect);
            default -> true;
        };
    }

    // Choso's slot 18 requires the Wing King chestplate in the chest armour
    // slot.
    private static boolean isChosoCopyMoveAllowed(ServerPlayer player, int nativeSelect) {
        if (nativeSelect == 18) {
            // Checks index 2 of the armour list, the chest slot, for the WING_KING_CHESTPLATE
            // item. Every slot other than 18 is allowed.
            return player.m_150109_().f_35975_.get(2).m_150930_(JujutsucraftModItems.WING_KING_CHESTPLATE.get());
        }
        return true;
    }
}
