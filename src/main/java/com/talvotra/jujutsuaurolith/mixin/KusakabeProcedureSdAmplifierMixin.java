/*
 * Redirects the addEffect calls in the same two procedures. When a server player's active borrowed
 * move id starts with "kusakabe:", SIMPLE_DOMAIN is added with the skill tree amplifier instead of
 * the procedure's own value. The duration and the m_19571_ and m_19572_ flags are copied from the
 * original instance. Any other effect, entity or move passes through unchanged.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.cycler.BorrowedTechniqueMove;
import com.talvotra.jujutsuaurolith.cycler.SharedTechniqueMoveHandler;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeSimpleDomainService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.TechniqueIaiYudukiProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueKusakabe1Procedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = {
        TechniqueKusakabe1Procedure.class,
        TechniqueIaiYudukiProcedure.class
}, remap = false)
public class KusakabeProcedureSdAmplifierMixin {

    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;addEffect(Lnet/minecraft/world/effect/MobEffectInstance;)Z",
                    remap = true
            ),
            require = 1
    )
    private static boolean aurolith$fixSdAmplifier(LivingEntity livingEntity, MobEffectInstance instance) {
        if (instance.m_19544_() == JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()
                && livingEntity instanceof ServerPlayer player) {
            BorrowedTechniqueMove activeMove = SharedTechniqueMoveHandler.getActiveMove(player);
            if (activeMove != null && activeMove.id().startsWith("kusakabe:")) {
                // The amplifier is never below 1: a skill tree value of 0 becomes 1, while 3 stays
                // 3.
                int correctAmp = Math.max(SkillTreeSimpleDomainService.getSkillTreeSimpleDomainAmplifier(player), 1);
                // The rebuilt instance is added in place of the original. True is returned
                // whatever that add yields, so the caller always sees success here.
                player.m_7292_(new MobEffectInstance(
                        instance.m_19544_(),
                        instance.m_19557_(),
                        correctAmp,
                        instance.m_19571_(),
                        instance.m_19572_()));
                return true;
            }
        }
        return livingEntity.m_7292_(instance);
    }
}
