/*
 * Parameterized tests that price and charge cursed energy for cycler moves and compare the
 * editor's displayed cost with the amount actually deducted. Each case changes some global state:
 * a game rule, the map's DomainExpansionRadius, or the private static balance resolver. A finally
 * block always restores it, so later tests see the original values. Moves are bound to a key and
 * pressed through AurolithNetwork, the same path a hotkey takes, and then curse power or Ryu's
 * pool is read.
 */
package com.talvotra.jujutsuaurolith.cycler.cost;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceConfigManager;
import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceOverride;
import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceResolver;
import com.talvotra.jujutsuaurolith.cycler.CyclerPlayer;
import com.talvotra.jujutsuaurolith.domain.DomainRuntimeService;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;
import com.talvotra.jujutsuaurolith.ryu.IshigoriCePoolService;
import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;
import java.lang.reflect.Field;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.effect.MobEffectInstance;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Pricing and paying cursed energy for cycler moves. */
class CostEngineTest {
    /**
     * Hakari's door counter, whose base cost is 300.
     */
    private static final String DOOR_COUNTER = "extension:hakari_door_counter";

    /** A Hakari inside a Ryu domain presses the door counter: only a paid start feeds Ryu's pool. */
    @ParameterizedTest(name = "curse power {0}")
    @CsvSource({"0, 0", "100000, 300"})
    void ryuPoolGetsTheBaseCostOnlyWhenTheMoveIsPaid(double cursePower, double expectedPool) {
        try (CyclerPlayer ryu = new CyclerPlayer("RyuCaster"); CyclerPlayer hakari = new CyclerPlayer("TaxedHakari").technique(29)) {
            // The rule object and the original radius are captured before the try, so the finally
            // block can put both back.
            var rule = hakari.host.level.m_46469_().m_46170_(AurolithGameRules.ALTERNATE_SURE_HIT);
            double radius = JujutsucraftModVariables.MapVariables.get(hakari.host.level).DomainExpansionRadius;
            try {
                rule.m_46246_(true, hakari.host.server);
                // Radius 16 keeps the Hakari, created at its default spot, inside Ryu's domain.
                JujutsucraftModVariables.MapVariables.get(hakari.host.level).DomainExpansionRadius = 16.0D;
                // skill_domain 12 together with the Domain Expansion effect is what
                // updateActiveDomain registers as Ryu's active domain.
                ryu.getPersistentData().m_128347_("skill_domain", 12.0D);
                ryu.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get(), 1200, 0));
                DomainRuntimeService.updateActiveDomain(ryu);
                hakari.vars().PlayerCursePower = cursePower;

                AurolithNetwork.sendCyclerBindHotkey(DOOR_COUNTER, 71);
                AurolithNetwork.sendCyclerMoveHotkey(DOOR_COUNTER, 71, true, true);

                // A tolerance of 1.0E-6 absorbs floating-point error in the pool.
                assertEquals(expectedPool, IshigoriCePoolService.getPool(ryu), 1.0E-6);
            } finally {
                // The domain is cleared before the rule and radius are restored, so no active
                // domain outlives the test.
                DomainRuntimeService.clearActiveDomain(ryu);
                rule.m_46246_(false, hakari.host.server);
                JujutsucraftModVariables.MapVariables.get(hakari.host.level).DomainExpansionRadius = radius;
            }
        }
    }

    /** Flow State (base 250) is shown and charged at its balance override's cost when one is set. */
    @ParameterizedTest(name = "override {0}")
    @CsvSource({"0, 250", "100, 100"})
    void aBorrowedMoveIsShownAndChargedAtItsBalanceCost(int overrideCost, int expectedCost) throws ReflectiveOperationException {
        // activeResolver is a private static field, so it is read and replaced by reflection;
        // previous is restored in finally.
        Field resolver = MoveBalanceConfigManager.class.getDeclaredField("activeResolver");
        resolver.setAccessible(true);
        Object previous = resolver.get(null);
        try (CyclerPlayer t = new CyclerPlayer("FlowPayer").technique(1).cursePower(1000)) {
            // An override of 0 installs no patch, so Flow State keeps its base 250; 100 patches
            // the cost field to "100".
            MoveBalanceOverride.Patch[] patches = overrideCost > 0
                    ? new MoveBalanceOverride.Patch[] {MoveBalanceOverride.moveIdPatch("shared:plus_ultra").withField("cost", String.valueOf(overrideCost))}
                    : new MoveBalanceOverride.Patch[0];
            // The resolver is swapped before the editor opens, so the row's displayCost is
            // computed with the patch in place.
            resolver.set(null, new MoveBalanceResolver(patches));
            t.grant("jujutsucraft_aurelionite:move_plus_ultra");
            t.openEditor();
            AurolithNetwork.sendCyclerBindHotkey("shared:plus_ultra", 74);

            // The row must show the same amount the press deducts below: 250 or 100.
            assertEquals(expectedCost, CyclerPlayer.row("shared:plus_ultra").displayCost());
            AurolithNetwork.sendCyclerMoveHotkey("shared:plus_ultra", 74, true, true);
            assertEquals(1000.0D - expectedCost, t.vars().PlayerCursePower);
        } finally {
            resolver.set(null, previous);
        }
    }

    /** Under Sukuna's halving the editor shows an extension move and a Yuta copy at the price they are charged. */
    @ParameterizedTest(name = "{1}")
    @CsvSource({"41, extension:kaori_antigravity_punch, 20", "5, copy:2:7, 250"})
    void aDiscountedMoveIsShownAtThePriceItIsCharged(int techniqueId, String moveId, int price) {
        // Rika is manifested so the Yuta copy is usable; 5000 power covers either price.
        try (CyclerPlayer t = new CyclerPlayer("DiscountPayer" + techniqueId).technique(techniqueId).cursePower(5000).manifestRika()) {
            t.grant("jujutsucraft:skill_copy");
            // Adds a copy and makes it active so copy:2:7 can be bound and started.
            YutaCopyService.addCopy(t, 2, 5);
            AurolithNetwork.sendSetActiveCopyTechnique(2);
            // Sukuna's effect applies the halving; it turns the base prices into the 20 and 250 in
            // the CSV.
            t.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), 100, 0));
            t.openEditor();
            AurolithNetwork.sendCyclerBindHotkey(moveId, 74);

            assertEquals(price, CyclerPlayer.row(moveId).displayCost());
            AurolithNetwork.sendCyclerMoveHotkey(moveId, 74, true, true);
            // The deduction equals the displayed price, e.g. 5000 − 20 = 4980 for the extension
            // move.
            assertEquals(5000.0D - price, t.vars().PlayerCursePower);
        }
    }
}
