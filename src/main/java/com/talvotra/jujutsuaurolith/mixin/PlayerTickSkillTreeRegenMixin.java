/*
 * Replaces the first Math.round(double) call in PlayerTickEventProcedure.execute so that the
 * rounded curse-energy amount gains Skill Tree bonuses. The redirect receives the unrounded value
 * together with execute's own arguments, and passes the value and the entity to a resolver. For a
 * non-server player, or a player with the Skill Tree disabled, the result equals plain Math.round.
 * Otherwise the Control node level is added, and added again if FASTER_CE_REGEN is at level 1 or
 * higher. With require = 0, loading continues if no such call exists.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.skilltree.SkillTreeNode;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.PlayerTickEventProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.eventbus.api.Event;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = PlayerTickEventProcedure.class, remap = false)
public class PlayerTickSkillTreeRegenMixin {

    // Redirects the first Math.round(...) call in the player tick procedure to add
    // Skill Tree curse-energy regen bonuses on top of JJC's own amount.
    @Redirect(method = "execute",
              at = @At(value = "INVOKE", target = "Ljava/lang/Math;round(D)J", ordinal = 0),
              require = 0)
    private static long aurolith$overrideSkillTreeCurseEnergyRegenOfficial(double healCursePower, Event event, LevelAccessor world, double x, double y, double z, Entity entity) {
        // The trailing parameters match execute's signature, which lets the redirect capture the
        // caller's arguments.
        return aurolith$resolveRegenAmount(healCursePower, entity);
    }

    /**
     * Worked example: with healCursePower 2.6, Control level 3 and FASTER_CE_REGEN at 1, the
     * result is 3 + 3 + 3 = 9; without FASTER_CE_REGEN it is 3 + 3 = 6.
     */
    private static long aurolith$resolveRegenAmount(double healCursePower, Entity entity) {
        if (!(entity instanceof ServerPlayer player) || !SkillTreeService.isEnabled(player)) {
            return Math.round(healCursePower);
        }
        var playerVariables = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());

        // Upstream amount plus the Control level; FASTER_CE_REGEN adds the Control level once more.
        int jjcRegen = (int) Math.round(healCursePower);
        int controlLevel = SkillTreeService.getNodeLevel(player, SkillTreeNode.CONTROL);
        int bonus = controlLevel;
        // Any FASTER_CE_REGEN level above 0 gives the same doubling; higher levels add nothing
        // extra here.
        if (SkillTreeService.getNodeLevel(player, SkillTreeNode.FASTER_CE_REGEN) > 0) {
            bonus += controlLevel;
        }
        return jjcRegen + bonus;
    }
}
