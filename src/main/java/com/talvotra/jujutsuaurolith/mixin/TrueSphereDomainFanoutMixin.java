package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.summon.TrueSphereSweepService;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.mcreator.jujutsucraft.entity.TrueSphereEntity;
import net.mcreator.jujutsucraft.procedures.AITrueSphereProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Runs {@link TrueSphereSweepService#tick} after each True Sphere tick's
 * {@code RangeAttackProcedure.execute} call.
 *
 * <p>The call is wrapped via MixinExtras so the original hit still fires;
 * the sweep only runs for a living {@link TrueSphereEntity} on a server
 * level.
 */
@Mixin(value = AITrueSphereProcedure.class, remap = false)
public class TrueSphereDomainFanoutMixin {

    /**
     * MixinExtras wraps the call instead of redirecting it, so other wrappers of the same call can
     * still chain; require = 1 makes loading fail if the call is gone.
     */
    @WrapOperation(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/mcreator/jujutsucraft/procedures/RangeAttackProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V"
            ),
            require = 1
    )
    private static void aurolith$sweepSphereHit(
            LevelAccessor world, double x, double y, double z, Entity sphere,
            Operation<Void> operation
    ) {
        // The original hit always runs first, so the sweep sees the state after it, and the hit
        // still happens when the checks below bail out.
        operation.call(world, x, y, z, sphere);
        if (sphere == null || !sphere.m_6084_()) {
            return;
        }
        // Client levels never sweep, because the sweep takes a ServerLevel.
        if (!(world instanceof ServerLevel serverLevel)) {
            return;
        }
        if (!(sphere instanceof TrueSphereEntity)) {
            return;
        }
        TrueSphereSweepService.tick(serverLevel, sphere);
    }
}
