/*
 * Stuns a living entity with the jujutsucraft STUN effect for 40 ticks through two entry points: a
 * perfect guard, where the attacker is stunned once the defender passes the just-guard check
 * within five blocks, and a door-parry-style hit, where any given source stuns the target. Both
 * paths return early on a client-side level, share the lockout check and the stun writer, and then
 * play a guard sound at the stunned entity. A per-entity lockout keyed on the last stun tick and
 * the source UUID keeps one source from restunning the same entity within 40 ticks.
 */
package com.talvotra.jujutsuaurolith.guard;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.LogicJustGuardProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public final class PerfectGuardStunService {
    /**
     * Compared against the squared distance below, so 5 blocks becomes a limit of 25.
     */
    private static final double PERFECT_GUARD_STUN_RANGE_BLOCKS = 5.0D;
    private static final int PERFECT_GUARD_STUN_TICKS = 40;
    private static final int PERFECT_GUARD_STUN_AMPLIFIER = 1;
    /**
     * The door-parry stun uses amplifier 0, one level below the perfect-guard stun.
     */
    private static final int DOOR_PARRY_STUN_AMPLIFIER = 0;
    private static final ResourceLocation PERFECT_GUARD_STUN_SOUND_ID = ResourceLocation.parse("jujutsucraft:guard_sword");
    private static final String LAST_STUN_TICK_KEY = "jujutsucraft_aurelionite:perfect_guard_stun_tick";
    private static final String LAST_STUN_GUARD_KEY = "jujutsucraft_aurelionite:perfect_guard_stun_guard";

    private PerfectGuardStunService() {
    }

    public static void applyPerfectGuardStun(Entity attacker, Entity guardEntity) {
        if (!(attacker instanceof LivingEntity livingAttacker) || !(guardEntity instanceof LivingEntity livingGuard)) {
            return;
        }

        // Stops on a client-side level and when an entity would stun itself.
        if (livingAttacker.m_9236_().m_5776_() || attacker == guardEntity) {
            return;
        }

        if (!LogicJustGuardProcedure.execute(livingGuard)) {
            return;
        }

        if (attacker.m_20280_(guardEntity) > PERFECT_GUARD_STUN_RANGE_BLOCKS * PERFECT_GUARD_STUN_RANGE_BLOCKS) {
            return;
        }

        long gameTime = livingAttacker.m_9236_().m_46467_();
        String currentGuardUuid = livingGuard.m_20149_();
        // The lockout is tied to this guard's UUID, so a different guard can stun the same
        // attacker at once.
        if (isLockedOut(livingAttacker, LAST_STUN_TICK_KEY, LAST_STUN_GUARD_KEY, currentGuardUuid, gameTime, PERFECT_GUARD_STUN_TICKS)) {
            return;
        }

        applyStun(livingAttacker, LAST_STUN_TICK_KEY, LAST_STUN_GUARD_KEY, currentGuardUuid, PERFECT_GUARD_STUN_TICKS, gameTime, PERFECT_GUARD_STUN_AMPLIFIER);
        playPerfectGuardStunSound(livingAttacker);
    }

    public static void applyDoorParryStyleStun(Entity stunnedEntity, Entity sourceEntity) {
        if (!(stunnedEntity instanceof LivingEntity livingTarget) || sourceEntity == null) {
            return;
        }

        if (livingTarget.m_9236_().m_5776_() || stunnedEntity == sourceEntity) {
            return;
        }

        // Unlike the perfect-guard path, this path leaves an existing stun in place and does not
        // replace it.
        if (livingTarget.m_21023_(JujutsucraftModMobEffects.STUN.get())) {
            return;
        }

        long gameTime = livingTarget.m_9236_().m_46467_();
        String sourceUuid = sourceEntity.m_20149_();
        // These keys differ from the perfect-guard keys, so each kind of stun runs its own
        // lockout.
        String tickKey = "jujutsucraft_aurelionite:hakari_door_stun_tick";
        String sourceKey = "jujutsucraft_aurelionite:hakari_door_stun_source";
        if (isLockedOut(livingTarget, tickKey, sourceKey, sourceUuid, gameTime, PERFECT_GUARD_STUN_TICKS)) {
            return;
        }

        applyStun(livingTarget, tickKey, sourceKey, sourceUuid, PERFECT_GUARD_STUN_TICKS, gameTime, DOOR_PARRY_STUN_AMPLIFIER);
        playPerfectGuardStunSound(livingTarget);
    }

    private static boolean isLockedOut(LivingEntity livingEntity, String tickKey, String sourceKey, String sourceUuid, long gameTime, int stunTicks) {
        long lastStunTick = livingEntity.getPersistentData().m_128454_(tickKey);
        String lastSourceUuid = livingEntity.getPersistentData().m_128461_(sourceKey);
        // Both conditions must hold. If the last stun came from the same source at tick 1000, a
        // call at tick 1039 is locked out because 39 is below 40, but a call at tick 1040 goes
        // through; a different source is never locked out.
        return sourceUuid.equals(lastSourceUuid) && gameTime - lastStunTick < stunTicks;
    }

    private static void applyStun(LivingEntity livingEntity, String tickKey, String sourceKey, String sourceUuid, int stunTicks, long gameTime, int amplifier) {
        StunDurationLockService.applyReplacingEffect(livingEntity, JujutsucraftModMobEffects.STUN.get(), stunTicks, amplifier);
        if (livingEntity instanceof ServerPlayer player) {
            GuardAnimationService.requestGenericStunStart(player);
        }

        // The tick and source are stored after the effect is applied, so the lockout window starts
        // on the tick of this stun.
        livingEntity.getPersistentData().m_128356_(tickKey, gameTime);
        livingEntity.getPersistentData().m_128359_(sourceKey, sourceUuid);
    }

    private static void playPerfectGuardStunSound(LivingEntity livingAttacker) {
        Level level = livingAttacker.m_9236_();
        if (level == null) {
            return;
        }

        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(PERFECT_GUARD_STUN_SOUND_ID);
        if (sound == null) {
            // Falls back to a vanilla sound when the registry has nothing under the guard sound
            // id.
            sound = SoundEvents.f_12316_;
        }

        // With a null player the sound reaches every nearby listener; it plays at the block at
        // half the entity's height.
        level.m_5594_(
                null,
                BlockPos.m_274561_(
                        livingAttacker.m_20185_(),
                        livingAttacker.m_20186_() + livingAttacker.m_20206_() * 0.5D,
                        livingAttacker.m_20189_()
                ),
                sound,
                SoundSource.PLAYERS,
                0.9F,
                1.0F
        );
    }
}
