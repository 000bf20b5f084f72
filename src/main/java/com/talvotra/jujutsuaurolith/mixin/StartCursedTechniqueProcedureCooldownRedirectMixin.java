/*
 * Lets the technique-start procedure's two cooldown effects be skipped for players who carry
 * per-move cooldown state, and passes every other effect through unchanged. Two redirects feed the
 * same handler, and with require = 0 either one can fail to match without stopping the mixin from
 * loading. The handler only reads the player's persistent data under a namespaced root and never
 * writes it.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = StartCursedTechniqueProcedure.class, remap = false)
public class StartCursedTechniqueProcedureCooldownRedirectMixin {

    /**
     * These keys are only read here.
     */
    private static final String COOLDOWN_ROOT_KEY = "jujutsucraft_aurelionite:separate_move_cooldowns";
    private static final String ACTIVE_MOVE_KEY = "ActiveMove";
    private static final String MOVE_COOLDOWNS_KEY = "MoveCooldowns";

    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;addEffect(Lnet/minecraft/world/effect/MobEffectInstance;)Z"
            ),
            require = 0
    )
    private static boolean aurolith$skipJjcCooldown(LivingEntity entity, MobEffectInstance effectInstance) {
        // A null instance returns false without touching the entity.
        if (effectInstance == null) {
            return false;
        }

        MobEffect mobEffect = effectInstance.m_19544_();
        // Only these two cooldown effects can be skipped; anything else is applied as requested.
        if (mobEffect != JujutsucraftModMobEffects.COOLDOWN_TIME.get()
                && mobEffect != JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get()) {
            return entity.m_7292_(effectInstance);
        }

        // Skip the cooldown when:
        // - an active move entry exists, or
        // - one or more per-move cooldowns exist.
        if (entity instanceof ServerPlayer serverPlayer) {
            // An empty root tag means the player has no per-move state, so the original cooldown
            // is added.
            CompoundTag cooldown = serverPlayer.getPersistentData().m_128469_(COOLDOWN_ROOT_KEY);
            if (!cooldown.m_128456_()) {
                if (cooldown.m_128425_(ACTIVE_MOVE_KEY, 8)) {
                    // Returning true tells the procedure the effect was added even though it was
                    // not.
                    return true;
                }
                // The move cooldown entry must exist with the expected type and also be non-empty;
                // an empty container still lets the cooldown through.
                if (cooldown.m_128425_(MOVE_COOLDOWNS_KEY, 10)
                        && !cooldown.m_128469_(MOVE_COOLDOWNS_KEY).m_128456_()) {
                    return true;
                }
            }
        }

        // Non-player entities always reach here and get the cooldown.
        return entity.m_7292_(effectInstance);
    }

    @Redirect(
            method = "execute",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;m_7292_(Lnet/minecraft/world/effect/MobEffectInstance;)Z"
            ),
            require = 0
    )
    private static boolean aurolith$skipJjcCooldownSrg(LivingEntity entity, MobEffectInstance effectInstance) {
        // Delegating means both call-site forms follow one rule set.
        return aurolith$skipJjcCooldown(entity, effectInstance);
    }
}
