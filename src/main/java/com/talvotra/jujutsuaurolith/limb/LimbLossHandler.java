/*
 * Decides when a damaged living entity loses a body part, and grows lost parts back over time or
 * from healing. onLivingDamage turns hit size, remaining health and a blade-like source into a
 * sever chance, then severLimb marks the part as SEVERED or, with reverse cursed technique, as
 * REVERSING, plays effects, spawns drops and syncs clients. Each server tick and each heal event
 * can move REVERSING parts toward 1.0 progress, at which point they become INTACT again. Two
 * static maps keyed by entity UUID, holding last seen health and the last heal-event tick, are
 * shared by the tick and heal handlers. Two persistent-data keys carry a hit window from
 * technique-5 attackers and a short external-healing window between handlers.
 */
package com.talvotra.jujutsuaurolith.limb;

import com.talvotra.jujutsuaurolith.rct.AutoRctToggleHandler;
import com.talvotra.jujutsuaurolith.rule.LimbConfigHelper;
import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite")
public final class LimbLossHandler {
    /**
     * One shared generator drives the sever roll, the part choice and the head-or-limb shuffle.
     */
    private static final Random RNG = new Random();
    /**
     * Health seen on the previous tick, per entity; the tick handler compares against it to detect
     * healing that fired no heal event.
     */
    private static final Map<UUID, Float> LAST_HEALTH = new HashMap<>();
    /**
     * Tick of the most recent heal event per entity, so the tick handler does not count the same
     * healing twice.
     */
    private static final Map<UUID, Integer> HEAL_EVENT_TICKS = new HashMap<>();
    private static final String KEY_EXTERNAL_RCT_HEAL_UNTIL = "aurelionite_external_rct_heal_until";
    private static final String KEY_YUTA_HIT_DECAY = "aurelionite:yuta_hit_decay";
    /**
     * Length of the external-healing window in ticks; each markExternalRctHealing call resets it
     * to the current level time plus this.
     */
    private static final int EXTERNAL_RCT_LIMB_MARK_TICKS = 12;
    /**
     * Progress a severed arm or leg starts at when active RCT regrowth begins at once, instead of
     * 0.
     */
    private static final float ACTIVE_RCT_SEVER_START_PROGRESS = 0.08f;

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;
        // Gates run in order: severing must be enabled, non-players also need the NPC toggle, and
        // the allowlist must accept the entity; players skip only the NPC toggle.
        if (!LimbConfigHelper.limbSevering(victim)) return;
        if (!(victim instanceof Player) && !LimbConfigHelper.limbNpcSevering(victim)) return;
        if (!JjcNpcLimbAllowlist.canLoseLimbs(victim)) return;

        // Tag victim with decay tick from Yuta's hits (required for the copy drop on sever)
        Entity attacker = event.getSource().m_7639_();
        // Every hit from a player whose technique rounds to 5 resets the victim's window to 600,
        // even when nothing is severed; spawnLimbCopyDrop refuses to drop unless the key is still
        // present.
        if (attacker instanceof Player attackerPlayer) {
            attackerPlayer.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
                int tech = (int) Math.round(vars.PlayerCurseTechnique);
                if (tech == 5) {
                    victim.getPersistentData().m_128405_(KEY_YUTA_HIT_DECAY, 600); // 30s at 20tps
                }
            });
        }

        float damage = event.getAmount();
        float health = victim.m_21223_();
        float maxHealth = victim.m_21233_();
        // Guards the divisions by maxHealth below.
        if (maxHealth <= 0) return;

        LimbCapabilityProvider.get(victim).ifPresent(data -> {
            // A sever sets this cooldown to 40, so no second part can go while it is positive; it
            // is counted down in onLivingTick.
            if (data.getSeverCooldown() > 0) return;

            float healthAfterHit = health - damage;
            boolean slashSource = isHighSeverSource(event.getSource());
            boolean npcVictim = !(victim instanceof Player);
            float previousHealthRatio = health / maxHealth;
            float nextHealthRatio = healthAfterHit / maxHealth;
            float lowHealthThreshold = 0.25f;
            // Thresholds scale with max health but have floors, and NPCs need slightly bigger
            // hits. For an NPC with 200 max health: meaningful = max(5, 10) = 10, large = max(8,
            // 20) = 20, slash = max(6, 14) = 14.
            float meaningfulDamage = npcVictim ? Math.max(5.0f, maxHealth * 0.05f) : Math.max(4.0f, maxHealth * 0.04f);
            float largeDamageThreshold = npcVictim ? Math.max(8.0f, maxHealth * 0.10f) : Math.max(6.0f, maxHealth * 0.08f);
            float slashMeaningfulDamage = npcVictim ? Math.max(6.0f, maxHealth * 0.07f) : Math.max(5.0f, maxHealth * 0.06f);
            // A large hit must pass the large threshold and also take 30% of current health or 12%
            // (13% for NPCs) of max. Player at 20/20 taking 6: 6 >= max(6, 1.6) and 6 >= 20 *
            // 0.30, so true.
            boolean largeHit = damage >= largeDamageThreshold
                    && (damage >= health * 0.30f || damage >= maxHealth * (npcVictim ? 0.13f : 0.12f));
            // The victim was already under 25% before this hit.
            boolean deepLowHealth = previousHealthRatio < lowHealthThreshold
                    && damage >= meaningfulDamage;
            // This hit carries the victim below 25% but leaves it alive.
            boolean firstLowHealthContact = healthAfterHit > 0 && nextHealthRatio < lowHealthThreshold
                    && damage >= Math.max(meaningfulDamage, maxHealth * 0.06f);
            // The hit is lethal; the bar is the smaller of the two values, so a player with 20 max
            // health needs only min(4, max(2, 0.5)) = 2 damage.
            boolean lethalLowHealthContact = healthAfterHit <= 0
                    && damage >= Math.min(meaningfulDamage, Math.max(2.0f, maxHealth * 0.025f));
            // Blade-like sources count when the hit is at least the slash threshold and also takes
            // 20% of current health or meets one of the low-health triggers.
            boolean slashingContact = slashSource && damage >= slashMeaningfulDamage
                    && (damage >= health * 0.20f
                    || deepLowHealth || firstLowHealthContact || lethalLowHealthContact);

            // With no trigger at all, no roll is made.
            if (!largeHit && !deepLowHealth && !firstLowHealthContact && !lethalLowHealthContact && !slashingContact) {
                return;
            }

            // Each trigger adds its share. Player 20/20 hit for 6 by a non-blade: largeHit adds
            // 0.22 + 0.3 * 0.28 = 0.304, capped at 0.80, then times 0.20 gives about 0.061. The
            // same hit from a blade also adds 0.14 + min(0.24, 0.126) = 0.266 for 0.57, which the
            // slash step turns into min(1.71, 0.92) = 0.92, then times 0.50 gives 0.46.
            float severChance = 0.0f;
            if (largeHit) severChance += (npcVictim ? 0.20f : 0.22f) + (damage / maxHealth) * (npcVictim ? 0.24f : 0.28f);
            if (firstLowHealthContact) severChance += (npcVictim ? 0.16f : 0.18f) + (1.0f - nextHealthRatio) * (npcVictim ? 0.20f : 0.22f);
            if (deepLowHealth) severChance += npcVictim ? 0.10f : 0.12f;
            if (lethalLowHealthContact) severChance += npcVictim ? 0.12f : 0.13f;
            if (slashingContact) severChance += (npcVictim ? 0.12f : 0.14f) + Math.min(npcVictim ? 0.22f : 0.24f, (damage / maxHealth) * (npcVictim ? 0.38f : 0.42f));
            // Caps the sum before the slash tripling, so the slash cap in the next line is the
            // highest value reachable before scaling.
            severChance = Math.min(severChance, npcVictim ? 0.68f : 0.80f);
            if (slashingContact) severChance = Math.min(severChance * 3.0f, npcVictim ? 0.85f : 0.92f);
            // Final scaling: blade hits keep half, all others a fifth.
            severChance *= slashingContact ? 0.50f : 0.20f;
            // Heavenly-restricted victims keep only a small part; the 0.46 player example above
            // drops to about 0.055.
            if (isHeavenlyRestriction(victim)) severChance *= npcVictim ? 0.04f : 0.12f;

            // Severs only when the roll is at or under the chance.
            if (RNG.nextFloat() > severChance) return;

            // Null means no eligible part is left, and then nothing happens.
            LimbType toSever = pickLimbToSever(data, victim, largeHit, nextHealthRatio);
            if (toSever == null) return;

            severLimb(victim, data, toSever, event.getSource());
        });
    }

    /**
     * Collects intact parts other than BODY, then one roll chooses: under 0.50 takes a random
     * intact arm, under 0.85 a random intact leg, and above that any intact part. The same roll is
     * reused, so with both arms gone a roll of 0.3 still falls into the leg check. Returns null
     * when nothing is intact or only an ineligible head remains.
     */
    private static LimbType pickLimbToSever(LimbData data, LivingEntity entity, boolean largeHit, float newHealthRatio) {
        List<LimbType> intact = new ArrayList<>();
        for (LimbType type : LimbType.values()) {
            if (type == LimbType.BODY) continue;
            if (data.getState(type) == LimbState.INTACT) {
                intact.add(type);
            }
        }
        if (intact.isEmpty()) return null;

        // Arms 50%, legs 35%, otherwise any remaining intact part; body is never severed
        List<LimbType> limbs = intact.stream().filter(t -> t.isArm()).toList();
        List<LimbType> legs = intact.stream().filter(t -> t.isLeg()).toList();
        float roll = RNG.nextFloat();
        if (!limbs.isEmpty() && roll < 0.50f) return limbs.get(RNG.nextInt(limbs.size()));
        if (!legs.isEmpty() && roll < 0.85f) return legs.get(RNG.nextInt(legs.size()));
        // Head is only eligible on large blows near death
        if (!largeHit || !(newHealthRatio < 0.03f)) {
            // The head stays in only for a large hit that leaves under 3% health; a lethal hit
            // gives a negative ratio, which also qualifies.
            intact.removeIf(t -> t == LimbType.HEAD);
        }
        if (intact.isEmpty()) return null;
        // Shuffling and taking the first entry is a uniform pick among what is left, which may
        // still include arms or legs.
        Collections.shuffle(intact, RNG);
        return intact.get(0);
    }

    /**
     * Repeats the severing and allowlist gates so a direct call obeys the same config as the
     * damage path. Head and body are handled apart from arms and legs, and every path ends by
     * syncing the new state to clients.
     */
    public static void severLimb(LivingEntity entity, LimbData data, LimbType type, DamageSource source) {
        if (entity == null || data == null || !LimbConfigHelper.limbSevering(entity)) return;
        if (!JjcNpcLimbAllowlist.canLoseLimbs(entity)) return;
        boolean hasRCT = hasEffectiveRCT(entity);
        // For arms and legs this decides whether the part starts regrowing at once or stays
        // SEVERED; a recent external-heal mark also requires the external regrow config.
        boolean activeRctRegrowth = hasRCT && canUseActiveRctRegrow(entity, hasRecentExternalRctHealing(entity));

        if (entity instanceof ServerPlayer serverPlayer) {
            // Builds a title-cased label from the serialized name: underscores become spaces and
            // each word's first letter is upper-cased, so a name such as "a_b" becomes "A B".
            String partName = type.getSerializedName().replace("_", " ");
            StringBuilder display = new StringBuilder();
            for (String w : partName.split(" ")) {
                if (!display.isEmpty()) display.append(' ');
                display.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
            }
            serverPlayer.m_5661_(Component.m_237113_("§c☠ " + display + "!"), true);
        }

        // Head and body without RCT end the entity; with RCT they are kept as REVERSING and the
        // entity survives.
        if (type == LimbType.HEAD || type == LimbType.BODY) {
            if (!hasRCT) {
                data.setState(type, LimbState.SEVERED);
                if (type == LimbType.HEAD) {
                    LimbSounds.playHeadSeverSound(entity);
                } else {
                    LimbSounds.playSeverSound(entity);
                }
                LimbParticles.spawnSeverBloodBurst(entity, type);

                if (LimbConfigHelper.limbDrops(entity)) {
                    spawnSeveredLimbEntity(entity, type);
                }

                // This branch sets cooldown and blood timer but skips equipment rules, debuffs,
                // copy drops and the extra self sync, returning before them.
                entity.m_21153_(0.0f);
                data.setSeverCooldown(40);
                data.setBloodDripTimer(200);

                LimbSyncPacket.sendToTrackingPlayers(entity, data);
                return;
            }

            // Head or body under RCT start at 0.30 progress, ahead of the 0.08 or 0 that arms and
            // legs start at.
            data.setState(type, LimbState.REVERSING);
            data.setRegenProgress(type, 0.30f);
            if (type == LimbType.HEAD) {
                LimbSounds.playHeadSeverSound(entity);
            } else {
                LimbSounds.playSeverSound(entity);
            }
            data.setSeverCooldown(40);
            data.setBloodDripTimer(200);

            LimbGameplayHandler.enforceEquipmentForMissingLimbs(entity, data);
            LimbSounds.playSeverSound(entity);
            LimbParticles.spawnSeverBloodBurst(entity, type);

            // Blood sprays along the unit vector from the direct source entity toward the victim;
            // sources with no direct entity get no spray.
            if (source != null && source.m_7640_() != null) {
                Vec3 dir = entity.m_20182_().m_82546_(source.m_7640_().m_20182_()).m_82541_();
                LimbParticles.spawnBloodSpray(entity, type, dir);
            }

            // Both drops are gated on the same config: the physical part entity first, then the
            // copy item, which has further conditions of its own.
            if (LimbConfigHelper.limbDrops(entity)) {
                spawnSeveredLimbEntity(entity, type);
            }

            // Debuffs are applied after equipment is enforced for the new missing part.
            if (LimbConfigHelper.limbDebuffs(entity)) {
                LimbGameplayHandler.applyLimbDebuffs(entity, data);
            }
            if (LimbConfigHelper.limbDrops(entity)) {
                spawnLimbCopyDrop(entity, type, source);
            }

            LimbSyncPacket.sendToTrackingPlayers(entity, data);
            // Players are also sent their own copy, matching syncLimbData.
            if (entity instanceof ServerPlayer sp) {
                LimbSyncPacket.sendToPlayer(sp, entity, data);
            }
            return;
        }

        // Arms and legs never change health here; only the state and starting progress depend on
        // RCT.
        if (activeRctRegrowth) {
            data.setState(type, LimbState.REVERSING);
            data.setRegenProgress(type, ACTIVE_RCT_SEVER_START_PROGRESS);
            LimbSounds.playRegenStartSound(entity);
        } else {
            data.setState(type, LimbState.SEVERED);
        }

        // Cooldown of 40 ticks blocks the next sever; the 200-tick blood timer keeps the tick
        // handler working even after all parts have regrown.
        data.setSeverCooldown(40);
        data.setBloodDripTimer(200);

        LimbGameplayHandler.enforceEquipmentForMissingLimbs(entity, data);
        LimbSounds.playSeverSound(entity);
        LimbParticles.spawnSeverBloodBurst(entity, type);

        if (source != null && source.m_7640_() != null) {
            Vec3 dir = entity.m_20182_().m_82546_(source.m_7640_().m_20182_()).m_82541_();
            LimbParticles.spawnBloodSpray(entity, type, dir);
        }

        if (LimbConfigHelper.limbDrops(entity)) {
            spawnSeveredLimbEntity(entity, type);
        }

        if (LimbConfigHelper.limbDebuffs(entity)) {
            LimbGameplayHandler.applyLimbDebuffs(entity, data);
        }
        if (LimbConfigHelper.limbDrops(entity)) {
            spawnLimbCopyDrop(entity, type, source);
        }

        LimbSyncPacket.sendToTrackingPlayers(entity, data);
        if (entity instanceof ServerPlayer sp) {
            LimbSyncPacket.sendToPlayer(sp, entity, data);
        }
    }

    /**
     * Spawns the cut-off part at the body-part offset, with a small random toss.
     */
    private static void spawnSeveredLimbEntity(LivingEntity dropper, LimbType type) {
        Level level = dropper.m_9236_();
        if (!(level instanceof ServerLevel serverLevel)) return;

        Vec3 offset = LimbParticles.getLimbOffset(dropper, type);

        SeveredLimbEntity limb = new SeveredLimbEntity(level, dropper, type);
        // Spawn height is never below 0.12 above the dropper's Y, even for offsets near or under
        // the feet.
        double spawnY = Math.max(dropper.m_20186_() + 0.12, dropper.m_20186_() + offset.f_82480_);
        limb.m_6034_(dropper.m_20185_() + offset.f_82479_, spawnY, dropper.m_20189_() + offset.f_82481_);

        // Horizontal toss is a random value scaled by 0.06 on each axis; the upward toss is 0.08
        // plus a random part scaled by 0.05.
        double throwX = (dropper.m_9236_().m_213780_().m_188583_() * 0.06);
        double throwY = 0.08 + (dropper.m_9236_().m_213780_().m_188500_() * 0.05);
        double throwZ = (dropper.m_9236_().m_213780_().m_188583_() * 0.06);
        limb.m_20334_(throwX, throwY, throwZ);
        serverLevel.m_7967_(limb);
    }
    /**
     * Drops a technique-carrying item only when all of these hold: a server level, an attacker
     * that is a player with technique 5, the victim's technique-5 window still open, and a
     * positive, copyable technique on the victim.
     */
    private static void spawnLimbCopyDrop(LivingEntity victim, LimbType type, DamageSource source) {
        if (!(victim.m_9236_() instanceof ServerLevel serverLevel)) return;
        if (source == null) return;
        net.minecraft.world.entity.Entity attacker = source.m_7639_();
        if (!(attacker instanceof Player player)) return;

        java.util.Optional<net.mcreator.jujutsucraft.network.JujutsucraftModVariables.PlayerVariables> vars =
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).resolve();
        if (vars.isEmpty()) return;
        if ((int) Math.round(vars.get().PlayerCurseTechnique) != 5) return;

        // 30s decay window check
        if (!victim.getPersistentData().m_128441_(KEY_YUTA_HIT_DECAY)) return;

        int techId = TechniqueResolver.resolveTechnique(victim);
        if (techId <= 0 || !YutaCopyService.isCopyableTechnique(techId)) return;

        // The item carries the technique id, whether the victim was a player, the victim's name
        // and the part's serialized name.
        net.minecraft.nbt.CompoundTag copyData = new net.minecraft.nbt.CompoundTag();
        copyData.m_128405_("aurelionite:copy_technique", techId);
        copyData.m_128379_("aurelionite:player_source", victim instanceof Player);
        copyData.m_128359_("aurelionite:source_name", victim.m_7755_().getString());
        copyData.m_128359_("aurelionite:body_part", type.getSerializedName());

        // Arms give CURSED_HAND; every other part, head and body included, gives CURSED_FINGER.
        net.minecraft.world.item.ItemStack drop = new net.minecraft.world.item.ItemStack(
                type.isArm() ? (net.minecraft.world.level.ItemLike) com.talvotra.jujutsuaurolith.init.AurolithItems.CURSED_HAND.get()
                        : (net.minecraft.world.level.ItemLike) com.talvotra.jujutsuaurolith.init.AurolithItems.CURSED_FINGER.get());
        drop.m_41751_(copyData);

        // The item spawns at 60% of the victim's height above its position.
        Vec3 p = victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.6, 0);
        net.minecraft.world.entity.item.ItemEntity entity =
                new net.minecraft.world.entity.item.ItemEntity(serverLevel, p.f_82479_, p.f_82480_, p.f_82481_, drop);
        serverLevel.m_7967_(entity);
    }

    /**
     * Runs each tick on each living entity: counts down the technique-5 window, clears state on
     * NPCs the allowlist rejects, measures health gain, then drives blood drips and regrowth for
     * entities with missing parts.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_()) return;
        // An entity that is no longer valid drops its map entries and external-heal mark so stale
        // values cannot carry over.
        if (!entity.m_6084_() || entity.m_213877_()) {
            LAST_HEALTH.remove(entity.m_20148_());
            HEAL_EVENT_TICKS.remove(entity.m_20148_());
            entity.getPersistentData().m_128473_(KEY_EXTERNAL_RCT_HEAL_UNTIL);
            return;
        }

        // Yuta decay tick
        int decay = entity.getPersistentData().m_128451_(KEY_YUTA_HIT_DECAY);
        // Counts down by one per tick and deletes the key at zero: 600 ticks after the last
        // marking hit, spawnLimbCopyDrop stops dropping.
        if (decay > 0) {
            decay--;
            if (decay <= 0) {
                entity.getPersistentData().m_128473_(KEY_YUTA_HIT_DECAY);
            } else {
                entity.getPersistentData().m_128405_(KEY_YUTA_HIT_DECAY, decay);
            }
        }

        // NPCs the allowlist rejects are not processed further; allowlisted-type NPCs get any
        // leftover limb state wiped every 20 ticks.
        if (!(entity instanceof Player) && !JjcNpcLimbAllowlist.canLoseLimbs(entity)) {
            if (JjcNpcLimbAllowlist.isJjcNpc(entity) && entity.f_19797_ % 20 == 0) {
                clearUnsupportedNpcLimbState(entity);
            }
            return;
        }

        // Runs before the system check so LAST_HEALTH stays current even while the limb system is
        // off, and turning it back on does not read a large gap as healing.
        float healthGainSinceLastTick = updateObservedHealth(entity);
        if (!LimbConfigHelper.limbSystem(entity)) {
            // With the system off, clients are still resynced every 20 ticks while any part is
            // missing, so the shown state stays frozen rather than drifting.
            if (entity.f_19797_ % 20 == 0) {
                LimbCapabilityProvider.get(entity).ifPresent(data -> {
                    if (!data.hasAnyMissing()) return;
                    LimbSyncPacket.sendToTrackingPlayers(entity, data);
                    if (entity instanceof ServerPlayer serverPlayer) {
                        LimbSyncPacket.sendToPlayer(serverPlayer, entity, data);
                    }
                });
            }
            return;
        }

        LimbCapabilityProvider.get(entity).ifPresent(data -> {
            // Nothing to do once all parts are intact and the blood timer has run out; the sever
            // cooldown only counts down while this passes.
            if (!data.hasAnyMissing() && data.getBloodDripTimer() <= 0) return;

            data.tickSeverCooldown();
            boolean externalRctHealing = hasRecentExternalRctHealing(entity);
            // Gains during a tick with a heal event in the same or previous tick are skipped,
            // because onLivingHeal already converted that healing.
            if (healthGainSinceLastTick > 0 && canRegrowFromHealing(entity, externalRctHealing) && !hadRecentHealEvent(entity)) {
                advanceRegenerationFromHealing(entity, data, healthGainSinceLastTick, externalRctHealing);
            }

            // Severed parts drip every 4 ticks, regrowing parts every 8.
            if (entity.f_19797_ % 4 == 0) {
                for (LimbType type : LimbType.values()) {
                    LimbState state = data.getState(type);
                    if (state == LimbState.SEVERED) {
                        LimbParticles.spawnBloodDrip(entity, type);
                    } else if (state == LimbState.REVERSING && entity.f_19797_ % 8 == 0) {
                        LimbParticles.spawnBloodDrip(entity, type);
                    }
                }
            }

            tickRegeneration(entity, data);
        });
    }

    /**
     * Runs at lowest priority so it sees the heal amount after other handlers have changed it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHeal(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity == null || entity.m_9236_().m_5776_()) return;
        if (event.getAmount() <= 0.0f) return;
        if (!JjcNpcLimbAllowlist.canLoseLimbs(entity)) return;
        // The heal tick is recorded before the regrowth checks, so even healing that cannot regrow
        // parts is not later counted again by the tick path.
        HEAL_EVENT_TICKS.put(entity.m_20148_(), entity.f_19797_);
        boolean externalRctHealing = hasRecentExternalRctHealing(entity);
        if (!canRegrowFromHealing(entity, externalRctHealing)) return;

        LimbCapabilityProvider.get(entity).ifPresent(data -> {
            advanceRegenerationFromHealing(entity, data, event.getAmount(), externalRctHealing);
        });
    }

    /**
     * Drops the per-entity map entries when an entity leaves a level, including despawn and
     * chunk unload.
     */
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        if (entity == null || event.getLevel().m_5776_()) return;
        LAST_HEALTH.remove(entity.m_20148_());
        HEAL_EVENT_TICKS.remove(entity.m_20148_());
    }

    /**
     * Stores current health and returns the rise since the last call, or 0 on the first call or
     * when health fell. 14 then 17 returns 3; 17 then 15 returns 0. Also drops heal-tick entries
     * older than 40 ticks.
     */
    private static float updateObservedHealth(LivingEntity entity) {
        UUID id = entity.m_20148_();
        float current = entity.m_21223_();
        Float previous = LAST_HEALTH.put(id, current);
        Integer lastHealEvent = HEAL_EVENT_TICKS.get(id);
        if (lastHealEvent != null && entity.f_19797_ - lastHealEvent > 40) {
            HEAL_EVENT_TICKS.remove(id);
        }
        if (previous == null) return 0.0f;
        return Math.max(0.0f, current - previous);
    }

    /**
     * True when a heal event was recorded this tick or the one before.
     */
    private static boolean hadRecentHealEvent(LivingEntity entity) {
        Integer lastHealEvent = HEAL_EVENT_TICKS.get(entity.m_20148_());
        return lastHealEvent != null && entity.f_19797_ - lastHealEvent <= 1;
    }

    /**
     * Opens a short window during which healing on the target counts as external RCT healing.
     * Rejects self-healing, client sides and entities that are not alive, and requires the
     * external regrow config and allowlist. Players always pass the last check; NPCs pass only
     * when not curse-like. Each call resets the window.
     */
    public static void markExternalRctHealing(LivingEntity target, Entity healer) {
        if (target == null || healer == null || target == healer) return;
        if (target.m_9236_().m_5776_()) return;
        if (!target.m_6084_() || target.m_21224_() || target.m_213877_()) return;

        if (!LimbConfigHelper.limbExternalRctRegrow(target) || !JjcNpcLimbAllowlist.canLoseLimbs(target)) {
            return;
        }
        if (!(target instanceof Player || !JjcNpcLimbAllowlist.isCurseLike(target))) {
            return;
        }

        long until = target.m_9236_().m_46467_() + EXTERNAL_RCT_LIMB_MARK_TICKS;
        target.getPersistentData().m_128356_(KEY_EXTERNAL_RCT_HEAL_UNTIL, until);
    }

    private static boolean hasEffectiveRCT(LivingEntity entity) {
        // Having the effect counts, and for server players so does the auto toggle.
        if (entity.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get())) {
            return true;
        }

        if (entity instanceof ServerPlayer serverPlayer) {
            return AutoRctToggleHandler.isAutoActive(serverPlayer);
        }

        return false;
    }

    /**
     * The window end is inclusive and the key is removed on the first check after it ends: marked
     * at time 1000, it holds through 1012 and is deleted at 1013.
     */
    private static boolean hasRecentExternalRctHealing(LivingEntity entity) {
        if (entity == null || entity.m_9236_().m_5776_()) return false;

        CompoundTag data = entity.getPersistentData();
        if (!data.m_128441_(KEY_EXTERNAL_RCT_HEAL_UNTIL)) return false;

        long until = data.m_128454_(KEY_EXTERNAL_RCT_HEAL_UNTIL);
        long now = entity.m_9236_().m_46467_();
        if (until >= now) return true;

        data.m_128473_(KEY_EXTERNAL_RCT_HEAL_UNTIL);
        return false;
    }

    /**
     * Requires both the system and heal-regrow configs; external healing also needs the external
     * regrow config.
     */
    private static boolean canRegrowFromHealing(LivingEntity entity, boolean externalRctHealing) {
        if (entity == null) return false;
        if (!LimbConfigHelper.limbSystem(entity) || !LimbConfigHelper.limbHealRegrow(entity)) return false;
        if (externalRctHealing) {
            return LimbConfigHelper.limbExternalRctRegrow(entity) && JjcNpcLimbAllowlist.canLoseLimbs(entity);
        }

        return JjcNpcLimbAllowlist.canLoseLimbs(entity);
    }

    /**
     * Gate for RCT-driven growth in severLimb and tickRegeneration, separate from the heal-driven
     * gate.
     */
    private static boolean canUseActiveRctRegrow(LivingEntity entity, boolean externalRctHealing) {
        if (entity == null || !LimbConfigHelper.limbRegeneration(entity)) return false;
        if (!JjcNpcLimbAllowlist.canLoseLimbs(entity)) return false;
        if (externalRctHealing) {
            return LimbConfigHelper.limbExternalRctRegrow(entity);
        }
        return true;
    }

    private static boolean isCurseRctRegrowBlocked(LivingEntity entity) {
        return entity != null
                && !(entity instanceof Player)
                && JjcNpcLimbAllowlist.isCurseLike(entity)
                && entity.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get());
    }

    /**
     * REVERSING parts are always returned; SEVERED parts only when the caller may start new
     * regrowth. A null data gives an empty list.
     */
    static List<LimbType> regenerationTargets(LimbData data, boolean canStartSevered) {
        List<LimbType> targets = new ArrayList<>();
        if (data == null) return targets;

        for (LimbType type : LimbType.values()) {
            LimbState state = data.getState(type);
            if (state == LimbState.REVERSING || (canStartSevered && state == LimbState.SEVERED)) {
                targets.add(type);
            }
        }
        return targets;
    }

    /**
     * Converts a heal amount into progress added to every severed or regrowing part. Severed parts
     * first restart at 0, then get the same step in the same call.
     */
    private static void advanceRegenerationFromHealing(LivingEntity entity, LimbData data, float healAmount, boolean externalRctHealing) {
        if (entity == null || data == null || healAmount <= 0) return;
        if (!canRegrowFromHealing(entity, externalRctHealing)) return;
        if (!entity.m_6084_() || entity.m_21224_() || entity.m_213877_() || entity.m_21223_() <= 0) return;
        if (!data.hasAnyMissing()) return;

        float maxHealth = Math.max(1.0f, entity.m_21233_());
        // Progress scales with the heal's share of max health, with a floor of 0.010. Healing 4 on
        // 20 max gives 4 / 20 * 0.35 = 0.07, so a part from 0 needs 15 such heals. Each target
        // gets the full amount; it is not split between parts.
        float regenAmount = Math.max(0.010f, healAmount / maxHealth * 0.35f);
        if (regenAmount <= 0.0f) return;

        List<LimbType> targets = regenerationTargets(data, true);
        if (targets.isEmpty()) return;

        boolean changed = false;
        for (LimbType type : targets) {
            LimbState state = data.getState(type);
            if (state == LimbState.SEVERED) {
                data.setState(type, LimbState.REVERSING);
                data.setRegenProgress(type, 0.0f);
                LimbSounds.playRegenStartSound(entity);
                state = LimbState.REVERSING;
                changed = true;
            }

            if (state != LimbState.REVERSING) continue;

            float progress = data.getRegenProgress(type) + regenAmount;
            data.setRegenProgress(type, progress);
            LimbParticles.spawnRegenParticles(entity, type, progress);
            // Completion resets progress to 0 so a later sever starts clean.
            if (progress >= 1.0f) {
                data.setState(type, LimbState.INTACT);
                data.setRegenProgress(type, 0.0f);
                LimbGameplayHandler.cleanupStaleRetainedKeys(entity);
                LimbSounds.playRegenCompleteSound(entity);
                LimbParticles.spawnRegenCompleteBurst(entity, type);
            }
            changed = true;
        }

        // Debuffs and clients are refreshed once per call, after all parts are processed.
        if (changed) {
            LimbGameplayHandler.refreshDebuffs(entity, data);
            syncLimbData(entity, data);
        }
    }

    private static void syncLimbData(LivingEntity entity, LimbData data) {
        LimbSyncPacket.sendToTrackingPlayers(entity, data);
        if (entity instanceof ServerPlayer serverPlayer) {
            LimbSyncPacket.sendToPlayer(serverPlayer, entity, data);
        }
    }

    /**
     * Resets every part, including head and body, to intact and clears timers and modifiers. Skips
     * work when nothing is set, so the 20-tick call does not resync needlessly.
     */
    private static void clearUnsupportedNpcLimbState(LivingEntity entity) {
        LimbCapabilityProvider.get(entity).ifPresent(data -> {
            if (!data.hasAnyMissing() && data.getSeverCooldown() <= 0 && data.getBloodDripTimer() <= 0) return;

            for (LimbType type : LimbType.values()) {
                data.setState(type, LimbState.INTACT);
                data.setRegenProgress(type, 0.0f);
            }
            data.setSeverCooldown(0);
            data.setBloodDripTimer(0);
            LimbGameplayHandler.cleanupStaleRetainedKeys(entity);
            LimbGameplayHandler.removeAllModifiers(entity);
            syncLimbData(entity, data);
        });
    }

    /**
     * Per-tick regrowth. Active mode needs RCT or an external-heal window plus the active gate. It
     * can start severed parts and adds 0.020 per tick, or 0.040 with the ZONE effect. NPC
     * continuation covers non-players without RCT that already have a regrowing part; it adds
     * 0.010 per tick and never starts severed ones.
     */
    private static void tickRegeneration(LivingEntity entity, LimbData data) {
        if (entity == null) return;
        if (!LimbConfigHelper.limbRegeneration(entity)) return;
        if (!entity.m_6084_() || entity.m_21224_() || entity.m_213877_() || entity.m_21223_() <= 0) return;

        boolean hasRCT = hasEffectiveRCT(entity);
        boolean externalRctHealing = hasRecentExternalRctHealing(entity);
        boolean activeRctRegrow = (hasRCT || externalRctHealing) && canUseActiveRctRegrow(entity, externalRctHealing);
        boolean npcContinuation = !hasRCT
                && !(entity instanceof Player)
                && JjcNpcLimbAllowlist.canLoseLimbs(entity)
                && canRegrowFromHealing(entity, false)
                && data.hasAnyReversing();
        if (!activeRctRegrow && !npcContinuation) return;

        boolean inZone = entity.m_21023_(JujutsucraftModMobEffects.ZONE.get());
        float regenAmount;
        if (activeRctRegrow) {
            regenAmount = inZone ? 0.040f : 0.020f;
        } else {
            regenAmount = 0.010f;
        }
        boolean updated = false;
        List<LimbType> targets = regenerationTargets(data, activeRctRegrow);
        if (targets.isEmpty()) return;
        boolean activeRegeneration = false;

        for (LimbType type : targets) {
            LimbState state = data.getState(type);
            if (state == LimbState.SEVERED) {
                if (!activeRctRegrow) continue;
                data.setState(type, LimbState.REVERSING);
                // A severed part starts at 0.08 and gets the step in the same tick, so at 0.020
                // per tick it reads 0.10 after the first tick and needs about 45 more to reach
                // 1.0.
                data.setRegenProgress(type, Math.max(ACTIVE_RCT_SEVER_START_PROGRESS, regenAmount));
                LimbSounds.playRegenStartSound(entity);
                state = LimbState.REVERSING;
                updated = true;
            }

            if (state != LimbState.REVERSING) continue;

            float progress = data.getRegenProgress(type) + regenAmount;
            data.setRegenProgress(type, progress);
            LimbParticles.spawnRegenParticles(entity, type, progress);
            activeRegeneration = true;

            if (progress >= 1.0f) {
                data.setState(type, LimbState.INTACT);
                data.setRegenProgress(type, 0.0f);
                LimbGameplayHandler.cleanupStaleRetainedKeys(entity);
                LimbSounds.playRegenCompleteSound(entity);
                LimbParticles.spawnRegenCompleteBurst(entity, type);
            }
            updated = true;
        }

        // The pulse sound plays every 10 ticks while any part advanced.
        if (activeRegeneration && entity.f_19797_ % 10 == 0) {
            LimbSounds.playRegenPulseSound(entity);
        }

        if (updated) {
            LimbGameplayHandler.refreshDebuffs(entity, data);
            LimbSyncPacket.sendToTrackingPlayers(entity, data);
            if (entity instanceof ServerPlayer serverPlayer) {
                LimbSyncPacket.sendToPlayer(serverPlayer, entity, data);
            }
        }
    }

    /**
     * A player who starts tracking an entity gets its limb state at once, even when nothing is
     * missing.
     */
    @SubscribeEvent
    public static void onPlayerStartTracking(PlayerEvent.StartTracking event) {
        Entity target = event.getTarget();
        if (!(target instanceof LivingEntity living)) return;
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) return;
        LimbCapabilityProvider.get(living).ifPresent(data -> {
            LimbSyncPacket.sendToPlayer(serverPlayer, living, data);
        });
    }

    /**
     * On login the player always gets their own state; watchers are told only when a part is
     * missing.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) return;
        LimbCapabilityProvider.get(serverPlayer).ifPresent(data -> {
            LimbSyncPacket.sendToPlayer(serverPlayer, serverPlayer, data);
            if (data.hasAnyMissing()) {
                LimbSyncPacket.sendToTrackingPlayers(serverPlayer, data);
            }
        });
    }

    /**
     * Same as login: a dimension change resends the player's own state, and tells watchers only
     * when a part is missing.
     */
    @SubscribeEvent
    public static void onPlayerChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) return;
        LimbCapabilityProvider.get(serverPlayer).ifPresent(data -> {
            LimbSyncPacket.sendToPlayer(serverPlayer, serverPlayer, data);
            if (data.hasAnyMissing()) {
                LimbSyncPacket.sendToTrackingPlayers(serverPlayer, data);
            }
        });
    }

    /**
     * Treats a source as blade-like in three stages: keywords in its id string, marks on the
     * direct or causing entity, then the causing entity's main-hand item by class or registry
     * path.
     */
    private static boolean isHighSeverSource(DamageSource source) {
        if (source == null) return false;

        String msg = source.m_19385_() == null ? "" : source.m_19385_().toLowerCase(java.util.Locale.ROOT);
        if (msg.contains("cleave") || msg.contains("dismantle") || msg.contains("slash") || msg.contains("sukuna") || msg.contains("domain") || msg.contains("malevolent") || msg.contains("cursed")) {
            return true;
        }

        Entity direct = source.m_7640_();
        Entity cause = source.m_7639_();
        if (entityMarksHighSever(direct) || entityMarksHighSever(cause)) {
            return true;
        }

        // Any SwordItem or AxeItem counts; other items are judged by their registry path.
        if (cause instanceof LivingEntity living) {
            ItemStack main = living.m_21205_();
            Item item = main.m_41720_();
            if (item instanceof SwordItem || item instanceof AxeItem) return true;
            ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(item);
            return itemId != null && itemPathLooksSharpWeapon(itemId.m_135815_());
        }
        return false;
    }

    /**
     * Matches class names containing "slash", a "flag_dismantle" boolean, or one of five fixed
     * "skill" values in the entity's persistent data.
     */
    private static boolean entityMarksHighSever(Entity entity) {
        if (entity == null) return false;
        String className = entity.getClass().getName().toLowerCase(java.util.Locale.ROOT);
        if (className.contains("projectileslash") || className.contains("projectile_slash") || className.contains("slash")) {
            return true;
        }

        CompoundTag pd = entity.getPersistentData();
        if (pd.m_128471_("flag_dismantle")) return true;

        double skill = pd.m_128459_("skill");
        return skill == 8.0
                || skill == 105.0
                || skill == 106.0
                || skill == 107.0
                || skill == 2108.0;
    }

    /**
     * Lower-cases the path and matches on substrings, so any path that contains a keyword anywhere
     * counts.
     */
    private static boolean itemPathLooksSharpWeapon(String path) {
        if (path == null) return false;
        String p = path.toLowerCase(java.util.Locale.ROOT);
        return p.contains("sword")
                || p.contains("katana")
                || p.contains("blade")
                || p.contains("cleaver")
                || p.contains("slash")
                || p.contains("nyoi")
                || p.contains("splitsoul")
                || p.contains("split_soul")
                || p.contains("scythe")
                || p.contains("chain")
                || p.contains("spear")
                || p.contains("staff")
                || p.contains("hiten")
                || p.contains("inverted")
                || p.contains("playful")
                || p.contains("dragon_bone")
                || p.contains("garuda")
                || p.contains("axe")
                || p.contains("knife")
                || p.contains("nanami")
                || p.contains("executioner")
                || p.contains("cursed_tool")
                || p.contains("weapon");
    }

    /**
     * True on the first of four checks that succeeds: a class-name keyword, the physical-gifted
     * effect, a player with -1 in either technique slot, or an armor piece whose registry path
     * holds a keyword.
     */
    public static boolean isHeavenlyRestriction(LivingEntity entity) {
        if (entity == null) return false;
        String className = entity.getClass().getName().toLowerCase(java.util.Locale.ROOT);
        if (className.contains("toji") || className.contains("zeninmaki") || className.contains("maki") || className.contains("daido")) {
            return true;
        }

        if (entity.m_21023_(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get())) {
            return true;
        }

        if (entity instanceof Player player) {
            // A one-element array lets the lambda write the result, since captured locals must be
            // effectively final.
            boolean[] gifted = {false};
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY).ifPresent(vars -> {
                gifted[0] = vars.PlayerCurseTechnique == -1.0 || vars.PlayerCurseTechnique2 == -1.0;
            });
            if (gifted[0]) return true;
        }

        for (ItemStack armor : entity.m_6168_()) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(armor.m_41720_());
            if (id == null) continue;
            String path = id.m_135815_().toLowerCase(java.util.Locale.ROOT);
            if (path.contains("toji") || path.contains("maki") || path.contains("physical_gifted")) {
                return true;
            }
        }
        return false;
    }
}
