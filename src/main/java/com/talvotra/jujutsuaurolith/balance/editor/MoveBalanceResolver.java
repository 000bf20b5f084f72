/*
 * Builds a fixed map from storage key to merged override and answers balance lookups from it. The
 * constructor first turns each addon default into a full override via mergeInto(null). It then
 * merges every identified user patch, in array order, over whatever sits under the same key.
 * Lookups return only usable entries, and the resolve methods treat a stored cost or cooldown of 0
 * as "keep the caller's base value".
 */
package com.talvotra.jujutsuaurolith.balance.editor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Resolves the active move-balance overrides for the current server.
 *
 * <p>Invariant: user overrides with identifiers always win over the built-in
 * addon defaults when skill ids overlap.
 */
public final class MoveBalanceResolver {

    private final Map<Integer, MoveBalanceOverride> overrides;

    /**
     * Built once at class load and shared by every resolver; a value that fails withField parsing
     * would fail class initialization.
     */
    private static final Map<Integer, MoveBalanceOverride.Patch> ADDON_DEFAULTS = buildAddonDefaults();

    private static Map<Integer, MoveBalanceOverride.Patch> buildAddonDefaults() {
        Map<Integer, MoveBalanceOverride.Patch> map = new LinkedHashMap<>();
        pp(map, MoveBalanceOverride.patch(7, 5).withField("damage", String.valueOf(1.5)).withField("ignore", "true"));
        pp(map, MoveBalanceOverride.patch(16, 7).withField("cost", "250.0").withField("cooldown", "160").withField("charge", "0.6"));
        pp(map, MoveBalanceOverride.patch(16, 8).withField("cost", "300.0").withField("cooldown", "150"));
        pp(map, MoveBalanceOverride.patch(16, 19).withField("damage", String.valueOf(1.3333333333333333)));
        pp(map, MoveBalanceOverride.patch(2, 5).withField("damage", "0.5"));
        pp(map, MoveBalanceOverride.runtimePatch(1706).withField("damage", String.valueOf(1.6666666666666667)));
        pp(map, MoveBalanceOverride.patch(25, 6).withField("cooldown", "120"));
        pp(map, MoveBalanceOverride.patch(39, 15).withField("damage", String.valueOf(2.6666666666666665)));
        pp(map, MoveBalanceOverride.patch(44, 10).withField("cost", "350.0").withField("cooldown", "100"));
        pp(map, MoveBalanceOverride.patch(47, 10).withField("cooldown", "200"));
        pp(map, MoveBalanceOverride.patch(15, 20).withField("ignore", "true"));
        return map;
    }

    private static void pp(Map<Integer, MoveBalanceOverride.Patch> m, MoveBalanceOverride.Patch p) {
        if (p != null && p.hasIdentifier()) m.put(p.storageKey(), p);
    }

    /**
     * Example: a user patch(16, 7) setting only cost 200 merges over the default under 1607. The
     * result has cost 200 and keeps cooldown 160 and charge-time multiplier 0.6. A later user
     * patch for the same key builds on this result.
     */
    public MoveBalanceResolver(MoveBalanceOverride.Patch[] userPatches) {
        Map<Integer, MoveBalanceOverride> merged = new LinkedHashMap<>();

        for (MoveBalanceOverride.Patch p : ADDON_DEFAULTS.values()) {
            if (p != null) merged.put(p.storageKey(), p.mergeInto(null));
        }
        if (userPatches != null) {
            for (MoveBalanceOverride.Patch p : userPatches) {
                if (p != null && p.hasIdentifier()) {
                    MoveBalanceOverride base = merged.get(p.storageKey());
                    merged.put(p.storageKey(), p.mergeInto(base));
                }
            }
        }
        // Map.copyOf makes the map unmodifiable and gives it no defined iteration order.
        this.overrides = Map.copyOf(merged);
    }

    public Map<Integer, MoveBalanceOverride> allOverrides() {
        return this.overrides;
    }

    /**
     * moveId entries sit under negated hash keys, so an ordinary positive skill id reaches only
     * technique and runtime entries.
     */
    public Optional<MoveBalanceOverride> findBySkillId(int skillId) {
        MoveBalanceOverride override = this.overrides.get(skillId);
        if (override != null && override.isUsable()) return Optional.of(override);
        return Optional.empty();
    }

    public Optional<MoveBalanceOverride> findByTechniqueAndSelect(int techniqueId, int select) {
        return findBySkillId(MoveBalanceOverride.skillId(techniqueId, select));
    }

    /**
     * Scans every value because keys are hashes, not moveIds; the match is exact and
     * case-sensitive.
     */
    public Optional<MoveBalanceOverride> findByMoveId(String moveId) {
        if (moveId == null || moveId.isBlank()) return Optional.empty();
        for (MoveBalanceOverride o : this.overrides.values()) {
            if (o != null && o.isUsable() && o.moveId().equals(moveId)) return Optional.of(o);
        }
        return Optional.empty();
    }

    /**
     * Multiplies rather than replaces: a base of 2.0 with a stored 1.5 returns 3.0.
     */
    public double applyDamageMultiplier(int skillId, double baseMultiplier) {
        return findBySkillId(skillId)
            .map(o -> baseMultiplier * o.damageMultiplier())
            .orElse(baseMultiplier);
    }

    /**
     * patch(25, 6) sets only a cooldown, so its stored cost of 0 leaves the caller's base cost in
     * force.
     */
    public double resolveCost(int skillId, double baseCost) {
        return findBySkillId(skillId)
            .map(o -> o.cost() > 0 ? o.cost() : baseCost)
            .orElse(baseCost);
    }

    public double resolveMoveIdCost(String moveId, double baseCost) {
        return findByMoveId(moveId)
            .map(o -> o.cost() > 0 ? o.cost() : baseCost)
            .orElse(baseCost);
    }

    public int resolveMoveIdCooldownTicks(String moveId, int baseCooldownTicks) {
        return findByMoveId(moveId)
            .map(o -> o.cooldownTicks() > 0 ? o.cooldownTicks() : baseCooldownTicks)
            .orElse(baseCooldownTicks);
    }

    public int resolveCooldownTicks(int skillId, int baseCooldownTicks) {
        return findBySkillId(skillId)
            .map(o -> o.cooldownTicks() > 0 ? o.cooldownTicks() : baseCooldownTicks)
            .orElse(baseCooldownTicks);
    }

    /**
     * Only an explicit ignore of true marks a move; a missing or unusable override gives false.
     */
    public boolean resolveIgnore(int skillId) {
        return findBySkillId(skillId)
            .map(MoveBalanceOverride::ignore)
            .orElse(false);
    }
}
