/*
 * Calls the sphere mixin's HEAD and TAIL handlers by reflection around a simulated procedure run,
 * with cnt2 set to 0 before HEAD and to 1 before TAIL, so TAIL sees the crossing. The tests then
 * read the persistent data: with no stored target no position or power is written, and with one
 * the sphere is aimed at it once.
 */
package com.talvotra.jujutsuaurolith.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import host.ExampleHost;
import java.lang.reflect.Method;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The sphere homes on the attack-relay target once, on the tick its cnt2 reaches 1; without a stored target it keeps its own course. */
class TrueSphereStoredTargetMixinTest {

    /** Runs the mixin's HEAD and TAIL handlers around a procedure run that moves cnt2 from 0 to 1. */
    private static void runProcedureTick(Entity sphere) throws Exception {
        LevelAccessor level = ExampleHost.get().level;
        Method head = TrueSphereStoredTargetMixin.class.getDeclaredMethod("aurolith$savePrevCnt2", LevelAccessor.class, Entity.class, CallbackInfo.class);
        Method tail = TrueSphereStoredTargetMixin.class.getDeclaredMethod("aurolith$applyStoredTarget", LevelAccessor.class, Entity.class, CallbackInfo.class);
        head.setAccessible(true);
        tail.setAccessible(true);
        sphere.getPersistentData().m_128347_("cnt2", 0.0D);
        // Each call gets its own non-cancellable CallbackInfo named execute; setting cnt2 to 1
        // between the two calls is the crossing TAIL looks for.
        head.invoke(null, level, sphere, new CallbackInfo("execute", false));
        sphere.getPersistentData().m_128347_("cnt2", 1.0D);
        tail.invoke(null, level, sphere, new CallbackInfo("execute", false));
    }

    @Test
    void sphereWithoutStoredTargetKeepsItsCourse() throws Exception {
        // A bare entity with no type, never added to the level; only its position and persistent
        // data are used.
        Entity sphere = new Entity(null, ExampleHost.get().level);
        sphere.m_6034_(10.0D, 70.0D, 10.0D);
        runProcedureTick(sphere);
        CompoundTag data = sphere.getPersistentData();
        // On failure the message prints where the sphere homed.
        assertFalse(data.m_128441_("x_pos"), "homed on " + data.m_128459_("x_pos") + ", " + data.m_128459_("y_pos") + ", " + data.m_128459_("z_pos"));
        assertFalse(data.m_128441_("x_power"));
    }

    @Test
    void storedTargetIsAppliedOnceOnTheCrossing() throws Exception {
        // Sphere at 0, 70, 0 and target at 20, 70, 0: the offset (20, 0, 0) has length 20, so the
        // unit direction gives x_power 1 and y_power 0, and x_pos takes the target's 20.
        Entity sphere = new Entity(null, ExampleHost.get().level);
        sphere.m_6034_(0.0D, 70.0D, 0.0D);
        CompoundTag data = sphere.getPersistentData();
        data.m_128347_("aurolith:ts_stored_x", 20.0D);
        data.m_128347_("aurolith:ts_stored_y", 70.0D);
        data.m_128347_("aurolith:ts_stored_z", 0.0D);
        runProcedureTick(sphere);
        assertEquals(20.0D, data.m_128459_("x_pos"));
        assertEquals(1.0D, data.m_128459_("x_power"), 1.0E-9);
        assertEquals(0.0D, data.m_128459_("y_power"), 1.0E-9);

        // x_pos is set to 5 before a second crossing; it stays 5, so the second run writes
        // nothing.
        data.m_128347_("x_pos", 5.0D);
        runProcedureTick(sphere);
        assertEquals(5.0D, data.m_128459_("x_pos"), "the stored target is consumed by its first crossing");
    }
}
