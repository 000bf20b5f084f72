/*
 * Tests RCT behaviour end to end: key presses posted on the Forge event bus, player ticks, client
 * render events, and direct calls into the RCT fatigue mixin's hooks. Most tests start from
 * wounded, a player at health 10 with 1000 curse power, so healing and spending show in exact
 * numbers. Game rules, key mappings, world time and the local player's tick counter are changed
 * per test and reset in finally.
 */
package com.talvotra.jujutsuaurolith.rct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.client.HealingOutputKeyMappings;
import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.mixin.JjskRctFatigueBaseMixin;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** RCT: the auto-RCT toggle, healing output, burnout heal, the RCT adjustments and the mob-RCT rule. */
class RctTest {
    /**
     * Id of the basic reverse cursed technique node, granted with the auto-RCT node so the toggle
     * can turn on.
     */
    private static final String BASIC_RCT = "jujutsucraft:reverse_cursed_technique_1";

    private static void press(int key) {
        // Posts a key event with action 1, a press in GLFW terms, for the given key code and no
        // modifiers.
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, 0, 1, 0));
    }

    /**
     * The caller owns the returned player and closes it with try-with-resources.
     */
    private static TestPlayer wounded(String name) {
        TestPlayer player = TestPlayer.withRandomId(name);
        player.m_6034_(4000.0D, 64.0D, 0.0D);
        player.vars().PlayerCursePowerFormer = 1000.0D;
        // Former and current curse power are both 1000, so drains show as exact differences from
        // 1000.
        player.vars().PlayerCursePower = 1000.0D;
        player.m_21153_(10.0F);
        return player;
    }

    @Test
    void autoRctKeyTogglesASelfHealThatSpendsCursePower() {
        try (TestPlayer player = wounded("AutoRct")) {
            // Without the AUTO_RCT node the press only yields the locked message and the flag
            // stays off.
            press(47);
            assertFalse(AutoRctToggleHandler.isEnabled(player), "locked without the AUTO_RCT node");
            assertTrue(player.messages.contains("message.jujutsucraft_aurelionite.auto_rct_locked"));

            player.grant("jujutsucraft_aurelionite:mastery_auto_rct").grant(BASIC_RCT);
            press(47);
            assertTrue(AutoRctToggleHandler.isEnabled(player));
            // Two ticks, yet health and curse power show exactly one heal tick: 20/160*12.5*0.1 =
            // 0.15625 added to 10, and 10 CE taken from 1000.
            player.tick();
            player.tick();
            assertTrue(AutoRctToggleHandler.isAutoActive(player));
            assertEquals(10.15625F, player.m_21223_(), 1.0E-4F, "amplifier 0 heals 20/160*12.5*0.1 per tick");
            assertEquals(990.0D, player.vars().PlayerCursePower, 1.0E-9, "10 CE per tick");

            // A third press turns the flag off again.
            press(47);
            assertFalse(AutoRctToggleHandler.isEnabled(player));
        }
    }

    @Test
    void healingOutputHeldHealsTheAllyInFrontAndShowsThePose() {
        try (TestPlayer player = wounded("Healer")) {
            player.grant("jujutsucraft_aurelionite:mastery_healing_output");
            ServerLevel level = ExampleHost.get().level;
            long startTime = level.m_46467_();
            LivingEntity ally = new LivingEntity(null, level);
            // The ally sits 1.5 blocks along z from the healer, the spot this test expects to
            // count as in front, with health 5 so healing can show.
            ally.m_6034_(4000.0D, 64.0D, 1.5D);
            ally.m_21153_(5.0F);
            level.m_7967_(ally);
            try {
                // The key mapping is set down and a client tick END is posted, after which the
                // server side must report the key as held.
                HealingOutputKeyMappings.HEALING_OUTPUT_KEY.m_7249_(true);
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
                assertTrue(HealingOutputHandler.isHeld(player));
                // Game time is moved 5 ticks past the start before the player ticks; finally
                // restores the start time.
                level.m_7951_(startTime + 5);
                player.tick();

                assertNotNull(ally.m_21124_(AurolithMobEffects.HEALING_OUTPUT_ALLY.get()), "the ally in front is healed");
                // 15 CE is 1.5 times the 10 CE per tick self-RCT drain.
                assertEquals(1000.0D - 15.0D, player.vars().PlayerCursePower, 1.0E-9, "1.5 x the self-RCT drain");
                assertPosedOnTheClient(player);

                HealingOutputKeyMappings.HEALING_OUTPUT_KEY.m_7249_(false);
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
                assertFalse(HealingOutputHandler.isHeld(player));
            } finally {
                // Key released, ally removed and time restored even when an assertion fails, so
                // later tests see none of this setup.
                HealingOutputKeyMappings.HEALING_OUTPUT_KEY.m_7249_(false);
                ally.m_146870_();
                level.m_7951_(startTime);
            }
        }
    }

    /** The client's copy of the player is drawn with both arms raised while the synced mask has the healing-output bit. */
    private static void assertPosedOnTheClient(TestPlayer player) {
        // Each part name the player model asks for is given an empty part so the model can be
        // built without geometry.
        Map<String, ModelPart> parts = new HashMap<>();
        for (String name : new String[] {"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg",
                "left_sleeve", "right_sleeve", "left_pants", "right_pants", "jacket"}) {
            parts.put(name, new ModelPart(List.of(), Map.of()));
        }
        PlayerModel<AbstractClientPlayer> model = new PlayerModel<>(new ModelPart(List.of(), parts), false);
        LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer =
                new LivingEntityRenderer<>(new EntityRendererProvider.Context(), model, 0.5F) {
                };
        AbstractClientPlayer seen = new AbstractClientPlayer();
        // The client copy takes the server player's identity so the synced mask found for it is
        // this player's.
        seen.m_20084_(player.m_20148_());
        seen.m_284535_(new ClientLevel());

        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(seen, renderer));
        // During Pre the model must hold the BLOCK pose and the checked part a rotation of -1.25;
        // Post must put that rotation back to 0.
        assertEquals(HumanoidModel.ArmPose.BLOCK, model.f_102816_);
        assertEquals(-1.25F, model.f_102811_.f_104203_);
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(seen, renderer));
        assertEquals(0.0F, model.f_102811_.f_104203_, "restored after drawing");
    }

    @ParameterizedTest(name = "client tick {0}")
    @CsvSource({"0", "1"})
    void burnoutHealTapCutsTheDomainCooldownTo200(int clientTick) {
        try (TestPlayer player = wounded("Burnout" + clientTick)) {
            player.grant("jujutsucraft_aurelionite:mastery_burnout_heal");
            player.vars().PlayerCurseTechnique = 1.0D;
            TechniqueCooldownService.setDomainCooldownRemaining(player, 1200);
            Minecraft.m_91087_().f_91074_.f_19797_ = clientTick;

            press(44);

            // 1200 down to 200 removes 1000 ticks, which is 50 seconds; at 10 CE per second that
            // costs 500 of the 1000 CE, and fatigue lasts 1000 / 4 = 250 ticks.
            assertEquals(200, TechniqueCooldownService.getDomainCooldownRemainingTicks(player));
            assertEquals(500.0D, player.vars().PlayerCursePower, 1.0E-9, "10 CE per second removed: 1000 ticks cost 500");
            assertEquals(250, player.m_21124_(JujutsucraftModMobEffects.FATIGUE.get()).m_19557_(), "a quarter of the removed ticks");
        } finally {
            Minecraft.m_91087_().f_91074_.f_19797_ = 0;
        }
    }

    @ParameterizedTest(name = "fatigue {0}t, tag {1}, cursed spirit {2} -> {3} CE/tick")
    @CsvSource({
        "0, '', false, 10.0",
        "1500, '', false, 5.5555555556",
        "9000, '', false, 2.0",
        "0, RTClessDrain, false, 4.0",
        "0, '', true, 5.0"})
    void selfRctDrainFollowsFatigueRefundAndCurseKind(int fatigueTicks, String tag, boolean cursedSpirit, double expected) {
        try (TestPlayer player = TestPlayer.withRandomId("Drain")) {
            if (fatigueTicks > 0) {
                player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.FATIGUE.get(), fatigueTicks, 0));
            }
            if (!tag.isEmpty()) {
                player.m_20049_(tag);
            }
            // The CursedSpirit flag is written on every row, false included, so the drain reads an
            // explicit value.
            player.getPersistentData().m_128379_("CursedSpirit", cursedSpirit);
            assertEquals(expected, RctAdjustmentHandler.getActiveSelfRctDrainPerTick(player), 1.0E-9);
        }
    }

    /**
     * One RCT effect tick through ReverseCursedTechniqueOnEffectActiveTickProcedure's hooks, as the
     * host runs it: head, the fatigue constant the procedure reads, return. Gives that fatigue
     * base, or -1 when the head ended the tick.
     */
    private static int activeRctTick(LivingEntity entity) throws Exception {
        // Head and tail share this parameter list; the fatigue hook takes only the int constant.
        Class<?>[] args = {LevelAccessor.class, double.class, double.class, double.class, Entity.class, CallbackInfo.class};
        Method head = JjskRctFatigueBaseMixin.class.getDeclaredMethod("aurolith$beforeActiveTick", args);
        Method fatigueBase = JjskRctFatigueBaseMixin.class.getDeclaredMethod("aurolith$captureAndDouble", int.class);
        Method tail = JjskRctFatigueBaseMixin.class.getDeclaredMethod("aurolith$afterActiveTick", args);
        head.setAccessible(true);
        fatigueBase.setAccessible(true);
        tail.setAccessible(true);
        // A fresh cancellable callback lets the test see whether the head ended the tick.
        CallbackInfo ci = new CallbackInfo("execute", true);
        head.invoke(null, ExampleHost.get().level, 0.0D, 0.0D, 0.0D, entity, ci);
        if (ci.isCancelled()) {
            return -1;
        }
        // 20 is passed as the constant the procedure reads; the hook's result is the fatigue base
        // returned.
        int base = (int) fatigueBase.invoke(null, 20);
        tail.invoke(null, ExampleHost.get().level, 0.0D, 0.0D, 0.0D, entity, new CallbackInfo("execute", false));
        // With no entity held, 20 must come back as 25, which shows the tail released the entity.
        assertEquals(25, (int) fatigueBase.invoke(null, 20), "the entity is cleared after the tick");
        return base;
    }

    @Test
    void activeRctTickTakesTheHealingNodesAmplifierAndHalvesFatigueUnderAmber() throws Exception {
        ServerLevel level = ExampleHost.get().level;
        // The skill-tree rule is switched on for this test and set to false in finally.
        GameRules.BooleanValue skillTree = level.m_46469_().m_46170_(AurolithGameRules.ENABLE_SKILL_TREE);
        skillTree.m_46246_(true, null);
        MobEffect rct = JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get();
        try (TestPlayer player = wounded("RctTick")) {
            player.grant("jujutsucraft:reverse_cursed_technique_2");
            player.getPersistentData().m_128379_("PRESS_M", true);
            player.m_7292_(new MobEffectInstance(rct, 100, 0));

            // Healing node level 2 must give a fatigue base of 25 and raise the RCT amplifier to
            // 1.
            assertEquals(25, activeRctTick(player));
            assertEquals(1, player.m_21124_(rct).m_19564_(), "healing node level 2 gives amplifier 1");
            assertNotNull(player.m_21124_(MobEffects.f_19597_), "slowed while healing");

            player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.MYTHICAL_BEAST_AMBER_EFFECT.get(), 100, 0));
            // Under amber the base is halved: 25 / 2 is 12.5, kept as 12.
            assertEquals(12, activeRctTick(player), "amber halves the fatigue base");
        } finally {
            skillTree.m_46246_(false, null);
        }
    }

    @ParameterizedTest(name = "{0}, rule {1} -> RCT kept {2}")
    @CsvSource({
        "mob, true, false",
        "mob, false, true",
        "boss, true, true",
        "summon, true, true",
        "player, true, true"})
    void disableMobRctEndsOnlyUnownedMobsRctOnItsTick(String kind, boolean rule, boolean kept) throws Exception {
        ServerLevel level = ExampleHost.get().level;
        GameRules.BooleanValue value = level.m_46469_().m_46170_(AurolithGameRules.DISABLE_MOB_RCT);
        value.m_46246_(rule, null);
        MobEffect rct = JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get();
        try (TestPlayer player = TestPlayer.withRandomId("MobRct")) {
            // The player case reuses the open TestPlayer; every other kind is a fresh entity in
            // the host level.
            LivingEntity entity = kind.equals("player") ? player : new LivingEntity(null, level);
            if (kind.equals("boss")) {
                entity.m_20049_("BossMob");
            } else if (kind.equals("summon")) {
                // A summon is marked by its owner's UUID string in its persistent data.
                entity.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
            }
            entity.m_7292_(new MobEffectInstance(rct, 100, 0));
            entity.getPersistentData().m_128379_("PRESS_M", true);
            // A removed RCT shows as -1 from the head, the effect gone and PRESS_M cleared; a kept
            // one gives 25 with both left in place.
            assertEquals(kept ? 25 : -1, activeRctTick(entity));
            assertEquals(kept, entity.m_21023_(rct));
            assertEquals(kept, entity.getPersistentData().m_128471_("PRESS_M"));
        } finally {
            // The mob-RCT rule is set to false after each row.
            value.m_46246_(false, null);
        }
    }
}
