/*
 * Tests weapon imbuing: the /weaponimbue and /weaponlevel commands, imbuing through a cast
 * followed by a hit, and how an imbued weapon handles its use. Every test arms a fresh random-id
 * player with the shared sword. runReturnHook calls the mixin handlers directly by reflection, as
 * if the host procedures had reached their RETURN. The first test also drives the client-side use
 * key through the client's local player, then clears that player's hand in its finally block. The
 * always-succeed game rule is switched on for one test and set back to false afterwards.
 */
package com.talvotra.jujutsuaurolith.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.mixin.AttackWeakWeaponImbueMixin;
import com.talvotra.jujutsuaurolith.mixin.StartCursedTechniqueTrueSphereRefundMixin;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Weapon imbue: /weaponimbue, /weaponlevel, imbuing by casting and hitting, and the use of an imbued weapon. */
class WeaponImbueTest {
    private static final SwordItem SWORD = new SwordItem() {
        @Override
        public boolean m_41465_() {
            return true;
        }
    };

    /**
     * A random id keeps imbue state stored under an earlier player of the same name away from the
     * test.
     */
    private static TestPlayer armed(String name) {
        TestPlayer player = TestPlayer.withRandomId(name);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(SWORD));
        return player;
    }

    @Test
    void weaponImbueBindsTheSelectedMoveAndTheImbuedWeaponTakesOverItsUse() {
        // Called for its side effect alone: the host is set up before the client instance is read.
        ExampleHost.get();
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        try (TestPlayer player = armed("Imbuer")) {
            player.vars().PlayerCurseTechnique = 1.0D;
            player.vars().PlayerSelectCurseTechnique = 5.0D;
            player.vars().PlayerSelectCurseTechniqueName = "Dismantle";
            player.vars().PlayerSelectCurseTechniqueCost = 50.0D;

            // "selected" binds the move now chosen in the player variables (Dismantle, cost 50),
            // and the command returns 1 on success.
            assertEquals(1, player.run("weaponimbue selected"));
            ItemStack weapon = player.m_21205_();
            assertTrue(WeaponTechniqueImbueService.shouldHandleImbuedUse(weapon));

            List<Component> tooltip = new ArrayList<>();
            MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(weapon, player, tooltip, new TooltipFlag()));
            // The first tooltip line is the awakened key with the bound move's name as its
            // argument.
            assertEquals("item.jujutsucraft_aurelionite.weapon_imbue.awakened[Dismantle]", tooltip.get(0).getString());

            PlayerInteractEvent.RightClickItem rightClick = new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND);
            MinecraftForge.EVENT_BUS.post(rightClick);
            // The right-click is cancelled with SUCCESS, so the imbued move replaces the sword's
            // own use.
            assertTrue(rightClick.isCanceled(), "the sword's own use does not run");
            assertEquals(InteractionResult.SUCCESS, rightClick.getCancellationResult());

            // The client's local player must hold the imbued stack so the use-key event, button 1
            // on the use key mapping, is routed to the imbued move.
            local.m_21008_(InteractionHand.MAIN_HAND, weapon);
            InputEvent.InteractionKeyMappingTriggered use = new InputEvent.InteractionKeyMappingTriggered(
                    1, Minecraft.m_91087_().f_91066_.f_92095_, InteractionHand.MAIN_HAND);
            MinecraftForge.EVENT_BUS.post(use);
            assertTrue(use.isCanceled(), "the use key goes to the imbued move");
        } finally {
            // The client hand is emptied even if an assertion failed, so later tests do not see
            // the imbued stack. A client END tick is then posted.
            local.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    /** Runs a mixin's RETURN handler on the host procedure's arguments, as the host's call of it would. */
    private static void runReturnHook(Class<?> mixin, String handler, ServerPlayer player) throws Exception {
        // Handlers must take the host procedure's arguments (level, x, y, z, entity) followed by a
        // CallbackInfo. Renaming them or changing their signature breaks this lookup.
        Method method = mixin.getDeclaredMethod(handler, LevelAccessor.class, double.class, double.class, double.class,
                Entity.class, CallbackInfo.class);
        method.setAccessible(true);
        // The coordinates are all zero, and the CallbackInfo is named execute and is not
        // cancellable.
        method.invoke(null, player.m_9236_(), 0.0D, 0.0D, 0.0D, player, new CallbackInfo("execute", false));
    }

    @Test
    void castingWithAFullWeaponThenHittingImbuesItUnderTheAlwaysSucceedRule() throws Exception {
        GameRules.BooleanValue always = ExampleHost.get().level.m_46469_().m_46170_(AurolithGameRules.ALWAYS_SUCCESSFUL_WEAPON_IMBUE);
        always.m_46246_(true, null);
        try (TestPlayer player = armed("NaturalImbue")) {
            player.vars().PlayerCursePowerFormer = 400.0D;
            player.vars().PlayerLevel = 25.0D;
            // Former 400 and level 25 give a cap of 10 (see the parameterized test), and "max"
            // fills the held weapon up to that cap.
            player.run("weaponlevel max @s");
            player.vars().PhysicalAttack = true;
            // The hit comes before any cast with this weapon, so the hook has no move to imbue and
            // the weapon stays unimbued.
            runReturnHook(AttackWeakWeaponImbueMixin.class, "aurolith$tryImbue", player);
            assertFalse(WeaponTechniqueImbueService.shouldHandleImbuedUse(player.m_21205_()), "no move cast with it yet");

            player.vars().PlayerCurseTechnique = 1.0D;
            player.vars().PlayerSelectCurseTechniqueName = "Dismantle";
            player.vars().PlayerSelectCurseTechniqueCost = 50.0D;
            // The host's start sets skill to technique x 100 + select before its RETURN hooks run.
            player.getPersistentData().m_128347_("skill", 105.0D);
            // The hook records the move that is being cast while the weapon is held, reading skill
            // 105 as set above.
            runReturnHook(StartCursedTechniqueTrueSphereRefundMixin.class, "aurolith$recordWeaponTechniqueActivation", player);
            // skill goes back to 0 before the next hit, so only the recorded activation can supply
            // the move.
            player.getPersistentData().m_128347_("skill", 0.0D);

            // The second hit follows the recorded cast, and with the always-succeed rule on it
            // imbues the weapon with Dismantle.
            runReturnHook(AttackWeakWeaponImbueMixin.class, "aurolith$tryImbue", player);
            ItemStack weapon = player.m_21205_();
            assertTrue(WeaponTechniqueImbueService.shouldHandleImbuedUse(weapon));
            List<Component> tooltip = new ArrayList<>();
            MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(weapon, player, tooltip, new TooltipFlag()));
            assertEquals("item.jujutsucraft_aurelionite.weapon_imbue.awakened[Dismantle]", tooltip.get(0).getString());
        } finally {
            always.m_46246_(false, null);
        }
    }

    @Test
    void weaponImbueFailsWithoutASelectedMove() {
        try (TestPlayer player = armed("NoMove")) {
            // With no move selected the command returns 0 and the weapon stays unimbued.
            assertEquals(0, player.run("weaponimbue selected"));
            assertFalse(WeaponTechniqueImbueService.shouldHandleImbuedUse(player.m_21205_()));
        }
    }

    @Test
    void weaponLevelSetsAndAddsTheHeldWeaponsCursePower() {
        try (TestPlayer player = armed("Leveler")) {
            assertEquals(1, player.run("weaponlevel set @s 2.5"));
            assertEquals(1, player.run("weaponlevel add @s 1.25"));
            // set 2.5 and then add 1.25 give 3.75, stored as CursePower in the held stack's tag.
            // The reply shows the change with three decimals.
            assertEquals(3.75D, player.m_21205_().m_41783_().m_128459_("CursePower"));
            assertTrue(player.messages.contains("Adjusted held weapon CursePower by 1.250 for 1 player(s)."));
        }
    }

    @ParameterizedTest(name = "former {0}, level {1} -> cap {2}")
    @CsvSource({"400, 25, 10.0", "1600, 100, 40.0", "400, 0, 0"})
    void weaponLevelMaxSetsTheCapFromFormerAndLevel(double former, double level, double cap) {
        try (TestPlayer player = armed("Capped")) {
            player.vars().PlayerCursePowerFormer = former;
            player.vars().PlayerLevel = level;
            // The command reports 1 player when the cap is positive and 0 when it is 0.
            assertEquals(cap > 0 ? 1 : 0, player.run("weaponlevel max @s"));
            assertEquals(cap, player.m_21205_().m_41784_().m_128459_("CursePower"), 1.0E-9);
        }
    }
}
