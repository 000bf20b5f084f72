/*
 * Hooks the return of ChangeDamage1Procedure.execute and rewrites the double it returns instead of
 * changing how the procedure computes it. Any condition that fails leaves the returned value as it
 * was.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.entity.MahitoEntity;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ChangeDamage1Procedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * source 플레이어의 복사 기술이 15이고 entity의 skill 이 1505이며
 * entity가 마히토(기술 15 플레이어 또는 MahitoEntity)이면 데미지를 10%로 줄인다.
 */
@Mixin(value = ChangeDamage1Procedure.class, remap = false)
public class ChangeDamage1MahitoMixin {

    @Inject(
        method = "execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)D",
        at = @At("RETURN"),
        cancellable = true,
        require = 1
    )
    private static void aurolith$mahitoCopyPassive(LevelAccessor world, Entity entity, Entity source,
                                                     CallbackInfoReturnable<Double> cir) {
        double damage = cir.getReturnValue();
        // Zero damage is returned at once; scaling it would change nothing.
        if (damage == 0) return;

        if (source instanceof ServerPlayer player) {
            // A missing key reads as 0, so players who never set an active copy technique are
            // skipped.
            if (player.getPersistentData().m_128451_("aurolith:active_copy_technique") != 15) return;
            double skill = entity.getPersistentData().m_128459_("skill");
            // Exact double comparison: only a stored skill of exactly 1505 passes.
            if (skill != 1505) return;

            boolean targetIsMahito = false;
            if (entity instanceof Player targetPlayer) {
                // If the capability is absent, orElse gives null and the target is not treated as
                // Mahito.
                JujutsucraftModVariables.PlayerVariables cap = targetPlayer
                        .getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                        .orElse(null);
                targetIsMahito = cap != null
                        && (cap.PlayerCurseTechnique == 15
                            || cap.PlayerCurseTechnique2 == 15);
            } else if (entity instanceof MahitoEntity) {
                targetIsMahito = true;
            }

            if (targetIsMahito) {
                // Example: 40 damage becomes 4.0.
                cir.setReturnValue(damage * 0.10D);
            }
        }
    }
}
