/*
 * Caches on the client the latest spirit-storage snapshot and the per-slot summoned HP that arrive
 * in GetoNetwork packets, and serves them to the HUD and the storage screen. handleSnapshot
 * replaces the snapshot, empties the HP maps and the target set, and rebuilds one preview entity
 * per slot. handleHpSync then fills in HP slot by slot. getNamedSpirits rebuilds its records from
 * the snapshot's parallel arrays on every call and drops entries that fail the current search and
 * grade filters, so callers set the filters first. All state is static and shared by every caller,
 * and clear() resets it.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.geto.GetoSpiritRegistry;
import com.talvotra.jujutsuaurolith.network.GetoNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Client-side state cache for the Geto UI.
 * Populated by {@link GetoNetwork.GetoStorageSnapshotPacket} and {@link GetoNetwork.GetoSummonedHpPacket}.
 * Provides data + dummy entity management for 3D rendering.
 */
public final class GetoClientState {
    private GetoClientState() {
    }

    /** Raw snapshot from the last packet. */
    private static GetoNetwork.GetoStorageSnapshotPacket lastSnapshot;

    /** HP per slot for summoned spirits: slot → current HP. */
    private static final Map<Integer, Double> summonedHp = new HashMap<>();
    /** Max HP per slot for summoned spirits: slot → max HP. */
    private static final Map<Integer, Double> summonedMaxHp = new HashMap<>();

    /** Cached client-side dummy entities per slot (for 3D GUI rendering). */
    private static final Map<Integer, Entity> dummyEntities = new HashMap<>();

    /** Filter state for the storage tab. */
    private static String searchFilter = "";
    private static String gradeFilter = "ALL";

    /** Current selection for batch uzumaki targets. */
    private static final Set<Integer> uzumakiTargets = new HashSet<>();

    // ── Packet handlers ─────────────────────────────────────────────────

    public static void handleSnapshot(GetoNetwork.GetoStorageSnapshotPacket packet) {
        // The snapshot's arrays (slots, names, entityIds, grades, techIds, hps, maxHps,
        // summonedFlags) are read index by index elsewhere, so they must all have the same length.
        lastSnapshot = packet;
        // Clear summoned HP caches on fresh snapshot
        summonedHp.clear();
        // HP read through getSummonedHp drops to 0.0 for every slot until the next handleHpSync
        // arrives.
        summonedMaxHp.clear();
        uzumakiTargets.clear();
        // Rebuild client-side dummy entities
        rebuildDummyEntities();
    }

    public static void clear() {
        lastSnapshot = null;
        summonedHp.clear();
        summonedMaxHp.clear();
        uzumakiTargets.clear();
        // Each cached dummy has m_146870_ called before the map is emptied, so no entity is left
        // referenced only by the level.
        dummyEntities.values().forEach(Entity::m_146870_);
        dummyEntities.clear();
    }

    public static void openStorageScreen() {
        Minecraft mc = Minecraft.m_91087_();
        // Returns without opening anything when there is no player or when another screen is
        // already showing.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        mc.m_91152_(new GetoStorageScreen());
    }

    public static void handleHpSync(GetoNetwork.GetoSummonedHpPacket packet) {
        // Entries are merged with put rather than replacing the maps, so slots missing from this
        // packet keep their last values. slots, hps and maxHps are indexed together and must be
        // the same length.
        for (int i = 0; i < packet.slots().length; i++) {
            summonedHp.put(packet.slots()[i], packet.hps()[i]);
            summonedMaxHp.put(packet.slots()[i], packet.maxHps()[i]);
        }
    }

    // ── Cache access ─────────────────────────────────────────────────────

    public static GetoNetwork.GetoStorageSnapshotPacket getSnapshot() {
        return lastSnapshot;
    }

    public static List<NamedSpiritEntry> getNamedSpirits() {
        if (lastSnapshot == null) return List.of();
        List<NamedSpiritEntry> result = new ArrayList<>();
        for (int i = 0; i < lastSnapshot.slots().length; i++) {
            // The stored grade is an ordinal into Grade.values(): a value of 0 maps to the first
            // constant, and a value outside the enum's range throws.
            NamedSpiritEntry entry = new NamedSpiritEntry(
                    lastSnapshot.slots()[i],
                    lastSnapshot.names()[i],
                    lastSnapshot.entityIds()[i],
                    GetoSpiritRegistry.Grade.values()[lastSnapshot.grades()[i]],
                    lastSnapshot.techIds()[i],
                    lastSnapshot.hps()[i],
                    lastSnapshot.maxHps()[i],
                    lastSnapshot.summonedFlags()[i]);
            // Filtering uses whatever searchFilter and gradeFilter hold at call time, so the same
            // snapshot can give different lists from one call to the next.
            if (matchesFilter(entry)) {
                result.add(entry);
            }
        }
        return result;
    }

    public static List<GroupedSpiritEntry> getGroupedSpirits() {
        if (lastSnapshot == null) return List.of();
        List<GroupedSpiritEntry> result = new ArrayList<>();
        // Grouped entries are built from groupedGrades and groupedCounts and are not filtered.
        for (int i = 0; i < lastSnapshot.groupedGrades().length; i++) {
            result.add(new GroupedSpiritEntry(
                    GetoSpiritRegistry.Grade.values()[lastSnapshot.groupedGrades()[i]],
                    lastSnapshot.groupedCounts()[i]));
        }
        return result;
    }

    public static boolean isSummoned(int slot) {
        if (lastSnapshot == null) return false;
        for (int i = 0; i < lastSnapshot.slots().length; i++) {
            // Linear scan that returns the flag of the first matching slot. A slot absent from the
            // snapshot counts as not summoned.
            if (lastSnapshot.slots()[i] == slot) return lastSnapshot.summonedFlags()[i];
        }
        return false;
    }

    public static double getSummonedHp(int slot) {
        // Returns 0.0 for a slot with no HP sync yet, the same value as a spirit at zero HP.
        return summonedHp.getOrDefault(slot, 0.0);
    }

    public static double getSummonedMaxHp(int slot) {
        return summonedMaxHp.getOrDefault(slot, 0.0);
    }

    // ── Uzumaki targeting ────────────────────────────────────────────────

    public static boolean isUzumakiTarget(int slot) {
        return uzumakiTargets.contains(slot);
    }

    public static void toggleUzumakiTarget(int slot) {
        // remove returns false when the slot was absent, so one call either drops the slot or adds
        // it.
        if (!uzumakiTargets.remove(slot)) {
            uzumakiTargets.add(slot);
        }
    }

    public static Set<Integer> getUzumakiTargets() {
        // Returns the live set, not a copy, so the caller's changes alter this state directly.
        return uzumakiTargets;
    }

    public static void clearUzumakiTargets() {
        uzumakiTargets.clear();
    }

    // ── 3D rendering ─────────────────────────────────────────────────────

    /**
     * Returns (or lazily creates) a client-side dummy entity for 3D rendering in the UI.
     */
    public static Entity getDummyEntity(int slot, String entityId) {
        // If createDummy returns null, computeIfAbsent stores nothing, so creation is tried again
        // on the next call. Once a slot is cached, entityId is ignored until rebuildDummyEntities
        // replaces the entry.
        return dummyEntities.computeIfAbsent(slot, k -> createDummy(entityId));
    }

    // ── Filter state ───────────────────────────────────────────────────────

    public static void setSearchFilter(String filter) {
        searchFilter = filter;
    }

    public static String getSearchFilter() {
        return searchFilter;
    }

    public static void setGradeFilter(String filter) {
        gradeFilter = filter;
    }

    public static String getGradeFilter() {
        return gradeFilter;
    }

    private static boolean matchesFilter(NamedSpiritEntry entry) {
        // Case-insensitive substring match on the name: a search of "ura" matches "Kurai". An
        // empty search matches every entry.
        if (!searchFilter.isEmpty() && !entry.name().toLowerCase().contains(searchFilter.toLowerCase())) {
            return false;
        }
        if (!"ALL".equals(gradeFilter)) {
            boolean match = switch (gradeFilter) {
                case "GROUPED" -> GetoSpiritRegistry.isGroupedGrade(entry.grade());
                case "SPECIAL" -> entry.grade() == GetoSpiritRegistry.Grade.SPECIAL_GRADE;
                case "GRADE1" -> entry.grade() == GetoSpiritRegistry.Grade.GRADE_1;
                // Any filter string other than the three listed lets every grade through.
                default -> true;
            };
            if (!match) return false;
        }
        return true;
    }

    // ── Internal ─────────────────────────────────────────────────────────

    private static void rebuildDummyEntities() {
        if (lastSnapshot == null) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // With no loaded level this returns before the old dummies are cleared, so the previous
        // map stays in place.
        if (level == null) return;
        // Clean old entities
        dummyEntities.values().forEach(Entity::m_146870_);
        dummyEntities.clear();
        // Build new ones
        for (int i = 0; i < lastSnapshot.slots().length; i++) {
            String entityIdStr = lastSnapshot.entityIds()[i];
            ResourceLocation key = ResourceLocation.m_135820_(entityIdStr);
            // Entries whose id does not parse, is not registered, or yields no entity are skipped,
            // and getDummyEntity later retries those slots lazily.
            if (key == null) continue;
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(key);
            if (type == null) continue;
            Entity dummy = type.m_20615_(level);
            if (dummy == null) continue;
            // Places the preview entity at y = -1000, away from the playable area.
            dummy.m_6034_(0, -1000, 0);
            dummyEntities.put(lastSnapshot.slots()[i], dummy);
        }
    }

    /**
     * Repeats the per-entry steps of rebuildDummyEntities for a single id. It returns null at the
     * first step that fails.
     */
    private static Entity createDummy(String entityId) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return null;
        ResourceLocation key = ResourceLocation.m_135820_(entityId);
        if (key == null) return null;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(key);
        if (type == null) return null;
        Entity dummy = type.m_20615_(level);
        if (dummy != null) {
            dummy.m_6034_(0, -1000, 0);
        }
        return dummy;
    }

    // ── Data records ─────────────────────────────────────────────────────

    public record NamedSpiritEntry(
            int slot,
            String name,
            String entityId,
            GetoSpiritRegistry.Grade grade,
            int techniqueId,
            double hp,
            double maxHp,
            boolean summoned) {
    }

    /**
     * One cluster of grouped spirits: a grade and how many spirits of it are stored.
     */
    public record GroupedSpiritEntry(
            GetoSpiritRegistry.Grade grade,
            int count) {
    }
}
