package com.talvotra.jujutsuaurolith.bifrost;

import java.util.HashMap;
import java.util.Map;

/** Maps technique + skill-slot id to its Bifrost skill implementation. */
public final class BifrostRegistry {

    /** techniqueId -> (skillId -> skill) */
    private static final Map<Integer, Map<Double, BifrostSkill>> SKILLS = new HashMap<>();

    /**
     * Registering the same technique and skill id again replaces the earlier skill.
     */
    public static void register(int techniqueId, double skillId, BifrostSkill skill) {
        SKILLS.computeIfAbsent(techniqueId, k -> new HashMap<>()).put(skillId, skill);
    }

    /**
     * Keys are Double values, so skill ids must match the registered value exactly.
     */
    public static BifrostSkill find(int techniqueId, double skillId) {
        Map<Double, BifrostSkill> byTech = SKILLS.get(techniqueId);
        return byTech == null ? null : byTech.get(skillId);
    }

    /** Look up by skill id alone - for release-time routing where only entity data is available. */
    public static BifrostSkill findBySkill(double skillId) {
        // If the same skill id is registered under several techniques, the match comes from
        // HashMap iteration order, which is unspecified.
        for (Map<Double, BifrostSkill> byTech : SKILLS.values()) {
            if (byTech.containsKey(skillId)) return byTech.get(skillId);
        }
        return null;
    }

    private BifrostRegistry() {}
}
