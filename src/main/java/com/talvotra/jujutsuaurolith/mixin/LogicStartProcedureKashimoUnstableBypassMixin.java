/*
 * Intercepts the hasEffect calls made inside LogicStartProcedure.execute. It answers false only
 * when the effect asked about is JJC's UNSTABLE and the entity is a server player whose rounded
 * PlayerCurseTechnique is 7 and rounded PlayerSelectCurseTechnique is 5. Every other call is
 * passed to m_21023_ with the same effect, and the player's variables capability is read again on
 * each qualifying call.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.LogicStartProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * JJC checks {@link JujutsucraftModMobEffects#UNSTABLE} in its skill start logic.
 *
 * <p>When a server player is on {@code CurseTechnique=7 Select=5}, pretend Unstable is absent so that
 * skill can still be cast. All other effect checks are passed through unchanged.
 */
@Mixin(value = LogicStartProcedure.class, remap = false)
public class LogicStartProcedureKashimoUnstableBypassMixin {

    /**
     * require = 1 makes mixin application fail if execute has no matching hasEffect call, so a
     * changed target shows up at load instead of quietly dropping the bypass.
     */
    @Redirect(
            method = "execute",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;hasEffect(Lnet/minecraft/world/effect/MobEffect;)Z",
                    remap = true),
            require = 1
    )
    private static boolean aurolith$allowKashimoLightningWhileUnstable(LivingEntity livingEntity, MobEffect effect) {
        // The effect is compared by identity against the registered UNSTABLE instance, and the
        // cheap checks run first, so the capability lookup happens only for UNSTABLE queries on
        // server players.
        if (effect == JujutsucraftModMobEffects.UNSTABLE.get()
                && livingEntity instanceof ServerPlayer player
                && isKashimoLightningStrikeSelected(player)) {
            return false;
        }
        return livingEntity.m_21023_(effect);
    }

    /**
     * Both fields are doubles and are rounded before comparison, so 6.6 counts as 7 and 5.4 counts
     * as 5. A player without the capability is tested against a freshly built PlayerVariables.
     */
    private static boolean isKashimoLightningStrikeSelected(Player player) {
        JujutsucraftModVariables.PlayerVariables v = player.getCapability(
                        JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(new JujutsucraftModVariables.PlayerVariables());
        return Math.round(v.PlayerCurseTechnique) == 7.0
                && Math.round(v.PlayerSelectCurseTechnique) == 5.0;
    }
}
