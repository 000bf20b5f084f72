package com.talvotra.jujutsuaurolith.cooldown;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Watches domain expansion on server players.
 *
 * The {@code DOMAIN_EXPANSION} mob effect's presence/absence is used as the
 * active/idle signal, so the domain cooldown is recorded on the tick the
 * effect disappears for a player that was previously seen with it.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DomainCooldownWatcher {

    /**
     * UUIDs of server players seen with the domain effect on an earlier tick. An entry means a
     * cooldown is still owed for that session. The set is held only in memory, so it is empty
     * after a restart.
     */
    private static final Set<UUID> ACTIVE_DOMAIN_PLAYERS = new HashSet<>();

    private DomainCooldownWatcher() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // PlayerTickEvent fires in both START and END phases. Acting only on END handles each tick
        // once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Client-side players are skipped, so this set only tracks server state.
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        UUID playerId = player.m_20148_();
        boolean hasDomain = player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        boolean tracked = ACTIVE_DOMAIN_PLAYERS.contains(playerId);

        // Re-adding on every active tick does nothing after the first, because the set ignores
        // duplicates.
        if (hasDomain) {
            // Track this domain session and drop any stale incomplete-expiry marker.
            ACTIVE_DOMAIN_PLAYERS.add(playerId);
            // Runs on every tick the effect is present, so any incomplete-expiry marker is dropped
            // while a session is active.
            player.getPersistentData().m_128473_("aurolith:domain_expired_incomplete");
            return;
        }

        // An absent effect with no tracked session means no domain just ended, so nothing is
        // recorded.
        if (!tracked) {
            return;
        }

        // Domain just stopped: record the domain cooldown.
        ACTIVE_DOMAIN_PLAYERS.remove(playerId);
        // The entry is removed before this call, so the cooldown is recorded once per session.
        TechniqueCooldownService.recordDomainCooldownOnExpire(player);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A domain that ends by logging out records no cooldown. Without this removal, the first
        // tick after rejoining without the effect would record one.
        ACTIVE_DOMAIN_PLAYERS.remove(event.getEntity().m_20148_());
    }
}
