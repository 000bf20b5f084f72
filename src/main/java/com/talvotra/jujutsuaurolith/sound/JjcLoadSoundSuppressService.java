/*
 * Marks entities that joined the level from saved data with a persistent flag, so that callers can
 * suppress a gavel load sound for a few ticks after loading. The join handler sets the flag for
 * disk loads and removes it for fresh joins. shouldSuppressGavelLoadSound needs both the flag and
 * the grace check, and the grace check removes the flag once the entity is past five ticks, so
 * suppression ends for good after that.
 */
package com.talvotra.jujutsuaurolith.sound;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class JjcLoadSoundSuppressService {
	private static final String LOAD_RESTORED_KEY = "jujutsucraft_aurelionite:load_restored_entity";
	private static final int ENTITY_LOAD_SOUND_GRACE_TICKS = 5;

	private JjcLoadSoundSuppressService() {
	}

	@SubscribeEvent
	public static void onEntityJoin(final EntityJoinLevelEvent event) {
		Entity entity = event.getEntity();
		if (entity == null)
			return;
		if (event.loadedFromDisk()) {
			entity.getPersistentData().m_128379_(LOAD_RESTORED_KEY, true);
		} else {
			// Removing on a fresh join means a spawned entity never suppresses, even if its
			// persistent data still carries the flag.
			entity.getPersistentData().m_128473_(LOAD_RESTORED_KEY);
		}
	}

	public static boolean shouldSuppressGavelLoadSound(Entity entity) {
		return entity != null
				&& entity.getPersistentData().m_128471_(LOAD_RESTORED_KEY)
				&& isWithinLoadGraceWindow(entity);
	}

	private static boolean isWithinLoadGraceWindow(Entity entity) {
		if (entity == null)
			return false;
		// With the tick counter at 5 the sound is still suppressed. At 6 the flag is removed and
		// false is returned, so later calls fail at the flag read before reaching this check.
		if (entity.f_19797_ > ENTITY_LOAD_SOUND_GRACE_TICKS) {
			entity.getPersistentData().m_128473_(LOAD_RESTORED_KEY);
			return false;
		}
		return true;
	}
}
