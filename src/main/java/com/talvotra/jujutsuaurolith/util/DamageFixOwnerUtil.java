/*
 * Finds the player behind an entity. That is the entity itself if it is a player; otherwise it is
 * the player whose UUID string is stored under OWNER_UUID in the entity's persistent data, looked
 * up only on a server level.
 */
package com.talvotra.jujutsuaurolith.util;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class DamageFixOwnerUtil {

    private DamageFixOwnerUtil() {
    }

    public static Player resolveOwner(Entity entity) {
        if (entity instanceof Player player) {
            return player;
        }

        String ownerUuid = entity.getPersistentData().m_128461_("OWNER_UUID");
        if (ownerUuid.isEmpty()) {
            return null;
        }

        if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return null;
        }

        // A malformed UUID makes UUID.fromString throw, which yields null. An owner that is not a
        // loaded player also yields null.
        try {
            Entity owner = serverLevel.m_8791_(UUID.fromString(ownerUuid));
            return owner instanceof Player ownerPlayer ? ownerPlayer : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
