/*
 * Server tick handler that clears a secondary technique of 1 back to 0 and syncs the change, for a
 * player whose primary technique is 21 and who has the Sukuna effect, unless the jjskModuloYuji
 * game rule is on.
 */
package com.talvotra.jujutsuaurolith.yuji;

import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Yuji-specific runtime tweaks.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class JjskYujiTickService {
    private JjskYujiTickService() {}

    @SubscribeEvent
    public static void onPlayerTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (AurolithGameRules.jjskModuloYuji(player.m_9236_())) {
            return;
        }
        // The primary technique is read from persistent data rather than from the capability; a
        // missing key reads as 0, which fails the check.
        double primaryCT = player.getPersistentData().m_128459_("PlayerCurseTechnique");
        if (primaryCT != 21.0) {
            return;
        }
        if (!player.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get())) {
            return;
        }

        JujutsucraftModVariables.PlayerVariables playerVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (playerVars == null) {
            return;
        }
        if (playerVars.PlayerCurseTechnique2 != 1.0) {
            return;
        }
        // Once cleared, the value is no longer 1, so later ticks return early and the sync is sent
        // only once per reset.
        playerVars.PlayerCurseTechnique2 = 0.0;
        playerVars.syncPlayerVariables(player);
    }
}
