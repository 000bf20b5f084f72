/*
 * Builds Mahoraga adaptation from incoming damage and reduces it for victims whose wheel is
 * enabled and in active mode. Each hit becomes an adaptation key. Keys that resolve from the
 * attacker and direct entity grow progress and can give a per-key reduction. Other sources are
 * tracked under a "damage:" key from the source's message ID. Two static maps keyed by victim UUID
 * rate-limit counter increments per key and client syncs. When no per-key reduction applied, a
 * flat reduction per completed damage tag applies instead.
 */
package com.talvotra.jujutsuaurolith.mahoraga;

import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite")
public final class MahoragaDamageAdaptationHandler {

    // Flat damage reduction applied for each fully completed damage adaptation tag (8 % per tag)
    private static final double GLOBAL_REDUCTION_PER_COMPLETED_TAG = 0.08;

    // Minimum game-tick gap between tag-counter increments for the same damage key
    private static final int TAG_HIT_COOLDOWN_TICKS = 20;

    /**
     * At most one wheel sync every 5 ticks per victim from this handler.
     */
    private static final int SYNC_RATE_LIMIT_TICKS = 5;
    /**
     * Victim UUID to (adaptation key to tick of the last counted increment).
     */
    private static final Map<UUID, Map<String, Long>> LAST_TAG_HIT_TICK = new HashMap<>();
    private static final Map<UUID, Long> LAST_SYNC_TICK = new HashMap<>();

    private MahoragaDamageAdaptationHandler() {
    }

    /**
     * LOWEST priority lets this run after higher-priority listeners, so the reductions scale the
     * amount they leave.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) {
            return;
        }
        // Only an enabled wheel in active mode responds to incoming damage.
        if (!MahoragaReworkService.isWheelEnabled(victim) || !MahoragaReworkService.isActiveMode(victim)) {
            return;
        }
        // Hits of 0.05 or less neither build adaptation nor get reduced.
        if (event.getAmount() <= 0.05F) {
            return;
        }

        String adaptationKey = MahoragaReworkService.resolveDamageAdaptationKey(
                event.getSource().m_7639_(),
                event.getSource().m_7640_());

        boolean tagged = false;
        long now = victim.m_9236_().m_46467_();
        if (adaptationKey != null) {
            CompoundTag tag = MahoragaReworkService.getAdaptationData(victim);
            // computeIfAbsent creates the inner map, which the get inside the cooldown branch
            // relies on.
            long lastHit = LAST_TAG_HIT_TICK.computeIfAbsent(victim.m_20148_(), k -> new HashMap<>())
                    .getOrDefault(adaptationKey, 0L);
            // Hits inside the 20-tick window still receive the reduction below, but do not raise
            // the counter.
            if (now - lastHit >= TAG_HIT_COOLDOWN_TICKS) {
                LAST_TAG_HIT_TICK.get(victim.m_20148_()).put(adaptationKey, now);
                double current = tag.m_128459_(adaptationKey);
                // Each counted hit adds 20, capped at 1000, so 50 counted hits spaced at least 20
                // ticks apart reach the cap.
                double updated = Math.min(1000.0, current + 20.0);
                tag.m_128347_(adaptationKey, updated);
                // A key seen for the first time is recorded in the first empty slot from DATA1 to
                // DATA800; once all 800 are full, it is counted but not listed.
                if (current <= 0.0) {
                    for (int i = 1; i <= 800; i++) {
                        if (tag.m_128461_("DATA" + i).isEmpty()) {
                            tag.m_128359_("DATA" + i, adaptationKey);
                            break;
                        }
                    }
                }
            }
            double progress = MahoragaReworkService.getAdaptationProgress(victim, adaptationKey);
            double perKeyReduction = MahoragaReworkService.calculateDamageAdaptationReduction(progress);
            if (perKeyReduction > 0.0) {
                // For example, 10 damage with a per-key reduction of 0.25 becomes 7.5.
                event.setAmount((float) (event.getAmount() * (1.0 - perKeyReduction)));
                tagged = true;
            }
        } else {
            // Environmental / Generic Damage Tracking (Fall, Starve, Drown, etc.)
            String msgId = event.getSource().m_19385_();
            String envKey = "damage:" + msgId;
            
            CompoundTag tag = MahoragaReworkService.getAdaptationData(victim);
            long lastHit = LAST_TAG_HIT_TICK.computeIfAbsent(victim.m_20148_(), k -> new HashMap<>())
                    .getOrDefault(envKey, 0L);
            if (now - lastHit >= TAG_HIT_COOLDOWN_TICKS) {
                LAST_TAG_HIT_TICK.get(victim.m_20148_()).put(envKey, now);
                double current = tag.m_128459_(envKey);
                double updated = Math.min(1000.0, current + 20.0);
                tag.m_128347_(envKey, updated);
                if (current <= 0.0) {
                    for (int i = 1; i <= 800; i++) {
                        if (tag.m_128461_("DATA" + i).isEmpty()) {
                            tag.m_128359_("DATA" + i, envKey);
                            break;
                        }
                    }
                }
            }
            
        }

        long lastSync = LAST_SYNC_TICK.getOrDefault(victim.m_20148_(), 0L);
        // Only server players receive syncs, and the timestamp updates only when a sync is
        // actually sent.
        if (now - lastSync >= SYNC_RATE_LIMIT_TICKS && victim instanceof ServerPlayer sp) {
            LAST_SYNC_TICK.put(victim.m_20148_(), now);
            AurolithNetwork.syncMahoragaWheelState(sp,
                    MahoragaReworkService.isWheelEnabled(victim),
                    MahoragaReworkService.isActiveMode(victim),
                    MahoragaReworkService.copyAdaptationData(victim));
        }

        // --- Global damage tag reduction ---
        // Without a per-key reduction, apply a flat reduction per completed damage tag, capped at 80 %.
        if (!tagged) {
            int completedDamageTags = MahoragaReworkService.countCompletedDamageTags(victim);
            if (completedDamageTags > 0) {
                // For example, 3 completed tags give 0.24, turning 10 damage into 7.6; 10 or more
                // tags hit the 0.80 cap.
                double globalReduction = Math.min(completedDamageTags * GLOBAL_REDUCTION_PER_COMPLETED_TAG, 0.80);
                event.setAmount((float) (event.getAmount() * (1.0 - globalReduction)));
            }
        }
    }

}
