package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.kaori.KaoriGravityDiveService;
import com.talvotra.jujutsuaurolith.kaori.KaoriGravityRotationUtil;
import com.talvotra.jujutsuaurolith.kaori.KaoriLapseAntigravityService;
import com.talvotra.jujutsuaurolith.kaori.KaoriSkillService;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Directional Anti-Gravity / Lapse Antigravity + Gravity Dive kinematics inside {@link LivingEntity#travel}.
 *
 * <ul>
 *   <li><b>Self Anti-Gravity</b>: {@code aurolith$scaleSelfAgHorizontal} shrinks horizontal travel
 *       (×0.25 walking, ×0.325 sprinting).</li>
 *   <li><b>Lapse Antigravity</b> (world): {@link KaoriLapseAntigravityService#isLapseAffected} zeros target
 *       movement at travel HEAD.</li>
 *   <li><b>Gravity Dive</b>: {@link KaoriGravityDiveService#isDiving} zeros travel input at HEAD.</li>
 * </ul>
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityTravelGravityMixin {

    /** Self anti-gravity vertical thrust per tick. */
    @Unique private static final double aurolith$THRUST = 0.005D;
    /** Self anti-gravity sprint thrust multiplier. */
    @Unique private static final double aurolith$SPRINT_MULTIPLIER = 1.3D;
    /** Per-tick velocity damping. */
    @Unique private static final double aurolith$AIR_RESISTANCE_DAMP = 0.98D;

    /**
     * Runs at the start of travel for every living entity; player entities return immediately.
     */
    @Inject(method = "travel", at = @At("HEAD"), require = 1)
    private void aurolith$preTravel(Vec3 travelVector, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (self instanceof Player) {
            return;
        }
    }

    // ── Branch scale: Self AG walking/sprint only ─────────────────────────────

    /** Horizontal-only travel damping for Self Anti-Gravity (×0.25 walk / ×0.325 sprint). */
    @ModifyVariable(method = "travel", at = @At("HEAD"), argsOnly = true)
    private Vec3 aurolith$scaleSelfAgHorizontal(Vec3 travelVector) {
        // Only players with Self Anti-Gravity active are scaled. Only the two horizontal input
        // components shrink and the vertical one passes through. Example: sprinting with forward
        // input 1.0 gives 0.325, walking gives 0.25. If a gate below zeroes the input, the result
        // stays zero whatever order the handlers run in.
        LivingEntity self = (LivingEntity) (Object) this;
        if (self instanceof Player player) {
            if (!KaoriSkillService.isSelfAntiGravityActive(player)) {
                return travelVector;
            }
            double scale = player.m_20142_() ? 0.325D : 0.25D;
            return new Vec3(travelVector.f_82479_ * scale, travelVector.f_82480_, travelVector.f_82481_ * scale);
        }
        return travelVector;
    }

    // ── Gate: Lapse Antigravity targets ───────────────────────────────────────

    /** Lapse-affected targets zero travel input entirely. */
    @ModifyVariable(method = "travel", at = @At("HEAD"), argsOnly = true)
    private Vec3 aurolith$blockLapseTargetInput(Vec3 travelVector) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Applies to any living entity, players included. It replaces the input with the zero
        // vector, so travel sees no steering at all.
        if (KaoriLapseAntigravityService.isLapseAffected(self)) {
            return Vec3.f_82478_;
        }
        return travelVector;
    }

    // ── Gate: Gravity Dive controlled descent ───────────────────────────────────

    /** Gravity Dive: zero travel input entirely. */
    @ModifyVariable(method = "travel", at = @At("HEAD"), argsOnly = true)
    private Vec3 aurolith$blockDiveInput(Vec3 travelVector) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Same zeroing as the Lapse gate. Either gate alone is enough to drop the whole input.
        if (KaoriGravityDiveService.isDiving(self)) {
            return Vec3.f_82478_;
        }
        return travelVector;
    }

    // ── Rotation: player-space Y ────────────────────────────────────────────────

    /**
     * When directional gravity is active, give {@code travel} the player-space vertical component
     * of {@link LivingEntity#m_20182_()}.
     */
    @ModifyExpressionValue(
            method = "travel",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getY()D"))
    private double aurolith$playerSpaceY(double y) {
        // Each getY() call inside travel gets this value. With no directional gravity the vanilla
        // world Y is returned unchanged.
        LivingEntity self = (LivingEntity) (Object) this;
        Direction gravity = KaoriSkillService.resolveDirectionalGravity(self);
        if (gravity == null) {
            return y;
        }
        // The whole position is rotated into player space and only its Y is kept, so height is
        // measured along the gravity axis rather than the world Y axis.
        Vec3 pos = self.m_20182_();
        return KaoriGravityRotationUtil.vecWorldToPlayer(pos.f_82479_, pos.f_82480_, pos.f_82481_, gravity).f_82480_;
    }

    // ── Post-travel: Self AG thrust + damping ───────────────────────────────────

    /**
     * Self Anti-Gravity: adds vertical thrust while jumping (up) or sneaking (down), then replaces
     * the vanilla 0.91 horizontal air friction with 0.98 damping.
     */
    @Inject(method = "travel", at = @At("TAIL"), require = 1)
    private void aurolith$postTravel(Vec3 travelVector, CallbackInfo ci) {
        // Runs after vanilla travel has already applied its own friction. The velocity written
        // here is the one carried into the next tick.
        LivingEntity self = (LivingEntity) (Object) this;
        if (self instanceof Player player) {
            Vec3 v = self.m_20184_();
            if (KaoriSkillService.isSelfAntiGravityActive(player)) {
                // Thrust is 0.005 per tick walking and 0.005 × 1.3 = 0.0065 sprinting. Jumping and
                // sneaking together add and subtract the same amount, which cancels out.
                double thrust = player.m_20142_() ? (aurolith$THRUST * aurolith$SPRINT_MULTIPLIER) : aurolith$THRUST;
                if (((LivingEntityJumpingAccessor) player).aurolith$isJumping()) {
                    v = v.m_82520_(0, thrust, 0);
                }
                if (player.m_6144_()) {
                    v = v.m_82520_(0, -thrust, 0);
                }

                // Dividing by 0.91 undoes the vanilla friction factor and multiplying by 0.98
                // applies the lighter damping. Example: 0.091 becomes 0.1, then 0.098. The
                // vertical component is divided and multiplied by the same 0.98, a net factor of
                // 1, so only the thrust changes it.
                v = new Vec3(v.f_82479_ / 0.91D * 0.98D, v.f_82480_ / aurolith$AIR_RESISTANCE_DAMP * aurolith$AIR_RESISTANCE_DAMP, v.f_82481_ / 0.91D * 0.98D);
                self.m_20256_(v);
            }
            return;
        }
    }

}
