/*
 * Temporarily overrides an entity's attack-damage attribute while the native damage-fix procedure
 * runs, so the procedure reads a value taken from the owning player. The HEAD hook saves the
 * entity's base value under a persistent-data key and sets a new base, and the RETURN hook puts
 * that base back and deletes the key, so the two hooks work as a pair on the same entity. In the
 * physical branch the owner's total attack damage is copied; otherwise the owner's technique
 * damage total is copied, but only when it is positive.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.init.AurolithAttributes;
import com.talvotra.jujutsuaurolith.util.DamageFixOwnerUtil;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.DamageFixProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects into {@link DamageFixProcedure#execute(Entity)} to swap the entity's
 * ATTACK_DAMAGE at HEAD, then restore it at RETURN.
 *
 * In the physical branch the owner's ATTACK_DAMAGE is used; otherwise the owner's
 * Technique Damage attribute becomes the entity's ATTACK_DAMAGE.
 */
@Mixin(value = DamageFixProcedure.class, remap = false)
public class DamageFixTechniqueDamageMixin {
    /**
     * Holds the entity's base attack damage between the two hooks; the restore hook acts only if
     * this key is present.
     */
    private static final String SAVED_ATTACK_KEY = "aurolith:saved_attack_damage";

    @Inject(
        method = "execute(Lnet/minecraft/world/entity/Entity;)V",
        at = @At("HEAD"),
        require = 1
    )
    private static void aurolith$injectTechniqueDamage(Entity entity, CallbackInfo ci) {
        if (!(entity instanceof LivingEntity living)) return;

        Player owner = DamageFixOwnerUtil.resolveOwner(entity);
        if (owner == null) return;

        // A player without the capability counts as non-physical.
        boolean ownerPhysicalAttack = owner.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(cap -> cap.PhysicalAttack)
                .orElse(false);
        // Entities tagged as technique-origin always use technique damage.
        boolean techniqueOrigin = living.getPersistentData().m_128471_("kronos:technique_origin");
        // The technique-origin tag overrides the owner's flag: PhysicalAttack true plus the tag
        // gives false, so the technique branch runs.
        boolean physicalAttack = !techniqueOrigin && ownerPhysicalAttack;

        AttributeInstance techAttr = owner.m_21051_(AurolithAttributes.TECHNIQUE_DAMAGE.get());

        if (physicalAttack) {
            // Physical attacks use the owner's attack damage.
            AttributeInstance ownerAtk = owner.m_21051_(Attributes.f_22281_);
            AttributeInstance atkAttr = living.m_21051_(Attributes.f_22281_);

            // Create the attribute instance if the entity lacks one.
            if (atkAttr == null && ownerAtk != null) {
                atkAttr = living.m_21204_().m_22146_(Attributes.f_22281_);
            }

            // Only the base value is saved and replaced, but the owner's total value, with
            // modifiers, is what gets written, so any modifiers on the entity's own attribute
            // still apply on top.
            if (atkAttr != null && ownerAtk != null) {
                living.getPersistentData().m_128347_(SAVED_ATTACK_KEY, atkAttr.m_22115_());
                atkAttr.m_22100_(ownerAtk.m_22135_());
            }
            // The physical branch never falls through to technique damage, even when no swap
            // happened because an instance was missing.
            return;
        }

        // Missing or non-positive technique damage leaves the native attack damage alone and
        // writes no saved key.
        if (techAttr == null || techAttr.m_22135_() <= 0) return;

        AttributeInstance atkAttr = living.m_21051_(Attributes.f_22281_);
        if (atkAttr == null) {
            // The lookup can still give null, which the next check handles by making no swap.
            atkAttr = living.m_21204_().m_22146_(Attributes.f_22281_);
        }
        if (atkAttr == null) return;

        living.getPersistentData().m_128347_(SAVED_ATTACK_KEY, atkAttr.m_22115_());
        atkAttr.m_22100_(techAttr.m_22135_());
    }

    @Inject(
        method = "execute(Lnet/minecraft/world/entity/Entity;)V",
        at = @At("RETURN"),
        require = 1
    )
    private static void aurolith$restoreAttackDamage(Entity entity, CallbackInfo ci) {
        if (!(entity instanceof LivingEntity living)) return;

        // Type 6 is the NBT double tag; with no saved value the HEAD hook made no swap and there
        // is nothing to undo.
        if (!living.getPersistentData().m_128425_(SAVED_ATTACK_KEY, 6)) return;

        double saved = living.getPersistentData().m_128459_(SAVED_ATTACK_KEY);
        AttributeInstance atkAttr = living.m_21051_(Attributes.f_22281_);
        if (atkAttr != null) {
            atkAttr.m_22100_(saved);
        }
        // The key is removed even if the attribute is now missing, so a later call cannot restore
        // a stale value.
        living.getPersistentData().m_128473_(SAVED_ATTACK_KEY);
    }
}
