/*
 * Runs after the damage-fix procedure returns and multiplies a living entity's Damage value by 1.4
 * when the domain expansion that applies to it has skill_domain 12. The entity's own domain is
 * checked first, and if the entity has one, it alone decides. Otherwise the owner named by
 * OWNER_UUID is looked up in the server level and that owner's domain is used.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.jujutsucraft.procedures.DamageFixProcedure", remap = false)
public class DamageFixIshigoriDomainMixin {

    @Inject(method = "execute(Lnet/minecraft/world/entity/Entity;)V", at = @At("RETURN"), require = 0)
    private static void aurolith$ishigoriDomainDamage(Entity entity, CallbackInfo ci) {
        // On the server this only runs under the alternate sure-hit rule.
        if (!(entity instanceof LivingEntity li)) return;
        // On the client the rule is not consulted, so the checks below still run there.
        if (!entity.m_9236_().m_5776_() && !AurolithGameRules.alternateSureHit(entity.m_9236_())) return;

        // The entity's own domain expansion: domain 12 raises its Damage by 40%.
        if (li.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            // skill_domain is rounded first, so a stored 11.6 or 12.4 counts as 12. For example, a
            // Damage of 10 becomes 14.
            if ((int) Math.round(li.getPersistentData().m_128459_("skill_domain")) == 12) {
                li.getPersistentData().m_128347_("Damage", li.getPersistentData().m_128459_("Damage") * 1.4);
            }
            // An entity with its own domain of any other number gets no boost from its owner's
            // domain.
            return;
        }

        // Otherwise use the owner's domain expansion, if the owner has one.
        String ownerUuid = li.getPersistentData().m_128461_("OWNER_UUID");
        if (ownerUuid.isEmpty()) return;
        // On the client the level is not a server level, so the owner path is skipped there.
        if (li.m_9236_() instanceof ServerLevel sl) {
            try {
                Entity owner = sl.m_8791_(UUID.fromString(ownerUuid));
                if (owner instanceof LivingEntity oli
                        && oli.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
                    if ((int) Math.round(oli.getPersistentData().m_128459_("skill_domain")) == 12) {
                        li.getPersistentData().m_128347_("Damage", li.getPersistentData().m_128459_("Damage") * 1.4);
                    }
                }
            } catch (IllegalArgumentException ignored) {}
        }
    }
}
