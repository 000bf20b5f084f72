/*
 * Decides whether an attacker's retarget onto a victim should be refused. Only pairs where at
 * least one side carries owner or friend data are checked; in that case LogicAttackProcedure makes
 * the call, and a false result from it means block.
 */
package com.talvotra.jujutsuaurolith.summon;

import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

public final class SummonAggroGuardService {
    private SummonAggroGuardService() {
    }

    public static boolean shouldBlockRetarget(LevelAccessor world, Entity victim, Entity attacker) {
        if (world == null
                || victim == null
                || attacker == null
                || victim == attacker) {
            // A missing world or entity, or an entity aimed at itself, never blocks.
            return false;
        }

        if (!isOwnedOrFactionLinked(victim) && !isOwnedOrFactionLinked(attacker)) {
            return false;
        }

        return !LogicAttackProcedure.execute(world, attacker, victim);
    }

    private static boolean isOwnedOrFactionLinked(Entity entity) {
        if (entity == null) {
            return false;
        }

        // An entity counts as linked if its OWNER_UUID string is not blank, or if any of the three
        // friend_num values is nonzero.
        return !entity.getPersistentData().m_128461_("OWNER_UUID").isBlank()
                || entity.getPersistentData().m_128459_("friend_num") != 0.0
                || entity.getPersistentData().m_128459_("friend_num_worker") != 0.0
                || entity.getPersistentData().m_128459_("friend_num2") != 0.0;
    }
}
