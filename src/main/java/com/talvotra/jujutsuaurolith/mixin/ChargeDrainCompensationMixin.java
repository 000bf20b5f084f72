/*
 * Measures, around each call of a procedure's execute method, how far the entity's cnt6 counter
 * moved and how much the CE-change reading fell, then lets ChargeDrainService apply its adjustment
 * for that tick. The HEAD and RETURN handlers share data only through a two-element array held in
 * a MixinExtras shared local, so the RETURN handler depends on HEAD having run earlier in the same
 * call. Nothing is carried between calls. The service's returned adjustment is used here only for
 * the debug log.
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
 * Corrects each charging tick of the 44 charge-based base game procedures.
 *
 * <p>At {@code HEAD} we store {@code cnt6} and the current CE-change reading.
 * At {@code RETURN} we measure how far {@code cnt6} moved and what native
 * drained this tick, and hand both to
 * {@link ChargeDrainService#correctChargeTick}.</p>
 */
@Mixin(targets = {
        "net.mcreator.jujutsucraft.procedures.BayerKnifeProcedure",
        "net.mcreator.jujutsucraft.procedures.Crystal1Procedure",
        "net.mcreator.jujutsucraft.procedures.CrystalBreathProcedure",
        "net.mcreator.jujutsucraft.procedures.CrystalRollProcedure",
        "net.mcreator.jujutsucraft.procedures.DagonFish1Procedure",
        "net.mcreator.jujutsucraft.procedures.DismantleProcedure",
        "net.mcreator.jujutsucraft.procedures.GraniteBlast2Procedure",
        "net.mcreator.jujutsucraft.procedures.GraniteBlastProcedure",
        "net.mcreator.jujutsucraft.procedures.HanamiFlowerOfferingProcedure",
        "net.mcreator.jujutsucraft.procedures.HollowPurpleProcedure",
        "net.mcreator.jujutsucraft.procedures.JogoFlame1Procedure",
        "net.mcreator.jujutsucraft.procedures.LariatProcedure",
        "net.mcreator.jujutsucraft.procedures.MahitoGunProcedure",
        "net.mcreator.jujutsucraft.procedures.PiercingBloodProcedure",
        "net.mcreator.jujutsucraft.procedures.RikaBlastProcedure",
        "net.mcreator.jujutsucraft.procedures.SkillEnergyWave1Procedure",
        "net.mcreator.jujutsucraft.procedures.SkillEnergyWave2Procedure",
        "net.mcreator.jujutsucraft.procedures.SkillKashimoKickProcedure",
        "net.mcreator.jujutsucraft.procedures.SkillRyuProcedure",
        "net.mcreator.jujutsucraft.procedures.SkillTakabaKickProcedure",
        "net.mcreator.jujutsucraft.procedures.SkillWiFiProcedure",
        "net.mcreator.jujutsucraft.procedures.SummonDollRainGiantProcedure",
        "net.mcreator.jujutsucraft.procedures.TechniqueAhProcedure",
        "net.mcreator.jujutsucraft.procedures.TechniqueBlueProcedure",
        "net.mcreator.jujutsucraft.procedures.TechniqueBodyRepelProcedure",
        "net.mcreator.jujutsucraft.procedures.TechniqueBodyRepelSingleProcedure",
        "net.mcreator.jujutsucraft.procedures.TechniqueEmberInsectsProcedure",
        "net.mcreator.jujutsucraft.procedures.TechniqueEnergyWave1Procedure",
        "net.mcreator.jujutsucraft.procedures.TechniqueExplodeProcedure",
        "net.mcreator.jujutsucraft.procedures.TechniqueGarudaBallProcedure",
        "net.mcreator.jujutsucraft.procedures.TechniqueHanakoHand2Procedure",
        "net.mcreator.jujutsucraft.procedures.TechniqueOgi1Procedure",
        "net.mcreator.jujutsucraft.procedures.TechniqueOgi2Procedure",
        "net.mcreator.jujutsucraft.procedures.TechniqueOgi4Procedure",
        "net.mcreator.jujutsucraft.procedures.TechniqueOgi5Procedure",
        "net.mcreator.jujutsucraft.procedures.TechniqueOgi9Procedure",
        "net.mcreator.jujutsucraft.procedures.TechniqueRedProcedure",
        "net.mcreator.jujutsucraft.procedures.TechniqueSkullProcedure",
        "net.mcreator.jujutsucraft.procedures.TechniqueSmallpoxDeityBreathProcedure",
        "net.mcreator.jujutsucraft.procedures.ThinIceBreakerProcedure",
        "net.mcreator.jujutsucraft.procedures.WindScythe2Procedure",
        "net.mcreator.jujutsucraft.procedures.WindScytheProcedure",
        "net.mcreator.jujutsucraft.procedures.WindScytheTornadeProcedure",
        "net.mcreator.jujutsucraft.procedures.ZonbaProcedure"
}, remap = false)
public class ChargeDrainCompensationMixin {

    // Index 0 holds cnt6 and index 1 holds the CE-change reading, in that order; the RETURN
    // handler reads them by these positions.
    @Inject(method = "execute", at = @At("HEAD"), remap = false)
    private static void aurolith$captureChargeHead(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci, @Share("aurolith:cd_state") LocalRef<double[]> head) {
        // With no entity the shared slot stays unset, so the RETURN handler also skips this call.
        if (entity == null) return;
        head.set(new double[]{
                entity.getPersistentData().m_128459_("cnt6"),
                ChargeDrainService.readCeChange(entity)
        });
    }

    // Runs at each return point of execute, after the procedure has changed cnt6 and the CE
    // reading.
    @Inject(method = "execute", at = @At("RETURN"), remap = false)
    private static void aurolith$correctChargeTick(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci, @Share("aurolith:cd_state") LocalRef<double[]> head) {
        double[] h = head.get();
        // A null array means HEAD returned early on a null entity, so there is no baseline to
        // compare against.
        if (h == null || entity == null) return;
        // After minus before: a cnt6 going from 4.0 to 5.0 gives 1.0, and a call that leaves it
        // untouched gives 0.0.
        double tickDelta = entity.getPersistentData().m_128459_("cnt6") - h[0];
        // Before minus after, so a drop counts as a positive drain: a reading of 10.0 at HEAD and
        // 7.0 now gives 3.0, while a reading that rose gives a negative value.
        double nativeDrained = h[1] - ChargeDrainService.readCeChange(entity);
        // The service decides and applies the actual adjustment from both measurements; its result
        // is kept only for logging.
        double adjust = ChargeDrainService.correctChargeTick(entity, tickDelta, nativeDrained);
        // The move cost is looked up only when the flag is on, so normal ticks skip that lookup;
        // the skill id is rounded because it is stored as a double.
        if (ChargeDrainService.DEBUG)
            JujutsuAurolithMod.LOGGER.info("[ChargeDrain] skill={} cost={} delta={} native={} adjust={}",
                    Math.round(entity.getPersistentData().m_128459_("skill")),
                    ChargeDrainService.resolveMoveCost(entity), tickDelta, nativeDrained, adjust);
    }
}
