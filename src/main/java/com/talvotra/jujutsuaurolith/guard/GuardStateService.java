/*
 * Decides whether an entity is guarding, using either a persistent "guard" tag or an active guard
 * effect, and derives from that whether it may start an attack. For players, the held guard hotkey
 * separates blocking from allowed attacks. Mahoraga users are the only ones allowed to attack
 * while guarding. cancelAttackCharge clears the charge keys and the attacking effect.
 */
package com.talvotra.jujutsuaurolith.guard;

import net.mcreator.jujutsucraft.entity.EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class GuardStateService {
    private GuardStateService() {
    }

    /**
     * A null entity is never guarding. The tag is checked first, so a tagged entity counts as
     * guarding even without the effect, and only living entities can carry the effect.
     */
    public static boolean isGuarding(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (isGuardTagActive(entity.getPersistentData())) {
            return true;
        }
        MobEffectInstance guardEffect = entity instanceof LivingEntity living
                ? living.m_21124_(JujutsucraftModMobEffects.GUARD.get())
                : null;
        return guardEffect != null;
    }

    static boolean isGuardTagActive(CompoundTag tag) {
        // Accepts either a boolean true or the string "true", so the flag works whichever type
        // stored it. A missing entry fails both checks.
        return tag != null && (tag.m_128471_("guard") || "true".equals(tag.m_128461_("guard")));
    }

    /**
     * Non-player guarders always block, while a guarding player blocks only while the guard hotkey
     * is held.
     */
    public static boolean shouldBlockAttackStart(Entity entity) {
        if (!isGuarding(entity)) {
            return false;
        }
        if (entity instanceof Player player) {
            return GuardHotkeyService.isHeld(player);
        }
        return true;
    }

    /**
     * For a guarding player, the hotkey gives the opposite result to shouldBlockAttackStart, so
     * holding it blocks and releasing it allows. The release only helps Mahoraga users, since
     * every other entity gets false here.
     */
    public static boolean shouldAllowAttackWhileGuarding(Entity entity) {
        if (!isGuarding(entity) || !isMahoragaEntity(entity)) {
            return false;
        }
        if (entity instanceof Player player) {
            return !GuardHotkeyService.isHeld(player);
        }
        return true;
    }

    public static void cancelAttackCharge(Entity entity) {
        if (entity == null) {
            return;
        }
        // Every charge flag and counter is set to false or zero, so the next charge starts from
        // nothing.
        entity.getPersistentData().m_128379_("attack", false);
        entity.getPersistentData().m_128379_("PRESS_Z", false);
        entity.getPersistentData().m_128347_("cnt1", 0.0F);
        entity.getPersistentData().m_128347_("cnt2", 0.0F);
        entity.getPersistentData().m_128347_("cnt4", 0.0F);
        entity.getPersistentData().m_128347_("cnt6", 0.0F);
        entity.getPersistentData().m_128347_("Damage", 0.0F);
        if (entity instanceof LivingEntity livingEntity) {
            livingEntity.m_21195_(JujutsucraftModMobEffects.ATTACKING.get());
        }
    }

    private static boolean isMahoragaEntity(Entity entity) {
        if (entity instanceof EightHandledSwordDivergentSilaDivineGeneralMahoragaEntity) {
            return true;
        }
        if (entity instanceof Player player) {
            // A player without the capability falls back to a freshly built default variables
            // object instead of failing.
            JujutsucraftModVariables.PlayerVariables playerVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            // Either the primary or the secondary technique value of 16 qualifies.
            return playerVars.PlayerCurseTechnique == 16.0D || playerVars.PlayerCurseTechnique2 == 16.0D;
        }
        return false;
    }
}
