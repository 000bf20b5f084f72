/*
 * Holds the Kaori gravity skill state and the actions on it. The flags and the Reversal Self
 * direction live in the player's persistent data. For server players, self anti-gravity state and
 * the reversal toggle are delegated to KaoriGravityActivationService. Each activate or deactivate
 * that changes state ends with a syncGravityState call for server players. The tick handlers use
 * isKaoriStabilityInvalidated to tear the skills down.
 */
package com.talvotra.jujutsuaurolith.kaori;

import com.talvotra.jujutsuaurolith.integration.jjc.JjcPlayerFacade;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class KaoriSkillService {

    public static final String SELF_AG_FLAG = "aurolith:kaori_self_ag";
    public static final String REVERSAL_SELF_ACTIVE = "aurolith:kaori_reversal_self";
    public static final String REVERSAL_DIR_X = "aurolith:kaori_reversal_dir_x";
    public static final String REVERSAL_DIR_Y = "aurolith:kaori_reversal_dir_y";
    public static final String REVERSAL_DIR_Z = "aurolith:kaori_reversal_dir_z";

    public static final double ZONE_RADIUS = 6.6;

    public static final double GRAVITY_FORCE = 0.08;

    /**
     * Set by the first reversalSneakLapse call once it plays its opening sound and particles;
     * nothing in this class clears it.
     */
    public static final String REVERSAL_SNEAK_EDGE_KEY = "aurolith:kaori_rev_sneak_edge";

    /**
     * Compared with == against both technique slots, so it must match the stored value exactly.
     */
    public static final double KAORI_TECHNIQUE_ID = 41;

    private KaoriSkillService() {
    }

    /**
     * Blocking effects are checked first; a player with none still fails if neither source reports
     * the Kaori technique.
     */
    public static boolean isKaoriStabilityInvalidated(Player player) {
        if (hasStabilityBlockingEffect(player)) return true;
        return !hasKaoriTechnique(player);
    }

    /**
     * A player with a missing capability counts as not having the technique.
     */
    private static boolean hasKaoriTechnique(Player player) {
        if (player instanceof ServerPlayer sp) {
            return JjcPlayerFacade.of(sp).hasTechnique(KAORI_TECHNIQUE_ID);
        }
        // Non-server players: read the technique from PLAYER_VARIABLES_CAPABILITY.
        return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(cap -> ((cap.PlayerCurseTechnique == KAORI_TECHNIQUE_ID) ||
                        (cap.PlayerCurseTechnique2 == KAORI_TECHNIQUE_ID)))
                .orElse(false);
    }

    private static boolean hasStabilityBlockingEffect(Player player) {
        if (player.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())) return true;
        if (player.m_21023_(JujutsucraftModMobEffects.DOMAIN_AMPLIFICATION.get())) return true;
        if (player.m_21023_(JujutsucraftModMobEffects.FALLING_BLOSSOM_EMOTION.get())) return true;
        if (player.m_21023_(JujutsucraftModMobEffects.NEUTRALIZATION.get())) return true;
        // Simple Domain blocks only when its m_19564_ value is above 0; an instance at 0, or no
        // instance (null), does not block.
        var simpleDomain = player.m_21124_(JujutsucraftModMobEffects.SIMPLE_DOMAIN.get());
        return simpleDomain != null && simpleDomain.m_19564_() > 0;
    }

    public static boolean hasRCTAdvancement(LivingEntity entity) {
        if (entity instanceof ServerPlayer sp) {
            net.minecraft.advancements.Advancement rct1 = sp.f_8924_.m_129889_()
                    .m_136041_(net.minecraft.resources.ResourceLocation.parse("jujutsucraft:reverse_cursed_technique_1"));
            // An unknown advancement id yields false instead of a lookup on null, and non-server
            // entities always get false.
            return rct1 != null && sp.m_8960_().m_135996_(rct1).m_8193_();
        }
        return false;
    }

    public static net.minecraft.world.phys.Vec3 snapToCardinal(Vec3 look) {
        // Upward looks win first: a second component above 0.5 returns (0,1,0), so the result
        // never points down. Otherwise the larger of the first and third components picks the axis
        // and keeps its sign, with ties going to the third. For example, (0.3, 0.2, -0.8) gives
        // (0,0,-1). A look of (0,-1,0) gives (0,0,0), because signum of 0 is 0.
        if (look.f_82480_ > 0.5)
            return new Vec3(0, 1, 0);
        if (Math.abs(look.f_82479_) > Math.abs(look.f_82481_))
            return new Vec3(Math.signum(look.f_82479_), 0, 0);
        return new Vec3(0, 0, Math.signum(look.f_82481_));
    }

    public static org.joml.Quaternionf computeGravityQuaternion(Vec3 gravityDir) {
        // A vector whose m_82556_ is under 0.0001 gets the identity rotation, with no Direction
        // derived.
        if (gravityDir.m_82556_() < 0.0001) return new org.joml.Quaternionf();
        var g = net.minecraft.core.Direction.m_122366_(gravityDir.f_82479_, gravityDir.f_82480_, gravityDir.f_82481_);
        return KaoriGravityRotationUtil.getCameraRotationQuaternion(g);
    }

    /**
     * Returns the resolved directional gravity for the given entity, if any.
     * Reads from the resolved gravity state; if that is not directional and
     * Reversal Self is active for a player, the player's Kaori vector acts as
     * the fallback. Non-players always get null.
     */
    public static net.minecraft.core.Direction resolveDirectionalGravity(net.minecraft.world.entity.LivingEntity self) {
        if (!(self instanceof net.minecraft.world.entity.player.Player player)) return null;
        // A DIRECTIONAL resolved state wins, even when Reversal Self has its own vector stored.
        var gs = com.talvotra.jujutsuaurolith.gravity.GravityCapabilityProvider.resolved(self);
        if (gs.mode() == com.talvotra.jujutsuaurolith.gravity.GravityMode.DIRECTIONAL)
            return gs.direction();
        if (isReversalSelfActive(player)) {
            net.minecraft.world.phys.Vec3 dir = getReversalDir(player);
            // A zero stored vector falls through to null rather than producing a Direction.
            if (dir.m_82556_() > 0) return net.minecraft.core.Direction.m_122366_(dir.f_82479_, dir.f_82480_, dir.f_82481_);
        }
        return null;
    }

    /** Syncs the per-player Kaori gravity state over the network. */
    public static void syncGravityState(ServerPlayer player) {
        Vec3 dir = getReversalDir(player);
        boolean selfAg = isSelfAntiGravityActive(player);
        // Reversal Self is reported only while self anti-gravity is off, so the client never
        // receives both as active; the direction is sent either way.
        com.talvotra.jujutsuaurolith.network.AurolithNetwork.syncKaoriGravityState(
                player, selfAg, !selfAg && isReversalSelfActive(player),
                dir.f_82479_, dir.f_82480_, dir.f_82481_);
    }

    public static boolean isSelfAntiGravityActive(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return KaoriGravityActivationService.isSelfAntiGravityActive(serverPlayer);
        }
        return player.getPersistentData().m_128471_(SELF_AG_FLAG);
    }

    /**
     * Returns true when the skill is already on or newly activated. For server players, a refusal
     * from KaoriGravityActivationService returns false before any flag is written.
     */
    public static boolean activateSelfAntiGravity(Player player) {
        if (isSelfAntiGravityActive(player)) {
            return true;
        }
        if (player instanceof ServerPlayer serverPlayer && !KaoriGravityActivationService.activateSelfAntiGravity(serverPlayer)) {
            return false;
        }
        // Non-server players skip the service and only get the flags, which
        // isSelfAntiGravityActive reads for them.
        player.getPersistentData().m_128379_(SELF_AG_FLAG, true);
        player.getPersistentData().m_128379_("PRESS_Z", true);
        if (player instanceof ServerPlayer sp) syncGravityState(sp);
        return true;
    }

    /**
     * Unlike deactivateReversalSelf there is no early return, so a call while inactive still
     * clears both flags and resyncs.
     */
    public static void deactivateSelfAntiGravity(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            KaoriGravityActivationService.deactivateSelfAntiGravity(serverPlayer);
        }
        player.getPersistentData().m_128379_(SELF_AG_FLAG, false);
        player.getPersistentData().m_128379_("PRESS_Z", false);
        if (player instanceof ServerPlayer sp) syncGravityState(sp);
    }

    public static boolean isReversalSelfActive(Player player) {
        return player.getPersistentData().m_128471_(REVERSAL_SELF_ACTIVE);
    }

    public static void activateReversalSelf(Player player) {
        if (isReversalSelfActive(player)) {
            return;
        }
        // Only server players whose toggleReversal call returns true are activated; in every other
        // case nothing changes. The selected Direction becomes a vector of its three integer
        // components, so a Direction stepping one along the second axis stores (0,1,0).
        if (player instanceof ServerPlayer serverPlayer && KaoriGravityActivationService.toggleReversal(serverPlayer)) {
            Direction selected = KaoriGravityActivationService.selectDirection(serverPlayer);
            Vec3 dir = new Vec3(selected.m_122429_(), selected.m_122430_(), selected.m_122431_());
            player.getPersistentData().m_128379_(REVERSAL_SELF_ACTIVE, true);
            player.getPersistentData().m_128379_("PRESS_Z", true);
            storeReversalDir(player, dir);
            if (player instanceof ServerPlayer sp) syncGravityState(sp);
            return;
        }
    }

    public static void deactivateReversalSelf(Player player) {
        // The guard keeps toggleReversal from being called while the flag already reads inactive,
        // so extra deactivate calls leave the service's reversal state alone.
        if (!isReversalSelfActive(player)) {
            return;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            KaoriGravityActivationService.toggleReversal(serverPlayer);
        }
        player.getPersistentData().m_128379_(REVERSAL_SELF_ACTIVE, false);
        player.getPersistentData().m_128379_("PRESS_Z", false);
        if (player instanceof ServerPlayer sp) syncGravityState(sp);
    }

    public static net.minecraft.world.phys.Vec3 getReversalDir(Player player) {
        return new net.minecraft.world.phys.Vec3(
                player.getPersistentData().m_128459_(REVERSAL_DIR_X),
                player.getPersistentData().m_128459_(REVERSAL_DIR_Y),
                player.getPersistentData().m_128459_(REVERSAL_DIR_Z));
    }

    public static void storeReversalDir(Player player, net.minecraft.world.phys.Vec3 dir) {
        player.getPersistentData().m_128347_(REVERSAL_DIR_X, dir.f_82479_);
        player.getPersistentData().m_128347_(REVERSAL_DIR_Y, dir.f_82480_);
        player.getPersistentData().m_128347_(REVERSAL_DIR_Z, dir.f_82481_);
    }

    public static void reversalSneakLapse(ServerLevel level, ServerPlayer player) {
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();
        // Each unit of cnt6 adds a tenth to the charge. For example, cnt6 = 5 gives a charge of
        // 1.5, which means 30 particles in the opening burst and 4.5 damage per pass.
        double cnt6 = data.m_128459_("cnt6");
        double size = net.mcreator.jujutsucraft.procedures.ReturnEntitySizeProcedure.execute(player);
        double charge = 1.0 + cnt6 * 0.1;

        // The opening sound and particles play only while the edge key is unset. The key is set
        // right after, so later calls skip them.
        if (!data.m_128471_(REVERSAL_SNEAK_EDGE_KEY)) {
            SoundEvent gravity = ForgeRegistries.SOUND_EVENTS.getValue(net.minecraft.resources.ResourceLocation.parse("jujutsucraft:gravity"));
            if (gravity != null)
                level.m_5594_(null, BlockPos.m_274561_(player.m_20185_(), player.m_20186_(), player.m_20189_()),
                        gravity, net.minecraft.sounds.SoundSource.NEUTRAL, 1.0F, 2.0F);
            level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123796_,
                    player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    (int) (20 * charge), 2.5 * size, 0.1, 2.5 * size, 0.6);
            data.m_128379_(REVERSAL_SNEAK_EDGE_KEY, true);
        }

        // Every call, first or repeated, changes curse energy by -2.
        net.mcreator.jujutsucraft.procedures.ChangeCurseEnergyProcedure.execute(player, -2);

        // An upward knockback vector is staged in persistent data for the duration of the passes
        // and reset to zero at the end, so later code does not see it.
        data.m_128347_("x_knockback", 0);
        data.m_128347_("y_knockback", 0.75);
        data.m_128347_("z_knockback", 0);

        // Six passes sweep down from 1.5 ranges above the player in half-range steps. With size 1
        // and m_20205_ of 0.6, the range is 6.6. The passes then sit at +9.9, +6.6, +3.3, 0, -3.3
        // and -6.6, and yLevel ends at -9.9.
        double range = (6 + player.m_20205_()) * size;
        double yLevel = player.m_20186_() + range * 1.5;
        for (int i = 0; i < 6; i++) {
            data.m_128347_("Damage", 3 * charge);
            data.m_128347_("knockback", 0.001);
            data.m_128347_("Range", range);
            // Effect 17 is set only for the range attack and reset to -1 before the knockback
            // call, so KnockbackProcedure sees -1.
            data.m_128347_("effect", 17);
            net.mcreator.jujutsucraft.procedures.RangeAttackProcedure.execute(level, player.m_20185_(), yLevel, player.m_20189_(), player);
            data.m_128347_("effect", -1);
            net.mcreator.jujutsucraft.procedures.KnockbackProcedure.execute(level, player.m_20185_(), yLevel, player.m_20189_(), player);
            yLevel -= range * 0.5;
        }

        // This check uses the final yLevel, 1.5 ranges below the player, not the player's own
        // position. When the block state there passes m_60815_, a smaller burst of 12 × charge
        // particles spawns at that height.
        if (level.m_8055_(BlockPos.m_274561_(player.m_20185_(), yLevel, player.m_20189_())).m_60815_()) {
            level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123796_,
                    player.m_20185_(), yLevel, player.m_20189_(),
                    (int) (12 * charge), 2.5 * size, 0.0, 2.5 * size, 0.2 * charge);
        }

        data.m_128347_("x_knockback", 0);
        data.m_128347_("y_knockback", 0);
        data.m_128347_("z_knockback", 0);
    }

    /**
     * Creative players succeed without paying. Otherwise the available power is the current power
     * plus the pending change, and the cost is taken from the pending change. With power 10 and
     * change -3, a cost of 7 passes (7 + 1E-4 is not below 7) and the change becomes -10. A cost
     * of 7.001 fails, and nothing is drained. A missing capability returns false.
     */
    public static boolean drainCEAmount(Player player, double amount) {
        if (player.m_7500_()) return true;
        return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(cap -> {
                    double available = cap.PlayerCursePower + cap.PlayerCursePowerChange;
                    if (available + 1E-4 < amount) return false;
                    cap.PlayerCursePowerChange -= amount;
                    cap.syncPlayerVariables(player);
                    return true;
                })
                .orElse(false);
    }
}
