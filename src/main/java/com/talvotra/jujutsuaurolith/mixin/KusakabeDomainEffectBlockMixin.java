/*
 * Redirects the removeEffect calls inside the execute methods of both procedures. SIMPLE_DOMAIN
 * stays on a server player while the Kusakabe alternate simple domain move is active, or while the
 * active borrowed move's id starts with "kusakabe:". Any other effect, entity or state goes
 * through normal removal. require = 1 makes the mixin fail to apply if no such call is matched.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.cycler.BorrowedTechniqueMove;
import com.talvotra.jujutsuaurolith.cycler.SharedTechniqueMoveHandler;
import com.talvotra.jujutsuaurolith.kusakabe.KusakabeSimpleDomainAltHandler;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.TechniqueIaiYudukiProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueKusakabe1Procedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = {
        TechniqueKusakabe1Procedure.class,
        TechniqueIaiYudukiProcedure.class
}, remap = false)
public class KusakabeDomainEffectBlockMixin {

    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;removeEffect(Lnet/minecraft/world/effect/MobEffect;)Z",
                    remap = true
            ),
            require = 1
    )
    private static boolean aurolith$blockNativeSimpleDomainRemoval(LivingEntity livingEntity, MobEffect effect) {
        // Returning false tells the caller nothing was removed, and the effect stays.
        if (effect == JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()
                && livingEntity instanceof ServerPlayer player
                && KusakabeSimpleDomainAltHandler.isMoveActive(player)) {
            return false;
        }
        if (effect == JujutsucraftModMobEffects.SIMPLE_DOMAIN.get()
                && livingEntity instanceof ServerPlayer player) {
            BorrowedTechniqueMove activeMove = SharedTechniqueMoveHandler.getActiveMove(player);
            // A null active move, or one without the "kusakabe:" prefix, falls through to the real
            // removal.
            if (activeMove != null && activeMove.id().startsWith("kusakabe:")) {
                return false;
            }
        }
        return livingEntity.m_21195_(effect);
    }
}
