/*
 * Covers the guard: a client key whose state is read on client END ticks, a per-player guard pool
 * that hurt and damage events draw from and refill, HUD state synced to GuardHealthClientState,
 * the guardinfo and guardlog debug commands, and the door-parry stun lockout. The key mapping, the
 * level's game time and the hotkey log are shared and changed by the tests, so restore resets all
 * three after each test. The hit helper posts hurt and then damage events and returns the amount
 * left after the handlers run.
 */
package com.talvotra.jujutsuaurolith.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.client.GuardHealthClientState;
import com.talvotra.jujutsuaurolith.client.GuardKeyMappings;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import java.util.ArrayList;
import java.util.List;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Guard: the dedicated key, the guard pool and its HUD sync. */
class GuardTest {
    private final ExampleHost host = ExampleHost.get();
    /**
     * Taken when each test instance is built; restore resets the level's time to it.
     */
    private final long startTime = host.level.m_46467_();

    @AfterEach
    void restore() {
        // Releases the key and runs two client ticks so the release is handled, as the key test
        // also needs.
        GuardKeyMappings.GUARD_KEY.m_7249_(false);
        clientTick();
        clientTick();
        host.level.m_7951_(startTime);
        // Switches the hotkey log off only if a test left it on.
        if (GuardHotkeyLog.isEnabled()) GuardHotkeyLog.toggle();
    }

    private static void clientTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    @Test
    void holdingTheGuardKeyStartsAGuardAndReleasingItEndsIt() {
        try (TestPlayer player = TestPlayer.withRandomId("Holder")) {
            // Turns the hotkey log on so the guard start is shown to work while it is on; restore
            // turns it off again.
            player.run("aurelionite debug guardlog"); // the hotkey log on, as an operator may have it
            GuardKeyMappings.GUARD_KEY.m_7249_(true);
            clientTick();
            assertTrue(GuardHotkeyService.isHeld(player));
            assertTrue(GuardHealthService.hasPendingGuardStart(player), "the press queues a guard start");

            // Moves game time 2 ticks past the start so the player tick gets past the delay before
            // the queued guard start.
            host.level.m_7951_(startTime + 2);
            player.tick();
            assertNotNull(player.m_21124_(JujutsucraftModMobEffects.GUARD.get()), "GUARD effect after the start delay");
            assertTrue(GuardHealthService.isHoldActive(player));
            assertTrue(GuardHealthClientState.isGuarding(), "the HUD hears of the guard");
            assertEquals(GuardHealthService.getMaxGuardHp(player), GuardHealthClientState.getMaxGuardHp());

            GuardKeyMappings.GUARD_KEY.m_7249_(false);
            clientTick();
            clientTick();
            assertFalse(GuardHotkeyService.isHeld(player));
            assertFalse(player.m_21023_(JujutsucraftModMobEffects.GUARD.get()));
            assertTrue(player.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_GUARD.get()), "release cooldown");
            assertFalse(GuardHealthClientState.isGuarding());
        }
    }

    private static float hit(LivingEntity target, LivingEntity attacker, float amount) {
        // A damage source with the attacker as its causing entity, so attacker-side handlers such
        // as cooldown and restore can find it.
        DamageSource source = new DamageSource(target.m_269291_().m_269264_().m_269150_(), attacker);
        MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(target, source, amount));
        LivingDamageEvent damage = new LivingDamageEvent(target, source, amount);
        MinecraftForge.EVENT_BUS.post(damage);
        // Returns the damage event's amount after all handlers have run, which is what actually
        // reaches the target.
        return damage.getAmount();
    }

    /**
     * Rows trace a full pool of 5. A hit of 2 lets 0.4 through and takes 1.6 from the pool,
     * leaving 3.4. A hit of 5 lets 1.0 through and leaves 1.0. A hit of 10 lets 2.0 through and
     * empties the pool, even though 8 exceeds it.
     */
    @ParameterizedTest(name = "a {0} hit on a full pool of 5 lets {1} through and leaves {2}")
    @CsvSource({"2, 0.4, 3.4", "5, 1.0, 1.0", "10, 2.0, 0.0"})
    void aGuardTakes80PercentOfAHitFromItsPool(float hit, float dealt, double pool) {
        try (TestPlayer guard = TestPlayer.withRandomId("Guard"); TestPlayer attacker = TestPlayer.withRandomId("Attacker")) {
            guard.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.GUARD.get(), 100, 0));
            assertEquals(dealt, hit(guard, attacker, hit), 1.0E-5F);
            assertEquals(pool, GuardHealthService.getCurrentGuardHp(guard), 1.0E-5);
            assertEquals(pool > 0, guard.m_21023_(JujutsucraftModMobEffects.GUARD.get()), "an emptied pool breaks the guard");
            assertTrue(attacker.m_21023_(JujutsucraftModMobEffects.COOLDOWN_TIME_GUARD.get()), "dealing damage puts guard on cooldown");
        }
    }

    @Test
    void aGuardBreakStunsAndRefillsThePoolOnceTheStunEnds() {
        try (TestPlayer guard = TestPlayer.withRandomId("Broken"); TestPlayer attacker = TestPlayer.withRandomId("Breaker")) {
            guard.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.GUARD.get(), 100, 0));
            // A 10 hit empties the 5 pool, which breaks the guard.
            hit(guard, attacker, 10.0F);
            // The break gives a 100-tick stun, and slowness at amplifier 9.
            assertEquals(100, guard.m_21124_(JujutsucraftModMobEffects.STUN.get()).m_19557_());
            assertEquals(9, guard.m_21124_(MobEffects.f_19597_).m_19564_(), "slowness X");
            assertFalse(GuardHealthService.canStartGuard(guard), "no guard during the break");
            assertEquals(0.0D, GuardHealthClientState.getCurrentGuardHp(), "the HUD shows the empty pool");
            // Without a target, guardinfo toggles the client debug panel. It is run again in
            // finally so the panel is hidden for later tests.
            guard.run("aurelionite debug guardinfo");
            try {
                assertTrue(drawDebugPanel().contains("break refill in: 100t"));
            } finally {
                guard.run("aurelionite debug guardinfo");
            }

            // A tick while stunned keeps the pool at 0; once the stun is removed, the next tick
            // refills it to the full 5.
            guard.tick();
            assertEquals(0.0D, GuardHealthService.getCurrentGuardHp(guard), "still stunned: no refill");
            guard.m_21195_(JujutsucraftModMobEffects.STUN.get());
            guard.tick();
            assertEquals(5.0D, GuardHealthService.getCurrentGuardHp(guard));
            assertTrue(GuardHealthService.canStartGuard(guard));
        }
    }

    @Test
    void dealtDamageRestoresThirtyPercentToTheAttackersPool() {
        try (TestPlayer target = TestPlayer.withRandomId("Target"); TestPlayer attacker = TestPlayer.withRandomId("Restorer")) {
            // The attacker's pool starts at 1. Dealing 6 restores 30% of it, 1.8, for 2.8.
            GuardHealthService.guardTag(attacker).m_128347_(GuardHealthService.GUARD_HP_KEY, 1.0D);
            hit(target, attacker, 6.0F);
            assertEquals(2.8D, GuardHealthService.getCurrentGuardHp(attacker), 1.0E-9);
        }
    }

    private static List<String> drawDebugPanel() {
        List<String> drawn = new ArrayList<>();
        GuiGraphics graphics = new GuiGraphics() {
            // Captures every string the overlay handler draws instead of rendering it.
            @Override
            public int m_280488_(Font font, String text, int x, int y, int color) {
                drawn.add(text);
                return x;
            }
        };
        // Posts a Post event for the debug-text overlay with a no-op renderer, so the mod's panel
        // drawing runs against the capturing graphics.
        MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(Minecraft.m_91087_().m_91268_(), graphics, 0.0F,
                new NamedGuiOverlay(VanillaGuiOverlay.DEBUG_TEXT.id(), (gui, g, pt, w, h) -> {})));
        return drawn;
    }

    @Test
    void guardinfoDumpsATargetAndTogglesTheClientPanel() {
        try (TestPlayer player = TestPlayer.withRandomId("Inspector")) {
            // An untracked pool is reported as full at 5.0 / 5.0.
            assertEquals(1, player.run("aurelionite debug guardinfo @s"));
            assertTrue(player.messages.contains("§eguard pool: 5.0 / 5.0  (untracked = full)"), player.messages::toString);
            assertTrue(player.messages.contains("§ehold flag: false"));

            // The toggle is compared with the state before, and run a second time to put it back.
            boolean before = GuardHealthClientState.isDebugPanelVisible();
            assertEquals(1, player.run("aurelionite debug guardinfo"));
            assertEquals(!before, GuardHealthClientState.isDebugPanelVisible());
            player.run("aurelionite debug guardinfo");
        }
    }

    @Test
    void aPlayerWhoIsNoOperatorTogglesOnlyHisOwnPanel() {
        // At operator level 0, guardlog leaves the log off and targeted guardinfo returns 0, but
        // toggling the player's own panel still returns 1.
        try (TestPlayer player = TestPlayer.withRandomId("NoOp").operator(0)) {
            player.run("aurelionite debug guardlog");
            assertFalse(GuardHotkeyLog.isEnabled());
            assertEquals(0, player.run("aurelionite debug guardinfo @s"));
            assertEquals(1, player.run("aurelionite debug guardinfo"));
            player.run("aurelionite debug guardinfo");
        }
    }

    @Test
    void aDoorParryStunsOncePerSourceEvery40Ticks() {
        try (TestPlayer target = TestPlayer.withRandomId("Parried"); TestPlayer door = TestPlayer.withRandomId("Door");
                TestPlayer other = TestPlayer.withRandomId("Other")) {
            // The first parry from a source stuns for 40 ticks. After the stun is removed, the
            // same source is locked out, while another source still stuns.
            PerfectGuardStunService.applyDoorParryStyleStun(target, door);
            assertEquals(40, target.m_21124_(JujutsucraftModMobEffects.STUN.get()).m_19557_());
            target.m_21195_(JujutsucraftModMobEffects.STUN.get());
            PerfectGuardStunService.applyDoorParryStyleStun(target, door);
            assertFalse(target.m_21023_(JujutsucraftModMobEffects.STUN.get()), "same source within 40 ticks is locked out");
            PerfectGuardStunService.applyDoorParryStyleStun(target, other);
            assertTrue(target.m_21023_(JujutsucraftModMobEffects.STUN.get()), "another source is not");
        }
    }
}
