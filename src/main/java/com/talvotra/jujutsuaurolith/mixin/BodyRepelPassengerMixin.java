/*
 * Changes how riders are placed on BodyRepelEntity. A passenger is put at a mouth point in front
 * of the body, scaled by the size from SizeByNBTProcedure. The rider is also kept from dismounting
 * while it is alive and the body is not removed. Placement tries points along the look direction,
 * from the full forward distance back to the body's position. It uses the first point where the
 * passenger's bounding box, moved there, collides with nothing; if none works, it uses a point one
 * block above the body. For other entities, positionRider and stopRiding run unchanged.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.entity.BodyRepelEntity;
import net.mcreator.jujutsucraft.procedures.SizeByNBTProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Entity.class, remap = true)
public class BodyRepelPassengerMixin {

    private static final double MOUTH_FORWARD_BLOCKS = 1.55D;
    private static final double MOUTH_HEIGHT_BLOCKS = 0.80D;
    private static final int MOUTH_CLEARANCE_STEPS = 10;

    @Inject(method = "positionRider(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity$MoveFunction;)V", at = @At("HEAD"), cancellable = true, remap = true, require = 1)
    private void aurolith$positionMouthPassenger(Entity passenger, Entity.MoveFunction moveFunction, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        if (!(self instanceof BodyRepelEntity body)) {
            return;
        }
        // Acts only on entities that are passengers of this body.
        if (!body.m_20363_(passenger)) {
            return;
        }
        double size = SizeByNBTProcedure.execute(body);
        // The negated test also catches zero, negative and NaN sizes, which all fall back to 1.
        if (!(size > 0.0D)) {
            size = 1.0D;
        }
        double forward = MOUTH_FORWARD_BLOCKS * size;
        Vec3 look = body.m_20252_(1.0F);
        // Subtracting half the passenger's height centres it on the mouth height. Example: size 2,
        // body y 64 and passenger height 1.8 give 64 + 1.6 - 0.9 = 64.7, with a forward distance
        // of 3.1.
        double baseY = body.m_20186_() + MOUTH_HEIGHT_BLOCKS * size
                - passenger.m_20206_() * 0.5D;
        Vec3 mouth = aurolith$resolveFreeMouthPoint(body, passenger, look, forward, baseY);
        moveFunction.m_20372_(passenger, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_);
        ci.cancel();
    }

    private static Vec3 aurolith$resolveFreeMouthPoint(BodyRepelEntity body, Entity passenger, Vec3 look,
            double forward, double baseY) {
        Vec3 base = body.m_20182_();
        Vec3 current = passenger.m_20182_();
        for (int step = MOUTH_CLEARANCE_STEPS; step >= 0; step--) {
            // Step 10 down to 0 scales the forward distance from its full value down to zero.
            // Example: forward 1.55 gives 1.55, 1.395, and so on, down to 0.
            double f = forward * step / MOUTH_CLEARANCE_STEPS;
            Vec3 candidate = new Vec3(
                    base.f_82479_ + look.f_82479_ * f,
                    baseY + look.f_82480_ * f,
                    base.f_82481_ + look.f_82481_ * f);
            // The passenger's current box is shifted by the offset from its current position to
            // the candidate, then tested for collisions in the body's level.
            if (body.m_9236_().m_45756_(passenger,
                    passenger.m_20191_().m_82383_(candidate.m_82546_(current)))) {
                return candidate;
            }
        }
        // Fallback when every candidate, including the body's own position, collides.
        return new Vec3(base.f_82479_, body.m_20186_() + 1.0D, base.f_82481_);
    }

    @Inject(method = "stopRiding", at = @At("HEAD"), cancellable = true, remap = true, require = 1)
    private void aurolith$blockMawDismount(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        Entity vehicle = self.m_20202_();
        // Dismount is cancelled only while the rider is alive and the body is not removed. Once
        // either changes, stopRiding proceeds.
        if (vehicle instanceof BodyRepelEntity && self.m_6084_() && !vehicle.m_213877_()) {
            ci.cancel();
        }
    }
}
