/*
 * Looks up a player's True Sphere from the UUID stored in their persistent data, and lets through
 * at most one attack command per game tick. findOwnedSphere parses the UUID, searches each server
 * level, and returns the entity only if it is a live TrueSphereEntity whose OWNER_UUID matches the
 * player. A malformed UUID or a failed check removes the stored key, so later calls return empty
 * at once.
 */
package com.talvotra.jujutsuaurolith.summon;

import java.util.Optional;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.TrueSphereEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class TrueSphereOwnerService {
	private static final String TRUE_SPHERE_UUID_KEY = "TRUE_SPHERE_UUID";
	private static final String OWNER_UUID_KEY = "OWNER_UUID";
	private static final String LAST_ATTACK_TICK_KEY = "jujutsucraft_aurelionite:ts_last_attack_tick";

	private TrueSphereOwnerService() {
	}

	public static Optional<TrueSphereEntity> findOwnedSphere(ServerPlayer player) {
		if (player == null) {
			return Optional.empty();
		}

		CompoundTag data = player.getPersistentData();
		String raw = data.m_128461_(TRUE_SPHERE_UUID_KEY);
		if (raw.isEmpty()) {
			return Optional.empty();
		}

		UUID uuid;
		try {
			uuid = UUID.fromString(raw);
		} catch (IllegalArgumentException malformed) {
			data.m_128473_(TRUE_SPHERE_UUID_KEY);
			return Optional.empty();
		}

		MinecraftServer server = player.m_20194_();
		// Without a server the key is kept, since nothing was proven wrong with it.
		if (server == null) {
			return Optional.empty();
		}

		String ownerUuid = player.m_20149_();
		Entity resolved = null;
		// The search stops at the first level that holds an entity with this UUID.
		for (ServerLevel level : server.m_129785_()) {
			Entity candidate = level.m_8791_(uuid);
			if (candidate != null) {
				resolved = candidate;
				break;
			}
		}

		if (!(resolved instanceof TrueSphereEntity sphere) || !sphere.m_6084_() || sphere.m_213877_()
				|| !ownerUuid.equals(sphere.getPersistentData().m_128461_(OWNER_UUID_KEY))) {
			data.m_128473_(TRUE_SPHERE_UUID_KEY);
			return Optional.empty();
		}

		return Optional.of(sphere);
	}

	public static boolean tryAcceptAttackCommand(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		CompoundTag data = player.getPersistentData();
		long tick = player.m_284548_().m_46467_();
		// A missing key reads as 0. Two calls in game tick 1200: the first stores 1200 and returns
		// true, the second returns false; tick 1201 is accepted again.
		if (data.m_128454_(LAST_ATTACK_TICK_KEY) == tick) {
			return false;
		}
		data.m_128356_(LAST_ATTACK_TICK_KEY, tick);
		return true;
	}
}
