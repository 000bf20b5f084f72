package com.talvotra.jujutsuaurolith.bifrost;

import com.talvotra.jujutsuaurolith.combat.ChargeDrainService;
import com.talvotra.jujutsuaurolith.kaori.AntigravityPunchService;
import com.talvotra.jujutsuaurolith.kaori.KaoriGravityDiveService;
import com.talvotra.jujutsuaurolith.kaori.KaoriGravityRockService;
import com.talvotra.jujutsuaurolith.kaori.KaoriRockPullAnimationService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreePassiveService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeStat;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ChargeParticleProcedure;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

/**
 * Bifrost skill for Antigravity Punch.
 *
 * <p>Hold Z to charge, release Z to cast. The charge is stored in {@code cnt6}
 * and capped; the charge particle switches to its full state at the cap.
 *
 * <p>The normal variant performs the punch. The rock variant spawns a
 * {@code KaoriGravityRock} when cast on the ground and starts a gravity dive
 * when cast in the air.
 */
public final class AntigravityPunchSkill implements BifrostSkill {

    /**
     * Must equal the id passed to BifrostRegistry.register in BifrostSkills.init (4112.0), or the
     * skill is registered under a different id.
     */
    public static final double SKILL_ID = 4112.0;

    private static final double CHARGE_PER_TICK = 0.125;
    /**
     * At the base rate with no skill-tree bonus, the cap takes 40 charging calls to reach (5.0 /
     * 0.125).
     */
    private static final double CHARGE_CAP = 5.0;

    @Override
    public boolean isChargeable() {
        return true;
    }

    @Override
    public void run(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            BifrostRouter.endSkill(entity);
            return;
        }

        // Guard: while deferred release is pending, don't re-charge —
        // just keep the rock variant slowed until release fires.
        if (player.getPersistentData().m_128441_("aurolith:agp_deferred_release")) {
            if (player.getPersistentData().m_128471_("aurolith:agp_rock_variant")) {
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19597_,
                        5, 10, false, false));
            }
            return;
        }

        boolean pressZ = player.getPersistentData().m_128471_("PRESS_Z");
        // Non-players always count as charging, so they build charge on every call without holding
        // Z.
        boolean charging = pressZ || isMobCharging(entity);

        // Slow the player while charging.
        if (charging) {
            if (player.getPersistentData().m_128471_("aurolith:agp_rock_variant")) {
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19597_,
                        5, 10, false, false));
            } else {
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19597_,
                        5, 4, false, false));
            }
        }

        double cnt6 = player.getPersistentData().m_128459_("cnt6");

        // Already fully charged — keep the particle in the full-charge state
        // until release resolves.
        if (cnt6 >= CHARGE_CAP) {
            ChargeParticleProcedure.execute(world, entity, 10.0);
            return;
        }

        if (charging) {
            double oldCnt6 = cnt6;
            JujutsucraftModVariables.PlayerVariables vars = player
                    .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, Direction.UP)
                    .orElse(new JujutsucraftModVariables.PlayerVariables());
            // Below 100 max curse power the charge still grows, but nothing is drained for it.
            boolean canAccumulate = vars.PlayerCursePowerMAX >= 100.0;
            // Execution only reaches here below the cap, so this flag is true only on the call
            // that first reaches the cap. The feedback therefore fires once per charge.
            boolean crossedIntoCap = cnt6 < CHARGE_CAP;
            // Example: 4.9 plus 0.125 is clamped to 5.0, so the drain below receives 0.1 rather
            // than 0.125.
            cnt6 = Math.min(cnt6 + chargeIncrement(player), CHARGE_CAP);
            crossedIntoCap = crossedIntoCap && cnt6 >= CHARGE_CAP;
            player.getPersistentData().m_128347_("cnt6", cnt6);

            if (canAccumulate) {
                ChargeDrainService.drainChargeTick(entity, cnt6 - oldCnt6);
            }
            if (crossedIntoCap) {
                chargeCompleteFeedback(world, x, y, z, player);
            }

            ChargeParticleProcedure.execute(world, entity, cnt6 >= CHARGE_CAP ? 10.0 : 0.0);
        }
    }

    /**
     * A zero-power blast with no block interaction, placed at half the entity's height, serves as
     * the full-charge cue. Non-living entities fall back to a height of 1.8.
     */
    private static void chargeCompleteFeedback(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (world instanceof Level level) {
            level.m_254849_(null,
                    x,
                    y + (entity instanceof LivingEntity living ? living.m_20206_() : 1.8) * 0.5,
                    z,
                    0.0f,
                    Level.ExplosionInteraction.NONE);
        }
    }

    /**
     * The physical bonus applies only when the skill tree is enabled and the stat is above zero.
     */
    private static double chargeIncrement(ServerPlayer player) {
        double increment = CHARGE_PER_TICK;
        if (SkillTreeService.isEnabled(player)) {
            int phys = SkillTreeService.getStatValue(player, SkillTreeStat.PHYSICAL);
            if (phys > 0) {
                increment += SkillTreePassiveService.getPhysicalChargeSpeedBonus(phys);
            }
        }
        return increment;
    }

    @Override
    public void onRelease(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (entity instanceof ServerPlayer player) {
            CompoundTag data = player.getPersistentData();
            double cnt6 = data.m_128459_("cnt6");
            boolean rockVariant = data.m_128471_("aurolith:agp_rock_variant");

            // Minimum press duration gate for the rock variant: a release within
            // 5 ticks of the press is deferred. The normal variant releases at once.
            if (rockVariant) {
                long pressTick = data.m_128454_("aurolith:agp_press_tick");
                long now = player.m_9236_().m_46467_();
                // Example: pressed at tick 100 and released at tick 102 stores 105. The method
                // returns before the reset and before endSkill, so the charge and the skill both
                // stay live.
                if (now - pressTick < 5L) {
                    data.m_128356_("aurolith:agp_deferred_release", pressTick + 5L);
                    return;
                }
            }

            // Clear the pending release state and cast.
            data.m_128473_("aurolith:agp_deferred_release");
            data.m_128473_("aurolith:agp_press_tick");
            data.m_128473_("aurolith:agp_rock_variant");

            if (rockVariant && !player.m_20096_()) {
                // Air form: gravity dive.
                KaoriGravityDiveService.startDive(player, cnt6);
                KaoriRockPullAnimationService.onCastResolved(player);
            } else if (rockVariant) {
                // Ground form: spawn the gravity rock.
                KaoriGravityRockService.spawn(player, cnt6);
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19597_,
                        6, 10, false, false));
                KaoriRockPullAnimationService.onRockCastReleased(player);
            } else {
                AntigravityPunchService.punch(player, cnt6);
                KaoriRockPullAnimationService.onCastResolved(player);
            }
            // Only reached after a cast. A deferred release keeps its charge.
            data.m_128347_("cnt6", 0.0);
        }
        // Non-player entities skip the cast entirely and just end the skill.
        BifrostRouter.endSkill(entity);
    }

    private static boolean isMobCharging(Entity entity) {
        return !(entity instanceof Player);
    }
}
