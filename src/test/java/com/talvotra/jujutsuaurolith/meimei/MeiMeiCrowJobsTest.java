/*
 * Ticks a Mei Mei player on the host's shared level at chosen clock values and counts the crows it
 * owns, checking the cap of eight and their removal when the technique changes; the clock is
 * restored afterwards.
 */
package com.talvotra.jujutsuaurolith.meimei;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import java.util.List;
import net.mcreator.jujutsucraft.entity.CrowEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Mei Mei's passive (technique 11): a crow every 200 ticks up to eight, all gone when the technique is. */
class MeiMeiCrowJobsTest {
    private static final ServerLevel LEVEL = ExampleHost.get().level;

    /**
     * Crows are searched in a box grown 64 blocks each way around the player's block and kept only
     * if their owner UUID is the player's.
     */
    private static List<CrowEntity> crowsOf(TestPlayer player) {
        return LEVEL.m_6443_(CrowEntity.class, new AABB(player.m_20183_()).m_82400_(64.0D),
                c -> player.m_20148_().equals(c.m_21805_()));
    }

    @Test
    void crowsGatherEvery200TicksUpToEightAndLeaveWithTheTechnique() {
        long clock = LEVEL.m_46467_();
        try (TestPlayer meiMei = new TestPlayer("MeiMei").technique(11.0D)) {
            // Ten ticks 200 apart would give ten crows without a cap, so finding eight after them
            // shows the cap at work.
            for (int i = 1; i <= 10; i++) {
                LEVEL.m_7951_(clock + 200L * i);
                meiMei.tick();
            }
            assertEquals(8, crowsOf(meiMei).size());
            // Switching to technique 2 and ticking once clears every crow of this owner.
            meiMei.vars().PlayerCurseTechnique = 2.0D;
            meiMei.tick();
            assertEquals(0, crowsOf(meiMei).size());
        } finally {
            LEVEL.m_7951_(clock);
        }
    }
}
