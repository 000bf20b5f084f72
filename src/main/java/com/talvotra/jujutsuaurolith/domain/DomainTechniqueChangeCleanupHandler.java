/*
 * Collapses a player's domain when either of their technique values changes while they have the
 * DOMAIN_EXPANSION effect. On each END-phase player tick, the handler skips when m_5776_() on the
 * player's level is true, and acts only for a ServerPlayer whose m_6084_() is true. It compares
 * the two technique values from the player variables capability with copies kept in persistent
 * data. Those copies are refreshed on every tick that gets that far. Copies are seeded on the
 * first tick and stay current while the effect is absent, so only changes made during a domain
 * count.
 */
package com.talvotra.jujutsuaurolith.domain;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DomainTechniqueChangeCleanupHandler {
    private static final String TRACKED_PRIMARY_TECHNIQUE_KEY = "jujutsucraft_aurelionite:tracked_domain_primary_technique";
    private static final String TRACKED_SECONDARY_TECHNIQUE_KEY = "jujutsucraft_aurelionite:tracked_domain_secondary_technique";
    /**
     * Marks that the copies were seeded, so stored values are never compared before being written.
     */
    private static final String TRACKING_INITIALIZED_KEY = "jujutsucraft_aurelionite:tracked_domain_technique_initialized";

    private DomainTechniqueChangeCleanupHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) return;
        if (!(event.player instanceof ServerPlayer serverPlayer) || !serverPlayer.m_6084_()) return;

        // If the capability is absent, nothing is tracked or collapsed this tick.
        serverPlayer.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            CompoundTag data = serverPlayer.getPersistentData();

            double currentPrimary = vars.PlayerCurseTechnique;
            double currentSecondary = vars.PlayerCurseTechnique2;

            // The first tick only records a baseline and returns without comparing.
            if (!data.m_128471_(TRACKING_INITIALIZED_KEY)) {
                storeTechniqueState(data, currentPrimary, currentSecondary);
                return;
            }

            // Without the effect, the copies just follow the current values, so the baseline is
            // the technique in use when the domain begins.
            if (!serverPlayer.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
                storeTechniqueState(data, currentPrimary, currentSecondary);
                return;
            }

            // Changing technique while a domain is active collapses the domain.
            boolean techniqueChanged = Double.compare(data.m_128459_(TRACKED_PRIMARY_TECHNIQUE_KEY), currentPrimary) != 0
                    || Double.compare(data.m_128459_(TRACKED_SECONDARY_TECHNIQUE_KEY), currentSecondary) != 0;
            if (techniqueChanged) BarrierDestabilizeService.forceCollapseDomain(serverPlayer);
            // Storing after a collapse makes the new value the baseline, so the same change cannot
            // trigger a second collapse.
            storeTechniqueState(data, currentPrimary, currentSecondary);
        });
    }

    private static void storeTechniqueState(CompoundTag data, double primary, double secondary) {
        data.m_128379_(TRACKING_INITIALIZED_KEY, true);
        data.m_128347_(TRACKED_PRIMARY_TECHNIQUE_KEY, primary);
        data.m_128347_(TRACKED_SECONDARY_TECHNIQUE_KEY, secondary);
    }
}
