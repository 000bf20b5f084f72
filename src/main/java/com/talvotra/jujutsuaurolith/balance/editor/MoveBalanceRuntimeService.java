/*
 * Connects the resolver from MoveBalanceConfigManager.activeResolver() to live entities. Technique
 * and select values arrive as doubles and are rounded into a CT*100+select skill id for cost
 * lookups and for recording the active skill. Outgoing damage is scaled by the moveId override of
 * the active borrowed move if one exists, otherwise by the source's skill-id override. In either
 * case it is then rescaled for charge when that override sets maxCharge.
 */
package com.talvotra.jujutsuaurolith.balance.editor;

import com.talvotra.jujutsuaurolith.cycler.BorrowedTechniqueMove;
import com.talvotra.jujutsuaurolith.cycler.SharedTechniqueMoveHandler;

import java.util.Optional;

import net.mcreator.jujutsucraft.entity.GarudaBallEntity;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/**
 * Runtime adapter for applying server-side move-balance state.
 */
public final class MoveBalanceRuntimeService {

    private MoveBalanceRuntimeService() {
    }

    /**
     * Rounds each value before combining, so CT 16.0 with select 7.4 gives 1607, while select 7.5
     * gives 1608.
     */
    public static int selectedSkillId(Entity entity, double playerCT, double playerSelect) {
        int techniqueId = (int) Math.round(playerCT);
        int select = (int) Math.round(playerSelect);
        return MoveBalanceOverride.skillId(techniqueId, select);
    }

    public static double resolveSelectedCost(Entity entity, double playerCT, double playerSelect, double finalCost) {
        return MoveBalanceConfigManager.activeResolver().resolveCost(
            selectedSkillId(entity, playerCT, playerSelect),
            finalCost
        );
    }

    /**
     * Acts only when a usable override exists, and records override.skillId(), which is the
     * runtime id when the override has one.
     */
    public static void recordSelectedMove(Entity entity, double skillId, JujutsucraftModVariables.PlayerVariables playerVars) {
        if (entity == null || playerVars == null) {
            return;
        }

        MoveBalanceConfigManager.activeResolver().findBySkillId((int) Math.round(skillId)).ifPresent(override -> {
            CompoundTag tag = entity.getPersistentData();
            tag.m_128347_(MoveBalanceRuntimeState.ACTIVE_SKILL_KEY, override.skillId());
        });
    }

    /**
     * A GarudaBallEntity always counts as skill 905; any other source uses its rounded "skill"
     * value.
     */
    public static int damageSkillId(Entity source) {
        if (source instanceof GarudaBallEntity) {
            return MoveBalanceOverride.skillId(9, 5);
        }
        return (int) Math.round(source.getPersistentData().m_128459_("skill"));
    }

    /**
     * The moveId branch returns early, so a skill-id override never stacks on a matched moveId
     * override.
     */
    public static double applyConfiguredDamageMultiplier(Entity source, double multiplier) {
        if (source == null) {
            return multiplier;
        }

        MoveBalanceResolver resolver = MoveBalanceConfigManager.activeResolver();

        // Prefer the override of the active borrowed move, identified by moveId;
        // otherwise fall back to the source's skill id.
        BorrowedTechniqueMove activeMove = SharedTechniqueMoveHandler.getActiveMove(source);
        if (activeMove != null) {
            Optional<MoveBalanceOverride> byMoveId = resolver.findByMoveId(activeMove.id());
            if (byMoveId.isPresent()) {
                return applyChargeFactor(source, multiplier * byMoveId.get().damageMultiplier(), byMoveId.get());
            }
        }

        int skillId = damageSkillId(source);
        double d = resolver.applyDamageMultiplier(skillId, multiplier);
        Optional<MoveBalanceOverride> bySkill = resolver.findBySkillId(skillId);
        if (bySkill.isPresent()) {
            d = applyChargeFactor(source, d, bySkill.get());
        }
        return d;
    }

    /**
     * Rescales damage so that a full charge yields the MaxCharge multiplier
     * instead of the charge bonus of 0.1 per charge step.
     */
    private static double applyChargeFactor(Entity source, double damage, MoveBalanceOverride override) {
        double maxCharge = override.maxCharge();
        if (maxCharge <= 0) {
            return damage;
        }
        double charge = source.getPersistentData().m_128459_("cnt6");
        double fraction = Math.min(charge / MoveBalanceRuntimeState.FULL_CHARGE, 1.0);
        double effectiveMul = 1.0 + fraction * (maxCharge - 1.0);
        double currentMul = 1.0 + charge * 0.1;
        return damage * (effectiveMul / currentMul);
    }
}
