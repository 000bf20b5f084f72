package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.armor.TechniqueDamageSourceUtil;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Classifies projectiles set up by {@link SetRangedAmmoProcedure} for armor handling by stamping
 * technique-origin data on the projectile.
 */
@Mixin(value = SetRangedAmmoProcedure.class, remap = false)
public class SetRangedAmmoArmorClassificationMixin {
    /** Persistent-data NBT key marking a technique-driven projectile. */
    private static final String TECHNIQUE_ORIGIN_KEY = "kronos:technique_origin";

    /**
     * After the procedure finishes, stamp the projectile's armor classification from the caster's state.
     */
    @Inject(method = "execute(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)V", at = @At("TAIL"))
    private static void aurolith$stampProjectileArmorClassification(Entity entity, Entity target, CallbackInfo ci) {
        // The caster and the projectile are both required; if either is missing, no classification
        // is stamped, shared or player-specific.
        if (entity == null || target == null) {
            return;
        }

        // The shared classification runs for every caster, players or not. The player-only flags
        // below are written on top of it.
        TechniqueDamageSourceUtil.stampProjectileArmorClassification(entity, target, entity.m_9236_());

        if (entity instanceof Player player) {
            double skill = player.getPersistentData().m_128459_("skill");
            // A player without the capability reads as non-physical. Any positive skill outside
            // the combo slashes then counts as technique origin.
            boolean physicalAttack = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .map(cap -> cap.PhysicalAttack).orElse(false);

            // Sukuna combo slash skills (111, 112, 113) always count as technique origin and
            // additionally only consult non-worn armor.
            boolean sukunaComboSlash = skill == 111 || skill == 112 || skill == 113;

            // Combo slashes set both flags even when PhysicalAttack is true.
            if (sukunaComboSlash) {
                target.getPersistentData().m_128379_(TECHNIQUE_ORIGIN_KEY, true);
                target.getPersistentData().m_128379_("KronosUseNonWornArmorOnly", true);
            } else if (skill > 0 && !physicalAttack) {
                // A skill of 0 or below never marks technique origin, and this branch never sets
                // the non-worn-armor flag.
                target.getPersistentData().m_128379_(TECHNIQUE_ORIGIN_KEY, true);
            }
        }
    }
}
