/*
 * Takes over the native domain-active tick for chosen domains when the alternate sure-hit game
 * rule is on. A chain of guards decides whether native code keeps the tick (a plain return),
 * whether the tick is dropped entirely (cancel with no work), or whether an Aurolith engine runs
 * in its place and the native body is then cancelled. The domain id comes from skill_domain, or
 * from select when that is zero, rounded to an int and matched against a fixed set of ids.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.domain.IncompleteDomainUtil;
import com.talvotra.jujutsuaurolith.domain.domainactive.AngelDomainActive;
import com.talvotra.jujutsuaurolith.domain.domainactive.ChojuroDomainActive;
import com.talvotra.jujutsuaurolith.domain.domainactive.CrystalCurseDomainActive;
import com.talvotra.jujutsuaurolith.domain.domainactive.DhruvDomainActive;
import com.talvotra.jujutsuaurolith.domain.domainactive.HazenokiDomainActive;
import com.talvotra.jujutsuaurolith.domain.domainactive.InumakiDomainActive;
import com.talvotra.jujutsuaurolith.domain.domainactive.KaoriDomainActive;
import com.talvotra.jujutsuaurolith.domain.domainactive.KugisakiDomainActive;
import com.talvotra.jujutsuaurolith.domain.domainactive.MiguelDomainActive;
import com.talvotra.jujutsuaurolith.domain.domainactive.RantaDomainActive;
import com.talvotra.jujutsuaurolith.domain.domainactive.ReggieStarDomainActive;
import com.talvotra.jujutsuaurolith.domain.domainactive.RyuDomainActive;
import com.talvotra.jujutsuaurolith.domain.domainactive.TakabaDomainActive;
import com.talvotra.jujutsuaurolith.domain.domainactive.YorozuDomainActive;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes native domain-active ticks to the Aurolith-owned active engines,
 * chosen by {@code skill_domain} (or {@code select} when that is zero).
 *
 * <p>Unknown active slots fall back to native code by returning without
 * cancelling the hook.
 */
@Mixin(targets = "net.mcreator.jujutsucraft.procedures.DomainActiveProcedure", remap = false)
public class DomainActiveProcedureMixin {

    @Inject(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private static void aurolith$routeDomainActive(LevelAccessor world, double x, double y, double z,
                                                   Entity entity, CallbackInfo ci) {
        // A null entity cancels the native call instead of letting it run.
        if (entity == null) {
            ci.cancel();
            return;
        }
        // Without the alternate sure-hit rule, native DomainActiveProcedure handles everything.
        if (world instanceof Level level && !AurolithGameRules.alternateSureHit(level)) {
            return;
        }
        // The Eye Ranta entity keeps native handling.
        if (entity.m_6095_() == JujutsucraftModEntities.ENTITY_EYE_RANTA.get()) {
            return;
        }
        // Failed or covered casts keep native handling.
        if (entity.getPersistentData().m_128471_("Failed")
                || entity.getPersistentData().m_128471_("Cover")) {
            return;
        }

        // A negative domain expansion amplifier leaves the cast to native code.
        MobEffectInstance de = entity instanceof LivingEntity le
                ? le.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                : null;
        if (de != null && de.m_19564_() < 0) {
            return;
        }
        // Incomplete domains, and domains about to expire, get neither native nor Aurolith active
        // logic on this tick.
        if (IncompleteDomainUtil.isIncompleteDomainOrExpiring(entity)) {
            ci.cancel();
            return;
        }

        // A stored 0, or a missing key which reads as 0, falls back to select.
        double sd = entity.getPersistentData().m_128459_("skill_domain");
        if (sd == 0) {
            sd = entity.getPersistentData().m_128459_("select");
        }

        // Rounding absorbs small floating error: 16.9999 becomes 17 and routes to Takaba, while
        // 16.4 becomes 16 and falls to the default.
        int skillDomain = (int) Math.round(sd);
        switch (skillDomain) {
            case 17 -> TakabaDomainActive.execute(world, entity);
            case 12 -> RyuDomainActive.execute(world, entity);
            case 28 -> AngelDomainActive.execute(world, entity);
            case 30 -> MiguelDomainActive.execute(world, entity);
            case 34 -> KugisakiDomainActive.execute(world, entity);
            case 45 -> HazenokiDomainActive.execute(world, entity);
            case 44 -> ReggieStarDomainActive.execute(world, entity);
            case 47 -> CrystalCurseDomainActive.execute(world, entity);
            case 32 -> ChojuroDomainActive.execute(world, entity);
            case 41 -> KaoriDomainActive.execute(world, entity);
            case 37 -> DhruvDomainActive.execute(world, entity);
            case 3 -> InumakiDomainActive.execute(world, entity);
            case 46 -> RantaDomainActive.execute(world, entity);
            case 39 -> YorozuDomainActive.execute(world, entity);
            // Ids with no engine return before the cancel below, so the native body runs as usual.
            default -> {
                return;
            }
        }
        // Reached only after an engine has run, so that engine replaces the native tick and the
        // domain is not ticked twice.
        ci.cancel();
    }
}
