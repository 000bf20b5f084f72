/*
 * Takes over the domain amplification key procedure and turns it into a toggle. An entity for
 * which the m_21023_ check on DOMAIN_AMPLIFICATION passes has that effect removed and any pending
 * entry cleared. Otherwise mastery is checked. A server player then gets a pending entry, a tick
 * count plus an amplifier, in persistent NBT, and a second press while it is pending cancels it.
 * Other entities get the effect straight away. Every path that reaches the end plays a click sound
 * and cancels the original procedure.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.KeyDomainAmplificationOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.OverlayHaveTechniqueProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KeyDomainAmplificationOnKeyPressedProcedure.class, remap = false)
public class KeyDomainAmplificationDelayMixin {
    /**
     * Starting value written under PENDING_TICKS_KEY for a new press, in ticks.
     */
    private static final int ACTIVATION_DELAY_TICKS = 20;

    /**
     * Keys in the player's persistent data. A ticks value above zero marks a press as pending, and
     * the two keys are always written or removed together.
     */
    private static final String PENDING_TICKS_KEY = "jujutsucraft_aurelionite:da_pending_ticks";
    private static final String PENDING_AMPLIFIER_KEY = "jujutsucraft_aurelionite:da_pending_amplifier";

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, require = 1)
    private static void aurolith$handleDaToggle(Entity entity, CallbackInfo ci) {
        // A null entity, or one without a technique, ends the press with nothing done and no
        // sound. Cancelling also keeps the original procedure from running.
        if (entity == null) {
            ci.cancel();
            return;
        }
        if (!OverlayHaveTechniqueProcedure.execute(entity)) {
            ci.cancel();
            return;
        }

        if (entity instanceof LivingEntity living
                && living.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get())) {
            living.m_21195_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get());
            clearPendingNbt(entity);
            sendDaMessage(entity, false);
        } else {
            // Non-players always count as mastered. A server player passes with the mastery
            // advancement, and any living entity passes with SUKUNA_EFFECT. A Player that is not a
            // ServerPlayer and lacks SUKUNA_EFFECT fails.
            boolean hasMastery = !(entity instanceof Player)
                    || (entity instanceof ServerPlayer sp && hasMasteryAdvancement(sp))
                    || (entity instanceof LivingEntity le
                            && le.m_21023_(JujutsucraftModMobEffects.SUKUNA_EFFECT.get()));

            if (hasMastery) {
                // The amplifier comes from m_19564_ of the MobEffects.f_19600_ instance when the
                // entity has it, and is 0 otherwise. For example, an instance reporting 2 gives an
                // amplifier of 2.
                int level = entity instanceof LivingEntity le && le.m_21023_(MobEffects.f_19600_)
                        ? le.m_21124_(MobEffects.f_19600_).m_19564_()
                        : 0;
                if (entity instanceof ServerPlayer sp) {
                    CompoundTag data = sp.getPersistentData();
                    int pendingTicks = data.m_128451_(PENDING_TICKS_KEY);
                    // A press while the entry is pending removes both keys and reports "false", so
                    // a second tap cancels instead of stacking.
                    if (pendingTicks > 0) {
                        data.m_128473_(PENDING_TICKS_KEY);
                        data.m_128473_(PENDING_AMPLIFIER_KEY);
                        sendDaMessage(entity, false);
                    } else {
                        // A first press stores the counter and the amplifier. It applies f_19597_
                        // at amplifier 2 for 25 ticks, five more than the delay, with all three
                        // flags false, and reports "true".
                        data.m_128405_(PENDING_TICKS_KEY, ACTIVATION_DELAY_TICKS);
                        data.m_128405_(PENDING_AMPLIFIER_KEY, level);
                        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 25, 2, false, false, false));
                        sendDaMessage(entity, true);
                    }
                } else {
                    if (entity instanceof LivingEntity le) {
                        le.m_7292_(new MobEffectInstance(
                                JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get(), -1, level, false, true, true));
                    }
                    // The reported state comes from checking the effect again after the add, not
                    // from the add's return value.
                    sendDaMessage(entity, entity instanceof LivingEntity le2
                            && le2.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get()));
                }
            } else if (entity instanceof Player player && !player.m_9236_().m_5776_()) {
                player.m_5661_(Component.m_237115_("jujutsu.message.not_mastered"), false);
            }
        }

        playClickSound(entity);
        ci.cancel();
    }

    /**
     * An advancement id that does not resolve gives false rather than an error. Otherwise the
     * result is m_8193_ of the player's progress on that advancement.
     */
    private static boolean hasMasteryAdvancement(ServerPlayer player) {
        Advancement adv = player.f_8924_.m_129889_()
                .m_136041_(ResourceLocation.parse("jujutsucraft:mastery_domain_amplification"));
        return adv != null && player.m_8960_().m_135996_(adv).m_8193_();
    }

    /**
     * Sends only to players on the server side. The text is the translated effect name plus ":
     * true" or ": false".
     */
    private static void sendDaMessage(Entity entity, boolean active) {
        if (entity instanceof Player player && !player.m_9236_().m_5776_()) {
            player.m_5661_(
                    Component.m_237113_(Component.m_237115_("effect.domain_amplification").getString() + ": " + active),
                    false);
        }
    }

    /**
     * Only players ever get pending keys, so other entities are skipped.
     */
    private static void clearPendingNbt(Entity entity) {
        if (entity instanceof Player player) {
            player.getPersistentData().m_128473_(PENDING_TICKS_KEY);
            player.getPersistentData().m_128473_(PENDING_AMPLIFIER_KEY);
        }
    }

    private static void playClickSound(Entity entity) {
        if (!entity.m_9236_().m_5776_() && entity.m_20194_() != null) {
            entity.m_20194_().m_129892_().m_230957_(
                    new CommandSourceStack(CommandSource.f_80164_, entity.m_20182_(),
                            entity.m_20155_(),
                            entity.m_9236_() instanceof ServerLevel srv ? srv : null,
                            4, entity.m_7755_().getString(), entity.m_5446_(),
                            entity.m_9236_().m_7654_(), entity),
                    "playsound ui.button.click master @s");
        }
    }
}
