/*
 * Stores each player's cycler settings in the player's persistent NBT. A root compound holds one
 * compound per technique, and each of those holds the move order, disabled ids, configured main
 * move, hotkeys and current move; the overlay flag sits on the root. Every reader and writer
 * except copyPersistentData goes through getRootData and getTechniqueData, which create missing
 * compounds, so even reads can add empty tags. Reads pass ids through canonicalMoveId so the
 * legacy door-counter id is remapped, while writes store ids as given.
 */
package com.talvotra.jujutsuaurolith.cycler.data;

import com.talvotra.jujutsuaurolith.cycler.CyclerMoveHotkeyPolicy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Per-player, per-technique NBT persistence for cycler state.
 * All data is stored under the "KronosCycler" compound tag in the player's
 * persistent NBT, keyed by technique number and move ID.
 */
public final class CyclerNbtData {

    private CyclerNbtData() {
    }

    /**
     * Returns the root "KronosCycler" CompoundTag, creating it if absent.
     */
    public static CompoundTag getRootData(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        // NBT type 10 is compound, so a root key holding any other type is overwritten with an
        // empty compound, discarding that value.
        if (!persistent.m_128425_(CyclerNbtKeys.ROOT_TAG, 10)) {
            persistent.m_128365_(CyclerNbtKeys.ROOT_TAG, new CompoundTag());
        }
        return persistent.m_128469_(CyclerNbtKeys.ROOT_TAG);
    }

    /**
     * Each technique gets its own compound under techniqueKey, so technique 3 uses "technique_3";
     * it is created on first access like the root.
     */
    public static CompoundTag getTechniqueData(ServerPlayer player, int techniqueId) {
        CompoundTag root = getRootData(player);
        String key = CyclerNbtKeys.techniqueKey(techniqueId);
        if (!root.m_128425_(key, 10)) {
            root.m_128365_(key, new CompoundTag());
        }
        return root.m_128469_(key);
    }

    public static List<String> readOrder(ServerPlayer player, int techniqueId) {
        CompoundTag tag = getTechniqueData(player, techniqueId);
        // NBT type 9 is list; when Order is absent the result is an immutable empty list, so
        // callers must not add to it.
        if (!tag.m_128425_(CyclerNbtKeys.ORDER_KEY, 9)) {
            return List.of();
        }
        // Only string elements (type 8) are requested, so a stored list of another element type
        // reads back empty.
        ListTag list = tag.m_128437_(CyclerNbtKeys.ORDER_KEY, 8);
        List<String> result = new ArrayList<>(list.size());
        for (Tag t : list) {
            // A saved "native:29:8" reads back as "extension:hakari_door_counter".
            result.add(CyclerNbtKeys.canonicalMoveId(t.m_7916_()));
        }
        return result;
    }

    public static void writeOrder(ServerPlayer player, int techniqueId, List<String> moveIds) {
        CompoundTag tag = getTechniqueData(player, techniqueId);
        ListTag list = new ListTag();
        for (String id : moveIds) {
            list.add(StringTag.m_129297_(id));
        }
        // The whole list is replaced, so writing an empty list leaves an empty Order tag rather
        // than removing it.
        tag.m_128365_(CyclerNbtKeys.ORDER_KEY, list);
    }

    public static Set<String> getDisabledIds(ServerPlayer player, int techniqueId) {
        CompoundTag tag = getTechniqueData(player, techniqueId);
        if (!tag.m_128425_(CyclerNbtKeys.DISABLED_KEY, 9)) {
            // Unlike readOrder, a missing list yields a fresh mutable HashSet.
            return new HashSet<>();
        }
        ListTag list = tag.m_128437_(CyclerNbtKeys.DISABLED_KEY, 8);
        // Duplicates collapse here, including a legacy id stored next to its canonical form.
        Set<String> result = new HashSet<>(list.size());
        for (Tag t : list) {
            result.add(CyclerNbtKeys.canonicalMoveId(t.m_7916_()));
        }
        return result;
    }

    public static void writeDisabledIds(ServerPlayer player, int techniqueId, Set<String> ids) {
        CompoundTag tag = getTechniqueData(player, techniqueId);
        ListTag list = new ListTag();
        for (String id : ids) {
            list.add(StringTag.m_129297_(id));
        }
        tag.m_128365_(CyclerNbtKeys.DISABLED_KEY, list);
    }

    public static String readConfiguredMainMoveId(ServerPlayer player, int techniqueId) {
        CompoundTag tag = getTechniqueData(player, techniqueId);
        // Never null: an unset or non-string MainEntry reads as an empty string.
        return CyclerNbtKeys.canonicalMoveId(tag.m_128461_(CyclerNbtKeys.MAIN_ENTRY_KEY));
    }

    public static void writeConfiguredMainMoveId(ServerPlayer player, int techniqueId, String moveId) {
        CompoundTag tag = getTechniqueData(player, techniqueId);
        tag.m_128359_(CyclerNbtKeys.MAIN_ENTRY_KEY, moveId);
    }

    public static void clearConfiguredMainMove(ServerPlayer player, int techniqueId) {
        CompoundTag tag = getTechniqueData(player, techniqueId);
        tag.m_128473_(CyclerNbtKeys.MAIN_ENTRY_KEY);
    }

    public static int readHotkeyCode(ServerPlayer player, int techniqueId, String moveId) {
        // Canonicalizing first means a lookup by the legacy id finds a binding saved under the
        // canonical key.
        moveId = CyclerNbtKeys.canonicalMoveId(moveId);
        if (moveId == null || moveId.isBlank()) {
            return -1;
        }
        CompoundTag tag = getTechniqueData(player, techniqueId);
        if (!tag.m_128425_(CyclerNbtKeys.HOTKEYS_KEY, 10)) {
            return -1;
        }
        CompoundTag hotkeys = tag.m_128469_(CyclerNbtKeys.HOTKEYS_KEY);
        // NBT type 3 is int, so an entry stored as another numeric type counts as unbound, like a
        // blank id or a missing Hotkeys compound.
        if (!hotkeys.m_128425_(moveId, 3)) {
            return -1;
        }
        int keyCode = hotkeys.m_128451_(moveId);
        // A stored code the policy rejects also reports -1 but stays in the tag until the next
        // writeHotkeys.
        return CyclerMoveHotkeyPolicy.shouldAllowBinding(keyCode) ? keyCode : -1;
    }

    public static void writeHotkeys(ServerPlayer player, int techniqueId, CompoundTag hotkeys) {
        CompoundTag tag = getTechniqueData(player, techniqueId);
        if (hotkeys != null) {
            // Iterating over a copy of the key set lets rejected entries be removed from the
            // caller's tag in place during the loop.
            for (String moveId : List.copyOf(hotkeys.m_128431_())) {
                if (!hotkeys.m_128425_(moveId, 3)
                        || !CyclerMoveHotkeyPolicy.shouldAllowBinding(hotkeys.m_128451_(moveId))) {
                    hotkeys.m_128473_(moveId);
                }
            }
        }
        // When null is passed or no valid binding remains, Hotkeys is removed rather than stored
        // empty.
        if (hotkeys == null || hotkeys.m_128431_().isEmpty()) {
            tag.m_128473_(CyclerNbtKeys.HOTKEYS_KEY);
        } else {
            tag.m_128365_(CyclerNbtKeys.HOTKEYS_KEY, hotkeys);
        }
    }

    public static String getCurrentMoveId(ServerPlayer player, int techniqueId) {
        CompoundTag tag = getTechniqueData(player, techniqueId);
        String current = tag.m_128461_(CyclerNbtKeys.CURRENT_MOVE_KEY);
        // A blank value, including an absent key, triggers migration: a non-blank legacy
        // SelectedMove is moved under CurrentMove and deleted.
        if (current.isBlank()) {
            // Migrate the legacy "SelectedMove" key.
            current = tag.m_128461_("SelectedMove");
            if (!current.isBlank()) {
                tag.m_128359_(CyclerNbtKeys.CURRENT_MOVE_KEY, current);
                tag.m_128473_("SelectedMove");
            }
        }
        String canonical = CyclerNbtKeys.canonicalMoveId(current);
        // Reading also rewrites a legacy id in place, so a stored "native:29:8" is saved as the
        // extension id on first read.
        if (!canonical.equals(current)) {
            tag.m_128359_(CyclerNbtKeys.CURRENT_MOVE_KEY, canonical);
        }
        // Reports no selection as null, not as an empty string.
        return canonical.isBlank() ? null : canonical;
    }

    public static void setCurrentMoveId(ServerPlayer player, int techniqueId, String moveId) {
        CompoundTag tag = getTechniqueData(player, techniqueId);
        // Null or blank ids remove the entry, so a later getCurrentMoveId returns null.
        if (moveId == null || moveId.isBlank()) {
            tag.m_128473_(CyclerNbtKeys.CURRENT_MOVE_KEY);
        } else {
            tag.m_128359_(CyclerNbtKeys.CURRENT_MOVE_KEY, moveId);
        }
    }

    public static void clearCurrentMoveId(ServerPlayer player, int techniqueId) {
        CompoundTag tag = getTechniqueData(player, techniqueId);
        tag.m_128473_(CyclerNbtKeys.CURRENT_MOVE_KEY);
    }

    public static boolean isOverlayVisible(ServerPlayer player) {
        CompoundTag root = getRootData(player);
        // NBT type 1 is byte, which holds booleans; a missing or non-byte value counts as visible,
        // so the overlay defaults to shown.
        return !root.m_128425_(CyclerNbtKeys.OVERLAY_VISIBLE_KEY, 1)
                || root.m_128471_(CyclerNbtKeys.OVERLAY_VISIBLE_KEY);
    }

    public static void toggleOverlayVisible(ServerPlayer player) {
        CompoundTag root = getRootData(player);
        // Always writes an explicit flag, so the first toggle on a fresh player stores false.
        root.m_128379_(CyclerNbtKeys.OVERLAY_VISIBLE_KEY, !isOverlayVisible(player));
    }

    /**
     * Copy the saved Kronos cycler data from one entity to another.
     * The data is preserved as a deep copy under the same "KronosCycler" root tag.
     */
    public static void copyPersistentData(Entity original, Entity replacement) {
        // Null entities, or a source without a root compound, leave the replacement's data
        // untouched.
        if (original == null || replacement == null) return;
        CompoundTag srcPersistent = original.getPersistentData();
        if (!srcPersistent.m_128425_(CyclerNbtKeys.ROOT_TAG, 10)) return;

        CompoundTag srcRoot = srcPersistent.m_128469_(CyclerNbtKeys.ROOT_TAG);
        CompoundTag dstPersistent = replacement.getPersistentData();
        // Any root the replacement already had is replaced whole, not merged.
        dstPersistent.m_128365_(CyclerNbtKeys.ROOT_TAG, srcRoot.m_6426_());
    }
}
