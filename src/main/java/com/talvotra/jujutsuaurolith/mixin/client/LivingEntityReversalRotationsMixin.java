package com.talvotra.jujutsuaurolith.mixin.client;

import com.talvotra.jujutsuaurolith.client.KaoriGravityVisualState;
import com.talvotra.jujutsuaurolith.kaori.KaoriSkillService;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces {@link PlayerRenderer}'s {@code setupRotations} while the
 * player's Kaori reversal is active: applies the gravity-frame quaternion,
 * the yaw, and the body transform of an active player animation. When the
 * reversal is inactive the original method runs as normal.
 */
@Mixin(PlayerRenderer.class)
public abstract class LivingEntityReversalRotationsMixin {

    /**
     * Cancelling at HEAD replaces the whole vanilla setupRotations, so none of its rotations apply
     * during a reversal.
     */
    @Inject(
            method = "setupRotations",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private void aurolith$applyReversalGravityFrame(AbstractClientPlayer player,
                                                     PoseStack pose,
                                                     float ageInTicks,
                                                     float rotationYaw,
                                                     float partialTicks,
                                                     CallbackInfo ci) {
        if (!KaoriGravityVisualState.isReversalActive(player)) return;
        Vec3 dir = KaoriGravityVisualState.getReversalDir(player);
        // A zero-length direction gives no gravity frame, so the vanilla rotations run instead.
        if (dir.m_82556_() <= 0.0) return;

        // (1) Gravity frame.
        Quaternionf gravityFrame = KaoriSkillService.computeGravityQuaternion(dir);
        // PoseStack rotations compose in call order. The gravity frame comes first, so the yaw and
        // animation turns happen inside the tilted frame.
        pose.m_252781_(gravityFrame);
        // (2) Yaw.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - rotationYaw));
        // (3) Body position and rotation of the active animation, rotated
        // around a pivot 0.7 above the player origin.
        AnimationApplier anim = ((IAnimatedPlayer) player).playerAnimator_getAnimation();
        // The tick delta is set before reading transforms, so they are interpolated for this
        // frame.
        anim.setTickDelta(partialTicks);
        boolean applyAnim = anim.isActive();
        if (applyAnim) {
            Vec3f pos = anim.get3DTransform("body", TransformType.POSITION, Vec3f.ZERO);
            pose.m_85837_(pos.getX(), pos.getY() + 0.7, pos.getZ());
            String partName = "body";
            Vec3f rot = anim.get3DTransform(partName, TransformType.ROTATION, Vec3f.ZERO);
            // Applied in Z, Y, X order. Reordering changes the result whenever more than one angle
            // is non-zero.
            pose.m_252781_(Axis.f_252403_.m_252961_(rot.getZ()));
            pose.m_252781_(Axis.f_252436_.m_252961_(rot.getY()));
            pose.m_252781_(Axis.f_252529_.m_252961_(rot.getX()));

            // This only undoes the 0.7 pivot lift. The animation's position offset is kept.
            pose.m_85837_(0, -0.7, 0);
        }
        // Cancelled even with no active animation, so vanilla rotations never run while the
        // reversal is active.
        ci.cancel();
    }
}
