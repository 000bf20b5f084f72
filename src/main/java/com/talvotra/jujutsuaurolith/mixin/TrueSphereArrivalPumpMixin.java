/*
 * Detects the tick on which the True Sphere's cnt2 rises above 10 while move is 0, and on that
 * tick starts a 20-tick cooldown and saves the sphere's position. The HEAD hook snapshots cnt2
 * before the procedure runs, and the TAIL hook compares that snapshot with the value afterwards.
 * TrueSphereCommandBufferMixin reads the cooldown and hold keys and pins the sphere to the saved
 * position until the cooldown ends.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.procedures.AITrueSphere1Procedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin on {@link AITrueSphere1Procedure#execute} that detects the
 * momentum-end transition of the sphere:
 *
 * <ul>
 *   <li><b>HEAD:</b> stash {@code prev_cnt2 = entity.cnt2}</li>
 *   <li><b>TAIL:</b> if {@code prev_cnt2 <= 10 && cnt2 > 10 && move == 0},
 *       start a cooldown and store the current position as the hold
 *       position, which {@link TrueSphereCommandBufferMixin} enforces.</li>
 * </ul>
 */
@Mixin(value = AITrueSphere1Procedure.class, remap = false)
public class TrueSphereArrivalPumpMixin {

    /**
     * The cooldown and hold key strings must match those in TrueSphereCommandBufferMixin, which
     * reads these values.
     */
    private static final String COOLDOWN_UNTIL_KEY = "aurolith:ts_cooldown_until";
    private static final String HOLD_X_KEY = "aurolith:ts_hold_x";
    private static final String HOLD_Y_KEY = "aurolith:ts_hold_y";
    private static final String HOLD_Z_KEY = "aurolith:ts_hold_z";
    private static final String PREV_CNT2_KEY = "aurolith:ts_prev_cnt2";

    /** 1-second cooldown. */
    private static final double COOLDOWN_TICKS = 20.0;

    @Inject(method = "execute", at = @At("HEAD"), require = 1)
    private static void aurolith$savePrevCnt2(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity == null) {
            return;
        }
        entity.getPersistentData().m_128347_(PREV_CNT2_KEY, entity.getPersistentData().m_128459_("cnt2"));
    }

    @Inject(method = "execute", at = @At("TAIL"), require = 1)
    private static void aurolith$startHoldOnMomentumEnd(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity == null || !entity.m_6084_() || entity.m_9236_().m_5776_()) {
            return;
        }
        double cnt2 = entity.getPersistentData().m_128459_("cnt2");
        double prevCnt2 = entity.getPersistentData().m_128459_(PREV_CNT2_KEY);
        double move = entity.getPersistentData().m_128459_("move");

        // Example: cnt2 going from 10 to 11 with move 0 fires once; 11 to 12 does not, since
        // prevCnt2 is already above 10. A missing key reads as 0.
        if (prevCnt2 <= 10.0 && cnt2 > 10.0 && move == 0.0) {
            // The cooldown ends at the entity's tick count plus 20, so tickCount 400 gives 420.
            entity.getPersistentData().m_128347_(
                    COOLDOWN_UNTIL_KEY,
                    (double) entity.f_19797_ + COOLDOWN_TICKS
            );
            entity.getPersistentData().m_128347_(HOLD_X_KEY, entity.m_20185_());
            entity.getPersistentData().m_128347_(HOLD_Y_KEY, entity.m_20186_());
            entity.getPersistentData().m_128347_(HOLD_Z_KEY, entity.m_20189_());
        }
    }
}
