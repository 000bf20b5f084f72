/*
 * On each server tick, checks whether an alive player with a manual curse-power base max has
 * switched active technique. If so, it drops that manual base and re-stores the current max.
 */
package com.talvotra.jujutsuaurolith.skilltree;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CurseEnergyOverrideHandler {
    private CurseEnergyOverrideHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()
                || !(event.player instanceof ServerPlayer player) || !player.m_6084_()
                || !SkillTreeService.hasManualCursePowerBaseMax(player)) {
            return;
        }
        // The first tick only records the technique as the reference, so no reset happens until a
        // later tick sees a different id.
        double activeTechnique = SkillTreeService.getActiveTechniqueId(player);
        if (!SkillTreeService.hasManualCursePowerTechnique(player)) {
            SkillTreeService.setManualCursePowerTechnique(player, activeTechnique);
            return;
        }
        // Ids within 0.001 count as equal, so tiny floating-point differences do not trigger a
        // reset.
        if (Math.abs(SkillTreeService.getManualCursePowerTechnique(player) - activeTechnique) <= 1E-3) {
            return;
        }

        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(variables -> {
            // The max is read before the manual base is cleared, and a negative max is stored as
            // 0. When the skill tree is disabled, the stored base becomes 0 and no sync is sent.
            double currentMax = Math.max(0.0, variables.PlayerCursePowerMAX);
            SkillTreeService.clearManualCursePowerBaseMax(player);
            SkillTreeStorage.setAppliedCursePowerMaxBonus(player, 0.0);
            SkillTreeStorage.setStoredCursePowerBaseMax(player, SkillTreeService.isEnabled(player) ? currentMax : 0.0);
            if (SkillTreeService.isEnabled(player)) {
                SkillTreeService.syncToPlayer(player, false);
            }
        });
    }
}
