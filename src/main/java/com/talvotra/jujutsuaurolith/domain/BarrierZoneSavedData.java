/*
 * Keeps a list of named block boxes, each tied to a dimension id, in data fetched from the storage
 * of the server's m_129783_ level, and reports whether a volume around a point touches any box in
 * the same dimension. Zones are read by load and written back by the m_7176_ override with the
 * same keys. After every load, add and copy of old data, they are sorted by lowercase name. get
 * copies zones from the old data name once, only into an instance that the constructor made rather
 * than load, and only while it holds no zones. getBlockingZone and isBarrierBlocked are static
 * shortcuts from a level to findBlockingZone.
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

public final class BarrierZoneSavedData extends SavedData {
	private static final String DATA_NAME = "jujutsucraft_aurelionite_barrier_zones";
	private static final String OLD_DATA_NAME = "jujutsucraft_kronos_pack_barrier_zones";
	/**
	 * Set when this world's data was read from its own file or its old data was checked, so old
	 * zones are copied at most once and never over a list that was saved.
	 */
	private boolean migrationAttempted;
	private static final String ZONES_KEY = "Zones";

	/**
	 * Sorted by lowercase name, so findBlockingZone returns the first hit in name order; addZone
	 * refuses a name already present ignoring case.
	 */
	private final List<Zone> zones = new ArrayList<>();

	public static BarrierZoneSavedData get(MinecraftServer server) {
		// The instance returned here is built directly rather than fetched from the storage, so
		// zones added to it are not kept there.
		if (server == null || server.m_129783_() == null) {
			return new BarrierZoneSavedData();
		}

		DimensionDataStorage storage = server.m_129783_().m_8895_();
		BarrierZoneSavedData data = storage.m_164861_(
				BarrierZoneSavedData::load,
				BarrierZoneSavedData::new,
				DATA_NAME);

		// One-time migration from old data name (jujutsucraft_kronos_pack_)
		if (!data.migrationAttempted && data.zones.isEmpty()) {
			// The flag is set before the old name is read, so this instance does not check again
			// even when the old data turns out to be empty.
			data.migrationAttempted = true;
			BarrierZoneSavedData oldData = storage.m_164861_(
					BarrierZoneSavedData::load,
					BarrierZoneSavedData::new,
					OLD_DATA_NAME);
			if (!oldData.zones.isEmpty()) {
				data.zones.addAll(oldData.zones);
				// The merge appends, so the list is sorted again; m_77762_ follows as it does
				// after each change in addZone and removeZone.
				data.zones.sort(Comparator.comparing(z -> z.name().toLowerCase(Locale.ROOT)));
				data.m_77762_();
			}
		}

		return data;
	}

	public static BarrierZoneSavedData load(CompoundTag tag) {
		BarrierZoneSavedData data = new BarrierZoneSavedData();
		// A list read from a file counts as already migrated, so get never copies old zones over
		// it.
		data.migrationAttempted = true;
		// The 10 is the compound tag type, so only compound entries of the list are read.
		ListTag zonesTag = tag.m_128437_(ZONES_KEY, 10);
		for (int i = 0; i < zonesTag.size(); i++) {
			CompoundTag zoneTag = zonesTag.m_128728_(i);
			String name = zoneTag.m_128461_("Name");
			String dimensionId = zoneTag.m_128461_("Dimension");
			if (name.isBlank() || dimensionId.isBlank()) {
				continue;
			}

			ResourceLocation dimension = ResourceLocation.m_135820_(dimensionId);
			// Entries whose dimension id gives null here are dropped, like those with a blank name
			// or id.
			if (dimension == null) {
				continue;
			}

			// Each axis takes min and max of both stored values, so MinX 10 with MaxX 2 loads as
			// minX 2, maxX 10.
			int minX = Math.min(zoneTag.m_128451_("MinX"), zoneTag.m_128451_("MaxX"));
			int minY = Math.min(zoneTag.m_128451_("MinY"), zoneTag.m_128451_("MaxY"));
			int minZ = Math.min(zoneTag.m_128451_("MinZ"), zoneTag.m_128451_("MaxZ"));
			int maxX = Math.max(zoneTag.m_128451_("MinX"), zoneTag.m_128451_("MaxX"));
			int maxY = Math.max(zoneTag.m_128451_("MinY"), zoneTag.m_128451_("MaxY"));
			int maxZ = Math.max(zoneTag.m_128451_("MinZ"), zoneTag.m_128451_("MaxZ"));
			data.zones.add(new Zone(name, dimension, minX, minY, minZ, maxX, maxY, maxZ));
		}
		data.zones.sort(Comparator.comparing(z -> z.name().toLowerCase(Locale.ROOT)));
		return data;
	}

	/**
	 * Returns null for a null level or center and when no zone in the level's dimension is
	 * reached.
	 */
	public static Zone getBlockingZone(ServerLevel level,
			Vec3 center,
			double radius,
			double heightRadius) {
		if (level == null || center == null) {
			return null;
		}
		return BarrierZoneSavedData.get(level.m_7654_())
				.findBlockingZone(level.m_46472_().m_135782_(), center, radius, heightRadius);
	}

	public static boolean isBarrierBlocked(ServerLevel level,
			Vec3 center,
			double radius,
			double heightRadius) {
		return getBlockingZone(level, center, radius, heightRadius) != null;
	}

	public List<Zone> getZones() {
		// The copy cannot be modified, so callers can neither change the stored list nor break its
		// sort order.
		return List.copyOf(zones);
	}

	/**
	 * Corners may come in any order: from (5, 70, -3) to (1, 64, 2) gives [1 64 -3] -> [5 70 2];
	 * returns false for null or blank input or a taken name.
	 */
	public boolean addZone(String name, ResourceLocation dimension, BlockPos from, BlockPos to) {
		if (name == null || name.isBlank() || dimension == null || from == null || to == null) {
			return false;
		}
		if (findZoneByName(name) != null) {
			return false;
		}

		zones.add(new Zone(
				name,
				dimension,
				Math.min(from.m_123341_(), to.m_123341_()),
				Math.min(from.m_123342_(), to.m_123342_()),
				Math.min(from.m_123343_(), to.m_123343_()),
				Math.max(from.m_123341_(), to.m_123341_()),
				Math.max(from.m_123342_(), to.m_123342_()),
				Math.max(from.m_123343_(), to.m_123343_())));
		zones.sort(Comparator.comparing(z -> z.name().toLowerCase(Locale.ROOT)));
		m_77762_();
		return true;
	}

	public boolean removeZone(String name) {
		// Matching ignores case, so removing "gate" deletes a zone stored as "Gate"; returns false
		// when nothing matches.
		Zone zone = findZoneByName(name);
		if (zone == null) {
			return false;
		}
		zones.remove(zone);
		m_77762_();
		return true;
	}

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

	public Zone findBlockingZone(ResourceLocation dimension,
			Vec3 center,
			double radius,
			double heightRadius) {
		if (dimension == null || center == null) {
			return null;
		}
		// Negative radii become 0 here and intersects lifts them to 0.0001, so with both near zero
		// only a center inside or on the edge of a box matches.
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

	/**
	 * Tests whether the box point nearest the center lies in an ellipsoid with horizontal radius
	 * radius and vertical radius heightRadius. Each max gets 1 added so the last block is covered
	 * whole. Example: box x 0..4 (edge 5.0), y and z of the center inside, radius 3, center x 8.0:
	 * dx 3, scaled 9/9 = 1, so it blocks; at x 8.1 it does not.
	 */
	private static boolean intersects(Zone zone, Vec3 center, double radius, double heightRadius) {
		double safeRadius = Math.max(radius, 0.0001D);
		double safeHeightRadius = Math.max(heightRadius, 0.0001D);
		double dx = axisDistance(center.f_82479_, zone.minX(), zone.maxX() + 1.0D);
		double dy = axisDistance(center.f_82480_, zone.minY(), zone.maxY() + 1.0D);
		double dz = axisDistance(center.f_82481_, zone.minZ(), zone.maxZ() + 1.0D);
		double scaled = (dx * dx) / (safeRadius * safeRadius)
				+ (dy * dy) / (safeHeightRadius * safeHeightRadius)
				+ (dz * dz) / (safeRadius * safeRadius);
		return scaled <= 1.0D;
	}

	/**
	 * Distance from value to the span [min, maxExclusive], 0 inside or on either end.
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

	public record Zone(String name,
			ResourceLocation dimension,
			int minX,
			int minY,
			int minZ,
			int maxX,
			int maxY,
			int maxZ) {

		/**
		 * Prints the inclusive corners, e.g. "[1 64 -3] -> [5 70 2]".
		 */
		public String boundsString() {
			return "[" + minX + " " + minY + " " + minZ + "] -> [" + maxX + " " + maxY + " " + maxZ + "]";
		}
	}
}
