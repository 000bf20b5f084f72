/*
 * Runs a one-time examination that can unlock the first level of the simple-domain skill node.
 * Clicking that node spawns a marked, owner-tagged examiner next to the player, or reuses one
 * already nearby, and records its UUID on the player. Right-clicking the examiner grades the
 * player's barrier stat against the node's level-1 requirement and checks insight before asking
 * the skill-tree service to unlock the node. Every examination outcome discards the examiner and
 * clears the player's tracking key. The shared state is three persistent-data keys: two on the
 * examiner and one on the player.
 */
package com.talvotra.jujutsuaurolith.kusakabe;

import com.talvotra.jujutsuaurolith.skilltree.SkillTreeNode;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeStat;

import java.util.UUID;

import net.mcreator.jujutsucraft.entity.KusakabeAtsuyaEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KusakabeSimpleDomainTrainerService {
    private static final String TRAINER_MARKER_KEY = "kronos_sd_examiner";
    private static final String TRAINER_OWNER_KEY = "kronos_sd_examiner_owner";
    private static final String TRACKED_TRAINER_KEY = "kronos_sd_examiner_uuid";
    /**
     * Squared, because it is compared with a squared distance: an existing examiner within 48
     * blocks (2304 squared) in the same level is reused rather than replaced.
     */
    private static final double TRAINER_REUSE_DISTANCE_SQR = 48.0D * 48.0D;

    private KusakabeSimpleDomainTrainerService() {
    }

    /**
     * Returns false only when there is no player, the skill tree is off, or the node is already
     * learned, so the caller can handle the click normally. True means the click was used up here,
     * even if spawning failed.
     */
    public static boolean handleInitialNodeClick(ServerPlayer player) {
        if (player == null || !SkillTreeService.isEnabled(player)) {
            return false;
        }
        if (SkillTreeService.getNodeLevel(player, SkillTreeNode.SIMPLE_DOMAIN) > 0) {
            return false;
        }

        // A tracked examiner that is in another level or too far away is discarded before a new
        // one is spawned, so each player keeps at most one tracked examiner.
        KusakabeAtsuyaEntity existingTrainer = resolveTrackedTrainer(player);
        if (existingTrainer != null) {
            if (existingTrainer.m_9236_() == player.m_9236_() && existingTrainer.m_20280_(player) <= TRAINER_REUSE_DISTANCE_SQR) {
                say(player, "message.jujutsucraft_aurelionite.simple_domain_examiner.exists");
                say(player, "message.jujutsucraft_aurelionite.simple_domain_examiner.spawn_2");
                return true;
            }
            despawnTrainer(player, existingTrainer);
        }

        KusakabeAtsuyaEntity trainer = spawnTrainer(player);
        if (trainer == null) {
            say(player, "message.jujutsucraft_aurelionite.simple_domain_examiner.spawn_failed");
            return true;
        }

        trackTrainer(player, trainer);
        say(player, "message.jujutsucraft_aurelionite.simple_domain_examiner.spawn_1");
        say(player, "message.jujutsucraft_aurelionite.simple_domain_examiner.spawn_2");
        return true;
    }

    /**
     * The boolean marker separates examiners from ordinary entities of the same type, which this
     * service leaves alone.
     */
    public static boolean isTrainerEntity(Entity entity) {
        return entity instanceof KusakabeAtsuyaEntity
                && entity.getPersistentData().m_128471_(TRAINER_MARKER_KEY);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Interaction fires once per hand, so limiting it to the main hand on the server runs the
        // examination once per click.
        if (event.getLevel().m_5776_() || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (!isTrainerEntity(event.getTarget())) {
            return;
        }

        // Cancelling with a SUCCESS result stops the entity's own interaction from running. This
        // also happens for players who do not own the examiner, so they only get the refusal
        // message.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);

        Entity target = event.getTarget();
        if (!isTrainerOwnedBy(target, player)) {
            say(player, "message.jujutsucraft_aurelionite.simple_domain_examiner.not_yours");
            return;
        }

        handleExamination(player, (KusakabeAtsuyaEntity) target);
    }

    /**
     * All four outcomes discard the examiner: already passed, barrier too low, no insight, or the
     * unlock attempt. A new attempt therefore needs another node click.
     */
    private static void handleExamination(ServerPlayer player, KusakabeAtsuyaEntity trainer) {
        if (SkillTreeService.getNodeLevel(player, SkillTreeNode.SIMPLE_DOMAIN) > 0) {
            say(player, "message.jujutsucraft_aurelionite.simple_domain_examiner.already_passed");
            despawnTrainer(player, trainer);
            return;
        }

        int barrier = SkillTreeService.getStatValue(player, SkillTreeStat.BARRIER);
        int requiredBarrier = SkillTreeNode.SIMPLE_DOMAIN.requiredStatPointsForLevel(1);
        // The grade is shown to the player even when the barrier check below fails, so a failing
        // player sees F.
        String grade = determineGradeLetter(barrier, requiredBarrier);

        say(player, "message.jujutsucraft_aurelionite.simple_domain_examiner.dialogue_1");
        say(player, "message.jujutsucraft_aurelionite.simple_domain_examiner.dialogue_2");
        say(player, "message.jujutsucraft_aurelionite.simple_domain_examiner.grade", grade, barrier, requiredBarrier);

        if (barrier < requiredBarrier) {
            say(player, "message.jujutsucraft_aurelionite.simple_domain_examiner.result_fail_barrier", requiredBarrier);
            despawnTrainer(player, trainer);
            return;
        }

        // A barrier at or above the requirement still fails here when the player has no insight
        // left.
        if (SkillTreeService.getInsight(player) <= 0) {
            say(player, "message.jujutsucraft_aurelionite.simple_domain_examiner.result_fail_insight");
            despawnTrainer(player, trainer);
            return;
        }

        // The unlock itself is left to the skill-tree service, which can still refuse. That case
        // gets its own message.
        if (SkillTreeService.unlockInitialSimpleDomainFromTrainer(player)) {
            say(player, "message.jujutsucraft_aurelionite.simple_domain_examiner.result_pass");
        } else {
            say(player, "message.jujutsucraft_aurelionite.simple_domain_examiner.result_blocked");
        }

        despawnTrainer(player, trainer);
    }

    /**
     * Returns null when the entity cannot be created or no free spot is found, and nothing is
     * added to the level in either case.
     */
    private static KusakabeAtsuyaEntity spawnTrainer(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        KusakabeAtsuyaEntity trainer = JujutsucraftModEntities.KUSAKABE_ATSUYA.get().m_20615_(level);
        if (trainer == null) {
            return null;
        }

        Vec3 spawnPosition = findSpawnPosition(player, trainer);
        if (spawnPosition == null) {
            return null;
        }

        // Adding 180 degrees to the player's yaw turns the examiner to face the player. Body and
        // head are set to the same angle so it does not turn its head on spawn.
        float yaw = player.m_146908_() + 180.0F;
        trainer.m_7678_(spawnPosition.f_82479_, spawnPosition.f_82480_, spawnPosition.f_82481_, yaw, 0.0F);
        trainer.m_5616_(yaw);
        trainer.m_5618_(yaw);
        // The examiner has no AI, cannot be hurt, stays loaded, picks up nothing and has no
        // target, so it stands still until it is discarded.
        trainer.m_21557_(true);
        trainer.m_20331_(true);
        trainer.m_21530_();
        trainer.m_21553_(false);
        trainer.m_6710_(null);
        trainer.m_6593_(Component.m_237115_("entity.jujutsucraft.kusakabe_atsuya"));
        trainer.m_20340_(true);

        // These two keys are what the marker and owner checks read later. They must be set before
        // the entity is added to the level.
        trainer.getPersistentData().m_128379_(TRAINER_MARKER_KEY, true);
        trainer.getPersistentData().m_128362_(TRAINER_OWNER_KEY, player.m_20148_());

        level.m_7967_(trainer);
        return trainer;
    }

    /**
     * Moves the trainer entity itself to each candidate spot in order to run the collision test,
     * which changes its position as a side effect. The caller positions it again afterwards.
     */
    private static Vec3 findSpawnPosition(ServerPlayer player, KusakabeAtsuyaEntity trainer) {
        ServerLevel level = player.m_284548_();
        Vec3 origin = player.m_20182_();
        Vec3 look = player.m_20154_();
        Vec3 horizontalLook = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        // Looking almost straight up or down leaves a near-zero horizontal vector, which cannot be
        // normalized, so +Z is used instead.
        if (horizontalLook.m_82556_() < 0.0001D) {
            horizontalLook = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            horizontalLook = horizontalLook.m_82541_();
        }
        // A horizontal vector at right angles to the look direction, used for the sideways
        // offsets.
        Vec3 right = new Vec3(-horizontalLook.f_82481_, 0.0D, horizontalLook.f_82479_);

        // Candidates in order of preference: 2.5 blocks ahead, 2 ahead and 1.5 to either side, 2
        // to either side, then 2 behind.
        Vec3[] offsets = new Vec3[]{
                horizontalLook.m_82490_(2.5D),
                horizontalLook.m_82490_(2.0D).m_82549_(right.m_82490_(1.5D)),
                horizontalLook.m_82490_(2.0D).m_82546_(right.m_82490_(1.5D)),
                right.m_82490_(2.0D),
                right.m_82490_(-2.0D),
                horizontalLook.m_82490_(-2.0D)
        };

        // Each of the 6 offsets is tried at the player's feet height, one block up and one block
        // down, for 18 candidates in total.
        double[] yOffsets = new double[]{0.0D, 1.0D, -1.0D};
        float yaw = player.m_146908_() + 180.0F;

        for (Vec3 offset : offsets) {
            for (double yOffset : yOffsets) {
                double x = origin.f_82479_ + offset.f_82479_;
                double y = origin.f_82480_ + yOffset;
                double z = origin.f_82481_ + offset.f_82481_;
                BlockPos blockPos = BlockPos.m_274561_(x, y, z);
                // Spots outside the world border are skipped before the collision test is run.
                if (!level.m_6857_().m_61937_(blockPos)) {
                    continue;
                }

                trainer.m_7678_(x, y, z, yaw, 0.0F);
                if (level.m_45786_(trainer)) {
                    return new Vec3(x, y, z);
                }
            }
        }

        // If all 18 spots collide, one block above the player is tried last. Null means the spawn
        // is abandoned.
        trainer.m_7678_(origin.f_82479_, origin.f_82480_ + 1.0D, origin.f_82481_, yaw, 0.0F);
        return level.m_45786_(trainer) ? trainer.m_20182_() : null;
    }

    /**
     * Searches every level for the recorded UUID. If the entity is gone or no longer a marked
     * examiner owned by this player, the stale key is removed.
     */
    private static KusakabeAtsuyaEntity resolveTrackedTrainer(ServerPlayer player) {
        if (!player.getPersistentData().m_128403_(TRACKED_TRAINER_KEY)) {
            return null;
        }

        UUID trainerId = player.getPersistentData().m_128342_(TRACKED_TRAINER_KEY);
        Entity entity = findEntity(player.f_8924_, trainerId);
        if (entity instanceof KusakabeAtsuyaEntity trainerEntity && isTrainerOwnedBy(trainerEntity, player)) {
            return trainerEntity;
        }

        player.getPersistentData().m_128473_(TRACKED_TRAINER_KEY);
        return null;
    }

    /**
     * Returns the first entity found with this UUID while checking each loaded level in turn, or
     * null if none has it.
     */
    private static Entity findEntity(MinecraftServer server, UUID entityId) {
        if (server == null || entityId == null) {
            return null;
        }

        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(entityId);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Ownership needs the examiner marker and an owner UUID that matches this player's UUID.
     */
    private static boolean isTrainerOwnedBy(Entity entity, ServerPlayer player) {
        return entity != null
                && player != null
                && isTrainerEntity(entity)
                && entity.getPersistentData().m_128403_(TRAINER_OWNER_KEY)
                && player.m_20148_().equals(entity.getPersistentData().m_128342_(TRAINER_OWNER_KEY));
    }

    private static void trackTrainer(ServerPlayer player, Entity trainer) {
        player.getPersistentData().m_128362_(TRACKED_TRAINER_KEY, trainer.m_20148_());
    }

    /**
     * The player's tracking key is cleared only when it points at this same entity, so discarding
     * some other examiner leaves a valid record in place. Entities that are already dead are not
     * discarded again.
     */
    private static void despawnTrainer(ServerPlayer player, Entity trainer) {
        if (player != null && trainer != null
                && player.getPersistentData().m_128403_(TRACKED_TRAINER_KEY)
                && trainer.m_20148_().equals(player.getPersistentData().m_128342_(TRACKED_TRAINER_KEY))) {
            player.getPersistentData().m_128473_(TRACKED_TRAINER_KEY);
        }
        if (trainer != null && trainer.m_6084_()) {
            trainer.m_146870_();
        }
    }

    /**
     * Example with a requirement of 10: a barrier of 20 or more gives A, 15 to 19 gives B, 10 to
     * 14 gives C, and below 10 gives F. With a requirement of 3, the A threshold (6) is lower than
     * the B threshold (8), so B is never awarded.
     */
    private static String determineGradeLetter(int barrier, int requiredBarrier) {
        if (barrier >= requiredBarrier * 2) {
            return "A";
        }
        if (barrier >= requiredBarrier + 5) {
            return "B";
        }
        if (barrier >= requiredBarrier) {
            return "C";
        }
        return "F";
    }

    /**
     * Sends a gray translatable message to the chat rather than the action bar, with the arguments
     * filled into the translation.
     */
    private static void say(ServerPlayer player, String key, Object... args) {
        player.m_5661_(Component.m_237110_(key, args).m_130940_(ChatFormatting.GRAY), false);
    }
}
