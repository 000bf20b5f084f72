package com.talvotra.jujutsuaurolith.domain;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * A nested-construct placement limit owned by a domain or generic barrier,
 * able to enforce the limit itself.
 */
public interface DomainConstructPlacementLimit {
	boolean allows(BlockPos pos);

	/**
	 * Size of the limited region, usable to order several limits.
	 */
	double sortKey();

	record Managed(Vec3 center, double radius, double heightRadius, boolean shellOnly)
			implements DomainConstructPlacementLimit {
		@Override
		public boolean allows(BlockPos pos) {
			return BarrierControlService.allowsNestedConstructPlacement(center, radius, heightRadius, shellOnly, pos);
		}

		@Override
		public double sortKey() {
			return Math.max(radius, heightRadius);
		}
	}

	record Generic(Vec3 center, double radius) implements DomainConstructPlacementLimit {
		@Override
		public boolean allows(BlockPos pos) {
			return GenericBarrierService.allowsNestedConstructPlacement(center, radius, pos);
		}

		@Override
		public double sortKey() {
			return radius;
		}
	}
}
