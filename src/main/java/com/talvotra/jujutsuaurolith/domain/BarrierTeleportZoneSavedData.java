/*
 * Stores named block boxes, each tied to a dimension, in the data storage of the server level
 * returned by m_129783_(). It also answers whether an ellipsoid around a point touches any box.
 * get loads or creates the data and, once per instance whose list is empty, merges zones saved
 * under the old data name. Zones stay sorted by lower-cased name, and addZone refuses a name that
 * matches an existing one regardless of case. Every change calls m_77762_() so the storage writes
 * the list through m_7176_, whose keys load reads back.
 */
package com.talvotra.jujutsuaurolith.domain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;

public final class BarrierTeleportZoneSavedData extends SavedData {
    private static final String DATA_NAME = "jujutsucraft_aurelionite_barrier_teleport_zones";
    private static final String OLD_DATA_NAME = "jujutsucraft_kronos_pack_barrier_teleport_zones";
    private static final String ZONES_KEY = "Zones";

    /**
     * Kept sorted by lower-cased name after load, add and migration; removal preserves that order.
     */
    private final List<Zone> zones = new ArrayList<>();

    /**
     * Set when this world's data was read from its own file or its old data was checked, so the
     * copy is tried at most once and never over a list that was saved. It is tried only when the
     * current data is empty.
     */
    private boolean migrationAttempted;

    /**
     * With no server, or no level from m_129783_(), a fresh detached instance is returned, and
     * changes to it are never stored.
     */
    public static BarrierTeleportZoneSavedData get(MinecraftServer server) {
        if (server == null || server.m_129783_() == null) {
            return new BarrierTeleportZoneSavedData();
        }
        DimensionDataStorage storage = server.m_129783_().m_8895_();
        BarrierTeleportZoneSavedData data = storage.m_164861_(
                BarrierTeleportZoneSavedData::load,
                BarrierTeleportZoneSavedData::new,
                DATA_NAME);

        if (!data.migrationAttempted && data.zones.isEmpty()) {
            data.migrationAttempted = true;
            BarrierTeleportZoneSavedData oldData = storage.m_164861_(
                    BarrierTeleportZoneSavedData::load,
                    BarrierTeleportZoneSavedData::new,
                    OLD_DATA_NAME);
            // The old entry is only read here; its zones are copied, not removed from storage.
            if (!oldData.zones.isEmpty()) {
                data.zones.addAll(oldData.zones);
                // The merge is re-sorted so that lookups keep their name order.
                data.zones.sort(Comparator.comparing(zone -> zone.name().toLowerCase(Locale.ROOT)));
                data.m_77762_();
            }
        }

        return data;
    }

    public static BarrierTeleportZoneSavedData load(CompoundTag tag) {
        BarrierTeleportZoneSavedData data = new BarrierTeleportZoneSavedData();
        data.migrationAttempted = true;
        // 10 = compound tag type
        ListTag zonesTag = tag.m_128437_(ZONES_KEY, 10);
        for (int i = 0; i < zonesTag.size(); i++) {
            CompoundTag zoneTag = zonesTag.m_128728_(i);
            String name = zoneTag.m_128461_("Name");
            String dimensionId = zoneTag.m_128461_("Dimension");
            // Entries with a blank name or dimension are dropped, not repaired.
            if (name.isBlank() || dimensionId.isBlank()) {
                continue;
            }
            // An entry whose dimension parses to null is skipped.
            ResourceLocation dimension = ResourceLocation.m_135820_(dimensionId);
            if (dimension == null) {
                continue;
            }
            // Corners are normalized on read, so stored MinX 10 and MaxX 2 become the range 2 to
            // 10.
            int minX = Math.min(zoneTag.m_128451_("MinX"), zoneTag.m_128451_("MaxX"));
            int minY = Math.min(zoneTag.m_128451_("MinY"), zoneTag.m_128451_("MaxY"));
            int minZ = Math.min(zoneTag.m_128451_("MinZ"), zoneTag.m_128451_("MaxZ"));
            int maxX = Math.max(zoneTag.m_128451_("MinX"), zoneTag.m_128451_("MaxX"));
            int maxY = Math.max(zoneTag.m_128451_("MinY"), zoneTag.m_128451_("MaxY"));
            int maxZ = Math.max(zoneTag.m_128451_("MinZ"), zoneTag.m_128451_("MaxZ"));
            data.zones.add(new Zone(name, dimension, minX, minY, minZ, maxX, maxY, maxZ));
        }
        data.zones.sort(Comparator.comparing(zone -> zone.name().toLowerCase(Locale.ROOT)));
        return data;
    }

    /**
     * Looks up the data through the level's server and matches zones against the level's dimension
     * id.
     */
    public static Zone getBlockingZone(ServerLevel level, Vec3 center, double radius, double heightRadius) {
        if (level == null || center == null) {
            return null;
        }
        return get(level.m_7654_()).findBlockingZone(level.m_46472_().m_135782_(), center, radius, heightRadius);
    }

    public List<Zone> getZones() {
        // Returns an unmodifiable copy, so callers cannot change the stored list.
        return List.copyOf(zones);
    }

    /**
     * Corners are normalized per axis: (5,70,-3) and (1,64,2) give min (1,64,-3) and max (5,70,2).
     */
    public boolean addZone(String name, ResourceLocation dimension, BlockPos first, BlockPos second) {
        if (name == null || name.isBlank() || dimension == null || first == null || second == null || findZoneByName(name) != null) {
            return false;
        }
        zones.add(new Zone(
                name,
                dimension,
                Math.min(first.m_123341_(), second.m_123341_()),
                Math.min(first.m_123342_(), second.m_123342_()),
                Math.min(first.m_123343_(), second.m_123343_()),
                Math.max(first.m_123341_(), second.m_123341_()),
                Math.max(first.m_123342_(), second.m_123342_()),
                Math.max(first.m_123343_(), second.m_123343_())));
        zones.sort(Comparator.comparing(zone -> zone.name().toLowerCase(Locale.ROOT)));
        m_77762_();
        return true;
    }

    /**
     * Matching ignores case, like the duplicate check in addZone.
     */
    public boolean removeZone(String name) {
        Zone zone = findZoneByName(name);
        if (zone == null) {
            return false;
        }
        zones.remove(zone);
        m_77762_();
        return true;
    }

    /**
     * Returns the first case-insensitive match in sorted order, or null for a null or blank name.
     */
    public Zone findZoneByName(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        for (Zone zone : zones) {
            if (zone.name().equalsIgnoreCase(name)) {
                return zone;
            }
        }
        return null;
    }

    /**
     * Returns the first intersecting zone in name order, not the nearest one. Negative radii are
     * clamped to zero first.
     */
    public Zone findBlockingZone(ResourceLocation dimension, Vec3 center, double radius, double heightRadius) {
        if (dimension == null || center == null) {
            return null;
        }
        double safeRadius = Math.max(radius, 0.0D);
        double safeHeightRadius = Math.max(heightRadius, 0.0D);
        for (Zone zone : zones) {
            if (!zone.dimension().equals(dimension)) {
                continue;
            }
            if (intersects(zone, center, safeRadius, safeHeightRadius)) {
                return zone;
            }
        }
        return null;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag zonesTag = new ListTag();
        for (Zone zone : zones) {
            CompoundTag zoneTag = new CompoundTag();
            zoneTag.m_128359_("Name", zone.name());
            zoneTag.m_128359_("Dimension", zone.dimension().toString());
            zoneTag.m_128405_("MinX", zone.minX());
            zoneTag.m_128405_("MinY", zone.minY());
            zoneTag.m_128405_("MinZ", zone.minZ());
            zoneTag.m_128405_("MaxX", zone.maxX());
            zoneTag.m_128405_("MaxY", zone.maxY());
            zoneTag.m_128405_("MaxZ", zone.maxZ());
            zonesTag.add(zoneTag);
        }
        tag.m_128365_(ZONES_KEY, zonesTag);
        return tag;
    }

    private static boolean intersects(Zone zone, Vec3 center, double radius, double heightRadius) {
        // The floor keeps the divisions finite, so a radius of zero in practice matches only
        // points inside or on the box.
        double safeRadius = Math.max(radius, 0.0001D);
        double safeHeightRadius = Math.max(heightRadius, 0.0001D);
        // Max is made exclusive by adding 1 because each block spans a full unit, so blocks 0 to 2
        // cover 0.0 to 3.0.
        double dx = axisDistance(center.f_82479_, zone.minX(), zone.maxX() + 1.0D);
        double dy = axisDistance(center.f_82480_, zone.minY(), zone.maxY() + 1.0D);
        double dz = axisDistance(center.f_82481_, zone.minZ(), zone.maxZ() + 1.0D);
        // Normalized ellipsoid test. With radius 4, height radius 2, and a point 3 east of and 1
        // above the box: 9/16 + 1/4 = 0.8125, which is at most 1, so the zone blocks.
        double scaled = (dx * dx) / (safeRadius * safeRadius)
                + (dy * dy) / (safeHeightRadius * safeHeightRadius)
                + (dz * dz) / (safeRadius * safeRadius);
        return scaled <= 1.0D;
    }

    /**
     * Gives the gap from the value to the range on one axis, or 0 inside the range.
     */
    private static double axisDistance(double value, double min, double maxExclusive) {
        if (value < min) {
            return min - value;
        }
        if (value > maxExclusive) {
            return value - maxExclusive;
        }
        return 0.0D;
    }

    public record Zone(String name, ResourceLocation dimension, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        public String boundsString() {
            return "[" + minX + " " + minY + " " + minZ + "] -> [" + maxX + " " + maxY + " " + maxZ + "]";
        }
    }
}
