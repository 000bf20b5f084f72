/*
 * Spawns owned, tagged crows around server-side players who have technique 11, and removes those
 * crows once the player loses it. The check counts the technique as the primary technique, as the
 * second technique when that is enabled, or as the value stored under the active copy key. A
 * last-spawn game tick kept in the player's persistent data sets the pace: a crow is spawned at
 * most once per interval, and only while fewer than the cap of such crows are within the scan box.
 */
package com.talvotra.jujutsuaurolith.meimei;

import net.mcreator.jujutsucraft.entity.CrowEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MeiMeiCrowPassiveService {
	private static final int MEI_MEI_TECHNIQUE_ID = 11;
	private static final int SPAWN_INTERVAL_TICKS = 200;
	private static final int MAX_CROWS = 8;
	private static final int SPAWN_RADIUS = 8;
	private static final int SCAN_RADIUS = 64;
	private static final String LAST_SPAWN_TICK_KEY = "jujutsucraft_aurelionite:meimei_crow_last_spawn_tick";
	private static final String PASSIVE_CROW_TAG = "kronos:passive_follower";

	private MeiMeiCrowPassiveService() {
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END)
			return;
		Player p = event.player;
		if (p.m_9236_().m_5776_() || !(p instanceof ServerPlayer sp))
			return;

		if (hasMeiMeiTechnique(sp)) {
			long now = sp.m_9236_().m_46467_();
			long last = sp.getPersistentData().m_128454_(LAST_SPAWN_TICK_KEY);
			// If last is 1000, the check fails at tick 1199 and passes at tick 1200; a missing key
			// reads as 0, so the first tick after a despawn passes at once.
			if (now - last >= SPAWN_INTERVAL_TICKS) {
				int current = countFollowerCrows(sp);
				if (current < MAX_CROWS)
					spawnCrow(sp);
				// The timestamp is updated even when the cap blocks spawning, so the count is only
				// checked again one full interval later.
				sp.getPersistentData().m_128356_(LAST_SPAWN_TICK_KEY, now);
			}
		} else {
			// This runs on every tick while the player lacks the technique, scanning for crows and
			// clearing the timestamp each time.
			despawnPassiveCrows(sp);
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer sp))
			return;
		// Setting the timestamp at login makes the first crow wait a full interval after login.
		sp.getPersistentData().m_128356_(LAST_SPAWN_TICK_KEY, sp.m_9236_().m_46467_());
	}

	private static boolean hasMeiMeiTechnique(ServerPlayer sp) {
		var vars = sp.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		long tech1 = Math.round(vars.PlayerCurseTechnique);
		if (tech1 == MEI_MEI_TECHNIQUE_ID)
			return true;
		if (vars.SecondTechnique) {
			long tech2 = Math.round(vars.PlayerCurseTechnique2);
			if (tech2 == MEI_MEI_TECHNIQUE_ID)
				return true;
		}
		return sp.getPersistentData().m_128451_("aurolith:active_copy_technique") == MEI_MEI_TECHNIQUE_ID;
	}

	private static int countFollowerCrows(ServerPlayer sp) {
		if (!(sp.m_9236_() instanceof ServerLevel level))
			return 0;
		AABB box = sp.m_20191_().m_82400_(SCAN_RADIUS);
		int count = 0;
		// A crow counts only if it is alive, owned by this player's UUID and carries the passive
		// tag, so other crows never use up the cap.
		for (CrowEntity crow : level.m_45976_(CrowEntity.class, box)) {
			if (!crow.m_6084_())
				continue;
			if (crow.m_21805_() == null || !crow.m_21805_().equals(sp.m_20148_()))
				continue;
			if (!crow.getPersistentData().m_128471_(PASSIVE_CROW_TAG))
				continue;
			count++;
		}
		return count;
	}

	private static void spawnCrow(ServerPlayer sp) {
		if (!(sp.m_9236_() instanceof ServerLevel level))
			return;
		CrowEntity crow = JujutsucraftModEntities.CROW.get().m_20615_(level);
		if (crow == null)
			return;
		// x and z are offset by a value from −8 to 8 around the player; y lands 2 to 5 blocks
		// above eye height.
		double x = sp.m_20185_() + (sp.m_217043_().m_188500_() - 0.5D) * SPAWN_RADIUS * 2.0D;
		double y = sp.m_20186_() + sp.m_20192_() + 2.0D + sp.m_217043_().m_188500_() * 3.0D;
		double z = sp.m_20189_() + (sp.m_217043_().m_188500_() - 0.5D) * SPAWN_RADIUS * 2.0D;
		crow.m_7678_(x, y, z, sp.m_217043_().m_188501_() * 360.0F, 0.0F);
		crow.m_21816_(sp.m_20148_());
		crow.getPersistentData().m_128379_(PASSIVE_CROW_TAG, true);
		level.m_7967_(crow);
	}

	private static void despawnPassiveCrows(ServerPlayer sp) {
		if (!(sp.m_9236_() instanceof ServerLevel level))
			return;
		AABB box = sp.m_20191_().m_82400_(SCAN_RADIUS);
		for (CrowEntity crow : level.m_45976_(CrowEntity.class, box)) {
			if (!crow.m_6084_())
				continue;
			if (crow.m_21805_() == null || !crow.m_21805_().equals(sp.m_20148_()))
				continue;
			if (!crow.getPersistentData().m_128471_(PASSIVE_CROW_TAG))
				continue;
			crow.m_146870_();
		}
		// Removing the key lets spawning start at once when the technique returns.
		sp.getPersistentData().m_128473_(LAST_SPAWN_TICK_KEY);
	}
}
