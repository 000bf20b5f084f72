/*
 * Counts down a pending re-application of DOMAIN_AMPLIFICATION kept in a server player's
 * persistent data and applies it with no expiry when the count runs out. Each living tick reads
 * the count, lowers it and writes it back. At zero it applies the effect with the stored amplifier
 * and removes both keys. If the player already has the effect, the pending request is dropped.
 * This class only consumes the countdown and never starts one.
 */
package com.talvotra.jujutsuaurolith.combat;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DomainAmplificationToggleService {
    /**
     * Both keys live in persistent data, so a pending countdown is kept with the player's data.
     */
    private static final String PENDING_TICKS_KEY = "jujutsucraft_aurelionite:da_pending_ticks";
    private static final String PENDING_AMPLIFIER_KEY = "jujutsucraft_aurelionite:da_pending_amplifier";

    private DomainAmplificationToggleService() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        // A missing key reads as 0, which means nothing is pending.
        int pendingTicks = data.m_128451_(PENDING_TICKS_KEY);
        if (pendingTicks <= 0) {
            return;
        }

        // Already active: drop the pending re-application
        if (player.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get())) {
            data.m_128473_(PENDING_TICKS_KEY);
            data.m_128473_(PENDING_AMPLIFIER_KEY);
            return;
        }

        // The count is lowered before the zero check, so a stored value of 3 stores 2, then 1, and
        // applies on the third tick. A value of 1 applies on the very next tick.
        pendingTicks--;
        if (pendingTicks <= 0) {
            // A missing amplifier key reads as 0, giving the base level.
            int amplifier = data.m_128451_(PENDING_AMPLIFIER_KEY);
            // Duration -1 means the effect does not expire on its own
            player.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get(), -1, amplifier, false, true, true));
            data.m_128473_(PENDING_TICKS_KEY);
            data.m_128473_(PENDING_AMPLIFIER_KEY);
        } else {
            // The lowered count is written back only while it is still positive; the zero case
            // removed the keys above.
            data.m_128405_(PENDING_TICKS_KEY, pendingTicks);
        }
    }
}
