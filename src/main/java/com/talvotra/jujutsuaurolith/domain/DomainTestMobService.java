/*
 * Keeps Yorozu mobs that DomainBarrierUtil flags as native domain test mobs passive and alive for
 * testing. Every tenth tick each such mob drops its target and has its domain kept active. Every
 * server tick, the owner (a player whose id matches the mob's persistent "owner") loses
 * NEUTRALIZATION, both cooldown effects and one vanilla effect while an owned mob is within 64
 * blocks. Attacks on the owner from their own test mob, or from projectiles it owns, are
 * cancelled.
 */
package com.talvotra.jujutsuaurolith.domain;

import net.mcreator.jujutsucraft.entity.YorozuEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DomainTestMobService {
    private DomainTestMobService() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof YorozuEntity yorozu)) {
            return;
        }

        if (!DomainBarrierUtil.isNativeYorozuDomainTestMob(yorozu)) {
            return;
        }

        // The tick-count modulo limits this work to ticks 0, 10, 20 and so on, and only on the
        // server.
        if (yorozu.m_9236_().m_5776_() || yorozu.f_19797_ % 10 != 0) {
            return;
        }

        yorozu.m_6710_(null);
        DomainBarrierUtil.keepNativeYorozuDomainActive(yorozu);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase runs, so the effects are removed after that tick's other player
        // updates.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer source)) {
            return;
        }

        if (!(source.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // The search box is the player's bounding box grown by 64 blocks on every side.
        for (YorozuEntity yorozu : level.m_45976_(
                YorozuEntity.class,
                source.m_20191_().m_82400_(64.0D)
        )) {
            if (!DomainBarrierUtil.isNativeYorozuDomainTestMob(yorozu)
                    || !source.m_20148_().equals(yorozu.getPersistentData().m_128342_("owner"))) {
                continue;
            }

            yorozu.m_6710_(null);
            source.m_21195_(JujutsucraftModMobEffects.NEUTRALIZATION.get());
            source.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
            source.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get());
            source.m_21195_(MobEffects.f_19597_);
            // The first owned test mob found is enough, because the effect removal is the same for
            // any of them.
            break;
        }
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (isOwnedTestYorozuAttack(player, event.getSource())) {
            // Cancelling the attack event stops the damage before it is applied.
            event.setCanceled(true);
        }
    }

    private static boolean isOwnedTestYorozuAttack(ServerPlayer player, DamageSource source) {
        Entity direct = source.m_7640_();
        Entity causing = source.m_7639_();
        // Both the direct entity and the causing entity are checked, so a hit counts if either one
        // traces back to an owned test mob.
        return isOwnedTestYorozuEntity(player, direct) || isOwnedTestYorozuEntity(player, causing);
    }

    private static boolean isOwnedTestYorozuEntity(ServerPlayer player, Entity entity) {
        if (entity == null) {
            return false;
        }

        // A projectile is matched through its owner, recursively, so a projectile fired by an
        // owned test mob is caught even when the causing entity differs.
        if (entity instanceof Projectile projectile) {
            Entity owner = projectile.m_19749_();
            if (owner != null && isOwnedTestYorozuEntity(player, owner)) {
                return true;
            }
        }

        if (!(entity instanceof YorozuEntity yorozu)) {
            return false;
        }

        return DomainBarrierUtil.isNativeYorozuDomainTestMob(yorozu)
                && player.m_20148_().equals(yorozu.getPersistentData().m_128342_("owner"));
    }
}
