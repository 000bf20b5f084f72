/*
 * Places an owner and Rika on the host's shared level, runs the heal mixin's private heal tick
 * once by reflection and checks where Rika ends up, removing her afterwards.
 */
package com.talvotra.jujutsuaurolith.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import host.ExampleHost;
import java.lang.reflect.Method;
import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/** Rika's heal session brings her back beside her owner when she strays. */
class Rika2HealMixinTest {

    @Test
    void rikaStrayedStraightAboveHerOwnerLandsTwoBlocksFromHim() throws Exception {
        ServerLevel level = ExampleHost.get().level;
        try (TestPlayer yuta = new TestPlayer("RikaHealOwner")) {
            // The owner stands at 300, 64, 300 with 5 health, and Rika is put 6 blocks straight
            // above him.
            yuta.m_7678_(300.0D, 64.0D, 300.0D, 0.0F, 0.0F);
            yuta.m_21153_(5.0F);
            Rika2Entity rika = JujutsucraftModEntities.RIKA_2.get().m_20615_(level);
            rika.m_7678_(300.0D, 70.0D, 300.0D, 0.0F, 0.0F);
            // The owner is linked by his UUID as a string under OWNER_UUID.
            rika.getPersistentData().m_128359_("OWNER_UUID", yuta.m_20148_().toString());
            rika.getPersistentData().m_128379_("aurolith:heal_mode", true);
            level.m_7967_(rika);
            try {
                // The heal tick the mixin's baseTick handler runs while heal_mode is set.
                Method healTick = Rika2HealMixin.class.getDeclaredMethod("processHealTick", Rika2Entity.class, ServerLevel.class);
                healTick.setAccessible(true);
                healTick.invoke(null, rika, level);

                // After one heal tick she is 2 blocks from him, to within 1e-6.
                assertEquals(2.0D, rika.m_20270_(yuta), 1.0E-6D);
            } finally {
                // Discarded in finally so a failed assert still leaves no Rika on the shared
                // level.
                rika.m_146870_();
            }
        }
    }
}
