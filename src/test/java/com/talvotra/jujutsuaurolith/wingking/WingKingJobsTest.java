package com.talvotra.jujutsuaurolith.wingking;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.bifrost.BifrostRouter;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** Wing King (technique 10, skill 1019): the form toggles on and off and its upkeep ends it when cursed energy runs out. */
class WingKingJobsTest {
    private static final ServerLevel LEVEL = ExampleHost.get().level;

    private static void cast(TestPlayer player) {
        player.getPersistentData().m_128347_("skill", 1019.0D);
        BifrostRouter.route(LEVEL, 0.0D, 0.0D, 0.0D, player, 10);
    }

    @Test
    void formTogglesAndEndsWhenItsUpkeepCannotBePaid() {
        try (TestPlayer wingKing = new TestPlayer("WingKing").technique(10.0D)) {
            wingKing.vars().PlayerCursePower = 1000.0D;
            cast(wingKing);
            assertTrue(wingKing.m_21023_(AurolithMobEffects.WING_KING.get()));
            cast(wingKing);
            assertFalse(wingKing.m_21023_(AurolithMobEffects.WING_KING.get()));

            cast(wingKing);
            wingKing.vars().PlayerCursePower = 0.0D;
            long clock = LEVEL.m_46467_();
            try {
                // The effect ticks once per game tick while the level clock runs.
                for (int i = 0; i < 200 && wingKing.m_21023_(AurolithMobEffects.WING_KING.get()); i++) {
                    LEVEL.m_7951_(LEVEL.m_46467_() + 1);
                    AurolithMobEffects.WING_KING.get().m_6742_(wingKing, 0);
                }
            } finally {
                LEVEL.m_7951_(clock);
            }
            assertFalse(wingKing.m_21023_(AurolithMobEffects.WING_KING.get()), "out of cursed energy the form is cancelled");
        }
    }
}
