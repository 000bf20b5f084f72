/*
 * Runs after TechniqueTrueSphereProcedure.execute returns. On the server it reads the
 * TRUE_SPHERE_UUID string from the caster's persistent data and resolves it through
 * GetEntityFromUUIDProcedure. If the result is a living entity that passes the m_6084_ check, it
 * receives the effect.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueTrueSphereProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives the sphere spawned by TechniqueTrueSphere (looked up via TRUE_SPHERE_UUID)
 * a permanent, hidden Infinity Effect.
 */
@Mixin(value = TechniqueTrueSphereProcedure.class, remap = false)
public class TrueSphereInfinityEffectMixin {

    /**
     * With require = 0, Mixin does not fail if no execute method matches, and the hook is skipped.
     */
    @Inject(method = "execute", at = @At("RETURN"), require = 0)
    private static void aurolith$applyInfinityEffect(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity == null || world.m_5776_()) return;
        String sphereUuid = entity.getPersistentData().m_128461_("TRUE_SPHERE_UUID");
        // An empty string means no sphere has been recorded, so there is nothing to look up.
        if (sphereUuid.isEmpty()) return;
        Entity sphere = GetEntityFromUUIDProcedure.execute(world, sphereUuid);
        if (sphere instanceof LivingEntity livingSphere && livingSphere.m_6084_()) {
            // Ambient and visible are both false, and every call adds the effect again with
            // amplifier 0.
            livingSphere.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.INFINITY_EFFECT.get(), -1, 0, false, false));
        }
    }
}
