package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;
import com.talvotra.jujutsuaurolith.balance.editor.MoveBalanceRuntimeService;
import com.talvotra.jujutsuaurolith.cycler.CyclerCustomizationService;
import com.talvotra.jujutsuaurolith.domain.IncompleteDomainUtil;
import com.talvotra.jujutsuaurolith.ryu.IshigoriCePoolService;
import com.talvotra.jujutsuaurolith.ryu.RyuPoolParticles;
import com.talvotra.jujutsuaurolith.ryu.RyuTaxDebug;
import com.talvotra.jujutsuaurolith.util.SurchargeReductionHelper;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies Aurolith's post-editor CE resource rules to the native decide-time
 * selection cost.
 *
 * <p>The resource editor supplies cost C0. The rules in this mixin are applied
 * after that value: Ishigori CE tax, Domain Surcharge reduction, Star Rage
 * surcharge, and incomplete-domain scaling.
 */
@Mixin(value = TechniqueDecideProcedure.class, remap = false, priority = 900)
public class TechniqueDecideCostReductionMixin {

    /**
     * Applies CE-cost adjustments to the selected technique's cost variable.
     *
     * @param entity the entity whose selection is being processed
     * @param passive the procedure's passive flag (unused)
     * @param physical whether the move is physical; enables the Star Rage surcharge
     * @param cost   the original cost, passed to the balance editor to resolve C0
     * @param playerCT the entity's current technique tab
     * @param playerSelect the entity's selected move
     * @param name   the procedure's name argument (unused)
     * @param ci     the callback info we never cancel
     */
    @Inject(method = "execute(Lnet/minecraft/world/entity/Entity;ZZDDDLjava/lang/String;)V",
            at = @At("TAIL"))
    private static void aurolith$applyCostReduction(Entity entity, boolean passive, boolean physical,
                                                     double cost, double playerCT, double playerSelect, String name, CallbackInfo ci) {
        if (!(entity instanceof Player player)) return;

        // If the capability is absent, nothing is rewritten.
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(pvc -> {
            double rawCost = pvc.PlayerSelectCurseTechniqueCost;
            // A zero or negative native cost is left untouched, so free moves never pick up a Star
            // Rage surcharge.
            if (rawCost <= 0) return;
            double baseCost = MoveBalanceRuntimeService.resolveSelectedCost(entity, playerCT, playerSelect, cost);

            // During a cycler probe no tax target is resolved, so probing never feeds an Ishigori
            // pool or emits particles.
            LivingEntity ryu = CyclerCustomizationService.isProbing()
                    ? null
                    : IshigoriCePoolService.resolveTax(player);
            double displayCost;
            double orginCost;

            if (ryu != null) {
                // The pool receives the unreduced editor cost C0, while the player is shown the
                // reduced, multiplied amount.
                IshigoriCePoolService.addToPool(ryu, baseCost);
                orginCost = aurolith$applyPostEditorReductions(player, physical, playerSelect, baseCost);
                // Reductions run on the multiplied cost, so the Star Rage surcharge is added once,
                // not multiplied: C0 100 with a multiplier of 2 and amplifier 0 gives 200 + 49 =
                // 249 before the reduction factor.
                double reducedTaxPortion = aurolith$applyPostEditorReductions(
                        player, physical, playerSelect, baseCost * AurolithBalanceTuning.ishigoriCeTaxMultiplier());
                displayCost = reducedTaxPortion;
            } else {
                orginCost = aurolith$applyPostEditorReductions(player, physical, playerSelect, baseCost);
                displayCost = orginCost;
            }

            pvc.PlayerSelectCurseTechniqueCost = displayCost;
            // Orgin holds the untaxed reduced cost and is never written during a probe; the
            // displayed cost is written even then.
            if (!CyclerCustomizationService.isProbing()) pvc.PlayerSelectCurseTechniqueCostOrgin = orginCost;

            if (RyuTaxDebug.ENABLED && ryu != null) {
                RyuTaxDebug.event("NATIVE_COST",
                        RyuTaxDebug.name(player) + " C0=" + baseCost
                        + " doubled=" + displayCost + " pool+=" + baseCost
                        + " poolTotal=" + IshigoriCePoolService.getPool(ryu)
                        + " Orgin=" + orginCost);
            }

            if (ryu != null) {
                RyuPoolParticles.emitInflow(ryu, player, baseCost);
            }
        });
    }

    @Unique
    private static double aurolith$applyPostEditorReductions(Player player, boolean physical,
                                                            double playerSelect, double value) {
        double baseCost = value;

        // The surcharge applies to physical moves under Star Rage, except while a domain expansion
        // is active and not flagged Failed.
        if (player.m_21023_(JujutsucraftModMobEffects.STAR_RAGE.get()) && physical
                && (!player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                    || player.getPersistentData().m_128471_("Failed"))) {
            int starRageAmplifier = player.m_21124_(JujutsucraftModMobEffects.STAR_RAGE.get()).m_19564_();
            // Amplifier 0 adds 49 and amplifier 1 adds 88. Adding before the factor lets the
            // Domain Surcharge reduction shrink the surcharge too.
            baseCost += 10.0D + 39.0D * (starRageAmplifier + 1);
        }

        double factor = SurchargeReductionHelper.computeReductionFactor(player);
        // Factors of 1 or above are ignored, so this step can only lower the cost.
        if (factor < 1.0) {
            baseCost *= factor;
        }

        // Incomplete-domain scaling applies only to move 20 and only to server players.
        if (playerSelect == 20.0 && player instanceof ServerPlayer sp
                && IncompleteDomainUtil.shouldUseIncompleteVariant(sp)) {
            baseCost *= AurolithBalanceTuning.incompleteDomainCostMultiplier();
        }

        // Clamps at zero so no step can produce a negative cost.
        return Math.max(baseCost, 0.0);
    }
}
