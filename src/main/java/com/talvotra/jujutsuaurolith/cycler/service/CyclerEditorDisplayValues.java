/*
 * Resolves the cost and cooldown shown for a move in the balance editor. It rounds the move's
 * display cost to an int and then asks the resolver for overrides. Normal moves are looked up by a
 * skill id built from the technique id and select number. Custom moves are looked up by the source
 * skill of a copy, or else by their move id string. A null move yields zeros, and a null resolver
 * yields the unchanged base values.
 */
package com.talvotra.jujutsuaurolith.cycler.service;

import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceOverride;
import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceResolver;
import com.talvotra.jujutsuaurolith.cycler.CyclerMoveEntry;

public record CyclerEditorDisplayValues(int displayCost, int cooldownTicks) {
    public static CyclerEditorDisplayValues resolve(int techniqueId, CyclerMoveEntry move, MoveBalanceResolver resolver) {
        if (move == null) return new CyclerEditorDisplayValues(0, 0);

        int baseDisplayCost = (int) Math.round(move.displayCost());
        int baseCooldownTicks = move.cooldownTicks();

        if (resolver == null) return new CyclerEditorDisplayValues(baseDisplayCost, baseCooldownTicks);

        if (move.custom()) {
            // Copies ("copy:<technique>:<select>"): the override is keyed by the
            // source technique id + select number parsed from the move id.
            String[] copyId = move.id().split(":");
            if (copyId.length == 3 && "copy".equals(copyId[0])) {
                try {
                    int sourceTechniqueId = Integer.parseInt(copyId[1]);
                    int sourceSelect = Integer.parseInt(copyId[2]);
                    int sourceSkillId = MoveBalanceOverride.skillId(sourceTechniqueId, sourceSelect);
                    return new CyclerEditorDisplayValues(
                            (int) Math.round(resolver.resolveCost(sourceSkillId, baseDisplayCost)),
                            resolver.resolveCooldownTicks(sourceSkillId, baseCooldownTicks)
                    );
                } catch (NumberFormatException ignored) {
                    // fall through to the generic move-id override lookup below
                }
            }
            // Other custom moves resolve via their move id key.
            return new CyclerEditorDisplayValues(
                    (int) Math.round(resolver.resolveMoveIdCost(move.id(), baseDisplayCost)),
                    resolver.resolveMoveIdCooldownTicks(move.id(), baseCooldownTicks)
            );
        }

        // Here the caller's techniqueId, not anything in the move id, selects which override
        // applies.
        int skillId = MoveBalanceOverride.skillId(techniqueId, move.selectNumber());
        return new CyclerEditorDisplayValues(
                (int) Math.round(resolver.resolveCost(skillId, baseDisplayCost)),
                resolver.resolveCooldownTicks(skillId, baseCooldownTicks)
        );
    }
}
