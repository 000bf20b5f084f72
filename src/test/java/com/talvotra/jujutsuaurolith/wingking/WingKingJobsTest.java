package com.talvotra.jujutsuaurolith.wingking;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.cycler.CyclerPlayer;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.mixin.CursedTechniqueXyzProtectionMixin;
import org.junit.jupiter.api.Test;

/** Wing King (technique 10, skill 1019): the cycler move toggles the form on and off and its upkeep ends it when cursed energy runs out. */
class WingKingJobsTest {

    /** Presses and releases the move's hotkey, then lets the technique effect tick as the host does. */
    private static void cast(CyclerPlayer player) {
        player.press("extension:wing_king_toggle", 75);
        player.release("extension:wing_king_toggle", 75);
        player.techniqueTick(CursedTechniqueXyzProtectionMixin.class, "aurolith$bifrostRoute");
    }

    @Test
    void formTogglesAndEndsWhenItsUpkeepCannotBePaid() {
        try (CyclerPlayer wingKing = new CyclerPlayer("WingKing").technique(10.0D).cursePower(1000.0D)) {
            wingKing.grant("jujutsucraft:battle_eso");
            cast(wingKing);
            assertTrue(wingKing.m_21023_(AurolithMobEffects.WING_KING.get()));
            wingKing.elapse(20);
            cast(wingKing);
            assertFalse(wingKing.m_21023_(AurolithMobEffects.WING_KING.get()));

            wingKing.elapse(20);
            cast(wingKing);
            wingKing.vars().PlayerCursePower = 0.0D;
            // The effect ticks once per game tick while the level clock runs.
            for (int i = 0; i < 200 && wingKing.m_21023_(AurolithMobEffects.WING_KING.get()); i++) {
                wingKing.host.level.m_7951_(wingKing.host.level.m_46467_() + 1);
                AurolithMobEffects.WING_KING.get().m_6742_(wingKing, 0);
            }
            assertFalse(wingKing.m_21023_(AurolithMobEffects.WING_KING.get()), "out of cursed energy the form is cancelled");
        }
    }
}
