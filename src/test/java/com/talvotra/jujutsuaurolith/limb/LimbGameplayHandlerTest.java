/*
 * Checks, through posted Forge events, what LimbGameplayHandler takes away from a player whose
 * LimbData marks limbs as missing. These are dropping held items, cancelling hand use, attacks and
 * digging, and scaling walk speed and jump height, sprint and pose. Each test builds a TestPlayer
 * in a RecordingLevel so dropped item entities can be counted. SEVERED and REVERSING both count as
 * lost in these cases. The handler keeps per-player jump tracking keyed by UUID, so tests that
 * make a player jump call forgetPlayer at the end, and one test checks that logging out clears it
 * too.
 */
package com.talvotra.jujutsuaurolith.limb;

import static com.talvotra.jujutsuaurolith.limb.LimbTestWorld.limbs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.talvotra.jujutsuaurolith.limb.LimbTestWorld.RecordingLevel;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** What a player can no longer do with a limb missing: hold, use and swing with its hand, walk, sprint and jump. */
class LimbGameplayHandlerTest {

    private static void tick(TestPlayer player) {
        // Posts only a living tick; any tick counter the handler reads has to be set by the
        // caller.
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(player));
    }

    /** Facing south, the player's left is east (+x) and its right west (-x). */
    @ParameterizedTest
    @CsvSource({"LEFT_ARM, OFFHAND, 1", "RIGHT_ARM, MAINHAND, -1"})
    void aLostArmDropsItsItemTowardsItsOwnSide(LimbType arm, EquipmentSlot slot, int east) {
        // A RecordingLevel keeps spawned entities so the dropped item and its motion can be read
        // back.
        RecordingLevel level = new RecordingLevel();
        TestPlayer player = new TestPlayer(level, "Thrower");
        // Rotation 0.0F gives the south-facing pose the comment above relies on, so the sign of x
        // motion tells left from right.
        player.m_146922_(0.0F);
        player.m_8061_(slot, new ItemStack(Items.f_42590_));

        limbs(player).setState(arm, LimbState.SEVERED);
        tick(player);

        // Trace for the left arm: the offhand slot must be empty, one ItemEntity is spawned, and
        // its x motion is positive (east, the player's left). Its z and y motion must also be
        // positive, thrown forward and upward.
        assertTrue(player.m_6844_(slot).m_41619_(), "the hand of the lost arm is emptied");
        List<ItemEntity> dropped = level.entities(ItemEntity.class);
        assertEquals(1, dropped.size());
        Vec3 motion = dropped.get(0).m_20184_();
        assertEquals(east, (int) Math.signum(motion.f_82479_), "thrown sideways: " + motion);
        assertTrue(motion.f_82481_ > 0 && motion.f_82480_ > 0, "thrown forward and up: " + motion);
    }

    @Test
    void bothArmsLostAlsoDropsTheSelectedHotbarItem() {
        RecordingLevel level = new RecordingLevel();
        TestPlayer player = new TestPlayer(level, "Armless");
        // Hotbar slot 3 is made the selected slot and given an item. With the left arm SEVERED and
        // the right REVERSING, both arms count as lost, so that item must drop as well.
        player.m_150109_().f_35977_ = 3;
        player.m_150109_().m_6836_(3, new ItemStack(Items.f_42590_));
        limbs(player).setState(LimbType.LEFT_ARM, LimbState.SEVERED);
        limbs(player).setState(LimbType.RIGHT_ARM, LimbState.REVERSING);

        tick(player);

        assertTrue(player.m_150109_().m_8020_(3).m_41619_());
        assertEquals(1, level.entities(ItemEntity.class).size());
    }

    /** The main hand belongs to the right arm, the off hand to the left; only the right arm swings and digs. */
    @ParameterizedTest
    @CsvSource({"RIGHT_ARM, MAIN_HAND, true", "LEFT_ARM, OFF_HAND, false"})
    void aLostArmBlocksTheActionsOfItsHand(LimbType arm, InteractionHand lostHand, boolean attackAndDig) {
        TestPlayer player = new TestPlayer(new RecordingLevel(), "OneArm");
        InteractionHand otherHand = lostHand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        limbs(player).setState(arm, LimbState.SEVERED);

        // post returns true when a handler cancels the event. A right-click with the lost arm's
        // hand is cancelled; one with the other hand is not.
        assertTrue(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, lostHand)));
        assertFalse(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, otherHand)));

        ItemStack held = new ItemStack(Items.f_42590_);
        // The item is put in the lost hand and its use started. The Start event must be cancelled
        // and the use item then reads as empty.
        player.m_21008_(lostHand, held);
        player.m_6672_(lostHand);
        assertTrue(MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(player, held, 32)));
        assertTrue(player.m_21211_().m_41619_(), "the use is stopped");

        // Only the right arm's loss cancels attacks and drops dig speed to 0.0001. After losing
        // the left arm, BreakSpeed keeps its original 1.0.
        assertEquals(attackAndDig, MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, new TestPlayer(new RecordingLevel(), "Target"))));
        PlayerEvent.BreakSpeed dig = new PlayerEvent.BreakSpeed(player, null, 1.0F, BlockPos.f_121853_);
        MinecraftForge.EVENT_BUS.post(dig);
        assertEquals(attackAndDig ? 0.0001F : 1.0F, dig.getNewSpeed());
    }

    /** One leg: 40% speed and 40% of a jump; two legs: 5% speed, no jump, no sprint, crawling. */
    @ParameterizedTest
    @CsvSource({"1, 0.4, 0.4, true", "2, 0.05, 0.0, false"})
    void lostLegsSlowWalkingAndJumping(int legsLost, double speedFactor, double jumpFactor, boolean canSprint) {
        TestPlayer player = new TestPlayer(new RecordingLevel(), "Legless" + legsLost);
        // The base speed is read before any limb changes, so the expected values are exact
        // multiples of it.
        double speed = player.m_21133_(Attributes.f_22279_);
        limbs(player).setState(LimbType.LEFT_LEG, LimbState.SEVERED);
        // The second leg is set REVERSING, not SEVERED, which shows that a regrowing leg still
        // counts as missing.
        if (legsLost == 2) limbs(player).setState(LimbType.RIGHT_LEG, LimbState.REVERSING);
        player.m_6858_(true);
        player.f_19797_ = 20;

        // Velocity 0.1 sideways and 0.42 upward stands for a jump start. Expected after the ticks:
        // one leg gives y = 0.42 * 0.4 = 0.168; two legs give y = 0. In both cases x stays 0.1.
        player.m_20334_(0.1D, 0.42D, 0.0D);
        tick(player);
        // The player tick END event is posted as well as the living tick, and both run before any
        // assertion.
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));

        assertEquals(speed * speedFactor, player.m_21133_(Attributes.f_22279_), 1e-9);
        assertEquals(0.42D * jumpFactor, player.m_20184_().f_82480_, 1e-9);
        assertEquals(0.1D, player.m_20184_().f_82479_, 1e-9, "sideways motion is kept");
        assertEquals(canSprint, player.m_20142_());
        // Losing both legs must leave the player in the SWIMMING pose; losing one must not.
        assertEquals(legsLost == 2, player.m_20089_() == Pose.SWIMMING);

        // After resetAll, a tick at a later count must remove the slowdown. forgetPlayer then
        // drops the jump tracking this test created.
        limbs(player).resetAll();
        player.f_19797_ = 40;
        tick(player);
        assertEquals(speed, player.m_21133_(Attributes.f_22279_), 1e-9, "the slowdown goes with the regrown legs");
        LimbGameplayHandler.forgetPlayer(player.m_20148_());
    }

    /** Jump tracking is forgotten at logout, so a player who left mid-rise has its first jump back damped too. */
    @Test
    void jumpTrackingStartsAfreshAfterLogout() {
        // The first jump tick records this player's rise, and the logout event that follows must
        // forget it.
        TestPlayer player = new TestPlayer(new RecordingLevel(), "Relogger");
        limbs(player).setState(LimbType.LEFT_LEG, LimbState.SEVERED);
        player.m_20334_(0.0D, 0.42D, 0.0D);
        tick(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));

        // A new TestPlayer with the same name plays the returning player. Its first jump must be
        // damped to 0.42 * 0.4 = 0.168 and not treated as the rise already in progress.
        TestPlayer back = new TestPlayer(new RecordingLevel(), "Relogger");
        limbs(back).setState(LimbType.LEFT_LEG, LimbState.SEVERED);
        back.m_20334_(0.0D, 0.42D, 0.0D);
        tick(back);

        assertEquals(0.42D * 0.4D, back.m_20184_().f_82480_, 1e-9);
        LimbGameplayHandler.forgetPlayer(back.m_20148_());
    }
}
