/*
 * Runs a charged lunge punch for a server player, keeping all progress in the player's persistent
 * data between ticks. start zeroes the charge and removes the lunge counter, and tick then routes
 * each call by the PRESS_Z flag. While the flag is set, chargeTick grows the charge. Once it is
 * clear, lungeOrFireTick drives the player forward until a nearby living entity,
 * InsideSolidProcedure or the tick limit ends the lunge. firePunch then writes the attack values,
 * runs the native range attack and removes both keys, ending that use.
 */
package com.talvotra.jujutsuaurolith.cycler;

import net.mcreator.jujutsucraft.init.JujutsucraftModAttributes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.ChargeParticleProcedure;
import net.mcreator.jujutsucraft.procedures.DamageFixProcedure;
import net.mcreator.jujutsucraft.procedures.GetPowerFixProcedure;
import net.mcreator.jujutsucraft.procedures.InsideSolidProcedure;
import net.mcreator.jujutsucraft.procedures.PlayAnimationProcedure;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.mcreator.jujutsucraft.procedures.ReturnEntitySizeProcedure;
import net.mcreator.jujutsucraft.procedures.RotateEntityProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class FlowStateService {
    private static final String CHARGE_KEY = "jujutsucraft_aurelionite:flow_charge";
    /**
     * Present only during the lunge phase; its absence is what makes lungeOrFireTick take a fresh
     * direction on the next non-charging tick.
     */
    private static final String LUNGE_TICKS_KEY = "jujutsucraft_aurelionite:flow_lunge_ticks";

    /**
     * At 0.125 per tick the charge reaches the 5.0 cap after 40 ticks of holding.
     */
    private static final double CHARGE_PER_TICK = 0.125;
    private static final double CHARGE_CAP = 5.0;
    /**
     * The player's bounding box is grown by this much on every side when searching for a lunge
     * target.
     */
    private static final double CONTACT_DISTANCE = 2.75;
    /**
     * The lunge fires on its 20th tick at the latest, even with nothing hit.
     */
    private static final int MAX_LUNGE_TICKS = 20;

    /**
     * Damage is 16 × (1 + charge × 0.20): 16 with no charge, 19.2 after 8 ticks (charge 1.0), 32
     * at the cap.
     */
    private static final double BASE_DAMAGE = 16.0;
    private static final double DAMAGE_PER_CHARGE = 0.20;

    // Values written around the finisher's range attack.
    private static final double FLASH_ROLL_COUNT = 99_999.0;
    private static final double FLASH_QUALIFYING_POWER = 100_000.0;

    private FlowStateService() {
    }

    /**
     * Should run before the move's ticks so a previous unfinished use cannot carry its charge or
     * lunge counter over; a null player is ignored.
     */
    public static void start(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().m_128347_(CHARGE_KEY, 0.0);
        player.getPersistentData().m_128473_(LUNGE_TICKS_KEY);
    }

    public static void tick(LevelAccessor world, double x, double y, double z, Entity entity) {
        // Anything that is not a server player returns with no change.
        if (!(entity instanceof ServerPlayer player)) return;

        // While PRESS_Z is set the move only charges; the lunge begins on the first tick the flag
        // reads false.
        if (player.getPersistentData().m_128471_("PRESS_Z")) {
            chargeTick(world, player);
            return;
        }

        lungeOrFireTick(world, player);
    }

    private static void chargeTick(LevelAccessor world, ServerPlayer player) {
        double charge = player.getPersistentData().m_128459_(CHARGE_KEY);
        // Nothing is written once the cap is reached, so the explosion below happens only on the
        // tick the charge first hits 5.0, e.g. the 40th tick from zero.
        if (charge < CHARGE_CAP) {
            charge = Math.min(CHARGE_CAP, charge + CHARGE_PER_TICK);
            player.getPersistentData().m_128347_(CHARGE_KEY, charge);
            // An explosion of power 0 with ExplosionInteraction.NONE at the player, skipped on the
            // client side.
            if (charge >= CHARGE_CAP && world instanceof Level level && !level.m_5776_()) {
                level.m_254849_(null, player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.5, player.m_20189_(),
                        0.0F, Level.ExplosionInteraction.NONE);
            }
        }
        // Runs on every charging tick, including at the cap, passing 10.0 once full and 0.0 before
        // that.
        ChargeParticleProcedure.execute(world, player, charge >= CHARGE_CAP ? 10.0 : 0.0);
    }

    private static void lungeOrFireTick(LevelAccessor world, ServerPlayer player) {
        // With no lunge counter this is the first lunge tick: the look vector times 3 is stored as
        // x_power, y_power and z_power, passed through GetPowerFixProcedure, and the counter is
        // created at 0. Later ticks reuse the stored powers, so turning mid-lunge does not steer.
        if (!player.getPersistentData().m_128441_(LUNGE_TICKS_KEY)) {
            Vec3 look = player.m_20154_();
            player.getPersistentData().m_128347_("x_power", look.f_82479_ * 3.0);
            player.getPersistentData().m_128347_("y_power", look.f_82480_ * 3.0);
            player.getPersistentData().m_128347_("z_power", look.f_82481_ * 3.0);
            GetPowerFixProcedure.execute(player);
            player.getPersistentData().m_128405_(LUNGE_TICKS_KEY, 0);
        }
        // The counter holds lunge ticks done; on the first lunge tick ticks is 0 and 1 is written
        // back.
        int ticks = player.getPersistentData().m_128451_(LUNGE_TICKS_KEY);
        player.getPersistentData().m_128405_(LUNGE_TICKS_KEY, ticks + 1);

        // Velocity is replaced, not added to, each tick with twice the stored powers; if
        // GetPowerFixProcedure left them as written, a unit look vector gives speed 6 along it.
        player.m_20256_(new Vec3(
                player.getPersistentData().m_128459_("x_power") * 2.0,
                player.getPersistentData().m_128459_("y_power") * 2.0,
                player.getPersistentData().m_128459_("z_power") * 2.0));

        LivingEntity contact = findContactTarget(world, player);
        // Any of three ends the lunge: a contact target, InsideSolidProcedure returning true, or
        // ticks reaching 19 so that ticks + 1 = 20. With no contact the punch is aimed at the
        // player's own position.
        if (contact != null || InsideSolidProcedure.execute(world, player) || ticks + 1 >= MAX_LUNGE_TICKS) {
            firePunch(world, player, contact);
        }
    }

    /**
     * Returns the nearest candidate by m_20280_, skipping the player itself, entities failing the
     * m_6084_ or m_5833_ checks and the entity from m_20202_; null when none is found or world is
     * not a Level.
     */
    private static LivingEntity findContactTarget(LevelAccessor world, ServerPlayer player) {
        if (!(world instanceof Level level)) return null;
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(CONTACT_DISTANCE),
                entity -> entity != player && entity.m_6084_() && !entity.m_5833_()
                        && player.m_20202_() != entity)) {
            double distance = candidate.m_20280_(player);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Zeroes f_20916_ and f_19802_ on matching entities within 4 × size of the aim point. This is the same
     * radius written as "Range", so the two must change together. It only affects the range attack
     * if it runs before it.
     */
    private static void clearVictimInvulnerabilityWindows(LevelAccessor world,
                                                         double aimX,
                                                         double aimY,
                                                         double aimZ,
                                                         ServerPlayer player,
                                                         double sizeMultiplier) {
        if (!(world instanceof Level level)) return;
        Vec3 strikeVec = new Vec3(aimX, aimY, aimZ);
        // The search box is a cube around the aim point, not a sphere: at size 1.5 it reaches 6.0
        // along each axis. Unlike findContactTarget, this filter has no m_5833_ check.
        double hitReach = 4.0 * sizeMultiplier;
        for (LivingEntity victim : level.m_6443_(LivingEntity.class,
                new AABB(strikeVec, strikeVec).m_82400_(hitReach),
                entity -> entity != player && entity.m_6084_() && player.m_20202_() != entity)) {
            victim.f_20916_ = 0;
            victim.f_19802_ = 0;
        }
    }

    /**
     * Order matters: the charge is read before anything removes it, the attack values are written
     * before DamageFixProcedure runs, invulnerability is cleared before RangeAttackProcedure, and
     * the keys are removed last.
     */
    private static void firePunch(LevelAccessor world, ServerPlayer player, LivingEntity target) {
        // Stops the lunge motion and zeroes the player's own f_19802_ before striking.
        player.m_20256_(Vec3.f_82478_);
        player.f_19802_ = 0;

        // The ANIMATION_1 base value is set to -7.0 only when the player has that attribute;
        // PlayAnimationProcedure runs either way.
        if (player.m_21204_().m_22171_(JujutsucraftModAttributes.ANIMATION_1.get())) {
            player.m_21051_(JujutsucraftModAttributes.ANIMATION_1.get()).m_22100_(-7.0);
        }
        PlayAnimationProcedure.execute(world, player);
        player.m_21011_(InteractionHand.MAIN_HAND, true);

        double charge = player.getPersistentData().m_128459_(CHARGE_KEY);
        double sizeMultiplier = ReturnEntitySizeProcedure.execute(player);

        double aimX = player.m_20185_();
        double aimY = player.m_20186_() + player.m_20206_() * 0.5;
        double aimZ = player.m_20189_();
        // With a contact target the player is turned toward it and the strike point moves from the
        // player to the target.
        if (target != null) {
            RotateEntityProcedure.execute(target.m_20185_(), target.m_20186_(), target.m_20189_(), player);
            aimX = target.m_20185_();
            aimY = target.m_20186_() + target.m_20206_() * 0.5;
            aimZ = target.m_20189_();
        }

        player.getPersistentData().m_128347_("Damage", BASE_DAMAGE * (1.0 + charge * DAMAGE_PER_CHARGE));
        // At size 2 this is 8.0, matching the reach used by clearVictimInvulnerabilityWindows.
        player.getPersistentData().m_128347_("Range", 4.0 * sizeMultiplier);
        player.getPersistentData().m_128347_("knockback", 2.0);
        player.getPersistentData().m_128347_("effect", 5.0);
        player.getPersistentData().m_128347_("projectile_type", 5.0);
        player.getPersistentData().m_128379_("attack", true);
        DamageFixProcedure.execute(player);
        player.getPersistentData().m_128347_("cnt6", FLASH_ROLL_COUNT);

        clearVictimInvulnerabilityWindows(world, aimX, aimY, aimZ, player, sizeMultiplier);

        // skill holds 2107 only across the range attack and is set back to 0.0 after the sounds.
        player.getPersistentData().m_128347_("skill", 2107.0);
        // Raise the former curse power for the range attack only, then restore it.
        double formerPower = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(vars -> vars.PlayerCursePowerFormer).orElse(0.0);
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            vars.PlayerCursePowerFormer = FLASH_QUALIFYING_POWER;
            vars.syncPlayerVariables(player);
        });
        // The finally block restores the saved value and syncs it even if RangeAttackProcedure
        // throws; without the capability the read falls back to 0.0 and both writes are skipped.
        try {
            RangeAttackProcedure.execute(world, aimX, aimY, aimZ, player);
        } finally {
            player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
                vars.PlayerCursePowerFormer = formerPower;
                vars.syncPlayerVariables(player);
            });
        }

        playFireSounds(world, aimX, aimY, aimZ, sizeMultiplier);

        player.getPersistentData().m_128347_("skill", 0.0);
        // Removing both keys ends this use and leaves nothing from it for the next one.
        player.getPersistentData().m_128473_(CHARGE_KEY);
        player.getPersistentData().m_128473_(LUNGE_TICKS_KEY);
    }

    /**
     * Volume is 0.5 × size capped at 5, so size 2 gives 1.0 and size 10 or more gives 5. The
     * server and client branches play the same two events at the same volume and pitch 0.5, each
     * through its own method.
     */
    private static void playFireSounds(LevelAccessor world, double x, double y, double z, double sizeMultiplier) {
        if (!(world instanceof Level level)) return;
        float volume = (float) Math.min(0.5 * sizeMultiplier, 5);
        if (!level.m_5776_()) {
            level.m_5594_(null, BlockPos.m_274561_(x, y, z),
                    ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.wither.shoot")),
                    SoundSource.NEUTRAL, volume, 0.5F);
            level.m_5594_(null, BlockPos.m_274561_(x, y, z),
                    ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.explode")),
                    SoundSource.NEUTRAL, volume, 0.5F);
        } else {
            level.m_7785_(x, y, z,
                    ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.wither.shoot")),
                    SoundSource.NEUTRAL, volume, 0.5F, false);
            level.m_7785_(x, y, z,
                    ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("entity.generic.explode")),
                    SoundSource.NEUTRAL, volume, 0.5F, false);
        }
    }
}
