/*
 * Scales the Damage value that the native damage-fix procedure leaves in an entity's persistent
 * data by a multiplier stored on the owning player, running at TAIL so it works on the procedure's
 * finished result.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.util.DamageFixOwnerUtil;

import net.mcreator.jujutsucraft.procedures.DamageFixProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * At the end of native {@code DamageFixProcedure}, scale {@code Damage} by the owning player's persisted
 * {@code aurolith:player_damage_multiplier}.
 */
@Mixin(value = DamageFixProcedure.class, remap = false)
public class DamageFixPlayerDamageMultiplierMixin {
    private static final String MULTIPLIER_KEY = "aurolith:player_damage_multiplier";

    @Inject(
        method = "execute(Lnet/minecraft/world/entity/Entity;)V",
        at = @At("TAIL"),
        require = 1
    )
    private static void aurolith$applyCopyDamageMultiplier(Entity entity, CallbackInfo ci) {
        if (entity == null) return;
        Player player = DamageFixOwnerUtil.resolveOwner(entity);
        if (player == null) return;
        // Type 6 is the NBT double tag, so a missing or differently typed key leaves the damage
        // unchanged.
        if (!player.getPersistentData().m_128425_(MULTIPLIER_KEY, 6)) return;
        double mult = player.getPersistentData().m_128459_(MULTIPLIER_KEY);
        // Multipliers within 0.001 of 1.0 skip both the write and the mark: 1.0005 does nothing,
        // while 1.5 turns Damage 10 into 15.
        if (Math.abs(mult - 1.0) < 0.001) return;
        double dmg = entity.getPersistentData().m_128459_("Damage");
        // Zero or negative damage is left as it is and is not marked.
        if (dmg <= 0) return;
        entity.getPersistentData().m_128347_("Damage", dmg * mult);
        // Mark the damage as already scaled.
        entity.getPersistentData().m_128379_("aurolith:damage_pre_reduced", true);
    }
}
