package com.talvotra.jujutsuaurolith.guard;

import com.mojang.logging.LogUtils;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

import org.slf4j.Logger;

/**
 * Optional diagnostic logging for the dedicated guard hotkey.
 *
 * <p>Off by default and toggled at runtime through {@link #toggle()}. When on, it emits an
 * {@code INFO} line on every held/released edge the server observes, plus the guard and cooldown
 * effect amplifiers/durations and the current guard HP. Output is rate-limited per window.
 */
public final class GuardHotkeyLog {
    /**
     * Comments here cover the per-window rate limit and the edge logging path.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String TAG = "[guard-hotkey]";

    /**
     * Cap on logged transitions per {@link #WINDOW_TICKS}, shared by all players.
     */
    private static final int MAX_PER_WINDOW = 25;

    private static final int WINDOW_TICKS = 100;

    /**
     * Off by default; toggled at runtime via {@link #toggle()}. Server-side only.
     */
    private static boolean enabled;

    /**
     * Whole-server per-window budget: the tick the current window opened (Integer MIN means none yet)
     * and how many transitions have been seen since.
     */
    private static int windowStartTick = Integer.MIN_VALUE;

    private static int transitionsInWindow;
    private static boolean suppressedInWindow;

    private GuardHotkeyLog() {}

    /**
     * Flips the logging toggle and returns the new state. Resets the rate-limit window when turned
     * on so a fresh session starts clean.
     */
    public static boolean toggle() {
        enabled = !enabled;
        if (enabled) {
            // MIN_VALUE forces the next transition to open a new window. Any pending suppressed
            // summary from before disabling is discarded without being logged.
            windowStartTick = Integer.MIN_VALUE;
            transitionsInWindow = 0;
            suppressedInWindow = false;
        }
        return enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void heldTransition(ServerPlayer player, boolean held) {
        if (!enabled) {
            return;
        }

        long now = player.m_9236_().m_46467_();
        // A window opens on the first logged transition or once 100 ticks have passed since it
        // opened. For example, a window opened at tick 1000 is replaced by the transition at tick
        // 1100. The long cast keeps the subtraction from overflowing int.
        if (windowStartTick == Integer.MIN_VALUE || now - (long) windowStartTick >= WINDOW_TICKS) {
            // The suppressed count covers all players but is logged under the player whose
            // transition closed the window. With 30 transitions seen, it reports 5 suppressed.
            if (suppressedInWindow) {
                LOGGER.info(
                        "{} {} ... {} more transitions suppressed in the last {} ticks",
                        TAG,
                        player.m_36316_().getName(),
                        transitionsInWindow - MAX_PER_WINDOW,
                        WINDOW_TICKS
                );
            }

            windowStartTick = (int) now;
            transitionsInWindow = 0;
            suppressedInWindow = false;
        }

        // Past the cap the counter still rises, so the summary can report the exact number
        // dropped.
        if (transitionsInWindow >= MAX_PER_WINDOW) {
            transitionsInWindow++;
            suppressedInWindow = true;
            return;
        }

        transitionsInWindow++;
        // A missing guard or cooldown effect is logged as "-" rather than failing.
        MobEffectInstance guard = player.m_21124_(JujutsucraftModMobEffects.GUARD.get());
        MobEffectInstance cooldown = player.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_GUARD.get());

        LOGGER.info(
                "{} {} held={} tick={} guardAmp={} guardDur={} cooldownDur={} hp={}",
                TAG,
                player.m_36316_().getName(),
                held,
                now,
                guard == null ? "-" : guard.m_19564_(),
                guard == null ? "-" : guard.m_19557_(),
                cooldown == null ? "-" : cooldown.m_19557_(),
                String.format("%.2f", GuardHealthService.getCurrentGuardHp(player))
        );
    }
}
