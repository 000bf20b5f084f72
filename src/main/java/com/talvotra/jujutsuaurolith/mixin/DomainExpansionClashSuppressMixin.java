package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.domain.DomainBarrierUtil;
import com.talvotra.jujutsuaurolith.domain.DomainClashDebug;
import com.talvotra.jujutsuaurolith.domain.DomainRuntimeService;
import com.talvotra.jujutsuaurolith.domain.IncompleteDomainUtil;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import java.util.ArrayList;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.DomainExpansionOnEffectActiveTickProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adjusts JJK's domain clash handling in the domain expansion tick:
 *  - the checked domain expansion effect only counts once it is about to expire;
 *  - a clash-loss re-application on a DomainDefeated caster is swallowed and flagged;
 *  - a caster strictly inside another active domain keeps its domain effect;
 *  - clash flags written onto the opponent or onto an incomplete caster are filtered;
 *  - the skill_domain 12 Zone is re-applied at amplifier 3.
 * Clash-defeat flags set during one call are cleared again when it returns.
 */
@Mixin(value = DomainExpansionOnEffectActiveTickProcedure.class, remap = false)
public class DomainExpansionClashSuppressMixin {

    /**
     * Set alongside a clash defeat. It is cleared at RETURN only for entities added to the shared
     * list during that call.
     */
    @Unique
    private static final String CLASH_DEFEAT_FLAG = "aurolith:clash_defeat";

    /**
     * Only the hasEffect call at ordinal 16 is redirected, counting from 0 within execute. A
     * change in the native call order shifts the target. With require = 0 a missed match fails
     * silently.
     */
    @Redirect(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;hasEffect(Lnet/minecraft/world/effect/MobEffect;)Z",
                    ordinal = 16,
                    remap = true),
            require = 0
    )
    // The domain expansion check only passes once the effect has 2 ticks or fewer left.
    private static boolean aurolith$gateClashResolution(LivingEntity entity, MobEffect effect) {
        if (effect == JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) {
            MobEffectInstance de = entity.m_21124_(effect);
            // For example, 2 ticks left reaches the real check, while 3 ticks left reports false.
            if (de != null && de.m_19557_() <= 2) {
                return entity.m_21023_(effect);
            }
            if (de != null && entity.m_21023_(effect)) {
                DomainClashDebug.rateLimited(
                        "gate:" + entity.m_20148_(),
                        "GATE_SUPPRESSED",
                        "jccInstantWinBlocked=" + DomainClashDebug.state(entity)
                );
            }
            // An entity without the effect also reports false here.
            return false;
        }
        // Every other effect keeps its real result.
        return entity.m_21023_(effect);
    }

    @Redirect(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;addEffect(Lnet/minecraft/world/effect/MobEffectInstance;)Z",
                    remap = true),
            require = 0
    )
    // A short amplifier-0 domain expansion on a DomainDefeated caster is swallowed and
    // flagged as a clash defeat; domain expansions longer than 100 ticks are swallowed too.
    // The skill_domain 12 Zone at amplifier 0 is re-applied at amplifier 3 under the
    // alternate sure-hit rule. Every other addEffect is forwarded as-is.
    private static boolean aurolith$blockClashDefeatAddEffect(
            LivingEntity entity,
            MobEffectInstance effect,
            @Share("aurolith:clash_defeated") LocalRef<ArrayList<LivingEntity>> defeated
    ) {
        if (effect.m_19544_() == JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) {
            // The clash-loss re-application is recognised as amplifier 0, 5 ticks or fewer, on a
            // caster flagged DomainDefeated.
            if (effect.m_19564_() == 0 && effect.m_19557_() <= 5
                    && entity.getPersistentData().m_128471_("DomainDefeated")) {
                entity.getPersistentData().m_128379_(CLASH_DEFEAT_FLAG, true);
                // Recorded so the RETURN hook clears the clash flag. DomainDefeated is reset so
                // the same caster is not swallowed again on the next call. Returning true reports
                // success although nothing was applied.
                defeated.get().add(entity);
                entity.getPersistentData().m_128379_("DomainDefeated", false);
                return true;
            }
            // Any domain expansion over 100 ticks is reported as added but never applied, whatever
            // its amplifier or the caster's flags.
            if (effect.m_19557_() > 100) {
                return true;
            }
        }
        // Applies on the server side only and only under the alternate sure-hit rule. Zone at any
        // other amplifier or skill_domain is forwarded unchanged.
        if (effect.m_19544_() == JujutsucraftModMobEffects.ZONE.get()
                && effect.m_19564_() == 0
                && entity.getPersistentData().m_128459_("skill_domain") == 12.0
                && !entity.m_9236_().m_5776_()
                && AurolithGameRules.alternateSureHit(entity.m_9236_())) {
            // Duration and both flags are taken from the original instance. Only the amplifier
            // changes, from 0 to 3.
            return entity.m_7292_(new MobEffectInstance(
                    JujutsucraftModMobEffects.ZONE.get(),
                    effect.m_19557_(),
                    3,
                    effect.m_19571_(),
                    effect.m_19572_()));
        }
        return entity.m_7292_(effect);
    }

    @Redirect(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/LivingEntity;removeEffect(Lnet/minecraft/world/effect/MobEffect;)Z",
                    remap = true),
            require = 0
    )
    // Keeps the domain expansion effect while its caster sits strictly inside another
    // active domain, clearing its DomainDefeated and Failed flags instead.
    private static boolean aurolith$blockClashDefeatRemoveEffect(
            LivingEntity entity,
            MobEffect effect,
            @Share("aurolith:clash_defeated") LocalRef<ArrayList<LivingEntity>> defeated
    ) {
        if (effect == JujutsucraftModMobEffects.DOMAIN_EXPANSION.get()) {
            MobEffectInstance de = entity.m_21124_(effect);
            // With 2 ticks or fewer left the removal always proceeds, matching the hasEffect gate
            // above.
            if (de != null && de.m_19557_() > 2) {
                boolean insideOther = aurolith$isInsideOtherActiveDomain(entity);
                DomainClashDebug.rateLimited(
                        "remove:" + entity.m_20148_(),
                        insideOther ? "REMOVE_EFFECT_PRESERVED" : "REMOVE_EFFECT_ALLOWED",
                        "insideOtherActiveDomain=" + insideOther + " " + DomainClashDebug.state(entity)
                );
                if (insideOther) {
                    // Reported as removed while the effect stays. The caster is recorded so its
                    // clash flag is cleared at RETURN.
                    defeated.get().add(entity);
                    entity.getPersistentData().m_128379_("DomainDefeated", false);
                    entity.getPersistentData().m_128379_("Failed", false);
                    return true;
                }
            }
        }
        // Every other removal is forwarded unchanged.
        return entity.m_21195_(effect);
    }

    @Unique
    private static boolean aurolith$isClosedDomain(Entity entity) {
        if (entity instanceof LivingEntity living) {
            MobEffectInstance de = living.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
            // No effect, or amplifier 0 or below, counts as closed. A non-living entity also
            // counts as closed.
            return de == null || de.m_19564_() <= 0;
        }
        return true;
    }

    @Unique
    private static boolean aurolith$isInsideOtherActiveDomain(LivingEntity entity) {
        // True only when another active caster's domain holds this entity strictly inside its barrier.
        if (entity == null || entity.m_9236_() == null || entity.m_9236_().m_5776_()) {
            return false;
        }
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return false;
        }
        for (LivingEntity caster : DomainRuntimeService.getActiveDomainCasters(serverLevel)) {
            if (caster != entity && DomainBarrierUtil.isStrictlyInsideDomain(caster, entity)) {
                return true;
            }
        }
        return false;
    }

    @Redirect(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/nbt/CompoundTag;putBoolean(Ljava/lang/String;Z)V",
                    remap = true),
            require = 0
    )
    // Filters the clash flags JJK writes onto the opponent's tag and onto an
    // incomplete caster's own tag; every other putBoolean is forwarded.
    private static void aurolith$blockOpponentClashFlags(
            CompoundTag tag,
            String key,
            boolean value,
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity
    ) {
        // Any tag other than the procedure entity's own is treated as the opponent's. Here the
        // clash flag is added and the DomainDefeated write still goes through.
        if ("DomainDefeated".equals(key) && tag != entity.getPersistentData()) {
            tag.m_128379_(CLASH_DEFEAT_FLAG, true);
            // The opponent's DomainDefeated write is still forwarded alongside the clash-defeat flag.
            tag.m_128379_(key, value);
            return;
        }
        // Cover set to true on the opponent is dropped.
        if ("Cover".equals(key) && value && tag != entity.getPersistentData()) {
            return;
        }
        // Failed being cleared on the opponent is dropped.
        if ("Failed".equals(key) && !value && tag != entity.getPersistentData()) {
            return;
        }
        // An incomplete caster never gets Failed set on itself, nor Cover while its domain is closed.
        if ("Failed".equals(key) && value && tag == entity.getPersistentData()
                && IncompleteDomainUtil.isIncompleteDomain(entity)) {
            return;
        }
        if ("Cover".equals(key) && value && tag == entity.getPersistentData()
                && IncompleteDomainUtil.isIncompleteDomain(entity)
                && aurolith$isClosedDomain(entity)) {
            return;
        }
        tag.m_128379_(key, value);
    }

    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"))
    private static void aurolith$initClashDefeatShare(
            CallbackInfo ci,
            @Share("aurolith:clash_defeated") LocalRef<ArrayList<LivingEntity>> defeated
    ) {
        // Gives each call a fresh list, so the redirects always find one to add to.
        defeated.set(new ArrayList<>());
    }

    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At("RETURN"))
    private static void aurolith$clearClashDefeatFlags(
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity,
            CallbackInfo ci,
            @Share("aurolith:clash_defeated") LocalRef<ArrayList<LivingEntity>> defeated
    ) {
        // Only entities added during this call get their flag cleared. Clearing the list keeps it
        // from carrying into a later call.
        ArrayList<LivingEntity> entities = defeated.get();
        for (LivingEntity e : entities) {
            e.getPersistentData().m_128379_(CLASH_DEFEAT_FLAG, false);
        }
        entities.clear();
    }
}
