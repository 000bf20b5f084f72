/*
 * After the native damage fix runs on the server, casts of skill 1205 consume the caster's
 * Ishigori CE pool and scale the stored "Damage" by one plus the resulting multiplier. The pool is
 * committed before the multiplier is read. The shot is marked fired only when both the multiplier
 * and the damage are positive.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.ryu.IshigoriCePoolService;
import com.talvotra.jujutsuaurolith.ryu.RyuPoolParticles;
import com.talvotra.jujutsuaurolith.ryu.RyuTaxDebug;

import net.mcreator.jujutsucraft.procedures.DamageFixProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DamageFixProcedure.class, remap = false)
public class IshigoriPoolDamageMixin {

    @Inject(method = "execute(Lnet/minecraft/world/entity/Entity;)V", at = @At("TAIL"), require = 1)
    private static void aurolith$applyIshigoriPoolBonus(Entity entity, CallbackInfo ci) {
        if (!(entity instanceof LivingEntity living)) return;
        // Client-side calls return early, so the pool is only drained on the server.
        if (entity.m_9236_().m_5776_()) return;

        // The skill id is stored as a double, so it is rounded before comparing with 1205.
        int skill = (int) Math.round(living.getPersistentData().m_128459_("skill"));
        if (skill != 1205) return;

        // Consume the pool for this cast and read the resulting damage multiplier.
        double poolBefore = IshigoriCePoolService.getPool(living);
        double charge = living.getPersistentData().m_128459_("cnt6");
        double used = IshigoriCePoolService.commitPoolForCast(living);
        double mult = IshigoriCePoolService.getCastMultiplier(living);
        if (RyuTaxDebug.ENABLED && poolBefore > 0.0) {
            RyuTaxDebug.event("POOL_DRAIN", RyuTaxDebug.name(living) + " pool=" + poolBefore
                    + " cnt6=" + charge + " used=" + used + " mult=" + mult);
        }
        // The negated comparison exits on NaN as well as on zero or below.
        if (!(mult > 0.0)) return;

        CompoundTag data = living.getPersistentData();
        double damage = data.m_128459_("Damage");
        if (!(damage > 0.0)) return;

        IshigoriCePoolService.markShotFired(living);

        if (RyuTaxDebug.ENABLED && RyuTaxDebug.allow("gb1hit:" + living.m_20149_())) {
            RyuTaxDebug.event("GB1_HIT", RyuTaxDebug.name(living) + " dmg=" + damage
                    + "->" + (damage * (1.0 + mult)) + " mult=" + mult);
        }
        // Example: damage 10 with mult 0.5 becomes 10 × 1.5 = 15.
        damage *= (1.0 + mult);
        data.m_128347_("Damage", damage);

        // Ground-rise particles are cleared only when this cast actually drew something from the
        // pool.
        if (used > 0.0) RyuPoolParticles.clearGroundRise(living);
    }
}
