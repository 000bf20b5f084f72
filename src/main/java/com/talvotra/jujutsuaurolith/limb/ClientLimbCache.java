/*
 * Keeps a client-side map from entity id to the latest limb snapshot received, and keeps
 * LimbRegrowthClientState in step with it. update compares each new snapshot with the previous one
 * to mark or clear regrowth completion. remove and clear drop entries from both stores together.
 */
package com.talvotra.jujutsuaurolith.limb;

import java.util.EnumMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 클라이언트 싱글톤 프로바이더: Entity ID → 부위 상태 스냅샷 매핑
 */
public final class ClientLimbCache {
    private static final ConcurrentMap<Integer, EntityLimbSnapshot> CACHE = new ConcurrentHashMap<>();

    private ClientLimbCache() {}

    public static EntityLimbSnapshot get(int entityId) {
        return CACHE.get(entityId);
    }

    public static void update(int entityId, byte[] stateBytes, float[] regenProgress) {
        EntityLimbSnapshot snapshot = new EntityLimbSnapshot(stateBytes, regenProgress);
        EntityLimbSnapshot old = CACHE.put(entityId, snapshot);
        // Completion is tracked only once a previous snapshot exists, so the first snapshot for an
        // entity leaves regrowth state untouched. A limb going from REVERSING to INTACT is marked
        // completed, and any new state other than SEVERED or REVERSING clears the mark.
        if (old != null) {
            for (LimbType type : LimbType.values()) {
                if (old.getState(type) == LimbState.REVERSING && snapshot.getState(type) == LimbState.INTACT) {
                    LimbRegrowthClientState.markCompleted(entityId, type);
                } else if (snapshot.getState(type) != LimbState.SEVERED && snapshot.getState(type) != LimbState.REVERSING) {
                    LimbRegrowthClientState.clearCompleted(entityId, type);
                }
            }
        }
    }

    public static void remove(int entityId) {
        CACHE.remove(entityId);
        LimbRegrowthClientState.remove(entityId);
    }

    public static void clear() {
        CACHE.clear();
        LimbRegrowthClientState.clear();
    }

    /**
     * 엔티티 부위 상태 스냅샷
     */
    public static class EntityLimbSnapshot {
        private final EnumMap<LimbType, LimbState> states = new EnumMap<>(LimbType.class);
        private final EnumMap<LimbType, Float> regenProgress = new EnumMap<>(LimbType.class);

        /**
         * Fills only the first min(LimbType count, stateBytes.length) limbs, in LimbType order.
         * For example, two bytes set the first two limbs, and the getters report the rest as
         * INTACT with progress 0. A shorter regenProgress array gives 0 for its missing entries.
         */
        public EntityLimbSnapshot(byte[] stateBytes, float[] regenProgress) {
            LimbType[] types = LimbType.values();
            for (int i = 0; i < types.length && i < stateBytes.length; i++) {
                states.put(types[i], LimbState.fromId(stateBytes[i]));
                this.regenProgress.put(types[i], i < regenProgress.length ? regenProgress[i] : 0f);
            }
        }

        public LimbState getState(LimbType type) {
            return states.getOrDefault(type, LimbState.INTACT);
        }

        public float getRegenProgress(LimbType type) {
            return regenProgress.getOrDefault(type, 0f);
        }
    }
}
