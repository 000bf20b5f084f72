package com.talvotra.jujutsuaurolith.util;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * Rewind-depth tuning for per-hit rollback. Player attackers (directly, through a projectile
 * or through an owned entity) rewind by their latency, capped; other attackers don't rewind.
 */
public final class RollbackTuning {

    private RollbackTuning() {
    }

    /** Rewind buffer depth in milliseconds. */
    public static final int MAX_BUFFER_MS = 2000;

    /** Share of the player's latency that is rewound. */
    public static final double REWIND_MS_FACTOR = 1.0D;

    /** Upper bound of the rewind depth in milliseconds. */
    public static final int MAX_REWIND_MS = 250;

    /** Rewind depth for attackers not owned by a player. */
    public static final int MOB_REWIND_MS = 0;

    public static final String OWNER_UUID_KEY = "OWNER_UUID";

    /** Clamped rewind depth for a damage source: player attackers (or their minions/projectiles)
        rewind by latency; other attackers get {@link #MOB_REWIND_MS}. */
    public static int rewindDepthMs(int latencyMs, boolean playerOwned) {
        if (playerOwned) {
            // The cast truncates toward zero. Examples: 180 ms gives 180, 400 ms is capped at 250,
            // and negative latency is raised to 0.
            int rewindMs = (int) (latencyMs * REWIND_MS_FACTOR);
            return Math.min(Math.max(rewindMs, MOB_REWIND_MS), MAX_REWIND_MS);
        }
        // Attackers that aren't players never rewind.
        return Math.max(MOB_REWIND_MS, 0);
    }

    /**
     * The direct player check runs before the null checks, so a player attacker resolves even with
     * a null level. After that come a projectile's owner and then the OWNER_UUID tag. Null results
     * from a null level or attacker, an unparsable tag, or an owner that isn't a ServerPlayer in
     * this level.
     */
    public static ServerPlayer resolvePlayerAttacker(ServerLevel level, Entity attacker) {
        if (attacker instanceof ServerPlayer player) {
            return player;
        }
        if (level == null || attacker == null) {
            return null;
        }
        if (attacker instanceof Projectile projectile && projectile.m_19749_() instanceof ServerPlayer projectilePlayer) {
            return projectilePlayer;
        }
        UUID ownerUuid = parseOwnerUuid(attacker.getPersistentData().m_128461_(OWNER_UUID_KEY));
        if (ownerUuid == null) {
            return null;
        }
        Entity owner = level.m_8791_(ownerUuid);
        return owner instanceof ServerPlayer ownerPlayer ? ownerPlayer : null;
    }

    /** Rewind depth for a damage source, resolved from the attacker (others: {@link #MOB_REWIND_MS}). */
    public static int resolveRewindDepthMs(ServerLevel level, Entity attacker) {
        ServerPlayer playerAttacker = resolvePlayerAttacker(level, attacker);
        // The resolved player's field is passed as the latency, so the same clamp to 0..250 ms
        // applies.
        return playerAttacker == null ? Math.max(MOB_REWIND_MS, 0) : rewindDepthMs(playerAttacker.f_8943_, true);
    }

    /**
     * Null, empty or malformed strings give null; this never throws.
     */
    public static UUID parseOwnerUuid(String ownerUuidString) {
        if (ownerUuidString == null || ownerUuidString.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(ownerUuidString);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
