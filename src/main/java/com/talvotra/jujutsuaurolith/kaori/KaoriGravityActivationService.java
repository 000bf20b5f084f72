/*
 * Keeps, for each player UUID, the handles of two gravity sources that this class adds through
 * GravityApi: a directional reversal and a no-gravity source. The class can toggle each one and
 * remove both later. The two static maps are its only record of what it owns. A handle is stored
 * only after GravityApi accepts the add, and for reversal only after the CE cost is also drained.
 * Turning reversal on or off moves the player and remaps their motion between the old and new
 * gravity frames using KaoriGravityRotationUtil, then sends a position update.
 */
package com.talvotra.jujutsuaurolith.kaori;

import com.talvotra.jujutsuaurolith.cycler.TechniqueExtensionMove;
import com.talvotra.jujutsuaurolith.gravity.GravityApi;
import com.talvotra.jujutsuaurolith.gravity.GravityCapabilityProvider;
import com.talvotra.jujutsuaurolith.gravity.GravityMutationResult;
import com.talvotra.jujutsuaurolith.gravity.GravitySourceHandle;
import com.talvotra.jujutsuaurolith.gravity.GravityTransition;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

/**
 * 按玩家管理 Kaori 的重力反转与自身反重力两个重力源。
 */
public final class KaoriGravityActivationService {
    public static final String REVERSAL_SOURCE =
            "jujutsucraft_aurelionite:kaori_reversal";
    public static final String SELF_AG_SOURCE =
            "jujutsucraft_aurelionite:kaori_self_anti_gravity";

    // <player-uuid> -> reversal handle.
    private static final Map<UUID, GravitySourceHandle> REVERSAL = new HashMap<>();

    // <player-uuid> -> self_anti_gravity handle.
    private static final Map<UUID, GravitySourceHandle> SELF_AG = new HashMap<>();

    private KaoriGravityActivationService() {}

    /** Chooses the principal cardinal axis of the look vector with tie priority Y Z X; a vertical look yields UP. */
    public static Direction selectDirection(ServerPlayer player) {
        Vec3 look = player.m_20154_();
        // The f_82480_ component wins ties. For example (0.5, -0.5, 0.2) gives UP, even though
        // that component is negative, so this method can never return DOWN.
        if (Math.abs(look.f_82480_) >= Math.max(Math.abs(look.f_82479_), Math.abs(look.f_82481_))) {
            return Direction.UP;
        }
        // A tie between f_82481_ and f_82479_ goes to the f_82481_ axis, and a zero f_82481_
        // counts as non-negative, which gives SOUTH.
        if (Math.abs(look.f_82481_) >= Math.abs(look.f_82479_)) {
            return look.f_82481_ >= 0.0D ? Direction.SOUTH : Direction.NORTH;
        }
        return look.f_82479_ >= 0.0D ? Direction.EAST : Direction.WEST;
    }

    public static boolean isReversalActive(ServerPlayer player) {
        return REVERSAL.containsKey(player.m_20148_());
    }

    public static boolean isSelfAntiGravityActive(ServerPlayer player) {
        return SELF_AG.containsKey(player.m_20148_());
    }

    public static boolean activateSelfAntiGravity(ServerPlayer player) {
        // If the source is already active, the call reports success and adds no second source.
        if (isSelfAntiGravityActive(player)) {
            return true;
        }
        GravityMutationResult result = GravityApi.addNoGravity(
                player, SELF_AG_SOURCE, GravityTransition.NO_GRAVITY_DEFAULT);
        // When the add is rejected, the map is left unchanged, so the player still reads as
        // inactive.
        if (!result.accepted()) {
            return false;
        }
        SELF_AG.put(player.m_20148_(), result.handle());
        return true;
    }

    public static void deactivateSelfAntiGravity(ServerPlayer player) {
        // The entry is removed first, so a missing entry makes repeated calls do nothing.
        GravitySourceHandle current = SELF_AG.remove(player.m_20148_());
        if (current != null) {
            GravityApi.remove(player, current);
        }
    }

    /**
     * Toggles reversal. Activation requires the RCT advancement and drains
     * the move's base CE cost.
     */
    public static boolean toggleReversal(ServerPlayer player) {
        GravitySourceHandle current = REVERSAL.get(player.m_20148_());
        if (current != null) {
            // The direction is read before the source is removed, so the move starts from the
            // frame the player was actually in while reversal applied.
            Direction oldDir =
                    GravityCapabilityProvider.resolved(player).direction();
            GravityApi.remove(player, current);
            REVERSAL.remove(player.m_20148_());
            applyFrameTransitionOnDirectionChange(player, oldDir, Direction.DOWN);
            return true;
        }
        if (KaoriSkillService.hasRCTAdvancement(player)) {
            // Chosen before the source is added; CE is drained only once the add is accepted.
            Direction newDir = selectDirection(player);
            GravityMutationResult result = GravityApi.add(
                    player,
                    REVERSAL_SOURCE,
                    newDir,
                    899,
                    1.0D,
                    -1,
                    GravityTransition.DEFAULT);
            if (!result.accepted()) {
                return false;
            }
            // If the drain fails, the source that was just accepted is removed again, so no handle
            // is kept without payment.
            if (!KaoriSkillService.drainCEAmount(
                    player, TechniqueExtensionMove.KAORI_REVERSAL_SELF.baseCost())) {
                GravityApi.remove(player, result.handle());
                return false;
            }
            REVERSAL.put(player.m_20148_(), result.handle());
            // This transition always starts from DOWN, not from the resolved direction. Because
            // selectDirection never returns DOWN, turning reversal on always moves the player.
            applyFrameTransitionOnDirectionChange(player, Direction.DOWN, newDir);
            return true;
        }
        // Without the advancement, nothing is added, drained or stored.
        return false;
    }

    private static void applyFrameTransitionOnDirectionChange(
            ServerPlayer player, Direction oldDir, Direction newDir) {
        // When deactivating and the resolved direction is already DOWN, the method returns without
        // moving the player or changing motion.
        if (oldDir == null || newDir == null || oldDir == newDir) {
            return;
        }
        // The single f_20378_ value from the STANDING dimensions feeds both offset calculations.
        EntityDimensions dims = player.m_6972_(Pose.STANDING);
        Vec3 offset = KaoriGravityRotationUtil.gravityFrameTransitionWorldOffset(
                oldDir, newDir, dims.f_20378_);
        player.m_6034_(
                player.m_20185_() + offset.f_82479_,
                player.m_20186_() + offset.f_82480_,
                player.m_20189_() + offset.f_82481_);
        Vec3 walk = KaoriGravityRotationUtil.gravityClearanceWalkWorldOffset(player, newDir, dims.f_20378_);
        // The second shift is applied only when m_82556_ of the walk offset is positive, so a zero
        // offset causes no extra move.
        if (walk.m_82556_() > 0.0D) {
            player.m_6034_(
                    player.m_20185_() + walk.f_82479_,
                    player.m_20186_() + walk.f_82480_,
                    player.m_20189_() + walk.f_82481_);
        }
        // The position packet is skipped when m_213877_ or m_21224_ is true, but the motion remap
        // below still runs.
        if (!player.m_213877_() && !player.m_21224_()) {
            player.f_8906_.m_9774_(
                    player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    player.m_146908_(), player.m_146909_());
        }
        // The motion is turned from the old player frame into world space and then into the new
        // frame, so it keeps its world-space direction across the swap.
        Vec3 world = KaoriGravityRotationUtil.vecPlayerToWorld(player.m_20184_(), oldDir);
        player.m_20256_(KaoriGravityRotationUtil.vecWorldToPlayer(world, newDir));
        player.f_19789_ = 0.0F;
    }

    public static boolean toggleSelfAntiGravity(ServerPlayer player) {
        if (isSelfAntiGravityActive(player)) {
            deactivateSelfAntiGravity(player);
            return true;
        }
        return activateSelfAntiGravity(player);
    }

    /**
     * 按玩家清除此服务拥有的两个重力源。
     */
    public static void clear(ServerPlayer player) {
        // This follows the same order as turning reversal off in toggleReversal: read the
        // direction, remove the source, then move back to DOWN.
        GravitySourceHandle reversal = REVERSAL.remove(player.m_20148_());
        if (reversal != null) {
            Direction oldDir =
                    GravityCapabilityProvider.resolved(player).direction();
            GravityApi.remove(player, reversal);
            applyFrameTransitionOnDirectionChange(player, oldDir, Direction.DOWN);
        }
        GravitySourceHandle selfAg = SELF_AG.remove(player.m_20148_());
        if (selfAg != null) {
            GravityApi.remove(player, selfAg);
        }
    }

    /**
     * 移除重力源，重置相关持久化标志并同步重力状态。
     */
    public static void forceClear(ServerPlayer player) {
        clear(player);
        // The flags are reset only after clear has removed both sources, and the sync runs last so
        // it sees the cleared flags.
        player.getPersistentData().m_128379_("aurolith:kaori_self_ag", false);
        player.getPersistentData().m_128379_("aurolith:kaori_reversal_self", false);
        player.getPersistentData().m_128379_("PRESS_Z", false);
        KaoriSkillService.syncGravityState(player);
    }
}
