/*
 * Gates mode 1 slash projectiles behind a cooldown effect on their owner. When such a slash joins
 * a server level, the owner is found from the UUID string in its persistent data. An owner already
 * under the effect gets the slash switched to mode 0, and any other owner receives the effect. The
 * class keeps no state of its own, since the cooldown lives on the player as the effect.
 */
package com.talvotra.jujutsuaurolith.cooldown;

import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;

import net.mcreator.jujutsucraft.entity.ProjectileSlashEntity;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WorldCutCooldownService {
	/**
	 * 3600 ticks is 180 seconds at the standard 20 ticks per second.
	 */
	private static final int WORLD_CUT_COOLDOWN_TICKS = 3600;

	private WorldCutCooldownService() {
	}

	@SubscribeEvent
	public static void onEntityJoin(EntityJoinLevelEvent event) {
		// Only the server side decides cooldowns, so joins on the client side are ignored.
		if (event.getLevel().m_5776_())
			return;
		if (event.getEntity() instanceof ProjectileSlashEntity slash && getSlashMode(slash) == 1) {
			ServerPlayer owner = resolveOwnerPlayer(slash);
			if (owner == null)
				return;
			if (owner.m_21023_(AurolithMobEffects.WORLD_CUT_COOLDOWN.get())) {
				// The join event is not cancelled, so the slash still enters the level, just no
				// longer in mode 1.
				setSlashMode(slash, 0);
				return;
			}
			owner.m_7292_(new MobEffectInstance(AurolithMobEffects.WORLD_CUT_COOLDOWN.get(), WORLD_CUT_COOLDOWN_TICKS, 0, false, true, true));
		}
	}

	private static ServerPlayer resolveOwnerPlayer(ProjectileSlashEntity slash) {
		String ownerUuid = slash.getPersistentData().m_128461_("OWNER_UUID");
		if (ownerUuid.isBlank())
			return null;
		Entity owner = GetEntityFromUUIDProcedure.execute(slash.m_9236_(), ownerUuid);
		return owner instanceof ServerPlayer player ? player : null;
	}

	private static int getSlashMode(ProjectileSlashEntity slash) {
		return slash.m_20088_().m_135370_(ProjectileSlashEntity.DATA_mode);
	}

	private static void setSlashMode(ProjectileSlashEntity slash, int mode) {
		slash.m_20088_().m_135381_(ProjectileSlashEntity.DATA_mode, mode);
	}
}
