/*
 * Applies the same before-and-after measurement of cnt6 and the CE-change reading to procedures
 * whose execute takes only a level and an entity, passing both differences to ChargeDrainService
 * on each call. The HEAD handler stores a two-value snapshot in a shared local, and the RETURN
 * handler of the same call reads it back. If HEAD stores nothing, the slot stays null and RETURN
 * does nothing.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.JujutsuAurolithMod;
import com.talvotra.jujutsuaurolith.combat.ChargeDrainService;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Same correction as {@link ChargeDrainCompensationMixin}, for the 32
 * charge-based base game procedures whose {@code execute} omits the
 * {@code x/y/z} doubles ({@code execute(LevelAccessor, Entity)}). Identical
 * per-tick correction.
 */
@Mixin(targets = {
        "net.mcreator.jujutsucraft.procedures.ChojuroStoneHandProcedure",
        "net.mcreator.jujutsucraft.procedures.CleaveProcedure",
        "net.mcreator.jujutsucraft.procedures.Crystal3Procedure",
        "net.mcreator.jujutsucraft.procedures.CrystalExplosionProcedure",
        "net.mcreator.jujutsucraft.procedures.DagonFish2Procedure",
        "net.mcreator.jujutsucraft.procedures.DagonWaterSkillProcedure",
        "net.mcreator.jujutsucraft.procedures.DeathSwarmProcedure",
        "net.mcreator.jujutsucraft.procedures.DollTackleProcedure",
        "net.mcreator.jujutsucraft.procedures.FrostCalmProcedure",
        "net.mcreator.jujutsucraft.procedures.GaragaraProcedure",
        "net.mcreator.jujutsucraft.procedures.HanamiSpear1Procedure",
        "net.mcreator.jujutsucraft.procedures.HanamiSpear3Procedure",
        "net.mcreator.jujutsucraft.procedures.IceSpearSkillProcedure",
        "net.mcreator.jujutsucraft.procedures.JogoFlame2Procedure",
        "net.mcreator.jujutsucraft.procedures.JogoFlame3Procedure",
        "net.mcreator.jujutsucraft.procedures.OpenProcedure",
        "net.mcreator.jujutsucraft.procedures.OtakeFlameProcedure",
        "net.mcreator.jujutsucraft.procedures.OtakeThunderProcedure",
        "net.mcreator.jujutsucraft.procedures.SkillGaneshaProcedure",
        "net.mcreator.jujutsucraft.procedures.SkillKaichiProcedure",
        "net.mcreator.jujutsucraft.procedures.SkillSoulExplosionProcedure",
        "net.mcreator.jujutsucraft.procedures.SkillStoneProcedure",
        "net.mcreator.jujutsucraft.procedures.SpeedIsPowerProcedure",
        "net.mcreator.jujutsucraft.procedures.SummonBathynomusProcedure",
        "net.mcreator.jujutsucraft.procedures.SummonDollsRainProcedure",
        "net.mcreator.jujutsucraft.procedures.TechniqueFistMeteorProcedure",
        "net.mcreator.jujutsucraft.procedures.TechniqueFistProcedure",
        "net.mcreator.jujutsucraft.procedures.TechniqueFistSingleProcedure",
        "net.mcreator.jujutsucraft.procedures.TechniqueFootProcedure",
        "net.mcreator.jujutsucraft.procedures.TechniqueJacobsLadderProcedure",
        "net.mcreator.jujutsucraft.procedures.TechniqueSlicingExorcismProcedure",
        "net.mcreator.jujutsucraft.procedures.UraumeSkill1Procedure"
}, remap = false)
public class ChargeDrainCompensationSimpleMixin {

    // Stores cnt6 at index 0 and the CE-change reading at index 1 before the procedure body can
    // change either.
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void aurolith$captureChargeHead(LevelAccessor world, Entity entity, CallbackInfo ci,
            @Share("aurolith:cd_state") LocalRef<double[]> head) {
        // A null entity leaves no snapshot, which the RETURN handler treats as nothing to correct.
        if (entity == null) return;
        head.set(new double[]{
                entity.getPersistentData().m_128459_("cnt6"),
                ChargeDrainService.readCeChange(entity)
        });
    }

    // Fires at every return point of execute, so early returns inside the procedure are still
    // measured against the HEAD snapshot.
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void aurolith$correctChargeTick(LevelAccessor world, Entity entity, CallbackInfo ci,
            @Share("aurolith:cd_state") LocalRef<double[]> head) {
        double[] h = head.get();
        // Without a snapshot from HEAD there is no baseline, so this tick is left uncorrected.
        if (h == null || entity == null) return;
        // After minus before: a counter moving from 0.0 to 1.0 yields 1.0, and an unchanged
        // counter yields 0.0.
        double tickDelta = entity.getPersistentData().m_128459_("cnt6") - h[0];
        // Before minus after, so a reading that fell from 20.0 to 18.0 counts as 2.0 drained, and
        // a rise comes out negative.
        double nativeDrained = h[1] - ChargeDrainService.readCeChange(entity);
        // The service applies the correction itself; the returned amount only feeds the log line
        // below.
        double adjust = ChargeDrainService.correctChargeTick(entity, tickDelta, nativeDrained);
        // Logging, including the move-cost lookup, happens only when the service's DEBUG flag is
        // set.
        if (ChargeDrainService.DEBUG)
            JujutsuAurolithMod.LOGGER.info("[ChargeDrain] skill={} cost={} delta={} native={} adjust={}",
                    Math.round(entity.getPersistentData().m_128459_("skill")),
                    ChargeDrainService.resolveMoveCost(entity), tickDelta, nativeDrained, adjust);
    }
}
