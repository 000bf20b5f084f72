/*
 * Adjusts jujutsucraft passive-ability values for a server player when the grade-benefit game rule
 * is on or the player has the Sukuna effect. enter builds a PassiveAbilityContext, stores it in a
 * thread-local and normalizes existing effects; exit clears it. The resolve and apply hooks read
 * that stored context and otherwise build a fresh one for the given entity. With grade benefits
 * disabled, the hooks report level 0 and curse power former 100, and they skip attribute commands.
 * Strength, resistance and health-boost effects are also held at targets taken from the context's
 * passive target state.
 */
package com.talvotra.jujutsuaurolith.passive;

import com.talvotra.jujutsuaurolith.integration.jjc.JjcCommandFacade;
import com.talvotra.jujutsuaurolith.integration.jjc.JjcPlayerFacade;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;

public final class PassiveAbilityService {
    /**
     * Holds the context between enter and exit on the current thread, so hooks called in between
     * reuse one context.
     */
    private static final ThreadLocal<PassiveAbilityContext> CONTEXT = new ThreadLocal<PassiveAbilityContext>();

    private PassiveAbilityService() {
    }

    /**
     * A non-player entity yields no context, and any leftover context from an earlier enter is
     * removed instead of being reused.
     */
    public static void enter(Entity entity) {
        PassiveAbilityContext context = createContext(entity);
        if (context == null) {
            CONTEXT.remove();
            return;
        }
        CONTEXT.set(context);
        normalizeExistingEffects(context);
    }

    public static void exit() {
        CONTEXT.remove();
    }

    /**
     * Always returns false, so the base passive procedure is never cancelled.
     */
    public static boolean shouldCancelBasePassiveAbilityProcedure(Entity entity) {
        return false;
    }

    public static double resolvePlayerLevel(double originalValue, Entity entity) {
        PassiveAbilityContext context = getOrCreateContext(entity);
        if (context != null && context.disableGradeBenefits()) {
            return 0.0;
        }
        return originalValue;
    }

    /**
     * With grade benefits disabled, 100.0 is reported whatever the stored value is.
     */
    public static double resolvePassiveCursePowerFormer(double originalValue, Entity entity) {
        PassiveAbilityContext context = getOrCreateContext(entity);
        if (context != null && context.disableGradeBenefits()) {
            return 100.0;
        }
        return originalValue;
    }

    /**
     * Only the exact value 21.0 is replaced with 0.0 while benefits are disabled; every other
     * value passes through.
     */
    public static double resolvePassiveTechniqueValue(double originalValue, Entity entity) {
        PassiveAbilityContext context = getOrCreateContext(entity);
        if (context != null && context.disableGradeBenefits() && originalValue == 21.0) {
            return 0.0;
        }
        return originalValue;
    }

    /**
     * Reads the attribute value from the player; the entity argument is not used.
     */
    public static double resolveArmorRead(ServerPlayer player, Attribute attribute, Entity entity) {
        return player.m_21133_(attribute);
    }

    public static int rewritePassiveCommand(
            Commands commands,
            CommandSourceStack source,
            String command,
            Entity entity
    ) {
        // This checks the game rule on the player's level directly rather than the context, and it
        // skips only commands beginning with "attribute @", returning 0. All other commands run
        // through the facade.
        if (entity instanceof ServerPlayer player
                && AurolithGameRules.disableGradeBenefits(player.m_9236_())
                && command.startsWith("attribute @")) {
            return 0;
        }
        return JjcCommandFacade.performPrefixedCommand(commands, source, command);
    }

    public static void applyHealthSet(LivingEntity livingEntity, float health, Entity entity) {
        PassiveAbilityContext context = getOrCreateContext(entity);
        // Only the context's own player is clamped. For example, setting health 40 with a maximum
        // of 20 stores 20 under Sukuna or disabled benefits and stores 40 otherwise.
        if (context != null && livingEntity == context.player()
                && (context.hasSukuna() || context.disableGradeBenefits())) {
            livingEntity.m_21153_(Math.min(health, livingEntity.m_21233_()));
        } else {
            livingEntity.m_21153_(health);
        }
    }

    /**
     * Always builds a fresh context rather than using the thread-local one, so it can be called
     * outside enter/exit.
     */
    public static void refreshDisabledGradeEffects(ServerPlayer player) {
        PassiveAbilityContext context = PassiveAbilityContext.create(player);
        if (!context.disableGradeBenefits()) {
            return;
        }
        normalizeExistingEffects(context);
        // Players without technique -1.0 also lose the physical gifted effect.
        if (!JjcPlayerFacade.of(player).hasTechnique(-1.0)) {
            context.playerFacade().removeLikelyJjcEffect(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get());
        }
    }

    private static void normalizeExistingEffects(PassiveAbilityContext context) {
        if (context.disableGradeBenefits()) {
            // When the effective level is not above zero, each target becomes -1 for all three
            // effects.
            int strengthTarget = context.passiveTargetState().effectiveLevel() > 0.0
                    ? context.passiveTargetState().strengthAmplifier()
                    : -1;
            int resistanceTarget = context.passiveTargetState().effectiveLevel() > 0.0
                    ? context.passiveTargetState().resistanceAmplifier()
                    : -1;
            int healthTarget = context.passiveTargetState().effectiveLevel() > 0.0
                    ? context.passiveTargetState().healthAmplifier()
                    : -1;
            context.playerFacade().normalizeInfiniteEffect(MobEffects.f_19600_, strengthTarget);
            context.playerFacade().normalizeInfiniteEffect(MobEffects.f_19606_, resistanceTarget);
            context.playerFacade().normalizeInfiniteEffect(MobEffects.f_19616_, healthTarget);
        } else if (context.hasSukuna()) {
            context.playerFacade().normalizeInfiniteEffect(
                    MobEffects.f_19616_,
                    context.sukunaHealthTargetState().healthAmplifier()
            );
        }
    }

    /**
     * Falls back to a new context for the entity when no enter is active; this returns null for
     * non-players.
     */
    private static PassiveAbilityContext getOrCreateContext(Entity entity) {
        PassiveAbilityContext context = CONTEXT.get();
        return context != null ? context : createContext(entity);
    }

    private static PassiveAbilityContext createContext(Entity entity) {
        return entity instanceof ServerPlayer player ? PassiveAbilityContext.create(player) : null;
    }
}
