/*
 * Runs the player's two Rika summons: a partial summon whose health is kept on the player between
 * summons, and a timed full manifestation tied to a mob effect. It also tears down whichever
 * copied technique the player has active. All state lives in the player's persistent NBT:
 * RIKA_UUID, the active flags, saved HP, the active copy id and the cooldown entries kept by
 * TechniqueCooldownService. The lookup helpers and the event handlers read that state. A
 * pending_summon marker set to "partial" or "full" is consumed by onEntityJoinLevel when a Rika
 * owned by the player joins a level; the dismiss, death and logout paths undo that setup.
 * onPlayerTick drives the timed parts: keeping the full flag in step with its effect, the delayed
 * full-to-partial resummon, partial HP regeneration, domain start and end, extraction expiry and
 * consuming a held katana.
 */
package com.talvotra.jujutsuaurolith.yuta;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.geto.GetoExtractionService;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.mahoraga.MahoragaReworkService;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.skilltree.CursePowerMaxUtil;

import java.util.Collections;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.CockroachesEntity;
import net.mcreator.jujutsucraft.entity.EntityDoorsEntity;
import net.mcreator.jujutsucraft.entity.GarudaEntity;
import net.mcreator.jujutsucraft.entity.MoonDregsEntity;
import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.entity.RikaEntity;
import net.mcreator.jujutsucraft.entity.RozetsuShikigamiEntity;
import net.mcreator.jujutsucraft.entity.RozetsuShikigamiVessel2Entity;
import net.mcreator.jujutsucraft.entity.RozetsuShikigamiVesselEntity;
import net.mcreator.jujutsucraft.entity.ShikigamiRikaDhruvEntity;
import net.mcreator.jujutsucraft.entity.ThrowingItemEntity;
import net.mcreator.jujutsucraft.entity.TrueSphereEntity;
import net.mcreator.jujutsucraft.entity.WoodenBall1Entity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueOkkotsuProcedure;
import net.mcreator.jujutsucraft.procedures.ReturnShadowProcedure;
import net.mcreator.jujutsucraft.procedures.UroCounterProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite")
public final class YutaRikaService {
    /**
     * Player-NBT keys. RIKA_PARTIAL_HP is the banked partial health as a float, the two *_ACTIVE
     * booleans say which form is out, RIKA_LAST_RCT_HEAL is the game time of the last full-form
     * heal, and PENDING_SUMMON holds "partial" or "full" until a matching Rika joins.
     */
    private static final String RIKA_PARTIAL_HP = "rika_partial_hp";
    private static final String RIKA_PARTIAL_ACTIVE = "rika_partial_active";
    private static final String RIKA_FULL_ACTIVE = "rika_full_active";
    private static final String RIKA_LAST_RCT_HEAL = "rika_last_rct_heal";
    private static final String PENDING_SUMMON = "aurolith:pending_summon";

    /**
     * Cooldown keys handed to TechniqueCooldownService. Every partial cooldown path uses the first
     * key and every full-form path uses the second, so a cooldown recorded by one path blocks the
     * move for all of them.
     */
    private static final String PARTIAL_MOVE_KEY = "native:5:10";
    private static final String FULL_MOVE_KEY = "extension:yuta_full_manifestation";

    /**
     * Upper bound for partial Rika health. Saved HP and transition HP are capped to it before
     * storing, and it is also the value returned when nothing is saved.
     */
    public static final float PARTIAL_MAX_HP = 400.0F;
    /**
     * Cooldowns in ticks; at 20 ticks per second a voluntary dismiss costs 10 s, while the death
     * of the player or of Rika costs 3 minutes.
     */
    public static final int PARTIAL_DISMISS_COOLDOWN = 200;
    public static final int PARTIAL_DEATH_COOLDOWN = 3600;

    /**
     * Full-form timings in ticks: the manifestation effect lasts 6000 (5 minutes), and a normal
     * dismissal or Rika's death records a 12000-tick (10 minute) cooldown.
     */
    public static final float FULL_MAX_HP = 600.0F;
    public static final int FULL_DURATION = 6000;
    public static final int FULL_COOLDOWN_DURATION = 12000;
    public static final int FULL_CUTSCENE_DURATION = 70;

    /**
     * Used twice: it is added once per player tick to the banked partial HP while no Rika is out,
     * and it is healed onto the player every RCT_HEAL_INTERVAL ticks in full form (1 HP every 4
     * ticks, or 5 HP per second).
     */
    public static final float PARTIAL_HEAL_RATE = 1.0F;
    public static final int RCT_HEAL_INTERVAL = 4;

    private YutaRikaService() {
    }

    /**
     * Needs both the flag and the effect. When the effect runs out but the flag stays, this
     * returns false, and onPlayerTick treats that mismatch as the signal to call dismissFull.
     */
    public static boolean isFullManifestation(ServerPlayer player) {
        return player.getPersistentData().m_128471_(RIKA_FULL_ACTIVE)
            && player.m_21023_(AurolithMobEffects.YUTA_FULL_MANIFESTATION.get());
    }

    /**
     * Checks only the flag, with no entity lookup, so it stays true even after the entity is gone
     * until a dismiss, death or logout path removes it.
     */
    public static boolean isPartialManifestation(ServerPlayer player) {
        return player.getPersistentData().m_128471_(RIKA_PARTIAL_ACTIVE);
    }

    /**
     * True when RIKA_UUID resolves to a living RikaEntity or Rika2Entity in any loaded level. This
     * gates the partial HP regeneration in onPlayerTick.
     */
    public static boolean hasAnyRika(ServerPlayer player) {
        return findAnyRika(player) != null;
    }

    public static boolean isPartialOnCooldown(ServerPlayer player) {
        return TechniqueCooldownService.isMoveOnCooldown(player, PARTIAL_MOVE_KEY);
    }

    public static boolean isFullOnCooldown(ServerPlayer player) {
        return TechniqueCooldownService.isMoveOnCooldown(player, FULL_MOVE_KEY);
    }

    /**
     * Takes the id from active_copy_technique first. If that is missing, it uses
     * cleared_copy_technique, which onPlayerTick stashes when the last copy katana is used up, and
     * removes that key as it reads it. If both read 0, nothing happens.
     */
    public static void clearActiveCopyTechnique(ServerPlayer player) {
        int activeCopy = player.getPersistentData().m_128451_("aurolith:active_copy_technique");
        if (activeCopy <= 0) {
            activeCopy = player.getPersistentData().m_128451_("aurolith:cleared_copy_technique");
            player.getPersistentData().m_128473_("aurolith:cleared_copy_technique");
        }
        if (activeCopy <= 0) {
            return;
        }

        // While a domain is active, the id is only queued, and its entities and items stay. When
        // DOMAIN_EXPANSION ends, onPlayerTick runs runTechniqueCleanup for every queued id.
        if (YutaDomainService.isDomainActive(player)) {
            appendDomainTechId(player, activeCopy);
            player.getPersistentData().m_128473_("aurolith:active_copy_technique");
            player.getPersistentData().m_128473_("aurolith:player_damage_multiplier");
            AurolithNetwork.syncCopyData(player);
            return;
        }

        // Cleanup runs before the state reset below. Any skill value that the id 6 or id 18
        // branches write is replaced by 0 later in this same call.
        runTechniqueCleanup(player, activeCopy);

        player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
        player.m_21195_(JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get());

        player.getPersistentData().m_128473_("aurolith:player_damage_multiplier");
        player.getPersistentData().m_128347_("skill", 0);

        player.getPersistentData().m_128473_("aurolith:active_copy_technique");
        // The expiry is removed so that the extraction check in onPlayerTick cannot fire later for
        // a technique that has already been cleared.
        player.getPersistentData().m_128473_("aurolith:extraction_expires_at");
        AurolithNetwork.syncCopyData(player);
    }

    /**
     * Appends without duplicates. A missing key reads as an empty array. For example, [6, 9] plus
     * 9 stays [6, 9], while [6, 9] plus 29 is rewritten as [6, 9, 29].
     */
    private static void appendDomainTechId(ServerPlayer player, int techId) {
        int[] existing = player.getPersistentData().m_128465_("aurolith:domain_copy_tech_ids");
        for (int v : existing) {
            if (v == techId) return;
        }
        int[] newArray = new int[existing.length + 1];
        System.arraycopy(existing, 0, newArray, 0, existing.length);
        newArray[existing.length] = techId;
        player.getPersistentData().m_128385_("aurolith:domain_copy_tech_ids", newArray);
    }

    /**
     * Undoes the side effects of one copied technique id. Each matching block runs on its own, so
     * ids 9, 16 and 29 each trigger two blocks, and an id with no block does nothing. Entity
     * searches cover the player's bounding box grown by 128 blocks. They match either by equal
     * friend_num doubles or by an OWNER_UUID string equal to the player's string UUID.
     */
    public static void runTechniqueCleanup(ServerPlayer player, int activeCopy) {
        // skill is set to 615 before ReturnShadowProcedure runs. The fourteen TenShadowsTechnique
        // keys are then removed only when the player's own technique is not 6, so a player who has
        // that technique natively keeps them.
        if (activeCopy == 6) {
            player.getPersistentData().m_128347_("skill", 615);
            ReturnShadowProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
                if ((int) cap.PlayerCurseTechnique != 6) {
                    for (int i = 1; i <= 14; i++) {
                        player.getPersistentData().m_128473_("TenShadowsTechnique" + i);
                    }
                }
            });
        }
        // The match is on equal friend_num doubles. These summons are flagged with despawn_flag
        // rather than discarded on the spot.
        if (activeCopy == 9) {
            for (GarudaEntity garuda : player.m_9236_().m_6443_(GarudaEntity.class,
                    player.m_20191_().m_82400_(128.0D), e1 -> e1.getPersistentData().m_128459_("friend_num") == player.getPersistentData().m_128459_("friend_num"))) {
                garuda.getPersistentData().m_128347_("despawn_flag", 1);
            }
            // Both overlay strings are blanked and pushed to the client through the capability's
            // sync.
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
                cap.OVERLAY1 = "";
                cap.OVERLAY2 = "";
                cap.syncPlayerVariables(player);
            });
        }
        if (activeCopy == 15) {
            player.m_21195_(JujutsucraftModMobEffects.INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_EFFECT.get());
        }
        // The Mahoraga id wipes its stored adaptation data, turns the wheel off and re-syncs the
        // tag damage boost.
        if (activeCopy == 16) {
            MahoragaReworkService.clearPersistentAdaptationData(player);
            MahoragaReworkService.setWheelEnabled(player, false);
            MahoragaReworkService.syncTagDamageBoost(player);
        }
        if (activeCopy == 18) {
            player.getPersistentData().m_128347_("skill", 1810);
        }
        // The second id 9 block removes STAR_RAGE and empties every inventory slot holding either
        // Garuda item, whatever the stack size.
        if (activeCopy == 9) {
            player.m_21195_(JujutsucraftModMobEffects.STAR_RAGE.get());
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (stack.m_150930_(JujutsucraftModItems.GARUDA_ITEM.get()) || stack.m_150930_(JujutsucraftModItems.GARUDA_ITEM_BALL.get())) {
                    player.m_150109_().m_6836_(i, ItemStack.f_41583_);
                }
            }
        }
        // Three effects are removed, and door entities sharing the player's friend_num are
        // discarded at once.
        if (activeCopy == 29) {
            player.m_21195_(JujutsucraftModMobEffects.JACKPOT.get());
            player.m_21195_(JujutsucraftModMobEffects.ZONE.get());
            player.m_21195_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
            for (EntityDoorsEntity door : player.m_9236_().m_6443_(EntityDoorsEntity.class,
                    player.m_20191_().m_82400_(128.0D), e1 -> e1.getPersistentData().m_128459_("friend_num") == player.getPersistentData().m_128459_("friend_num"))) {
                door.m_146870_();
            }
        }
        // Gavels are removed in two places: any of the three gavel items in the inventory, and
        // thrown ThrowingItemEntity copies owned by this player.
        if (activeCopy == 27) {
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (stack.m_150930_(JujutsucraftModItems.GAVEL.get())
                        || stack.m_150930_(JujutsucraftModItems.GAVEL_LONG.get())
                        || stack.m_150930_(JujutsucraftModItems.GAVEL_BIG.get())) {
                    player.m_150109_().m_6836_(i, ItemStack.f_41583_);
                }
            }
            for (ThrowingItemEntity gavel : player.m_9236_().m_6443_(ThrowingItemEntity.class,
                    player.m_20191_().m_82400_(128.0D), e1 -> e1.getPersistentData().m_128461_("OWNER_UUID").equals(player.m_20149_()))) {
                gavel.m_146870_();
            }
        }
        if (activeCopy == 17) {
            player.m_21195_(JujutsucraftModMobEffects.COMEDIAN.get());
        }
        // The branches from here to the angel one discard owned summons of one or more entity
        // types at once, matched by OWNER_UUID.
        if (activeCopy == 23) {
            for (CockroachesEntity e : player.m_9236_().m_6443_(CockroachesEntity.class,
                    player.m_20191_().m_82400_(128.0D), ents -> ents.getPersistentData().m_128461_("OWNER_UUID").equals(player.m_20149_()))) {
                e.m_146870_();
            }
        }
        if (activeCopy == 37) {
            for (ShikigamiRikaDhruvEntity bat : player.m_9236_().m_6443_(ShikigamiRikaDhruvEntity.class,
                    player.m_20191_().m_82400_(128.0D), b -> b.getPersistentData().m_128461_("OWNER_UUID").equals(player.m_20149_()))) {
                bat.m_146870_();
            }
        }
        if (activeCopy == 26) {
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (stack.m_150930_(JujutsucraftModItems.BLAZING_COURAGE.get())
                        || stack.m_150930_(JujutsucraftModItems.SWORD_OGI.get())) {
                    player.m_150109_().m_6836_(i, ItemStack.f_41583_);
                }
            }
        }
        if (activeCopy == 30) {
            player.m_21195_(JujutsucraftModMobEffects.PRAYER_SONG.get());
        }
        if (activeCopy == 35) {
            for (MoonDregsEntity e : player.m_9236_().m_6443_(MoonDregsEntity.class,
                    player.m_20191_().m_82400_(128.0D), ents -> ents.getPersistentData().m_128461_("OWNER_UUID").equals(player.m_20149_()))) {
                e.m_146870_();
            }
        }
        if (activeCopy == 40) {
            player.m_21195_(JujutsucraftModMobEffects.EFFECT_REIKI.get());
            player.m_21195_(JujutsucraftModMobEffects.EFFECT_KIRIN.get());
        }
        // All three Rozetsu entity types are swept, so the shikigami and both vessel forms vanish
        // together.
        if (activeCopy == 43) {
            for (RozetsuShikigamiEntity e : player.m_9236_().m_6443_(RozetsuShikigamiEntity.class,
                    player.m_20191_().m_82400_(128.0D), ents -> ents.getPersistentData().m_128461_("OWNER_UUID").equals(player.m_20149_()))) {
                e.m_146870_();
            }
            for (RozetsuShikigamiVesselEntity e : player.m_9236_().m_6443_(RozetsuShikigamiVesselEntity.class,
                    player.m_20191_().m_82400_(128.0D), ents -> ents.getPersistentData().m_128461_("OWNER_UUID").equals(player.m_20149_()))) {
                e.m_146870_();
            }
            for (RozetsuShikigamiVessel2Entity e : player.m_9236_().m_6443_(RozetsuShikigamiVessel2Entity.class,
                    player.m_20191_().m_82400_(128.0D), ents -> ents.getPersistentData().m_128461_("OWNER_UUID").equals(player.m_20149_()))) {
                e.m_146870_();
            }
        }
        // Unlike the owner-matched sweeps, the spheres are matched by friend_num.
        if (activeCopy == 39) {
            player.m_21195_(JujutsucraftModMobEffects.INSECT_ARMOR_TECHNIQUE.get());
            for (TrueSphereEntity sphere : player.m_9236_().m_6443_(TrueSphereEntity.class,
                    player.m_20191_().m_82400_(128.0D), e1 -> e1.getPersistentData().m_128459_("friend_num") == player.getPersistentData().m_128459_("friend_num"))) {
                sphere.m_146870_();
            }
        }
        if (activeCopy == 14) {
            for (WoodenBall1Entity ball : player.m_9236_().m_6443_(WoodenBall1Entity.class,
                    player.m_20191_().m_82400_(128.0D), e1 -> e1.getPersistentData().m_128461_("OWNER_UUID").equals(player.m_20149_()))) {
                ball.m_146870_();
            }
        }
        // The angel entities are found through reflection.
        if (activeCopy == 28) {
            discardJujutsucraftsAngelEntities(player);
        }
        // One copy katana is consumed only if the main hand still holds a stack tagged
        // aurolith:copy_tech. If the player has switched items, nothing is taken.
        if (activeCopy == 16 || activeCopy == 29) {
            consumeCopyKatana(player);
        }
    }

    /**
     * Shrinks the held stack by one. A stack of one becomes empty.
     */
    private static void consumeCopyKatana(ServerPlayer player) {
        ItemStack held = player.m_21205_();
        if (held.m_41782_() && held.m_41783_().m_128441_("aurolith:copy_tech")) {
            held.m_41774_(1);
        }
    }

    /**
     * Looks the classes up by name, so the other mod's entities are swept only when it is loaded.
     * When it is absent, ClassNotFoundException is swallowed and the method does nothing. Both
     * types are matched by OWNER_UUID within 128 blocks.
     */
    private static void discardJujutsucraftsAngelEntities(ServerPlayer player) {
        try {
            Class<?> angelClass = Class.forName("net.mcreator.jujutsucrafts.entity.AngelEntity");
            Class<?> lightClass = Class.forName("net.mcreator.jujutsucrafts.entity.AngelLightEntity");
            String uuid = player.m_20149_();
            Level level = player.m_9236_();
            AABB aabb = player.m_20191_().m_82400_(128.0D);
            for (Entity e : level.m_6443_(angelClass.asSubclass(Entity.class), aabb, ent ->
                    ent.getPersistentData().m_128461_("OWNER_UUID").equals(uuid))) {
                e.m_146870_();
            }
            for (Entity e : level.m_6443_(lightClass.asSubclass(Entity.class), aabb, ent ->
                    ent.getPersistentData().m_128461_("OWNER_UUID").equals(uuid))) {
                e.m_146870_();
            }
        } catch (ClassNotFoundException ignored) {
        }
    }

    /**
     * Marks summons of a player whose damage multiplier is not 1 with aurolith:copy_damage_entity,
     * and onLivingHurtApplyCopyDamage later reads that tag. The owner is looked up only in the
     * level the entity joins. A malformed OWNER_UUID string throws IllegalArgumentException, which
     * is ignored. Empty OWNER_UUID strings are skipped before parsing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoinTagCopyDamage(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        Entity entity = event.getEntity();
        if (entity == null) return;
        String ownerUuid = entity.getPersistentData().m_128461_("OWNER_UUID");
        if (ownerUuid.isEmpty()) return;
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            try {
                Entity owner = serverLevel.m_8791_(java.util.UUID.fromString(ownerUuid));
                // Only a double-typed multiplier counts, so a key of any other tag type leaves the
                // entity untagged.
                if (owner instanceof ServerPlayer player && player.getPersistentData().m_128425_("aurolith:player_damage_multiplier", net.minecraft.nbt.Tag.TAG_DOUBLE)) {
                    double mult = player.getPersistentData().m_128459_("aurolith:player_damage_multiplier");
                    // Tolerance check: a multiplier of 1.0005 differs by 0.0005 and is ignored,
                    // while 1.2 differs by 0.2 and tags the entity.
                    if (Math.abs(mult - 1.0) >= 0.001) {
                        entity.getPersistentData().m_128379_("aurolith:copy_damage_entity", true);
                    }
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Completes a summon requested through PENDING_SUMMON once a RikaEntity or Rika2Entity whose
     * OWNER_UUID resolves to an online player joins. The event also fires on chunk reloads, so any
     * owned Rika that joins while the marker is set consumes it.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;

        LivingEntity rika = null;
        if (event.getEntity() instanceof RikaEntity) {
            rika = (LivingEntity) event.getEntity();
        } else if (event.getEntity() instanceof Rika2Entity) {
            rika = (LivingEntity) event.getEntity();
        }
        if (rika == null) return;

        ServerPlayer player = resolveOwner(rika);
        if (player == null) return;

        String pending = player.getPersistentData().m_128461_(PENDING_SUMMON);
        if (pending.isEmpty()) return;

        // The marker is removed before any checks, so it is used up even when the player lacks the
        // control advancement and the setup below is skipped.
        player.getPersistentData().m_128473_(PENDING_SUMMON);

        if (pending.equals("partial")) {
            // Health priority: HP carried over from a dismissed full form beats the banked partial
            // HP. The carry-over key is removed once used. Neither value may exceed 400, so a
            // banked 0 (unset) becomes a full 400.
            float savedHp = getSavedPartialHp(player);
            float transitionHp = player.getPersistentData().m_128457_("aurolith:full_to_partial_hp");
            if (transitionHp > 0) {
                savedHp = transitionHp;
                player.getPersistentData().m_128473_("aurolith:full_to_partial_hp");
            }
            // Sets the base max health to 400 and clamps the current health to it, but only if the
            // entity has the max-health attribute.
            if (rika.m_21204_().m_22171_(Attributes.f_22276_)) {
                rika.m_21051_(Attributes.f_22276_).m_22100_(PARTIAL_MAX_HP);
                rika.m_21153_(Math.min(savedHp, PARTIAL_MAX_HP));
            }
            // Without the rika-control advancement, the entity keeps the health change but is
            // neither marked managed nor counted as an active partial summon.
            if (hasRikaControl(player)) {
                rika.getPersistentData().m_128347_("despawn_flag", 0);
                player.getPersistentData().m_128379_(RIKA_PARTIAL_ACTIVE, true);
                rika.getPersistentData().m_128379_("aurolith:rika_managed", true);
            }
        } else if (pending.equals("full")) {
            // Any partial Rika is discarded first, with its HP saved, so only one form is out. The
            // 6000-tick effect together with the flag is what isFullManifestation checks.
            if (hasRikaControl(player)) {
                dismissPartialInternal(player);
                player.m_7292_(new MobEffectInstance(AurolithMobEffects.YUTA_FULL_MANIFESTATION.get(), FULL_DURATION, 0, false, false));
                player.getPersistentData().m_128379_(RIKA_FULL_ACTIVE, true);
                rika.getPersistentData().m_128347_("despawn_flag", 0);
                rika.getPersistentData().m_128379_("aurolith:rika_managed", true);
            }
        }
    }

    /**
     * On logout, the Rika entity is discarded and every summon and transition marker is cleared,
     * so nothing is pending when the player next logs in.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Entity rika = findAnyRika(player);
        if (rika != null && rika.m_6084_()) {
            rika.m_146870_();
        }
        player.getPersistentData().m_128473_("RIKA_UUID");
        player.getPersistentData().m_128473_(RIKA_FULL_ACTIVE);
        player.getPersistentData().m_128473_(RIKA_PARTIAL_ACTIVE);
        player.getPersistentData().m_128473_(PENDING_SUMMON);
        player.getPersistentData().m_128473_("aurolith:pending_full_to_partial");
        player.getPersistentData().m_128473_("aurolith:full_cutscene_tick");
    }

    /**
     * Returns false when the advancement is not registered on the server. Otherwise it reports
     * whether the player has completed it.
     */
    private static boolean hasRikaControl(ServerPlayer player) {
        Advancement adv = player.f_8924_.m_129889_().m_136041_(ResourceLocation.m_135822_("jujutsucraft:skill_rika_control", ':'));
        if (adv == null) return false;
        return player.m_8960_().m_135996_(adv).m_8193_();
    }

    /**
     * A copied technique is always cleared on death. After that, each active form is torn down
     * separately.
     */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        clearActiveCopyTechnique(player);

        // Partial HP is saved before the entity is discarded, so the next summon resumes at that
        // health. The 3600-tick cooldown is recorded even if no living Rika was found.
        if (isPartialManifestation(player)) {
            Entity rika = findAnyRika(player);
            if (rika != null && rika.m_6084_()) {
                savePartialHp(player, ((LivingEntity) rika).m_21223_());
                rika.m_146870_();
            }
            player.getPersistentData().m_128473_(RIKA_PARTIAL_ACTIVE);
            TechniqueCooldownService.recordSummonDeathCooldown(player, PARTIAL_MOVE_KEY, PARTIAL_DEATH_COOLDOWN);
        }
        // The full Rika is only flagged to despawn. Unlike dismissFull, this records no cooldown
        // and queues no transition to the partial form.
        if (isFullManifestation(player)) {
            Entity rika = findFullRika(player);
            if (rika != null && rika.m_6084_()) {
                rika.getPersistentData().m_128347_("despawn_flag", 1);
                rika.getPersistentData().m_128379_("aurolith:allow_despawn", true);
            }
            player.m_21195_(AurolithMobEffects.YUTA_FULL_MANIFESTATION.get());
            player.getPersistentData().m_128473_(RIKA_FULL_ACTIVE);
            player.getPersistentData().m_128473_("aurolith:active_copy_technique");
        }
    }

    /**
     * Runs at high priority and skips events already cancelled. It cancels damage in three cases:
     * a shared positive friend_num, an owner hitting its managed Rika, and a managed Rika hitting
     * its owner player.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRikaFriendlyFire(LivingAttackEvent event) {
        if (event.isCanceled()) {
            return;
        }
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }

        Entity source = event.getSource().m_7639_();
        LivingEntity target = event.getEntity();
        if (source == null) return;

        // A friend_num of 0 (or a missing key) means no team, so two entities that both read 0 are
        // not protected by this rule.
        double targetFN = target.getPersistentData().m_128459_("friend_num");
        double sourceFN = source.getPersistentData().m_128459_("friend_num");
        if (targetFN > 0.0D && targetFN == sourceFN) {
            event.setCanceled(true);
            return;
        }

        // The owner counts whether it hits directly or through an entity whose own OWNER_UUID
        // matches Rika's.
        if (isManagedRika(target) && isOwnerEntity(source, target)) {
            event.setCanceled(true);
            return;
        }

        if (isManagedRika(source) && target instanceof ServerPlayer && isOwnerEntity(target, source)) {
            event.setCanceled(true);
        }
    }

    /**
     * Reacts only to main-hand changes on the server. Moving from a copy katana to something else
     * clears the technique. Moving to any copy katana, including from another katana, sets its id
     * as active, syncs advancements and data, and shows the name.
     */
    @SubscribeEvent
    public static void onKatanaUnequipped(LivingEquipmentChangeEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getSlot() != EquipmentSlot.MAINHAND) return;

        boolean hadKatana = event.getFrom().m_41782_() && event.getFrom().m_41783_().m_128441_("aurolith:copy_tech");
        boolean hasKatana = event.getTo().m_41782_() && event.getTo().m_41783_().m_128441_("aurolith:copy_tech");

        if (hadKatana && !hasKatana) {
            clearActiveCopyTechnique(player);
        }

        if (hasKatana) {
            int techId = event.getTo().m_41783_().m_128451_("aurolith:copy_tech");
            player.getPersistentData().m_128405_("aurolith:active_copy_technique", techId);
            YutaCopyService.syncTechniqueAdvancements(player, techId);
            AurolithNetwork.syncCopyData(player);
            // The section-sign code colours the technique name, and passing true sends it to the
            // action bar instead of chat.
            player.m_5661_(Component.m_237113_(
                    "\u00a7b" + YutaCopyService.getTechniqueDisplayName(techId)), true);
        }
    }

    private static boolean isManagedRika(Entity entity) {
        return entity.getPersistentData().m_128471_("aurolith:rika_managed");
    }

    /**
     * A blank OWNER_UUID on Rika means no owner, so nothing is treated as the owner. Otherwise the
     * attacker matches by its own UUID or by sharing the same OWNER_UUID.
     */
    private static boolean isOwnerEntity(Entity attacker, Entity rika) {
        String ownerUuid = rika.getPersistentData().m_128461_("OWNER_UUID");
        if (ownerUuid.isBlank()) return false;
        if (attacker.m_20149_().equals(ownerUuid)) return true;
        String attackerOwner = attacker.getPersistentData().m_128461_("OWNER_UUID");
        return attackerOwner.equals(ownerUuid);
    }

    /**
     * Resolves Rika's owner to an online player in Rika's own level. It returns null when the UUID
     * is missing or unreadable, when the level is not a ServerLevel, or when the entity found
     * there is not a ServerPlayer.
     */
    private static ServerPlayer resolveOwner(Entity rika) {
        UUID ownerUuid = null;
        // Try the NBT UUID form first
        if (rika.getPersistentData().m_128441_("OWNER_UUID")) {
            try {
                ownerUuid = rika.getPersistentData().m_128342_("OWNER_UUID");
            } catch (Exception ignored) {
            }
        }
        // Fallback to string
        if (ownerUuid == null) {
            String uuidStr = rika.getPersistentData().m_128461_("OWNER_UUID");
            if (!uuidStr.isBlank()) {
                try {
                    ownerUuid = UUID.fromString(uuidStr);
                } catch (Exception ignored) {
                }
            }
        }
        if (ownerUuid == null) return null;
        if (!(rika.m_9236_() instanceof ServerLevel serverLevel)) return null;
        Entity owner = serverLevel.m_8791_(ownerUuid);
        return owner instanceof ServerPlayer sp ? sp : null;
    }

    /**
     * Voluntary partial dismiss. The current HP is banked and Rika is flagged to despawn rather
     * than discarded. skill is reset to 0, and a 200-tick cooldown is recorded even if no living
     * Rika was found.
     */
    public static void dismissPartial(ServerPlayer player) {
        if (player.m_9236_().m_5776_()) return;
        Entity rika = findAnyRika(player);
        if (rika instanceof LivingEntity livingRika && rika.m_6084_()) {
            savePartialHp(player, livingRika.m_21223_());
            rika.getPersistentData().m_128347_("despawn_flag", 1);
            rika.getPersistentData().m_128379_("aurolith:allow_despawn", true);
        }
        player.getPersistentData().m_128473_(RIKA_PARTIAL_ACTIVE);
        player.getPersistentData().m_128347_("skill", 0);
        TechniqueCooldownService.recordSummonDeathCooldown(player, PARTIAL_MOVE_KEY, PARTIAL_DISMISS_COOLDOWN);
    }

    /**
     * Used when switching to the full form. It discards Rika at once after banking its HP, and
     * records no cooldown and no skill reset.
     */
    private static void dismissPartialInternal(ServerPlayer player) {
        Entity rika = findAnyRika(player);
        if (rika instanceof LivingEntity livingRika && rika.m_6084_()) {
            savePartialHp(player, livingRika.m_21223_());
            rika.m_146870_();
        }
        player.getPersistentData().m_128473_(RIKA_PARTIAL_ACTIVE);
    }

    /**
     * Normal end of the full form. Rika's position and rotation are stored, the effect and flag
     * are cleared, and the copy technique is torn down. A 12000-tick cooldown is recorded, and
     * pending_full_to_partial is set so that onPlayerTick resummons the partial form where the
     * full one stood.
     */
    public static void dismissFull(ServerPlayer player) {
        if (player.m_9236_().m_5776_()) return;

        Entity rika = findFullRika(player);
        if (rika instanceof LivingEntity living && living.m_6084_()) {
            // These five doubles become the x_pos, y_pos, z_pos, yaw and pitch values written in
            // onPlayerTick before the partial resummon.
            player.getPersistentData().m_128347_("aurolith:full_rika_x", rika.m_20185_());
            player.getPersistentData().m_128347_("aurolith:full_rika_y", rika.m_20186_());
            player.getPersistentData().m_128347_("aurolith:full_rika_z", rika.m_20189_());
            player.getPersistentData().m_128347_("aurolith:full_rika_yaw", rika.m_146908_());
            player.getPersistentData().m_128347_("aurolith:full_rika_pitch", rika.m_146909_());
            rika.getPersistentData().m_128347_("despawn_flag", 1);
            rika.getPersistentData().m_128379_("aurolith:allow_despawn", true);
        }

        player.m_21195_(AurolithMobEffects.YUTA_FULL_MANIFESTATION.get());
        player.getPersistentData().m_128473_(RIKA_FULL_ACTIVE);

        clearActiveCopyTechnique(player);

        TechniqueCooldownService.recordCustomMoveStart(player, FULL_MOVE_KEY, FULL_COOLDOWN_DURATION);
        player.getPersistentData().m_128379_("aurolith:pending_full_to_partial", true);
    }

    /**
     * Ends the full form without resummoning a partial one, as when a domain starts. The cooldown
     * shrinks by twice the remaining effect time, and RIKA_UUID is removed so the finder helpers
     * stop returning the old entity.
     */
    public static void dismissFullNoTransition(ServerPlayer player) {
        if (player.m_9236_().m_5776_()) return;
        MobEffectInstance effect = player.m_21124_(AurolithMobEffects.YUTA_FULL_MANIFESTATION.get());
        int remaining = effect != null ? effect.m_19557_() : 0;
        // For example, 3000 ticks left gives 12000 - 6000 = 6000 ticks of cooldown. 6000 left
        // gives 0. With no effect (remaining 0), the full 12000 applies.
        int cooldownTicks = Math.max(0, (int) (FULL_COOLDOWN_DURATION - 2.0 * remaining));

        Entity rika = findFullRika(player);
        if (rika instanceof LivingEntity living && living.m_6084_()) {
            rika.getPersistentData().m_128347_("despawn_flag", 1);
            rika.getPersistentData().m_128379_("aurolith:allow_despawn", true);
        }

        player.m_21195_(AurolithMobEffects.YUTA_FULL_MANIFESTATION.get());
        player.getPersistentData().m_128473_(RIKA_FULL_ACTIVE);
        player.getPersistentData().m_128473_("RIKA_UUID");
        player.getPersistentData().m_128473_("aurolith:full_cutscene_tick");

        clearActiveCopyTechnique(player);

        TechniqueCooldownService.recordCustomMoveStart(player, FULL_MOVE_KEY, cooldownTicks);
    }

    /**
     * When a RikaEntity owned by a player with a pending transition leaves its level, its health,
     * capped at 400, is stored for onEntityJoinLevel to apply to the partial summon. A full Rika
     * at 550 HP therefore leaves 400.
     */
    @SubscribeEvent
    public static void onFullRikaLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) return;

        if (event.getEntity() instanceof net.mcreator.jujutsucraft.entity.RikaEntity rika) {
            ServerPlayer player = resolveOwner(rika);
            if (player == null) return;
            if (!player.getPersistentData().m_128471_("aurolith:pending_full_to_partial")) return;

            float hp = rika.m_21223_();
            player.getPersistentData().m_128350_("aurolith:full_to_partial_hp", Math.min(hp, PARTIAL_MAX_HP));
        }
    }

    /**
     * Clears the copy technique, then ends whichever form the flags show, with the matching
     * cooldown. Unlike a player death, no partial HP is saved, so the last banked value stays.
     */
    public static void onRikaDeath(ServerPlayer player) {
        clearActiveCopyTechnique(player);

        if (isPartialManifestation(player)) {
            player.getPersistentData().m_128473_(RIKA_PARTIAL_ACTIVE);
            TechniqueCooldownService.recordSummonDeathCooldown(player, PARTIAL_MOVE_KEY, PARTIAL_DEATH_COOLDOWN);
        }
        if (isFullManifestation(player)) {
            player.m_21195_(AurolithMobEffects.YUTA_FULL_MANIFESTATION.get());
            player.getPersistentData().m_128473_(RIKA_FULL_ACTIVE);
            TechniqueCooldownService.recordCustomMoveStart(player, FULL_MOVE_KEY, FULL_COOLDOWN_DURATION);
        }
    }

    /**
     * Caps at 400 before storing.
     */
    public static void savePartialHp(ServerPlayer player, float hp) {
        player.getPersistentData().m_128350_(RIKA_PARTIAL_HP, Math.min(hp, PARTIAL_MAX_HP));
    }

    /**
     * A stored value of 0 or below, including a missing key, counts as full health.
     */
    public static float getSavedPartialHp(ServerPlayer player) {
        float saved = player.getPersistentData().m_128457_(RIKA_PARTIAL_HP);
        return saved <= 0 ? PARTIAL_MAX_HP : saved;
    }

    /**
     * Looks only in the player's current level, unlike findAnyRika, which scans every loaded
     * level.
     */
    public static boolean isRikaInCurrentDimension(ServerPlayer player) {
        java.util.UUID uuid = readRikaUuid(player);
        if (uuid == null) return false;
        Entity entity = ((ServerLevel) player.m_9236_()).m_8791_(uuid);
        return (entity instanceof net.mcreator.jujutsucraft.entity.RikaEntity
                || entity instanceof net.mcreator.jujutsucraft.entity.Rika2Entity)
                && entity.m_6084_();
    }

    /**
     * Moves a living Rika into the player's current level 2 blocks behind them. With yaw 0 the
     * offset is (0, -2) in x and z, and with yaw 90 it is (+2, 0). It plays the particles and
     * sound at that spot.
     */
    public static void teleportRikaToPlayer(ServerPlayer player) {
        Entity rika = findAnyRika(player);
        if (rika == null || !rika.m_6084_()) return;
        // Place Rika at a fixed 2-block offset behind the player's facing direction
        float yawRad = player.m_146908_() * (float) Math.PI / 180.0F;
        double spawnX = player.m_20185_() + Math.sin(yawRad) * 2.0D;
        double spawnZ = player.m_20189_() - Math.cos(yawRad) * 2.0D;
        ServerLevel currentDim = (ServerLevel) player.m_9236_();
        rika.m_264318_(currentDim, spawnX, player.m_20186_(), spawnZ, Collections.emptySet(),
                player.m_146908_(), player.m_146909_());
        if (player.m_9236_() instanceof ServerLevel sl) {
            sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123810_,
                    spawnX, player.m_20186_() + 1.0D, spawnZ, 20, 1.0D, 1.0D, 1.0D, 0.3D);
            sl.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123759_,
                    spawnX, player.m_20186_() + 1.0D, spawnZ, 10, 0.5D, 0.5D, 0.5D, 0.1D);
            sl.m_5594_(null, BlockPos.m_274561_(spawnX, player.m_20186_(), spawnZ),
                    SoundEvents.f_11852_, SoundSource.NEUTRAL, 1.0F, 1.0F);
        }
    }

    /**
     * Public alias for findAnyRika.
     */
    public static Entity findRika(ServerPlayer player) {
        return findAnyRika(player);
    }

    /**
     * Removes any partial Rika with its HP saved, then clears RIKA_UUID and the player's
     * friend_num. The lookups return null until a new Rika UUID is stored.
     */
    public static void prepareFullManifestation(ServerPlayer player) {
        dismissPartialInternal(player);
        player.getPersistentData().m_128473_("RIKA_UUID");
        player.getPersistentData().m_128347_("friend_num", 0.0D);
    }

    /**
     * Cutscene freeze: applies darkness, Slowness X and the technique cooldown effects
     * to every living entity within 16 blocks of the player.
     */
    public static void applyCutsceneFreeze(net.minecraft.world.level.LevelAccessor world, ServerPlayer player) {
        // A zero-size box at the player's feet grown by 16 gives a 32-block cube. It contains the
        // player, so the player is affected too.
        net.minecraft.world.phys.AABB aabb = new net.minecraft.world.phys.AABB(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_20185_(), player.m_20186_(), player.m_20189_()).m_82400_(16.0d);
        for (LivingEntity nearby : world.m_45976_(LivingEntity.class, aabb)) {
            nearby.m_7292_(new MobEffectInstance(net.minecraft.world.effect.MobEffects.f_216964_, 80, 0, false, false));
            nearby.m_7292_(new MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19597_, 40, 9, false, false));
            nearby.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME.get(), 40, 0, false, false));
            nearby.m_7292_(new MobEffectInstance(JujutsucraftModMobEffects.COOLDOWN_TIME_COMBAT.get(), 40, 0, false, false));
        }
    }

    /**
     * Reads the UUID form when the hasUUID check passes. Otherwise it parses the string form,
     * returning null for blank or malformed text.
     */
    private static java.util.UUID readRikaUuid(ServerPlayer player) {
        if (!player.getPersistentData().m_128403_("RIKA_UUID")) {
            String uuidStr = player.getPersistentData().m_128461_("RIKA_UUID");
            if (uuidStr.isBlank()) return null;
            try {
                return java.util.UUID.fromString(uuidStr);
            } catch (Exception ignored) {
                return null;
            }
        }
        return player.getPersistentData().m_128342_("RIKA_UUID");
    }

    /**
     * Scans every loaded level for a living RikaEntity or Rika2Entity with the stored UUID. It
     * returns null when the player has no server, when no UUID is stored, or when the match is
     * dead.
     */
    private static Entity findAnyRika(ServerPlayer player) {
        if (player.m_20194_() == null) return null;
        java.util.UUID uuid = readRikaUuid(player);
        if (uuid == null) return null;
        for (ServerLevel level : player.m_20194_().m_129785_()) {
            Entity entity = level.m_8791_(uuid);
            if ((entity instanceof net.mcreator.jujutsucraft.entity.RikaEntity
                    || entity instanceof net.mcreator.jujutsucraft.entity.Rika2Entity)
                    && entity.m_6084_()) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Same scan, but only a RikaEntity counts, so a Rika2Entity with that UUID is ignored.
     */
    private static Entity findFullRika(ServerPlayer player) {
        if (player.m_20194_() == null) return null;
        java.util.UUID uuid = readRikaUuid(player);
        if (uuid == null) return null;
        for (ServerLevel level : player.m_20194_().m_129785_()) {
            Entity entity = level.m_8791_(uuid);
            if (entity instanceof net.mcreator.jujutsucraft.entity.RikaEntity && entity.m_6084_()) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Cuts damage by 20% when the attacker carries copy_damage_entity, so 10 becomes 8. Attackers
     * tagged damage_pre_reduced are skipped, and so is damage of zero or less.
     */
    @SubscribeEvent
    public static void onLivingHurtApplyCopyDamage(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (event.getAmount() <= 0.0F) return;

        Entity entity = event.getSource() != null ? event.getSource().m_7639_() : null;
        if (entity == null) return;

        if (entity.getPersistentData().m_128471_("aurolith:damage_pre_reduced")) return;
        if (entity.getPersistentData().m_128471_("aurolith:copy_damage_entity")) {
            event.setAmount(event.getAmount() * 0.8F);
        }
    }

    /**
     * Runs once per tick, in the END phase, for server players only. It first returns early after
     * a full-form expiry, then handles the transition, regeneration, domain, expiry and katana
     * steps in that order.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        // Detect loss of technique 5 and clear active copy
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
            // Acts on the edge: the copy id is removed only on the tick when technique 5
            // disappears from both slots. Unlike clearActiveCopyTechnique, no cleanup runs.
            boolean hasCT5 = cap.PlayerCurseTechnique == 5.0 || cap.PlayerCurseTechnique2 == 5.0;
            boolean prevHadCT5 = player.getPersistentData().m_128471_("aurolith:prev_has_ct5");
            if (prevHadCT5 && !hasCT5) {
                // Technique 5 was just lost — clear the active copy and sync to client
                player.getPersistentData().m_128473_("aurolith:active_copy_technique");
                AurolithNetwork.syncCopyData(player);
            }
            player.getPersistentData().m_128379_("aurolith:prev_has_ct5", hasCT5);
        });

        boolean hasEffect = player.m_21023_(AurolithMobEffects.YUTA_FULL_MANIFESTATION.get());
        boolean activeFlag = player.getPersistentData().m_128471_(RIKA_FULL_ACTIVE);

        // Keep RIKA_FULL_ACTIVE flag in sync with the mob effect lifetime.
        if (activeFlag) {
            if (!hasEffect) {
                // This returns, so the rest of this tick is skipped. The pending transition set by
                // dismissFull is handled on a later tick.
                dismissFull(player);
                return;
            } else {
                long gameTime = player.m_9236_().m_46467_();

                // Cursed Energy refill during full manifestation
                player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(cap -> {
                    // Every 10 game ticks it adds 10 cursed energy, capped at max plus bonus, with
                    // the cap never below 0. With a max of 1000, a bonus of 200 and 1195 current,
                    // the result is 1200.
                    if (gameTime % 10L == 0L) {
                        double refill = 10.0;
                        double effectiveMax = Math.max(0.0, cap.PlayerCursePowerMAX + CursePowerMaxUtil.getBonus(player));
                        cap.PlayerCursePower = Math.min(effectiveMax, cap.PlayerCursePower + refill);
                    }
                });

                // Heal under Reverse Cursed Technique ability
                if (player.m_21023_(JujutsucraftModMobEffects.REVERSE_CURSED_TECHNIQUE.get())) {
                    // A missing timestamp reads 0, so the first check heals at once. After that,
                    // healing repeats whenever 4 or more ticks have passed.
                    long lastHeal = player.getPersistentData().m_128454_(RIKA_LAST_RCT_HEAL);
                    if (gameTime - lastHeal >= RCT_HEAL_INTERVAL) {
                        player.m_5634_(PARTIAL_HEAL_RATE);
                        player.getPersistentData().m_128356_(RIKA_LAST_RCT_HEAL, gameTime);
                    }
                }

                // Per-technique ticking during full manifestation
                int activeCopy = player.getPersistentData().m_128451_("aurolith:active_copy_technique");
                if (activeCopy == 38) {
                    UroCounterProcedure.execute(player.m_9236_(), player);
                    // Continuous self-buffs: Resistance XV + Fire Resistance IV
                    if (!player.m_21023_(net.minecraft.world.effect.MobEffects.f_19606_)) {
                        player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19606_, 100, 14, false, false));
                    }
                    if (!player.m_21023_(net.minecraft.world.effect.MobEffects.f_19607_)) {
                        player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19607_, 100, 3, false, false));
                    }
                }
                if (activeCopy == 4 && !player.m_21023_(net.minecraft.world.effect.MobEffects.f_19607_)) {
                    player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19607_, 100, 0, false, false));
                }
                if (activeCopy == 8 && !player.m_21023_(net.minecraft.world.effect.MobEffects.f_19608_)) {
                    player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19608_, 100, 0, false, false));
                }
                // The id 36 buffs apply only while the player rides an EntityBroomEntity.
                if (activeCopy == 36) {
                    if ((Object) player.m_20202_() instanceof net.mcreator.jujutsucraft.entity.EntityBroomEntity) {
                        if (!player.m_21023_(net.minecraft.world.effect.MobEffects.f_19620_)) {
                            player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19620_, 100, 4, false, false, false));
                        }
                        if (!player.m_21023_(net.minecraft.world.effect.MobEffects.f_19591_)) {
                            player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19591_, 100, 0, false, false, false));
                        }
                    }
                }
            }
        }

        // Deferred full-to-partial transition: wait for full Rika entity to despawn, then spawn partial
        if (player.getPersistentData().m_128471_("aurolith:pending_full_to_partial") && findFullRika(player) == null && !YutaDomainService.isDomainActive(player)) {
            player.getPersistentData().m_128473_("aurolith:pending_full_to_partial");
            player.getPersistentData().m_128473_("RIKA_UUID");
            player.getPersistentData().m_128347_("friend_num", 0);

            boolean hasControl = hasRikaControl(player);
            // cnt3 is 1 only with the rika-control advancement. These values and the stored
            // position and rotation are written just before CursedTechniqueOkkotsuProcedure runs.
            player.getPersistentData().m_128347_("cnt1", 4.0);
            player.getPersistentData().m_128347_("cnt2", 1.0);
            player.getPersistentData().m_128347_("cnt3", hasControl ? 1.0 : 0.0);
            player.getPersistentData().m_128347_("cnt4", 0.0);
            player.getPersistentData().m_128347_("x_pos", player.getPersistentData().m_128459_("aurolith:full_rika_x"));
            player.getPersistentData().m_128347_("y_pos", player.getPersistentData().m_128459_("aurolith:full_rika_y"));
            player.getPersistentData().m_128347_("z_pos", player.getPersistentData().m_128459_("aurolith:full_rika_z"));
            // Without a stored rotation, yaw falls back to the player's own yaw and pitch to 0.
            player.getPersistentData().m_128347_("yaw", player.getPersistentData().m_128441_("aurolith:full_rika_yaw")
                    ? player.getPersistentData().m_128459_("aurolith:full_rika_yaw") : (double) player.m_146908_());
            player.getPersistentData().m_128347_("pitch", player.getPersistentData().m_128441_("aurolith:full_rika_pitch")
                    ? player.getPersistentData().m_128459_("aurolith:full_rika_pitch") : 0.0);
            // The "partial" marker makes onEntityJoinLevel apply the carried-over HP and the
            // managed flags when the owned Rika joins.
            player.getPersistentData().m_128359_("aurolith:pending_summon", "partial");
            player.getPersistentData().m_128347_("skill", 510);
            CursedTechniqueOkkotsuProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
        }

        // HP Regeneration for partial Rika
        if (!hasAnyRika(player) && !isPartialOnCooldown(player)) {
            float savedHp = getSavedPartialHp(player);
            if (savedHp < PARTIAL_MAX_HP) {
                savedHp = Math.min(savedHp + PARTIAL_HEAL_RATE, PARTIAL_MAX_HP);
                player.getPersistentData().m_128350_(RIKA_PARTIAL_HP, savedHp);
            }
        }

        // Dismiss Rika summons when cursed technique domain activates
        boolean hadDomain = player.getPersistentData().m_128471_("aurolith:had_domain");
        boolean hasDomain = player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
        if (hasDomain && !hadDomain) {
            // Cursed technique domain just activated — dismiss summons
            if (isFullManifestation(player)) {
                dismissFullNoTransition(player);
            } else if (isPartialManifestation(player)) {
                dismissPartial(player);
            }
        }
        // Domain deactivated — run cleanup for all domain-buffered copy techniques
        if (hadDomain && !hasDomain) {
            // Remove copy katanas from the inventory
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (stack.m_41782_() && stack.m_41783_().m_128441_("aurolith:copy_tech")) {
                    player.m_150109_().m_6836_(i, ItemStack.f_41583_);
                }
            }
            // Run cleanup for all domain copy techniques
            int[] domainTechIds = player.getPersistentData().m_128465_("aurolith:domain_copy_tech_ids");
            for (int techId : domainTechIds) {
                runTechniqueCleanup(player, techId);
            }
            player.getPersistentData().m_128473_("aurolith:domain_copy_tech_ids");
            // Clear leftover state
            player.m_21195_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get());
            player.m_21195_(JujutsucraftModMobEffects.DEATH_PAINTING_BLOOD.get());
            player.getPersistentData().m_128473_("aurolith:player_damage_multiplier");
            player.getPersistentData().m_128347_("skill", 0);
            player.getPersistentData().m_128473_("aurolith:active_copy_technique");
            AurolithNetwork.syncCopyData(player);
            // Clear domain katana tracking
            player.getPersistentData().m_128473_("aurolith:domain_katana_pool_loaded");
            player.getPersistentData().m_128473_("aurolith:copy_tech_id_count");
        }
        player.getPersistentData().m_128379_("aurolith:had_domain", hasDomain);

        // Check extraction expiry
        long expiresAt = player.getPersistentData().m_128454_("aurolith:extraction_expires_at");
        if (expiresAt > 0 && player.m_9236_().m_46467_() >= expiresAt) {
            player.getPersistentData().m_128473_("aurolith:extraction_expires_at");
            int activeTech = player.getPersistentData().m_128451_("aurolith:active_copy_technique");
            if (activeTech > 0) {
                // Consume one extraction use of the active technique
                GetoExtractionService.consumeExtractionUse(player, activeTech);
            }
            clearActiveCopyTechnique(player);
        }

        // Skill value no longer matches the stored katana skill — consume the held copy katana
        int pendingKatanaSkill = player.getPersistentData().m_128451_("aurolith:katana_skill_value");
        if (pendingKatanaSkill > 0 && player.getPersistentData().m_128459_("skill") != (double) pendingKatanaSkill) {
            player.getPersistentData().m_128473_("aurolith:katana_skill_value");
            // Consume the copy katana held in the main hand
            ItemStack held = player.m_21205_();
            if (held.m_41782_() && held.m_41783_().m_128441_("aurolith:copy_tech")) {
                held.m_41774_(1);
                // If that was the last katana, the id moves to cleared_copy_technique so a later
                // clearActiveCopyTechnique can still run its cleanup after the active id is gone.
                if (held.m_41619_()) {
                    int clearedTech = player.getPersistentData().m_128451_("aurolith:active_copy_technique");
                    player.getPersistentData().m_128405_("aurolith:cleared_copy_technique", clearedTech);
                    player.getPersistentData().m_128473_("aurolith:active_copy_technique");
                    AurolithNetwork.syncCopyData(player);
                }
            }
        }
    }
}
