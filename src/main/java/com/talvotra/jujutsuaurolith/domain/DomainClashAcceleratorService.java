/*
 * Each server-side living tick, shortens the duration of DOMAIN_EXPANSION according to domain
 * clashes. A caster whose effect is missing or out of duration has its tracked-blocks data and
 * active-domain record cleared. Any other caster is registered as active, and its power is
 * compared with every clashing caster. Each stronger opponent drains part of the power gap. A
 * caster with no opponents and power below 10 drains itself instead. Drain is turned into whole
 * ticks off the effect through a fractional accumulator kept in persistent data. Players with the
 * debug_stability_hud flag also get an action-bar readout every 10 ticks.
 */
package com.talvotra.jujutsuaurolith.domain;

import com.talvotra.jujutsuaurolith.mixin.MobEffectInstanceAccessor;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreePassiveService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DomainClashAcceleratorService {

    /**
     * Each stronger clashing opponent removes half the power difference in ticks per tick. An
     * opponent at 15 against a caster at 10 drains 2.5 ticks each tick, and drains from several
     * opponents add up.
     */
    private static final double CLASH_TICK_LOSS_MULTIPLIER = 0.5;
    private static final double SELF_DRAIN_MULTIPLIER = 0.25; // Per power below 10, no effect above 10

    private DomainClashAcceleratorService() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity living = event.getEntity();
        if (living == null || !(living.m_9236_() instanceof ServerLevel) || !living.m_6084_()) {
            return;
        }
        MobEffectInstance domainEffect = living.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        // This cleanup runs every tick for every living entity without an active domain, not just
        // once when a domain ends.
        if (domainEffect == null || domainEffect.m_19557_() <= 0) {
            living.getPersistentData().m_128473_("aurolithNativeDomainTrackedBlocks");
            DomainRuntimeService.clearActiveDomain(living);
            return;
        }
        DomainRuntimeService.updateActiveDomain(living);

        double myPower = computeDomainPower(living, null);
        double totalDrain = 0.0;
        double theirPower = 0.0;
        int numOpponents = 0;

        Iterable<LivingEntity> candidates = DomainRuntimeService.getActiveDomainCasters((ServerLevel) living.m_9236_());
        ServerLevel level = (ServerLevel) living.m_9236_();
        for (LivingEntity candidate : candidates) {
            if (candidate == living) {
                continue;
            }
            // Because of short-circuiting, tryOpenDomainInstantWin runs only for clashing pairs. A
            // candidate it collapses adds no drain and is not counted as an opponent.
            if (DomainClashService.areDomainsClashing(living, candidate) && !tryOpenDomainInstantWin(living, candidate)) {
                numOpponents++;
                double oppPower = computeDomainPower(candidate, living);
                // theirPower keeps only the strongest opponent for the HUD, while totalDrain sums
                // over all of them.
                if (oppPower > theirPower) theirPower = oppPower;
                double powerDiff = oppPower - myPower;
                if (powerDiff > 0) {
                    totalDrain += powerDiff * CLASH_TICK_LOSS_MULTIPLIER;
                }
            }
        }

        if (totalDrain > 0.0) {
            shaveDomainDuration(living, totalDrain);
        }

        if (numOpponents == 0) {
            // Power 6 with no clash drains (10-6)*0.25 = 1.0 tick per tick, and power at or above
            // 10 drains nothing.
            double selfDrain = Math.max(0.0, (10.0 - myPower) * SELF_DRAIN_MULTIPLIER);
            if (selfDrain > 0.0) {
                // totalDrain is replaced with the self drain so that the HUD reports it.
                totalDrain = selfDrain;
                shaveDomainDuration(living, selfDrain);
            }
        }


        // Binary clash label: shows whether any opponents were found.
        boolean inClash = numOpponents > 0;

        // Debug HUD for players with the stability flag, refreshed every 10 ticks.
        if (living instanceof ServerPlayer serverPlayer && serverPlayer.getPersistentData().m_128471_("debug_stability_hud")) {
            // The HUD refreshes only when f_19797_ is a multiple of 10.
            if (living.f_19797_ % 10 == 0) {
                MobEffectInstance domain = living.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
                if (domain != null && domain.m_19557_() > 0) {
                    int myCount = 0;
                    String majorityStr = "";

                    ServerLevel serverLevel = (ServerLevel) serverPlayer.m_9236_();
					// An amplifier above 0 is treated as an open domain here, the same amplifier
					// that earns the 1.15 power bonus in computeDomainPower.
					boolean myDomainIsOpen = domain.m_19564_() > 0;

                    // Only scan for tracked barrier blocks if this is a closed domain.
                    if (!myDomainIsOpen) {
                        Vec3 myCenter = DomainClashService.resolveDomainCenter(serverPlayer);
                        double myRadius = DomainClashService.getDomainBuildRadius(serverPlayer);
                        double radiusSq = myRadius * myRadius;
                        int r = (int) Math.ceil(myRadius);
                        net.minecraft.core.BlockPos c = net.minecraft.core.BlockPos.m_274446_(myCenter);
                        String myUuid = serverPlayer.m_20148_().toString();

                        for (int dx = -r; dx <= r; dx++) {
                            for (int dy = -r; dy <= r; dy++) {
                                for (int dz = -r; dz <= r; dz++) {
                                    // The cube spans ceil(radius) in each direction, and only
                                    // offsets inside the sphere are checked. Radius 2.5 scans a
                                    // 7x7x7 cube and keeps offsets whose squared distance is at
                                    // most 6.25.
                                    if ((dx * dx + dy * dy + dz * dz) > radiusSq)
                                        continue;
                                    net.minecraft.core.BlockPos pos = c.m_7918_(dx, dy, dz);
                                    net.minecraft.world.level.block.entity.BlockEntity be = serverLevel.m_7702_(pos);
                                    // A block entity counts when its persistent "caster" string
                                    // equals this player's UUID.
                                    if (be != null && myUuid.equals(be.getPersistentData().m_128461_("caster"))) {
                                        myCount++;
                                    }
                                }
                            }
                        }
                    }
                    // When clashing, find the closed-domain opponent owning the most barrier blocks
                    if (inClash) {
                        int highestOther = 0;
                        String bestName = null;
                        Iterable<LivingEntity> allCandidates = DomainRuntimeService.getActiveDomainCasters(serverLevel);
                        for (LivingEntity candidate : allCandidates) {
                            if (candidate == serverPlayer) continue;
                            if (DomainClashService.areDomainsClashing(serverPlayer, candidate)) {
                                MobEffectInstance otherDomain = candidate
                                        .m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
                                // Opponents with amplifier above 0 are skipped, so only closed
                                // domains compete for the majority.
                                if (otherDomain != null && otherDomain.m_19564_() > 0) continue;
                                Vec3 otherCenter = DomainClashService.resolveDomainCenter(candidate);
                                double otherRadius = DomainClashService.getDomainBuildRadius(candidate);
                                int otherCount = DomainBarrierUtil.countBarrierBlocksOwnedBy(serverLevel, otherCenter,
                                        otherRadius, candidate.m_20148_().toString());

                                if (otherCount > highestOther) {
                                    highestOther = otherCount;
                                    bestName = candidate.m_7755_().getString();
                                }
                            }
                        }
                        // Show whoever holds the barrier block majority.
                        if (myCount >= highestOther) {
                            majorityStr = String.format(" §7[Maj: §eYou§7(%d)]", myCount);
                        } else if (bestName != null) {
                            majorityStr = String.format(" §7[Maj: §e%s§7(%d)]", bestName, highestOther);
                        }
                    }
                    String clashLabel = inClash ? "§aYes" : "§7No";
                    String elg = DomainClashService.getClashEligibilityDebug(living);
                    int cnd = countCandidates(living);
                    String powStr = inClash
                            ? String.format("§6%.1f§7 -> §6%.1f%s", myPower, theirPower,
                                    numOpponents > 1 ? " §8[x" + numOpponents + "]" : "")
                            : String.format("§6%.1f", myPower);
                    String msg = String.format(
                            "§7[Domain: §aYes§7] [Drain: §c+%.1f§7] [Clash: %s§7] [Pow: %s§7] [Trk:§e%d§7] §8[%s] [cnd:%d]%s",
                            totalDrain, clashLabel, powStr, myCount, elg, cnd, majorityStr);
                    serverPlayer.m_5661_(Component.m_237113_(msg), true);
                } else {
                    serverPlayer.m_5661_(Component.m_237113_("§7[Domain: §7No§7]"), true);
                }
            }
        }

    }

    /**
     * The instant win needs an open domain on living and a closed, active domain on a candidate
     * that does not yet know the anti-open-barrier domain. A player candidate learns it and is
     * notified. The candidate's domain is then force-collapsed.
     */
    private static boolean tryOpenDomainInstantWin(LivingEntity living, LivingEntity candidate) {
        if (!DomainClashService.isOpenDomain(living)
                || DomainClashService.isOpenDomain(candidate)
                || !DomainClashService.hasActiveDomainEffect(candidate)
                || DomainClashService.knowsAntiOpenBarrierDomain(candidate)) {
            return false;
        }
        if (candidate instanceof ServerPlayer player) {
            DomainClashService.learnAntiOpenBarrierDomain(player);
            player.m_5661_(Component.m_237113_("Your domain was overwhelmed by an open-barrier domain!"), true);
        }
        BarrierDestabilizeService.forceCollapseDomain(candidate);
        return true;
    }

    public static boolean isHakariDomain(LivingEntity entity) {
        if (entity == null)
            return false;
        net.minecraft.nbt.CompoundTag data = entity.getPersistentData();
        // An entity counts when either its skill_domain or its select value is 27.0, and a null
        // entity never counts.
        return data.m_128459_("skill_domain") == 27.0 || data.m_128459_("select") == 27.0;
    }

    public static double computeDomainPower(LivingEntity entity, LivingEntity opponent) {
        MobEffectInstance domain = entity.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        if (domain == null) {
            return 0.0;
        }
        // Debug power override stored in persistent data
        net.minecraft.nbt.CompoundTag data = entity.getPersistentData();
        // When this key is present, its value is returned directly, skipping the health,
        // amplifier, domain and skill-tree factors.
        if (data.m_128441_("debug_power_override")) {
            double override = data.m_128459_("debug_power_override");
            // Against Hakari, the minimum power is 0.0 instead of 1.0.
            double minOverride = isHakariDomain(opponent) ? 0.0 : 1.0;
            return Math.max(minOverride, override);
        }
        float maxHp = entity.m_21233_();
        double totalDamage = data.m_128459_("totalDamage");

        double damageWeight = data.m_128459_("aurolith.domain_damage_weight");
        // A weight at or below zero falls back to 2.0.
        if (damageWeight <= 0.0)
            damageWeight = 2.0;

        // The health factor is (maxHp - totalDamage*weight) / maxHp, clamped to 0..1 with maxHp at
        // least 1. For maxHp 20, totalDamage 5 and weight 2 it is (20-10)/20 = 0.5, giving base
        // power 5.0.
        double healthFactor = Math.max(Math.max(maxHp, 1.0) - (Math.max(totalDamage, 0.0) * damageWeight), 0.0) / Math.max(maxHp, 1.0);
        double power = 10.0 * healthFactor;
        int amp = domain.m_19564_();
        // Continuing the example, amplifier above 0 makes 5.0 into 5.75, and the 1.5x from
        // isHakariDomain would then give 8.625.
        if (amp > 0) {
            power *= 1.15;
        }
        // Specific domains get power multipliers
        if (isHakariDomain(entity)) {
            power *= 1.5;
        } else if (data.m_128459_("skill_domain") == 29.0 || data.m_128459_("select") == 29.0) {
            power *= 2.0;
        }
        if (entity instanceof ServerPlayer player) {
            power *= SkillTreePassiveService.getDomainClashPowerMultiplier(player);
        }
        // The final floor is 1.0 except against an opponent that passes isHakariDomain, where it
        // is 0.0, so power reaches zero only in that matchup.
        if (opponent != null && isHakariDomain(opponent)) {
            return Math.max(0.0, power);
        }
        return Math.max(1.0, power);
    }

    public static double computeDomainPower(LivingEntity entity) {
        return computeDomainPower(entity, null);
    }

    // Effect durations are whole ticks. We keep a fractional accumulator on the
    // entity and only shave whole ticks.
    private static int shaveDomainDuration(LivingEntity entity, double exactDrain) {
        if (exactDrain <= 0.0)
            return 0;
        net.minecraft.nbt.CompoundTag data = entity.getPersistentData();
        // The remainder is stored before the effect is looked up. A stored 0.4 plus a drain of 2.5
        // gives 2.9, so 0.9 is kept and 2 ticks are shaved.
        double accum = data.m_128459_(ACCUM_KEY) + exactDrain;
        data.m_128347_(ACCUM_KEY, accum % 1.0);
        int fullTicks = (int) Math.floor(accum);
        if (fullTicks <= 0)
            return 0;
        MobEffectInstance domain = entity.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        if (domain == null)
            return 0;
        // The duration is floored at 1 tick, so this drain alone never brings it to zero.
        int newDuration = Math.max(1, domain.m_19557_() - fullTicks);
        // Edit the existing instance's remaining duration in place and sync it to the client.
        ((MobEffectInstanceAccessor) domain).aurolith$setDuration(newDuration);
        if (entity instanceof ServerPlayer player) {
            // The packet goes only to a player caster, so that player's client shows the edited
            // duration.
            player.f_8906_
                    .m_9829_(new ClientboundUpdateMobEffectPacket(player.m_19879_(), domain));
        }
        return fullTicks;
    }

    private static final String ACCUM_KEY = "aurolith:drain_accum";

    // Counts casters whose domains clash with this one, for the debug HUD.
    private static int countCandidates(LivingEntity living) {
        // This uses the same clash test as the tick loop but skips the instant-win check, so it
        // can count candidates that numOpponents left out.
        if (!(living.m_9236_() instanceof ServerLevel level)) return 0;
        int count = 0;
        for (LivingEntity candidate : DomainRuntimeService.getActiveDomainCasters(level)) {
            if (candidate != living && DomainClashService.areDomainsClashing(living, candidate)) {
                count++;
            }
        }
        return count;
    }
}
