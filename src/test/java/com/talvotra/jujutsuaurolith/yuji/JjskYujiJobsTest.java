/*
 * Runs one living tick on a Yuji player under the Sukuna effect who holds a borrowed second
 * technique, once with the jjskModuloYuji rule off and once with it on, and compares what is left
 * of that technique. The rule lives in the shared level, so each run restores its previous value.
 */
package com.talvotra.jujutsuaurolith.yuji;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import org.junit.jupiter.api.Test;

/** The JJSK Yuji tweak: with jjskModuloYuji off, Yuji under Sukuna loses the borrowed second technique; with it on (default) nothing changes. */
class JjskYujiJobsTest {

    /**
     * Sets the rule, ticks, and returns PlayerCurseTechnique2; the finally puts the old rule value
     * back even if the player setup throws.
     */
    private static double secondTechniqueAfterTick(boolean moduloYuji) {
        var rule = ExampleHost.get().level.m_46469_().m_46170_(AurolithGameRules.JJSK_MODULO_YUJI);
        boolean before = rule.m_46223_();
        rule.m_46246_(moduloYuji, ExampleHost.get().server);
        try (TestPlayer yuji = new TestPlayer("Yuji" + moduloYuji).technique(21.0D)) {
            yuji.getPersistentData().m_128347_("PlayerCurseTechnique", 21.0D);
            // Seeded at 1 so a cleared value reads as 0.
            yuji.vars().PlayerCurseTechnique2 = 1.0D;
            yuji.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.SUKUNA_EFFECT.get(), 100, 0));
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(yuji));
            return yuji.vars().PlayerCurseTechnique2;
        } finally {
            rule.m_46246_(before, ExampleHost.get().server);
        }
    }

    @Test
    void sukunaSecondTechniqueIsClearedOnlyWithTheRuleOff() {
        assertEquals(0.0D, secondTechniqueAfterTick(false));
        assertEquals(1.0D, secondTechniqueAfterTick(true));
    }
}
