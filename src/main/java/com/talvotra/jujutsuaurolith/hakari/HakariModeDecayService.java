package com.talvotra.jujutsuaurolith.hakari;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * When Hakari is in any mode (non-zero {@code mode_hakari}), she slowly decays out of it
 * while neither JACKPOT nor DOMAIN_EXPANSION is active.
 *
 * <p>After {@link #DECAY_THRESHOLD} idle ticks the mode is reset to 0.
 */
@Mod.EventBusSubscriber(
    modid = "jujutsucraft_aurelionite",
    bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class HakariModeDecayService {

    private static final String DECAY_TAG = "aurolith:hakari_mode_decay";

    private static final int DECAY_THRESHOLD = 60 * 60; // ticks (3 minutes)

    private HakariModeDecayService() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Counting only in the END phase gives one increment per player tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (player.m_9236_().m_5776_()) return;

        double mode = player.getPersistentData().m_128459_("mode_hakari");
        // Once the mode is 0, the counter is left untouched.
        if (mode == 0.0D) return;

        if (player.m_21023_(JujutsucraftModMobEffects.JACKPOT.get())
            || player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            // An active Jackpot or domain restarts the count, so decay needs 3600 consecutive idle
            // ticks. The count lives in persistent data, so it continues across calls.
            player.getPersistentData().m_128473_(DECAY_TAG);
            return;
        }

        int upcount = player.getPersistentData().m_128451_(DECAY_TAG) + 1;
        if (upcount >= DECAY_THRESHOLD) {
            player.getPersistentData().m_128347_("mode_hakari", 0.0D);
            player.getPersistentData().m_128473_(DECAY_TAG);
        } else {
            player.getPersistentData().m_128405_(DECAY_TAG, upcount);
        }
    }
}
