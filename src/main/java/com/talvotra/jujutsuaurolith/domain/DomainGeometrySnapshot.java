package com.talvotra.jujutsuaurolith.domain;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Plain-data snapshot of a resolved domain sphere: center and squared radius only,
 * without holding a live {@code LivingEntity}.
 */
public record DomainGeometrySnapshot(Vec3 center, double radiusSquared) {
	private static final double ZERO_MARKER_THRESHOLD = 0.001D;

	/** Strict interior test against the squared radius. */
	public boolean contains(Vec3 point) {
		if (point == null || center == null) {
			return false;
		}
		// The boundary is excluded. For example, with radius 16 (squared 256), a point exactly 16
		// blocks away is not contained.
		return point.m_82557_(center) < radiusSquared;
	}

	/** Geometric center of an entity (half its height above its feet). */
	public static Vec3 samplePoint(LivingEntity entity) {
		if (entity == null) {
			return Vec3.f_82478_;
		}
		double centerY = entity.m_20186_() + entity.m_20206_() * 0.5D;
		return new Vec3(entity.m_20185_(), centerY, entity.m_20189_());
	}

	/**
	 * Snapshot of the caster's own domain, or {@code null} on the client or when the caster
	 * has no placed domain with a usable radius.
	 */
	public static DomainGeometrySnapshot of(LivingEntity caster) {
		if (caster == null || caster.m_9236_() == null || caster.m_9236_().m_5776_()) {
			return null;
		}
		Vec3 center = rawDomainCenter(caster);
		if (center == null) {
			return null;
		}
		double radius = computeRadius(caster);
		if (radius <= 0.0D) {
			return null;
		}
		// Stores the squared radius so contains can compare without a square root. For example,
		// radius 144 is stored as 20736.
		return new DomainGeometrySnapshot(center, radius * radius);
	}

	/** The domain's raw persisted center, or null when it was never placed. */
	private static Vec3 rawDomainCenter(LivingEntity caster) {
		CompoundTag data = caster.getPersistentData();
		double x = data.m_128459_("x_pos_doma");
		double y = data.m_128459_("y_pos_doma");
		double z = data.m_128459_("z_pos_doma");
		// Here an unset center yields null, with no fallback to the entity's position as in
		// DomainClashService. A center within 0.001 of the origin on all axes is treated as unset.
		if (Math.abs(x) < ZERO_MARKER_THRESHOLD
				&& Math.abs(y) < ZERO_MARKER_THRESHOLD
				&& Math.abs(z) < ZERO_MARKER_THRESHOLD) {
			return null;
		}
		return new Vec3(x, y, z);
	}

	/** Mirrors DomainClashService's radius resolution. */
	private static double computeRadius(LivingEntity caster) {
		double radius = JujutsucraftModVariables.MapVariables.get(caster.m_9236_()).DomainExpansionRadius;
		MobEffectInstance effect =
				caster.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		if (effect != null && effect.m_19564_() > 0) {
			// Open domains (amplifier above 0) scale by 9, matching
			// DomainClashService.getDomainBuildRadius.
			radius *= 9.0D;
		}
		return Math.max(radius, 1.0D);
	}
}
