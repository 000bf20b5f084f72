/*
 * Checks that a START-phase client tick keeps a stunned local player from jumping, run once
 * stunned and once not. STUN is applied for 20 at amplifier 0 only in the stunned case. Jump input
 * is then raised on both f_92089_ and f_108618_.f_108572_, and the motion is set to (0.2, 0.42,
 * 0.0) before the tick. When stunned, both inputs must end false and the vertical speed 0.0 while
 * the horizontal 0.2 stays. When not stunned, all values are left unchanged. The finally block
 * removes the effect, clears both inputs and zeroes the motion for the next run.
 */
package com.talvotra.jujutsuaurolith.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ExampleHost;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The client keeps a stunned player on the ground: no jump input and no upward speed. */
class JumpLockWhileStunnedTest {

    @ParameterizedTest(name = "stunned {0}")
    @CsvSource({"true", "false"})
    void aStunnedPlayerCannotJump(boolean stunned) {
        ExampleHost.get();
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer local = minecraft.f_91074_;
        try {
            if (stunned) {
                local.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.STUN.get(), 20, 0));
            }
            minecraft.f_91066_.f_92089_.m_7249_(true);
            local.f_108618_.f_108572_ = true;
            local.m_20334_(0.2D, 0.42D, 0.0D);

            // This uses the START phase, unlike the END ticks in the other client tests.
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));

            assertEquals(!stunned, minecraft.f_91066_.f_92089_.m_90857_());
            assertEquals(!stunned, local.f_108618_.f_108572_);
            // Only the vertical component is dropped: 0.42 becomes 0.0 when stunned, and the x
            // speed stays 0.2 in both cases.
            assertEquals(stunned ? 0.0D : 0.42D, local.m_20184_().f_82480_);
            assertEquals(0.2D, local.m_20184_().f_82479_);
        } finally {
            local.m_21195_(JujutsucraftModMobEffects.STUN.get());
            minecraft.f_91066_.f_92089_.m_7249_(false);
            local.f_108618_.f_108572_ = false;
            local.m_20334_(0.0D, 0.0D, 0.0D);
        }
    }
}
