package com.talvotra.jujutsuaurolith.domain.domainactive;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Spawns one Ranta eye at each living entity near the caster, only once per caster.
 */
public class RantaDomainActive {

	private static final String ENTITY_LIST_KEY = "aurolith:domain_entities";

	// Server Side
	public static void execute(LevelAccessor world, Entity entity) {
		if (entity == null)
			return;
		if (world.m_5776_()) {
			return;
		}
		// Guard: domain eyes never run this themselves
		if (entity.getPersistentData().m_128471_("aurolith:domain_eye")) {
			return;
		}
		// Guard: prevent re-spawning if Ranta active was already called
		if (entity.getPersistentData().m_128471_("aurolith:ranta_spawned")) {
			return;
		}
		if (world instanceof ServerLevel serverLevel) {
			// The search box reaches twice the map's domain radius along each axis. For example, a
			// radius of 16 gives 32 blocks each way, and the corners of the box reach further.
			double radius = (JujutsucraftModVariables.MapVariables.get(world).DomainExpansionRadius) * 2.0;
			Vec3 center = entity.m_20182_();
			// Scan for living entities within twice the domain radius to target with eyes
			for (Entity target : serverLevel.m_45976_(LivingEntity.class, new AABB(center, center).m_82400_(radius))) {
				if (target == entity)
					continue;
				// Skip domain eyes and Ranta eye entities
				if (target.getPersistentData().m_128471_("aurolith:domain_eye"))
					continue;
				if (target.m_6095_() == JujutsucraftModEntities.ENTITY_EYE_RANTA.get())
					continue;

				String targetId = target.m_20149_();

				// Don't spawn a second eye if one already tracks this target
				boolean alreadyTracked = false;
				// The caster must be a LivingEntity, otherwise the cast throws. Every entry must
				// be a valid UUID string, or UUID.fromString throws.
				ListTag list = ((LivingEntity) entity).getPersistentData().m_128437_(ENTITY_LIST_KEY, 8);
				for (int i = 0; i < list.size(); i++) {
					Entity e = serverLevel.m_8791_(UUID.fromString(list.m_128778_(i)));
					// Eyes that are not loaded are ignored, so their target gets a new eye.
					if (e != null) {
						String eyeTarget = e.getPersistentData().m_128461_("TARGET");
						if (targetId.equals(eyeTarget)) {
							alreadyTracked = true;
							break;
						}
					}
				}
				if (alreadyTracked)
					continue;

				// Spawn eye at target's position
				var eyeType = JujutsucraftModEntities.ENTITY_EYE_RANTA.get();
				Entity eye = eyeType.m_20615_(serverLevel);
				if (eye != null) {
					eye.m_7678_(target.m_20183_().m_123341_() + 0.5,
							target.m_20183_().m_123342_(),
							target.m_20183_().m_123343_() + 0.5,
							entity.m_146908_(), 0);
					SetRangedAmmoProcedure.execute(entity, eye);
					eye.m_146922_(entity.m_146908_());
					eye.m_146926_(0);
					eye.getPersistentData().m_128359_("TARGET", targetId);
					eye.getPersistentData().m_128379_("aurolith:domain_eye", true);
					// Make eyes effectively unkillable
					if (eye instanceof LivingEntity liv) {
						liv.m_21051_(Attributes.f_22276_).m_22100_(999999);
						liv.m_21153_(999999);
					}
					eye.m_20331_(true);
					list.add(StringTag.m_129297_(eye.m_20149_()));
					((LivingEntity) entity).getPersistentData().m_128365_(ENTITY_LIST_KEY, list);
					serverLevel.m_7967_(eye);
				}
			}
			// Mark as spawned so this doesn't run again
			entity.getPersistentData().m_128379_("aurolith:ranta_spawned", true);
		}
	}
}
