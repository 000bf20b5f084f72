/*
 * Spawns and maintains a single Hakari door entity placed a fixed 2.5 blocks along the caster's
 * view, at three-quarter body height. executeFixedDoorsCast is called once per tick of a cast and
 * counts those calls in the caster's cnt1. The spawn, texture roll, cooldown and animation happen
 * only on the call where cnt1 reaches 1. The door keeps its own locked yaw and pitch in persistent
 * data, which lockDoorOrientation reads back, so those keys must be written before it runs. The
 * texture tier comes from computeDoorTextureRoll, whose best roll is capped by the domain damage
 * total tracked in HakariJackpotChanceService.
 */
package com.talvotra.jujutsuaurolith.hakari;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;
import com.talvotra.jujutsuaurolith.guard.PerfectGuardStunService;

import java.util.List;

import net.mcreator.jujutsucraft.entity.EntityDoorsEntity;
import net.mcreator.jujutsucraft.procedures.LogicAttackProcedure;
import net.mcreator.jujutsucraft.procedures.PlayAnimationProcedure;
import net.mcreator.jujutsucraft.procedures.SetNoAIandInvulnerableProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Helpers for Hakari's native-compatible ({@code Doors_Select=6}) door flow.
 */
public final class HakariDoorService {

    /**
     * Passed with DOORS_SELECT to the native move cooldown; HakariJackpotChanceService compares
     * skill_domain against the same number 29.
     */
    public static final int HAKARI_TECHNIQUE_ID = 29;
    public static final int DOORS_SELECT = 6;
    /**
     * 20 * 6 = 120 ticks, the minimum cooldown enforced after a cast.
     */
    public static final int DOORS_COOLDOWN_TICKS = 20 * 6;

    public static final double FIXED_DOOR_DISTANCE = 2.5D;
    /**
     * Persistent-data keys written on the door at spawn; lockDoorOrientation acts only when this
     * flag key is true.
     */
    public static final String FIXED_DOOR_LOCKED_KEY = "aurolithFixedHakariDoor";
    public static final String FIXED_DOOR_YAW_KEY = "aurolithFixedDoorYaw";
    public static final String FIXED_DOOR_PITCH_KEY = "aurolithFixedDoorPitch";

    private HakariDoorService() {}

    /**
     * A null caster gives Vec3.f_82478_. Example: a caster at (0, 64, 0) with m_20206_ 1.8,
     * looking along +z, gives origin (0, 65.35, 0) and result (0, 65.35, 2.5).
     */
    public static Vec3 getFixedDoorsSpawnPosition(Entity caster) {
        if (caster == null) return Vec3.f_82478_;

        Vec3 look = caster.m_20154_();
        // A near-zero view vector has no usable direction, so a horizontal one (-sin, 0, cos) is
        // built from the m_146908_ angle, taken in degrees.
        if (look.m_82556_() < 1.0E-6D) {
            float yawRadians = (float) Math.toRadians(caster.m_146908_());
            look = new Vec3(-Math.sin(yawRadians), 0.0D, Math.cos(yawRadians));
        }

        Vec3 origin = new Vec3(caster.m_20185_(), caster.m_20186_() + caster.m_20206_() * 0.75D, caster.m_20189_());
        // Normalizing first keeps the offset at exactly FIXED_DOOR_DISTANCE, whatever the length
        // of the view vector.
        return origin.m_82549_(look.m_82541_().m_82490_(FIXED_DOOR_DISTANCE));
    }

    /**
     * True only for a ServerPlayer whose level reports m_5776_ as false.
     */
    public static boolean shouldApplyDoorsCooldown(Entity entity) {
        return entity instanceof net.minecraft.server.level.ServerPlayer serverPlayer
            && !serverPlayer.m_9236_().m_5776_();
    }

    public static float getDoorsSpawnYaw(Entity caster) {
        return caster == null ? 0.0F : caster.m_146908_();
    }

    public static void lockDoorOrientation(Entity doorsEntity) {
        if (!(doorsEntity instanceof EntityDoorsEntity)) return;
        if (!doorsEntity.getPersistentData().m_128471_(FIXED_DOOR_LOCKED_KEY)) return;

        // Reads back the yaw and pitch stored at spawn, so each call restores the spawn
        // orientation no matter how the door was turned since.
        float yaw = (float) doorsEntity.getPersistentData().m_128459_(FIXED_DOOR_YAW_KEY);
        float pitch = (float) doorsEntity.getPersistentData().m_128459_(FIXED_DOOR_PITCH_KEY);

        doorsEntity.m_146922_(yaw);
        doorsEntity.m_146926_(pitch);
        // Mob instances have further rotation fields, and each is set to the same yaw so all
        // rotation values agree.
        if (doorsEntity instanceof net.minecraft.world.entity.Mob mob) {
            mob.m_5616_(yaw);
            mob.m_5618_(yaw);
            mob.f_20884_ = yaw;
            mob.f_20886_ = yaw;
        }
        // The f_19859_ and f_19860_ fields get the same values, and motion is cleared last so the
        // door also stays in place.
        doorsEntity.f_19859_ = yaw;
        doorsEntity.f_19860_ = pitch;
        doorsEntity.m_20256_(Vec3.f_82478_);
    }

    /**
     * Moves an existing door back to the fixed spot in front of the caster, with zero pitch.
     */
    public static void repositionDoorsEntity(Entity doorsEntity, Entity caster) {
        // Pitch is forced to 0 here, unlike the spawn, which uses the caster's m_146909_. The
        // stored yaw and pitch keys are not updated, so a later lockDoorOrientation call reapplies
        // the spawn values.
        if (doorsEntity == null || caster == null) return;

        Vec3 spawnPos = getFixedDoorsSpawnPosition(caster);
        doorsEntity.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, getDoorsSpawnYaw(caster), 0.0F);
    }

    /**
     * Spawns a single orientation-locked Hakari door in front of the caster on the first tick
     * of the cast and applies the native move cooldown.
     */
    public static void executeFixedDoorsCast(
        net.minecraft.world.level.LevelAccessor world,
        Entity entity
    ) {
        if (entity == null) return;

        // cnt1 counts calls on the caster. All spawn work below runs only when it equals exactly
        // 1, which is the first call if it started at 0; later calls just increment it.
        entity.getPersistentData().m_128347_("cnt1", entity.getPersistentData().m_128459_("cnt1") + 1.0D);

        if (entity.getPersistentData().m_128459_("cnt1") == 1.0D) {
            net.minecraft.world.entity.LivingEntity livingEntity =
                entity instanceof net.minecraft.world.entity.LivingEntity living ? living : null;
            if (livingEntity != null) {
                livingEntity.m_21011_(net.minecraft.world.InteractionHand.MAIN_HAND, true);
            }

            // The spawn point is also stored on the caster as x_pos, y_pos and z_pos.
            Vec3 spawnPos = getFixedDoorsSpawnPosition(entity);
            entity.getPersistentData().m_128347_("x_pos", spawnPos.f_82479_);
            entity.getPersistentData().m_128347_("y_pos", spawnPos.f_82480_);
            entity.getPersistentData().m_128347_("z_pos", spawnPos.f_82481_);

            // Door health is 50 plus 5 per amplifier level of the f_19600_ effect; for example,
            // amplifier 2 gives 60.
            double hp = 50.0D;
            if (livingEntity != null && livingEntity.m_21023_(net.minecraft.world.effect.MobEffects.f_19600_)) {
                hp += livingEntity.m_21124_(net.minecraft.world.effect.MobEffects.f_19600_).m_19564_() * 5.0D;
            }

            // This is rolled before the server-level check, so the caster's Reserve can be set
            // even when no door is spawned.
            double doorTexture = computeDoorTextureRoll(entity);

            if (world instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                EntityDoorsEntity doorsEntity =
                    new EntityDoorsEntity(net.mcreator.jujutsucraft.init.JujutsucraftModEntities.ENTITY_DOORS.get(), serverLevel);

                float spawnYaw = getDoorsSpawnYaw(entity);
                float spawnPitch = entity.m_146909_();
                // The lock keys are written before lockDoorOrientation runs; without them it would
                // return early and leave the orientation unlocked.
                doorsEntity.getPersistentData().m_128379_(FIXED_DOOR_LOCKED_KEY, true);
                doorsEntity.getPersistentData().m_128347_(FIXED_DOOR_YAW_KEY, spawnYaw);
                doorsEntity.getPersistentData().m_128347_(FIXED_DOOR_PITCH_KEY, spawnPitch);
                doorsEntity.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, spawnYaw, spawnPitch);
                doorsEntity.m_21557_(true);
                doorsEntity.m_20331_(true);

                lockDoorOrientation(doorsEntity);
                SetRangedAmmoProcedure.execute(entity, doorsEntity);
                SetNoAIandInvulnerableProcedure.execute(doorsEntity);

                // hp is applied only when the door's attribute map has f_22276_, and it sets both
                // that attribute's base and m_21153_.
                if (doorsEntity.m_21204_().m_22171_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_)) {
                    doorsEntity.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22100_(hp);
                    doorsEntity.m_21153_((float) hp);
                }

                // The roll maps to a texture name; 1, or any unmatched value, gives door_white.
                doorsEntity.setTexture(textureForRoll(doorTexture));
                serverLevel.m_7967_(doorsEntity);
            }

            // Only a ServerPlayer gets the cooldown: at least DOORS_COOLDOWN_TICKS for slot
            // DOORS_SELECT of technique HAKARI_TECHNIQUE_ID.
            if (entity instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                TechniqueCooldownService.enforceMinimumNativeMoveCooldown(
                    serverPlayer,
                    HAKARI_TECHNIQUE_ID,
                    DOORS_SELECT,
                    DOORS_COOLDOWN_TICKS
                );
            }
        }

        // Still on the first call: the ANIMATION_1 base is set to -4, when that attribute exists,
        // before PlayAnimationProcedure runs.
        if (entity.getPersistentData().m_128459_("cnt1") == 1.0D) {
            net.minecraft.world.entity.LivingEntity livingEntity =
                entity instanceof net.minecraft.world.entity.LivingEntity living ? living : null;
            if (livingEntity != null && livingEntity.m_21204_().m_22171_(net.mcreator.jujutsucraft.init.JujutsucraftModAttributes.ANIMATION_1.get())) {
                livingEntity.m_21051_(net.mcreator.jujutsucraft.init.JujutsucraftModAttributes.ANIMATION_1.get()).m_22100_(-4.0D);
            }
            PlayAnimationProcedure.execute(world, entity);
        }

        // skill is reset to 0 on every call, not just the first.
        entity.getPersistentData().m_128347_("skill", 0.0D);
    }

    /**
     * Returns 1.0 (white) unless the caster is living, has DOMAIN_EXPANSION and lacks the Failed
     * flag. Otherwise it keeps the best of several weighted rolls: 80% tier 1, 10% tier 2, 5% tier
     * 3, 4% tier 4 and 1% tier 5.
     */
    public static double computeDoorTextureRoll(Entity entity) {
        net.minecraft.world.entity.LivingEntity livingEntity =
            entity instanceof net.minecraft.world.entity.LivingEntity living ? living : null;

        if (livingEntity == null
            || !livingEntity.m_21023_(net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
            || entity.getPersistentData().m_128471_("Failed")) {
            return 1.0D;
        }

        double result = 0.0D;
        // The default is one roll. With f_19621_ the count becomes amplifier + 3, replacing the 1
        // rather than adding to it, and mode_hakari 1 or 2 adds 5 more. Example: amplifier 0 and
        // mode 1 give 8 rolls.
        double loops = 1.0D;
        if (livingEntity.m_21023_(net.minecraft.world.effect.MobEffects.f_19621_)) {
            loops = livingEntity.m_21124_(net.minecraft.world.effect.MobEffects.f_19621_).m_19564_() + 3.0D;
        }

        boolean depletedHakari = entity.getPersistentData().m_128459_("mode_hakari") == 1.0D
            || entity.getPersistentData().m_128459_("mode_hakari") == 2.0D;
        loops += depletedHakari ? 5.0D : 0.0D;

        // Each roll is clamped to the tier the domain damage total allows, so tier 5 and its early
        // break can only occur once that total reaches 200.
        int maxReserveTier = computeMaxReserveTier(HakariJackpotChanceService.getDomainDamageTotal(livingEntity));
        for (int i = 0; i < (int) loops; ++i) {
            double previous = result;
            double roll = Math.random();
            int tier;
            if (roll < 0.8D) {
                tier = 1;
            } else if (roll < 0.9D) {
                tier = 2;
            } else if (roll < 0.95D) {
                tier = 3;
            } else if (roll < 0.99D) {
                tier = 4;
            } else {
                tier = 5;
            }

            if (tier > maxReserveTier) {
                tier = maxReserveTier;
            }

            result = tier;
            if (result == 5.0D) {
                break;
            }
            // Keeps the highest tier seen so far across the rolls.
            if (previous > result) {
                result = previous;
            }
        }

        // Reserve is written only while it is 0, so a later roll never overwrites a non-zero
        // Reserve.
        if (entity.getPersistentData().m_128459_("Reserve") == 0.0D) {
            entity.getPersistentData().m_128347_("Reserve", Math.round(result));
        }

        return result;
    }

    /**
     * Each tier needs 50 more damage: a total below 50 gives 1, 120 gives 3, and 200 or more gives
     * 5.
     */
    static int computeMaxReserveTier(double domainDamageTotal) {
        if (domainDamageTotal < 50.0D) {
            return 1;
        }
        if (domainDamageTotal < 100.0D) {
            return 2;
        }
        if (domainDamageTotal < 150.0D) {
            return 3;
        }
        if (domainDamageTotal < 200.0D) {
            return 4;
        }
        return 5;
    }

    /**
     * Runs only for a door entity, and only where m_5776_ is false.
     */
    public static void applyDoorParryStunInRange(
        net.minecraft.world.level.LevelAccessor world,
        double x,
        double y,
        double z,
        Entity entity
    ) {
        if (!(entity instanceof EntityDoorsEntity) || entity.m_9236_().m_5776_()) return;

        // The search box spans Range on each axis, half on each side of the point. A missing or
        // smaller Range falls back to 1, a box of 0.5 each way. Example: Range 6 reaches 3 blocks
        // from the point.
        double range = Math.max(entity.getPersistentData().m_128459_("Range"), 1.0D);
        Vec3 center = new Vec3(x, y, z);
        List<Entity> entities = world.m_6443_(
            Entity.class,
            new AABB(center, center).m_82400_(range * 0.5D),
            candidate -> true
        );

        // Each living entity other than the door itself is stunned only when LogicAttackProcedure
        // accepts it as the door's target.
        for (Entity target : entities) {
            if (target instanceof net.minecraft.world.entity.LivingEntity livingTarget
                && target != entity
                && LogicAttackProcedure.execute(world, entity, target)) {
                PerfectGuardStunService.applyDoorParryStyleStun(livingTarget, entity);
            }
        }
    }

    private static String textureForRoll(double roll) {
        if (roll == 2.0D) return "door_green";
        if (roll == 3.0D) return "door_red";
        if (roll == 4.0D) return "door_gold";
        if (roll == 5.0D) return "door_rainbow";
        return "door_white";
    }
}
