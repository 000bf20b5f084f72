package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.yuta.YutaDomainService;
import com.talvotra.jujutsuaurolith.yuta.YutaRikaService;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueOkkotsuProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueRika1Procedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Upstream-procedure interceptor that handles Yuta's extension moves at the
 * top of {@code CursedTechniqueOkkotsuProcedure.execute()}.
 *
 * <ul>
 *   <li><b>Skill 510</b> (partial summon) →
 *     <ul>
 *       <li>if the domain is active or the full cutscene runs → cancel</li>
 *       <li>if Rika exists and {@code cnt1 == 0} → teleport her if she is in
 *         another dimension, then summon ({@code cnt1=5, cnt2=1}) and cancel</li>
 *       <li>if no Rika exists → mark a pending partial summon and let upstream run</li>
 *     </ul>
 *   </li>
 *   <li><b>Skill 511</b> (full manifestation) →
 *     <ul>
 *       <li>if already manifested → record the scaled cooldown and cancel</li>
 *       <li>if the domain is active → cancel</li>
 *       <li>otherwise run a 70-tick cutscene, then summon Rika in full
 *         ({@code cnt1=4, cnt2=1})</li>
 *     </ul>
 *   </li>
 *   <li><b>Skill 519</b> while manifested → record the scaled cooldown</li>
 * </ul>
 */
@Mixin(value = CursedTechniqueOkkotsuProcedure.class, remap = false)
public class CursedTechniqueOkkotsuYutaMixin {

    /**
     * The marker value is "partial" for skill 510 with no Rika and "full" at the end of the 511
     * cutscene.
     */
    private static final String PENDING_SUMMON = "aurolith:pending_summon";

    @Inject(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private static void aurolith$dispatchYutaMoves(LevelAccessor world, double x, double y, double z,
                                                    Entity entity, CallbackInfo ci) {
        // Only server players are handled. Any other entity falls through to the upstream
        // procedure untouched.
        if (!(entity instanceof ServerPlayer sp)) return;
        double skill = sp.getPersistentData().m_128459_("skill");
        // Rounded so that a value like 510.4 is still dispatched as 510.
        long rounded = Math.round(skill);
        if (rounded == 510) {
            // Partial summon. skill is cleared on every cancel path.
            if (YutaDomainService.isDomainActive(sp)) { sp.getPersistentData().m_128347_("skill", 0); ci.cancel(); return; }
            // A full-manifestation cutscene in progress blocks the partial summon.
            if (sp.getPersistentData().m_128441_("aurolith:full_cutscene_tick")) { sp.getPersistentData().m_128347_("skill", 0); ci.cancel(); return; }
            if (YutaRikaService.hasAnyRika(sp)) {
                // When cnt1 is non-zero, nothing is changed and the method returns without
                // cancelling, so upstream runs with skill 510.
                if (sp.getPersistentData().m_128459_("cnt1") == 0) {
                    if (!YutaRikaService.isRikaInCurrentDimension(sp)) {
                        YutaRikaService.teleportRikaToPlayer(sp);
                    }
                    // Checked again after the teleport. If it now reports no Rika, the call is not
                    // cancelled and upstream runs.
                    if (YutaRikaService.hasAnyRika(sp)) {
                        sp.getPersistentData().m_128347_("cnt1", 5);
                        sp.getPersistentData().m_128347_("cnt2", 1);
                        sp.getPersistentData().m_128347_("skill", 0);
                        ci.cancel();
                    }
                }
            } else {
                // The call is not cancelled here, so upstream runs with the marker already set.
                sp.getPersistentData().m_128359_(PENDING_SUMMON, "partial");
            }
            return;
        }
        if (rounded == 511) {
            // Tested before the domain check, so an active manifestation is always ended through
            // this path.
            if (YutaRikaService.isFullManifestation(sp)) {
                // Active-cancel path. Record the move scaled to the remaining
                // effect time ({@code cooldown = 12000 - 2*remaining}).
                MobEffectInstance full =
                        sp.m_21124_(AurolithMobEffects.YUTA_FULL_MANIFESTATION.get());
                // With 1000 ticks remaining, the cooldown is 12000 - 2000 = 10000. At 6000 or more
                // remaining it clamps to 0. A missing effect gives the full 12000.
                int skillCooldownTicks = full != null
                        ? Math.max(0, (int) (12000.0 - 2.0 * full.m_19557_()))
                        : 12000;
                TechniqueCooldownService
                        .recordCustomMoveStart(sp,
                                "extension:yuta_full_manifestation",
                                skillCooldownTicks);
                // Force skill=0 on this cancel path too.
                sp.getPersistentData().m_128347_("skill", 0);
                // cnt1 is reset along with skill on this path.
                sp.getPersistentData().m_128347_("cnt1", 0);
                ci.cancel();
                return;
            }
            if (YutaDomainService.isDomainActive(sp)) { sp.getPersistentData().m_128347_("skill", 0); ci.cancel(); return; }
            // Multi-tick cutscene (70 ticks) keyed off an NBT ticker. Each call
            // advances the ticker, emits particles and holds skill=511; at tick
            // 70 Rika is summoned in full.
            if (sp.getPersistentData().m_128441_("aurolith:full_cutscene_tick")) {
                // The ticker is stored as a double and truncated to int before incrementing.
                int tick = (int) sp.getPersistentData().m_128459_("aurolith:full_cutscene_tick");
                tick++;
                sp.getPersistentData().m_128347_("aurolith:full_cutscene_tick", tick);

                if (world instanceof ServerLevel slt) {
                    slt.m_8767_(ParticleTypes.f_123765_,
                            sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(),
                            20, 3.0, 1.0, 3.0, 0.0);
                }

                // The first tick stores 1, and each later call adds 1, so the summon fires on the
                // 70th call.
                if (tick >= 70) {
                    // FINAL TICK: clear the ticker, set up the summon state and
                    // fire the Rika procedure.
                    sp.getPersistentData().m_128473_("aurolith:full_cutscene_tick");
                    sp.getPersistentData().m_128359_(PENDING_SUMMON, "full");
                    sp.getPersistentData().m_128347_("cnt1", 4);
                    sp.getPersistentData().m_128347_("cnt2", 1);
                    sp.getPersistentData().m_128347_("cnt4", 0);
                    sp.getPersistentData().m_128347_("friend_num", 0);
                    // Place Rika 3 blocks ahead of Yuta.
                    double offset = 3.0;
                    // Yaw is converted from degrees to radians. At yaw 0, finalX equals the
                    // player's x and finalZ is z + 3.
                    float yawRad = sp.m_146908_() * (float)Math.PI / 180.0F;
                    double finalX = sp.m_20185_() - Math.sin(yawRad) * offset;
                    double finalZ = sp.m_20189_() + Math.cos(yawRad) * offset;
                    sp.getPersistentData().m_128347_("x_pos", finalX);
                    sp.getPersistentData().m_128347_("y_pos", sp.m_20186_() + 1.0);
                    sp.getPersistentData().m_128347_("z_pos", finalZ);
                    // The player's yaw is copied for the summon, with pitch forced to 0.
                    sp.getPersistentData().m_128347_("yaw", sp.m_146908_());
                    sp.getPersistentData().m_128347_("pitch", 0.0);
                    // Particles at the spawn spot.
                    if (world instanceof ServerLevel slt) {
                        slt.m_8767_(ParticleTypes.f_123810_,
                                finalX, sp.m_20186_() + 1.0, finalZ, 30, 1.0, 1.0, 1.0, 0.5);
                        slt.m_8767_(ParticleTypes.f_123815_,
                                finalX, sp.m_20186_() + 1.0, finalZ, 30, 1.0, 1.0, 1.0, 0.3);
                    }
                    // Activation sound where Rika appears.
                    world.m_5594_(null, BlockPos.m_274561_(finalX, sp.m_20186_(), finalZ),
                            SoundEvents.f_12563_, SoundSource.NEUTRAL, 1.0f, 1.0f);
                    // Called only after cnt1, cnt2, cnt4, friend_num and the position keys are
                    // written. The upstream body is still cancelled below.
                    TechniqueRika1Procedure.execute(world, entity);
                } else {
                    // Hold skill=511 while the cutscene runs.
                    sp.getPersistentData().m_128347_("skill", 511);
                }
                // Every cutscene tick, including the final one, cancels the upstream procedure.
                ci.cancel();
                return;
            }
            // FIRST TICK: prepare the manifestation and start the ticker.
            if (sp.getPersistentData().m_128459_("cnt1") == 0) {
                YutaRikaService.prepareFullManifestation(sp);
            }
            // The ticker starts at 1, which is why the final tick check uses 70.
            sp.getPersistentData().m_128347_("aurolith:full_cutscene_tick", 1);
            YutaRikaService.applyCutsceneFreeze(world, sp);
            if (world instanceof ServerLevel slf) {
                slf.m_8767_(ParticleTypes.f_123765_,
                        sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 20, 3.0, 1.0, 3.0, 0.0);
            }
            // Unlike the other cancel paths, skill is kept at 511 rather than cleared.
            sp.getPersistentData().m_128347_("skill", 511);
            ci.cancel();
            return;
        }
        // Skill 519 during Full Manifestation records the scaled cooldown and
        // lets the upstream procedure continue.
        if (rounded == 519 && YutaRikaService.isFullManifestation(sp)) {
            MobEffectInstance full =
                    sp.m_21124_(AurolithMobEffects.YUTA_FULL_MANIFESTATION.get());
            int skillCooldownTicks = full != null
                    ? Math.max(0, (int) (12000.0 - 2.0 * full.m_19557_()))
                    : 12000;
            TechniqueCooldownService
                    .recordCustomMoveStart(sp,
                            "extension:yuta_full_manifestation",
                            skillCooldownTicks);
        }
    }
}
