/*
 * After the native reverse cursed technique tick procedure has run, this finds living entities
 * near a healer and marks each one through LimbLossHandler as healed by another entity. The healer
 * must hold the PRESS_M flag, and its entity type must carry the
 * can_use_reverse_cursed_technique_output tag. Targets qualify only if they already have the
 * reverse cursed technique effect. Non-player targets that JjcNpcLimbAllowlist reports as
 * curse-like are left out. The native procedure is neither cancelled nor changed; the injection
 * only adds marks.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.limb.JjcNpcLimbAllowlist;
import com.talvotra.jujutsuaurolith.limb.LimbLossHandler;

import java.util.List;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.ReverseCursedTechniqueOnEffectActiveTickProcedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ReverseCursedTechniqueOnEffectActiveTickProcedure.class, remap = false)
public abstract class ReverseCursedTechniqueExternalRctLimbMixin {
    /**
     * Injected at TAIL, so the native tick logic has already finished. require = 1 makes the mixin
     * fail to apply if execute cannot be found.
     */
    @Inject(method = "execute", at = @At("TAIL"), remap = false, require = 1)
    private static void aurolith$markExternalRctLimbHealing(LevelAccessor world, double x, double y, double z,
                                                             Entity entity, CallbackInfo ci) {
        // The entity search needs a server level, and the marking needs a living healer; any other
        // call returns without doing anything.
        if (!(world instanceof ServerLevel serverLevel) || !(entity instanceof LivingEntity healer)) {
            return;
        }
        if (!healer.getPersistentData().m_128471_("PRESS_M") || !canOutputRct(healer)) {
            return;
        }
        // The probe distance is never below 0.6. For a healer whose m_20205_ value is 1.2, the
        // distance becomes 1.2.
        double distance = Math.max(0.6D, healer.m_20205_());
        // The center lies distance units out along the m_20154_ vector from the healer's position.
        // Its height is raised by 0.9 times the m_20206_ value.
        Vec3 center = new Vec3(
                healer.m_20185_() + healer.m_20154_().f_82479_ * distance,
                healer.m_20186_() + healer.m_20206_() * 0.9D + healer.m_20154_().f_82480_ * distance,
                healer.m_20189_() + healer.m_20154_().f_82481_ * distance
        );
        // At the minimum distance of 0.6, the box reaches 0.9 out from the center along each axis,
        // so only entities close to that point are found.
        AABB bounds = new AABB(center, center).m_82400_(distance * 1.5D);
        MobEffect rct = JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get();
        // The healer is excluded from the candidates, so it is never marked as its own external
        // healer.
        List<LivingEntity> targets = serverLevel.m_6443_(LivingEntity.class, bounds, candidate ->
                candidate != null
                        && candidate != healer
                        && candidate.m_6084_()
                        && !candidate.m_213877_()
                        && candidate.m_21023_(rct)
                        && (candidate instanceof Player || !JjcNpcLimbAllowlist.isCurseLike(candidate))
        );
        for (LivingEntity target : targets) {
            LimbLossHandler.markExternalRctHealing(target, healer);
        }
    }

    private static boolean canOutputRct(LivingEntity entity) {
        return entity.m_6095_().m_204039_(TagKey.m_203882_(
                Registries.f_256939_,
                ResourceLocation.parse("jujutsucraft:can_use_reverse_cursed_technique_output")
        ));
    }
}
