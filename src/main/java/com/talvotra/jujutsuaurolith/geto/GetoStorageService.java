/*
 * Keeps a player's stored cursed spirits in the player's persistent data under geto_storage, as
 * two NBT lists. The "named" list holds one compound per individual spirit, with a unique integer
 * slot, grade ordinal, technique id, hp, maxHp and optional entity NBT. The "grouped" list holds
 * one compound per grade, with a count and a label. Every read fetches the tag fresh, and every
 * write edits the list, puts it back, and saves the storage tag. Adds and removals then call
 * GetoNetwork.syncToPlayer, while hp and NBT updates do not.
 */
package com.talvotra.jujutsuaurolith.geto;

import com.talvotra.jujutsuaurolith.network.GetoNetwork;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class GetoStorageService {

    private static final String STORAGE_KEY = "geto_storage";
    private static final String TAG_SLOT = "slot";
    private static final String TAG_NAME = "name";
    private static final String TAG_ENTITY_ID = "entityId";
    private static final String TAG_GRADE = "grade";
    private static final String TAG_TECHNIQUE_ID = "techniqueId";
    private static final String TAG_HP = "hp";
    private static final String TAG_MAX_HP = "maxHp";
    private static final String TAG_GROUP = "group";
    private static final String TAG_COUNT = "count";
    private static final String TAG_ENTITY_NBT = "entityNbt";
    /**
     * Slots 0 to 99 are usable; addNamedSpirit refuses once the lowest free slot reaches 100.
     */
    private static final int MAX_NAMED_SLOTS = 100;

    public record StoredSpirit(int slot, String name, String entityId,
                               int gradeOrdinal, int techniqueId, double hp, double maxHp,
                               CompoundTag entityNbt) {
        /**
         * Indexes straight into the enum values. getNamedSpirits skips out-of-range ordinals, so
         * records it builds never make this throw.
         */
        public GetoSpiritRegistry.Grade grade() {
            return GetoSpiritRegistry.Grade.values()[gradeOrdinal];
        }
    }

    public record GroupedSpirit(GetoSpiritRegistry.Grade grade, int count, String label) {}

    private GetoStorageService() {}

    /**
     * Callers that change this tag pass it to saveStorageData afterwards, and every mutator here
     * ends that way.
     */
    public static CompoundTag getStorageData(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        return persistent.m_128469_(STORAGE_KEY);
    }

    private static void saveStorageData(ServerPlayer player, CompoundTag data) {
        player.getPersistentData().m_128365_(STORAGE_KEY, data);
    }

    public static List<StoredSpirit> getNamedSpirits(ServerPlayer player) {
        CompoundTag data = getStorageData(player);
        // 10 is the NBT compound tag id, so the list is read as compound entries.
        ListTag list = data.m_128437_("named", 10);
        List<StoredSpirit> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int gradeOrdinal = entry.m_128451_(TAG_GRADE);
            // An entry with an out-of-range grade ordinal is skipped, so it is also missing from
            // getNamedCount and hasNamedSpirit. hasSlot scans the raw list and still treats its
            // slot as taken.
            if (gradeOrdinal < 0 || gradeOrdinal >= GetoSpiritRegistry.Grade.values().length) continue;
            // Entity NBT is null when the entry has no entityNbt key. Results follow list order,
            // not slot order.
            result.add(new StoredSpirit(
                    entry.m_128451_(TAG_SLOT),
                    entry.m_128461_(TAG_NAME),
                    entry.m_128461_(TAG_ENTITY_ID),
                    gradeOrdinal,
                    entry.m_128451_(TAG_TECHNIQUE_ID),
                    entry.m_128459_(TAG_HP),
                    entry.m_128459_(TAG_MAX_HP),
                    entry.m_128441_(TAG_ENTITY_NBT) ? entry.m_128469_(TAG_ENTITY_NBT) : null
            ));
        }
        return result;
    }

    public static List<GroupedSpirit> getGroupedSpirits(ServerPlayer player) {
        CompoundTag data = getStorageData(player);
        ListTag list = data.m_128437_("grouped", 10);
        List<GroupedSpirit> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int gradeOrdinal = entry.m_128451_(TAG_GRADE);
            if (gradeOrdinal < 0 || gradeOrdinal >= GetoSpiritRegistry.Grade.values().length) continue;
            result.add(new GroupedSpirit(
                    GetoSpiritRegistry.Grade.values()[gradeOrdinal],
                    entry.m_128451_(TAG_COUNT),
                    entry.m_128461_(TAG_NAME)
            ));
        }
        return result;
    }

    /**
     * Returns the count of the first entry with this grade ordinal, or 0 if there is none. It
     * reads raw entries without the ordinal range check.
     */
    public static int getGroupedCount(ServerPlayer player, GetoSpiritRegistry.Grade grade) {
        int idx = grade.ordinal();
        CompoundTag data = getStorageData(player);
        ListTag list = data.m_128437_("grouped", 10);
        for (int i = 0; i < list.size(); i++) {
            if (list.m_128728_(i).m_128451_(TAG_GRADE) == idx) {
                return list.m_128728_(i).m_128451_(TAG_COUNT);
            }
        }
        return 0;
    }

    /**
     * Both sides are normalized, so "Akuro'o Otake" and "akuroo otake" count as the same stored
     * spirit.
     */
    public static boolean hasNamedSpirit(ServerPlayer player, String name) {
        List<StoredSpirit> spirits = getNamedSpirits(player);
        String normalizedTarget = GetoSpiritRegistry.normalize(name);
        for (StoredSpirit s : spirits) {
            if (GetoSpiritRegistry.normalize(s.name()).equals(normalizedTarget)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasNamedSpiritByTechnique(ServerPlayer player, int techniqueId) {
        List<StoredSpirit> spirits = getNamedSpirits(player);
        for (StoredSpirit s : spirits) {
            if (s.techniqueId() == techniqueId) return true;
        }
        return false;
    }

    public static boolean addNamedSpirit(ServerPlayer player, String name, String entityId,
                                          GetoSpiritRegistry.Grade grade, int techniqueId,
                                          double hp, double maxHp) {
        return addNamedSpirit(player, name, entityId, grade, techniqueId, hp, maxHp, null);
    }

    public static boolean addNamedSpirit(ServerPlayer player, String name, String entityId,
                                          GetoSpiritRegistry.Grade grade, int techniqueId,
                                          double hp, double maxHp, CompoundTag entityNbt) {
        // The name check applies only to registry spirits flagged singleCap. The technique check
        // applies to any positive id, so a second spirit with technique 4 is refused even under a
        // different name. Both refusals message the player, while the slot-cap refusal below
        // returns false silently.
        if (GetoSpiritRegistry.isSingleCap(name) && hasNamedSpirit(player, name)) {
            player.m_5661_(Component.m_237113_("§cYou already have " + name + " stored!"), true);
            return false;
        }
        if (techniqueId > 0 && hasNamedSpiritByTechnique(player, techniqueId)) {
            player.m_5661_(Component.m_237113_("§cYou already have a spirit with technique " + techniqueId + " stored!"), true);
            return false;
        }
        CompoundTag data = getStorageData(player);
        ListTag list = data.m_128437_("named", 10);
        int nextSlot = 0;
        // Finds the lowest unused slot: with slots 0, 1 and 3 stored, nextSlot ends at 2, so freed
        // slots are reused before numbering grows.
        while (hasSlot(list, nextSlot)) {
            nextSlot++;
        }
        if (nextSlot >= MAX_NAMED_SLOTS) return false;

        CompoundTag entry = new CompoundTag();
        entry.m_128405_(TAG_SLOT, nextSlot);
        entry.m_128359_(TAG_NAME, name);
        entry.m_128359_(TAG_ENTITY_ID, entityId);
        entry.m_128405_(TAG_GRADE, grade.ordinal());
        entry.m_128405_(TAG_TECHNIQUE_ID, techniqueId);
        // Stored hp is clamped to maxHp: hp 45 with maxHp 40 stores 40. updateNamedSpiritHp
        // applies the same clamp.
        entry.m_128347_(TAG_HP, Math.min(hp, maxHp));
        entry.m_128347_(TAG_MAX_HP, maxHp);
        if (entityNbt != null) entry.m_128365_(TAG_ENTITY_NBT, entityNbt);
        list.add(entry);
        data.m_128365_("named", list);
        saveStorageData(player, data);
        GetoNetwork.syncToPlayer(player);
        return true;
    }

    /**
     * A linear scan over raw entries, so addNamedSpirit does one full scan per candidate slot it
     * tries.
     */
    private static boolean hasSlot(ListTag list, int slot) {
        for (int i = 0; i < list.size(); i++) {
            if (list.m_128728_(i).m_128451_(TAG_SLOT) == slot) return true;
        }
        return false;
    }

    public static boolean addGroupedSpirit(ServerPlayer player, GetoSpiritRegistry.Grade grade,
                                            String entityId) {
        // Only grades for which isGroupedGrade is true are counted; SPECIAL_GRADE and GRADE_1
        // return false here.
        if (!GetoSpiritRegistry.isGroupedGrade(grade)) return false;
        CompoundTag data = getStorageData(player);
        ListTag list = data.m_128437_("grouped", 10);
        int idx = grade.ordinal();
        // At most one entry per grade is kept. A matching entry has its count raised by one;
        // otherwise a new entry starts at 1, named with the gradeLabel text.
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            if (entry.m_128451_(TAG_GRADE) == idx) {
                entry.m_128405_(TAG_COUNT, entry.m_128451_(TAG_COUNT) + 1);
                data.m_128365_("grouped", list);
                saveStorageData(player, data);
                GetoNetwork.syncToPlayer(player);
                return true;
            }
        }
        CompoundTag entry = new CompoundTag();
        entry.m_128405_(TAG_GRADE, idx);
        entry.m_128405_(TAG_COUNT, 1);
        entry.m_128359_(TAG_NAME, gradeLabel(grade));
        list.add(entry);
        data.m_128365_("grouped", list);
        saveStorageData(player, data);
        GetoNetwork.syncToPlayer(player);
        return true;
    }

    /**
     * The default branch covers UNGRADED. SPECIAL_GRADE and GRADE_1 would also fall there, but
     * addGroupedSpirit never passes them.
     */
    private static String gradeLabel(GetoSpiritRegistry.Grade grade) {
        return switch (grade) {
            case SEMI_1 -> "Semi-Grade 1";
            case GRADE_2 -> "Grade 2";
            case SEMI_2 -> "Semi-Grade 2";
            case GRADE_3 -> "Grade 3";
            default -> "Ungraded";
        };
    }

    /**
     * Removes only the first entry with this slot, and the cast relies on the list having been
     * read as compounds. A slot that is not found returns false without saving or syncing.
     */
    public static boolean removeNamedSpirit(ServerPlayer player, int slot) {
        CompoundTag data = getStorageData(player);
        ListTag list = data.m_128437_("named", 10);
        Iterator<Tag> it = list.iterator();
        while (it.hasNext()) {
            CompoundTag entry = (CompoundTag) it.next();
            if (entry.m_128451_(TAG_SLOT) == slot) {
                it.remove();
                data.m_128365_("named", list);
                saveStorageData(player, data);
                GetoNetwork.syncToPlayer(player);
                return true;
            }
        }
        return false;
    }

    public static boolean consumeGroupedSpirits(ServerPlayer player, GetoSpiritRegistry.Grade grade, int count) {
        CompoundTag data = getStorageData(player);
        ListTag list = data.m_128437_("grouped", 10);
        int idx = grade.ordinal();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            if (entry.m_128451_(TAG_GRADE) == idx) {
                int current = entry.m_128451_(TAG_COUNT);
                // When remaining is zero or negative, the whole entry is dropped: count 3 minus 5
                // removes that grade. The result is true whenever the grade had an entry, even if
                // fewer spirits were stored than asked for.
                int remaining = current - count;
                if (remaining <= 0) {
                    list.remove(i);
                } else {
                    entry.m_128405_(TAG_COUNT, remaining);
                }
                data.m_128365_("grouped", list);
                saveStorageData(player, data);
                GetoNetwork.syncToPlayer(player);
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when no entry has this slot. Unlike add and remove, it saves without calling
     * GetoNetwork.syncToPlayer.
     */
    public static void updateNamedSpiritHp(ServerPlayer player, int slot, double hp, double maxHp) {
        CompoundTag data = getStorageData(player);
        ListTag list = data.m_128437_("named", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            if (entry.m_128451_(TAG_SLOT) == slot) {
                entry.m_128347_(TAG_HP, Math.min(hp, maxHp));
                entry.m_128347_(TAG_MAX_HP, maxHp);
                data.m_128365_("named", list);
                saveStorageData(player, data);
                return;
            }
        }
    }

    /**
     * Replaces the whole stored entityNbt for the slot, with the same missing-slot and no-sync
     * behavior as updateNamedSpiritHp.
     */
    public static void updateNamedSpiritNbt(ServerPlayer player, int slot, CompoundTag entityNbt) {
        CompoundTag data = getStorageData(player);
        ListTag list = data.m_128437_("named", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            if (entry.m_128451_(TAG_SLOT) == slot) {
                entry.m_128365_(TAG_ENTITY_NBT, entityNbt);
                data.m_128365_("named", list);
                saveStorageData(player, data);
                return;
            }
        }
    }

    public static int getNamedCount(ServerPlayer player) {
        return getNamedSpirits(player).size();
    }

    /**
     * Each named entry counts as one, and each grouped entry adds its count: 2 named plus grouped
     * counts 3 and 4 gives 9.
     */
    public static int getTotalStoredCount(ServerPlayer player) {
        int named = getNamedCount(player);
        int grouped = 0;
        for (GroupedSpirit g : getGroupedSpirits(player)) {
            grouped += g.count();
        }
        return named + grouped;
    }
}
