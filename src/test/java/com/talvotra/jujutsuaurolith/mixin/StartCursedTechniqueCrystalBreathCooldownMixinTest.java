/*
 * Rebuilds the chain Mixin makes around the cooldown call when a technique starts: the
 * crystal-breath wrap handler is invoked by reflection with an Operation whose call runs the
 * cooldown redirect's handler. The test player is marked with skill 4710 and handed a 40-tick
 * cooldown effect, and afterwards the cooldown on the player must last the tuned number of ticks.
 */
package com.talvotra.jujutsuaurolith.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import java.lang.reflect.Method;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import org.junit.jupiter.api.Test;

/** Starting crystal breath (skill 4710): its cooldown takes the tuned length. */
class StartCursedTechniqueCrystalBreathCooldownMixinTest {

    /**
     * Takes the first declared method with that name, whatever its parameters, and opens it for
     * reflection; an unknown name throws with the name as message.
     */
    private static Method handler(Class<?> mixin, String name) {
        for (Method method : mixin.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new IllegalArgumentException(name);
    }

    @Test
    void crystalBreathStartsItsTunedCooldownThroughTheRedirectedCall() throws Exception {
        Method redirect = handler(StartCursedTechniqueCooldownMixin.class, "aurolith$cancelCooldownTimeFromStartCursedTechnique");
        Method wrap = handler(StartCursedTechniqueCrystalBreathCooldownMixin.class, "aurolith$setCrystalBreathCooldown");
        // As Mixin chains them, the wrap's original call is the redirect's handler.
        Operation<Boolean> original = args -> {
            try {
                return (Boolean) redirect.invoke(null, args[0], args[1]);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        };
        try (TestPlayer player = new TestPlayer("CrystalBreath")) {
            player.getPersistentData().m_128347_("skill", 4710.0D);
            // The 40-tick length passed in is the one the wrap must replace; the level, zero
            // position and player fill the handler's remaining parameters.
            wrap.invoke(null, player, new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 40, 0),
                    original, player.m_9236_(), 0.0D, 0.0D, 0.0D, player);

            MobEffectInstance cooldown = player.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
            // A missing effect reads as 0, so the test fails on the compare instead of throwing.
            assertEquals(AurolithBalanceTuning.crystalBreathCooldownTicks(), cooldown == null ? 0 : cooldown.m_19557_());
        }
    }
}
