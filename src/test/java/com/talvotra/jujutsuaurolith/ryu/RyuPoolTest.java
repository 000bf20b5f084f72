/*
 * Exercises the Ishigori CE pool service and its debug panel. Each test fills a player's pool to
 * the cap with addToPool. The first toggles the ryupool debug command and reads the client state
 * that a tick syncs. The other two drive the charge cycle: drainPoolForChargeTick takes only the
 * growth since the last charge, commitPoolForCast takes the pool for a full charge, and endCast
 * gives the drained CE back unless markShotFired came first.
 */
package com.talvotra.jujutsuaurolith.ryu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;
import com.talvotra.jujutsuaurolith.client.RyuPoolClientState;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import org.junit.jupiter.api.Test;

/** Ryu/Ishigori: the CE pool a charged Granite Blast spends and its debug panel. */
class RyuPoolTest {
    /**
     * The cast multiplier is the CE held for a cast divided by this base cost.
     */
    private static final double BASE = AurolithBalanceTuning.ishigoriGraniteBlastBaseCost();
    /** A pool at the cap: a full charge uses all of it. */
    private static final double POOL = AurolithBalanceTuning.ishigoriPoolCap();

    @Test
    void ryupoolDebugSendsThePoolToThePanelUntilTurnedOff() {
        try (TestPlayer ryu = TestPlayer.withRandomId("Ryu")) {
            IshigoriCePoolService.addToPool(ryu, POOL);
            // The command returns 1 and switches the panel on. The client state only changes after
            // the tick that follows.
            assertEquals(1, ryu.run("aurelionite debug ryupool"));
            assertTrue(ryu.messages.contains("§aRyu pool HUD: ON"));
            ryu.tick();
            assertTrue(RyuPoolClientState.isFresh());
            assertEquals(POOL, RyuPoolClientState.getPool(), 1.0E-9);
            assertEquals(POOL / BASE, RyuPoolClientState.getMult(), 1.0E-9, "a full charge would multiply by pool / base");
            assertFalse(RyuPoolClientState.isDomainActive());

            // A second run toggles the panel off: the client pool reads 0 and the
            // debug_ryu_pool_hud flag is cleared.
            assertEquals(1, ryu.run("aurelionite debug ryupool"));
            assertEquals(0.0D, RyuPoolClientState.getPool(), "turning it off sends a clearing sync");
            assertFalse(ryu.getPersistentData().m_128471_("debug_ryu_pool_hud"));
        }
    }

    @Test
    void chargeTicksDrainOnlyTheGrowthAndAnUnfiredCastRefundsIt() {
        try (TestPlayer ryu = TestPlayer.withRandomId("Ishigori")) {
            IshigoriCePoolService.addToPool(ryu, POOL);
            // Charge counts out of 5. Reaching 2 drains 2/5 = 0.4 of the pool, growing to 3 drains
            // only the extra 1/5 = 0.2, and repeating 3 drains nothing.
            assertEquals(0.4D * POOL, IshigoriCePoolService.drainPoolForChargeTick(ryu, 2.0D), 1.0E-9, "charge 2 of 5");
            assertEquals(0.2D * POOL, IshigoriCePoolService.drainPoolForChargeTick(ryu, 3.0D), 1.0E-9, "only the growth to 3 of 5");
            assertEquals(0.0D, IshigoriCePoolService.drainPoolForChargeTick(ryu, 3.0D), "no growth, no drain");
            // After 0.4 + 0.2 is drained, 0.4 of the pool is left and 0.6 is held, so the
            // multiplier is 0.6 × pool / base.
            assertEquals(0.4D * POOL, IshigoriCePoolService.getPool(ryu), 1.0E-9);
            assertEquals(0.6D * POOL / BASE, IshigoriCePoolService.getCastMultiplier(ryu), 1.0E-9);

            IshigoriCePoolService.endCast(ryu);
            assertEquals(POOL, IshigoriCePoolService.getPool(ryu), 1.0E-9, "no shot fired: the drained CE goes back");
            assertEquals(0.0D, IshigoriCePoolService.getCastMultiplier(ryu));
        }
    }

    @Test
    void aFiredShotKeepsThePoolSpent() {
        try (TestPlayer ryu = TestPlayer.withRandomId("Shooter")) {
            IshigoriCePoolService.addToPool(ryu, POOL);
            // With cnt6 at 5.0 in persistent data, commitPoolForCast returns the whole pool.
            ryu.getPersistentData().m_128347_("cnt6", 5.0D);
            assertEquals(POOL, IshigoriCePoolService.commitPoolForCast(ryu), 1.0E-9);
            // Marking the shot before endCast is what stops the refund the previous test saw.
            IshigoriCePoolService.markShotFired(ryu);
            IshigoriCePoolService.endCast(ryu);
            assertEquals(0.0D, IshigoriCePoolService.getPool(ryu), 1.0E-9);
        }
    }
}
