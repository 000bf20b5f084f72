package com.talvotra.jujutsuaurolith.guard;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks whether each server-side player is currently holding the dedicated guard hotkey.
 *
 * <p>The held state is stored in the player's persistent data and is cleared on login, logout and
 * clone. Each held/released edge is reported to {@link GuardHotkeyLog}.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GuardHotkeyService {
    private static final String GUARD_HELD_KEY = "jujutsucraft_aurelionite:guard_hotkey_held";

    private GuardHotkeyService() {
    }

    /**
     * Only real edges act. Repeating the current state is a no-op, so logging, the guard start and
     * the guard release happen once per press or release.
     */
    public static void setHeld(ServerPlayer player, boolean held) {
        if (held) {
            if (player.getPersistentData().m_128471_(GUARD_HELD_KEY)) {
                return;
            }

            player.getPersistentData().m_128379_(GUARD_HELD_KEY, true);
            GuardHotkeyLog.heldTransition(player, true);
            GuardHealthService.startGuard(player);
            return;
        }

        if (!player.getPersistentData().m_128471_(GUARD_HELD_KEY)) {
            return;
        }

        // The guard is released only on a held-to-released edge, never when the key was not held.
        player.getPersistentData().m_128473_(GUARD_HELD_KEY);
        GuardHotkeyLog.heldTransition(player, false);

        // Releasing the guard hotkey ends regular guard.
        GuardHealthService.releaseGuard(player);
    }

    public static boolean isHeld(Player player) {
        return player != null && player.getPersistentData().m_128471_(GUARD_HELD_KEY);
    }

    /**
     * Removes the flag without logging or releasing guard. Unlike setHeld, it accepts null.
     */
    public static void clear(Player player) {
        if (player != null) {
            player.getPersistentData().m_128473_(GUARD_HELD_KEY);
        }
    }

    /**
     * Drops any held flag saved with the player, so nobody logs in already holding guard.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        clear(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        clear(event.getEntity());
    }

    /**
     * Both entities are cleared so neither keeps a held flag after respawn or clone.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        clear(event.getOriginal());
        clear(event.getEntity());
    }
}
