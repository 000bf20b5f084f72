package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Treats Kashimo's Lightning Strike (technique 7, select 5) as a technique rather than a
 * physical attack by clearing {@code PhysicalAttack} after the technique decision, syncing
 * the change on the server.
 */
@Mixin(value = TechniqueDecideProcedure.class, remap = false)
public class TechniqueDecideKashimoLightningAsTechniqueMixin {

    /**
     * finishstaffer is compared against this value as the technique id.
     */
    private static final int KASHIMO_TECHNIQUE_ID = 7;
    private static final double LIGHTNING_STRIKE_SELECT = 5.0;

    /**
     * RETURN runs after every exit of the native decision, so the PhysicalAttack value it set is
     * overridden.
     */
    @Inject(
        method = "execute(Lnet/minecraft/world/entity/Entity;ZZDDDLjava/lang/String;)V",
        at = @At("RETURN")
    )
    private static void aurolith$forceLightningStrikeAsTechnique(
        Entity entity, boolean isinnate, boolean isphysical,
        double playercost, double finishstaffer, double select, String whattodo,
        CallbackInfo ci
    ) {
        // For example, 6.6 and 7.4 both round to 7 and match.
        if (entity == null) return;
        // Rounded so near-integer values still match.
        if (Math.round(finishstaffer) != KASHIMO_TECHNIQUE_ID || Math.round(select) != LIGHTNING_STRIKE_SELECT) return;

        JujutsucraftModVariables.PlayerVariables vars =
            entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (vars == null) return;
        // If PhysicalAttack is already false there is nothing to clear and nothing to sync.
        if (!vars.PhysicalAttack) return;

        vars.PhysicalAttack = false;
        // Only the server syncs. On the client the change stays local.
        if (!entity.m_9236_().m_5776_()) {
            vars.syncPlayerVariables(entity);
        }
    }
}
