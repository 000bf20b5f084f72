/*
 * Wraps every putDouble call in the native barrier-build procedure. When some other active caster
 * holds an incomplete domain with the domain effect active, each write logs a rate-limited
 * build-progress line, and writes to cnt5 are dropped after their conditions are logged. All other
 * writes, and every write when no such opponent exists, reach the tag unchanged. The opponent
 * check rescans the active caster list on each use, so one cnt5 write can scan up to three times.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.domain.DomainClashDebug;
import com.talvotra.jujutsuaurolith.domain.DomainClashService;
import com.talvotra.jujutsuaurolith.domain.DomainRuntimeService;
import com.talvotra.jujutsuaurolith.domain.GenericBarrierService;
import com.talvotra.jujutsuaurolith.domain.IncompleteDomainUtil;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Locale;

import net.mcreator.jujutsucraft.procedures.DomainExpansionCreateBarrierProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * While another active caster has an incomplete domain, drops the native barrier
 * build's writes to {@code cnt5} and logs the build progress. All other
 * {@code putDouble} writes go through unchanged.
 */
@Mixin(value = DomainExpansionCreateBarrierProcedure.class, remap = false)
public class DomainContestedBuildFastForwardMixin {
    @Unique
    private static final String CNT5_KEY = "cnt5";

    /**
     * With require = 1, Mixin reports an error if no putDouble call in the procedure is wrapped.
     */
    @WrapOperation(
        method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/nbt/CompoundTag;putDouble(Ljava/lang/String;D)V",
            remap = true
        ),
        require = 1
    )
    private static void aurolith$blockContestedFastForward(CompoundTag tag, String key, double value,
                                                           Operation<Void> original, @Local(argsOnly = true) Entity builder) {
        // Logging happens before the write, so the line shows the values as they stood before this
        // write.
        if (aurolith$opponentIsIncomplete(builder)) {
            aurolith$probeBuildProgress(builder);
        }
        // Dropping the write leaves the old cnt5 value in place, whatever value the native code
        // tried to store.
        if (CNT5_KEY.equals(key) && aurolith$opponentIsIncomplete(builder)) {
            aurolith$probeConjuncts(builder);
            return;
        }
        original.call(tag, key, value);
    }

    @Unique
    private static boolean aurolith$opponentIsIncomplete(Entity builder) {
        // Non-living builders and builders outside a server level are never treated as contested.
        if (!(builder instanceof LivingEntity living)) return false;
        if (!(living.m_9236_() instanceof ServerLevel level)) return false;
        // Read-only scan of the active domain casters.
        for (LivingEntity candidate : DomainRuntimeService.getActiveDomainCasters(level)) {
            // The builder's own incomplete domain does not count; only another caster's does.
            if (candidate == living) continue;
            if (IncompleteDomainUtil.isIncompleteDomain(candidate)
                    && DomainClashService.hasActiveDomainEffect(candidate)) {
                return true;
            }
        }
        return false;
    }
    @Unique
    private static void aurolith$probeConjuncts(Entity builder) {
        if (!(builder instanceof LivingEntity living)) return;
        CompoundTag data = living.getPersistentData();
        // The key includes the entity's UUID string, so each builder has its own rate limit.
        DomainClashDebug.rateLimited(
            "fastForward:" + living.m_20149_(),
            "FASTFORWARD_CONJUNCTS",
            "Failed=" + data.m_128471_("Failed")
                + " cnt5=" + data.m_128459_("cnt5")
                + " cnt1=" + data.m_128459_("cnt1")
                + " opponentIncomplete=" + aurolith$opponentIsIncomplete(builder)
                + " " + DomainClashDebug.state(living)
        );
    }

    @Unique
    private static void aurolith$probeBuildProgress(Entity builder) {
        if (!(builder instanceof LivingEntity living)) return;
        CompoundTag data = living.getPersistentData();
        double radius = GenericBarrierService.getBarrierRadius(living.m_9236_());
        // The value shown after cnt1 is twice the barrier radius plus one, with a floor of 34:
        // radius 16 gives 33, so 34 is shown, and radius 22 gives 45.
        double target = Math.max(34.0D, radius * 2.0D + 1.0D);
        DomainClashDebug.rateLimited(
            "build:" + living.m_20149_(),
            "BUILD",
            String.format(
                Locale.ROOT,
                "cnt1=%.0f/%.0f cnt3=%.0f Failed=%b cnt5=%.0f Cover=%b defeated=%b incomplete=%b",
                data.m_128459_("cnt1"),
                target,
                data.m_128459_("cnt3"),
                data.m_128471_("Failed"),
                data.m_128459_("cnt5"),
                data.m_128471_("Cover"),
                data.m_128471_("DomainDefeated"),
                IncompleteDomainUtil.isIncompleteDomain(living)
            )
        );
    }
}
