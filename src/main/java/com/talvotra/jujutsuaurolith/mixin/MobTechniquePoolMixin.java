/*
 * On each tick of JJC's cursed-technique active-effect procedure, for a non-player living entity
 * on the server, reads the entity's persistent skill double and credits a pool once per distinct
 * cast. A persistent key stores the last credited skill and is removed while skill is 0, so the
 * next non-zero value is no longer blocked. For each new cast, IshigoriCePoolService resolves the
 * pool owner and the contribution for the rounded skill id, then adds that contribution to the
 * pool. RyuPoolParticles shows the same amount flowing in, and RyuTaxDebug logs it when enabled.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.ryu.IshigoriCePoolService;
import com.talvotra.jujutsuaurolith.ryu.RyuPoolParticles;
import com.talvotra.jujutsuaurolith.ryu.RyuTaxDebug;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueOnPotionActiveTickProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Credits the resolved pool owner's cursed energy pool once per mob cast.
 *
 * <p>Hooks {@code CursedTechniqueOnPotionActiveTickProcedure}, the effect tick that fires while a
 * mob is executing a skill; the cast is deduplicated via the last seen {@code skill} value.
 */
@Mixin(value = CursedTechniqueOnPotionActiveTickProcedure.class, remap = false)
public class MobTechniquePoolMixin {

    /**
     * require = 0 lets the game load even if this injection finds no target, in which case no mob
     * casts are credited.
     */
    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), require = 0)
    private static void aurolith$feedPoolOnMobCast(LevelAccessor world,
                                                     double x,
                                                     double y,
                                                     double z,
                                                     Entity entity,
                                                     CallbackInfo ci) {
        if (!(entity instanceof LivingEntity mob) || entity instanceof Player) {
            return; // mobs only
        }
        if (entity.m_9236_().m_5776_()) {
            return; // server only
        }
        CompoundTag tag = mob.getPersistentData();
        double skill = tag.m_128459_("skill");
        if (skill == 0) {
            tag.m_128473_("aurolith:ishigori_mob_last_skill"); // idle: re-arm dedupe
            return;
        }
        // Example: skill reads 3, 3, 3, 0, 3 across ticks. The first 3 credits and stores 3, the
        // next two match and return, the 0 removes the key, and the stored 3 then no longer blocks
        // the last 3. Going from 3 straight to 4 counts as a new cast with no idle tick between.
        if (tag.m_128459_("aurolith:ishigori_mob_last_skill") == skill) {
            return; // same cast re-ticking across its execution window
        }
        // The key is written before the owner lookup, so a cast with no resolvable owner is still
        // marked as seen and is not retried on later ticks of the same cast.
        tag.m_128347_("aurolith:ishigori_mob_last_skill", skill);

        LivingEntity ryu = IshigoriCePoolService.resolveTax(mob);
        if (ryu == null) {
            return;
        }
        // The id is the rounded skill, so 3.6 becomes 4. The owner is passed as a ServerPlayer
        // only when it is one, and as null otherwise.
        int skillId = (int) Math.round(skill);
        ServerPlayer ryuPlayer = ryu instanceof ServerPlayer p ? p : null;
        double credit = IshigoriCePoolService.resolveMobCastContribution(skillId, ryuPlayer, mob);
        // The same credit value feeds both the pool and the particle emission, so the inflow shown
        // matches the amount added.
        IshigoriCePoolService.addToPool(ryu, credit);
        RyuPoolParticles.emitInflow(ryu, mob, credit);
        if (RyuTaxDebug.ENABLED) {
            RyuTaxDebug.event("MOB_CREDIT", RyuTaxDebug.name(mob) + " skill=" + skillId
                    + " +=" + credit + " poolTotal=" + IshigoriCePoolService.getPool(ryu));
        }
    }
}
