package com.talvotra.jujutsuaurolith.combat;

import java.util.HashMap;
import java.util.Map;

/**
 * Small server-only window that records BloodBall hits by victim id and
 * game tick, so the matching damage event in the same tick can consume them.
 */
final class SupernovaStrikeWindow {
    private final Map<Integer, Strike> pending = new HashMap<>();

    void mark(int victimId, long gameTime, String ownerUuid) {
        // Every mark discards strikes from other ticks, so at most one tick's entries are held.
        // Stale ones remain until the next mark.
        pending.values().removeIf(strike -> strike.tick() != gameTime);
        // A null owner becomes empty, and an empty owner never matches by UUID, so only a
        // BloodBall damage source can consume it.
        pending.put(victimId, new Strike(gameTime, ownerUuid == null ? "" : ownerUuid));
    }

    boolean consumeIfMatches(int victimId, long gameTime, String damageSourceUuid,
                             boolean bloodballDamageSource) {
        Strike strike = pending.get(victimId);
        if (strike == null || strike.tick() != gameTime
                || !strike.matches(damageSourceUuid, bloodballDamageSource)) return false;
        // The record is removed so a second damage event in the same tick cannot stun again.
        pending.remove(victimId);
        return true;
    }

    private record Strike(long tick, String ownerUuid) {
        boolean matches(String damageSourceUuid, boolean bloodballDamageSource) {
            return bloodballDamageSource
                    || (!ownerUuid.isEmpty() && ownerUuid.equals(damageSourceUuid));
        }
    }
}
