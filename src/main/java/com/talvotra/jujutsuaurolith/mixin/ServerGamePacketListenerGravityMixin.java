package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.gravity.GravityCapabilityProvider;
import com.talvotra.jujutsuaurolith.gravity.GravityMode;
import com.talvotra.jujutsuaurolith.gravity.GravityResolvedState;
import com.talvotra.jujutsuaurolith.kaori.KaoriGravityRotationUtil;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Server move handling in the player's frame for players under non-down directional gravity. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerGravityMixin {

	/**
	 * The claimed delta at the top of handleMovePlayer is measured from these three fields.
	 */
	@Shadow
	private double f_9756_;
	@Shadow
	private double f_9757_;
	@Shadow
	private double f_9758_;

	/**
	 * Shadow bodies are replaced by the target's methods. The throw can only fire if the mixin is
	 * not applied.
	 */
	@Shadow
	private static double m_143609_(double pCoord) {
		throw new AssertionError();
	}

	@Shadow
	private static double m_143653_(double pCoord) {
		throw new AssertionError();
	}

	/**
	 * Returns null for every mode other than DIRECTIONAL. Callers treat DOWN like null and keep
	 * vanilla behaviour.
	 */
	@Unique
	private static Direction gravityDir(ServerPlayer player) {
		GravityResolvedState state = GravityCapabilityProvider.resolved(player);
		return state.mode() == GravityMode.DIRECTIONAL ? state.direction() : null;
	}

	@Unique
	private static Direction gravityDir(Entity entity) {
		return entity instanceof ServerPlayer player ? gravityDir(player) : null;
	}

	// Record the packet's claimed movement along the player's own up axis, for the jump gate below.
	@Inject(method = "handleMovePlayer", at = @At("HEAD"), require = 1)
	private void aurolith$captureClaimedPlayerDeltaY(ServerboundMovePlayerPacket pPacket, CallbackInfo ci,
			@Share("claimedPlayerDeltaY") LocalRef<Double> aurolith$claimedPlayerDeltaY) {

		ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).f_9743_;
		Direction gravity = gravityDir(player);
		// Null means no gate, so the jump below goes ahead unchanged.
		aurolith$claimedPlayerDeltaY.set(null);
		if (gravity == null || gravity == Direction.DOWN) {
			return;
		}
		// x and z go through one shadowed helper and y through the other.
		double cx = m_143609_(pPacket.m_134129_(player.m_20185_()));
		double cy = m_143653_(pPacket.m_134140_(player.m_20186_()));
		double cz = m_143609_(pPacket.m_134146_(player.m_20189_()));
		Vec3 worldDelta = new Vec3(cx - this.f_9756_, cy - this.f_9757_, cz - this.f_9758_);
		// Only the player-frame y component is kept, because the jump gate needs nothing else.
		aurolith$claimedPlayerDeltaY.set(KaoriGravityRotationUtil.vecWorldToPlayer(worldDelta, gravity).f_82480_);
	}

	// Skip the jump when the claimed player-frame vertical movement is not upward.
	@Redirect(method = "handleMovePlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;jumpFromGround()V"), require = 1)
	private void aurolith$gateJumpInPlayerFrame(ServerPlayer player,
			@Share("claimedPlayerDeltaY") LocalRef<Double> aurolith$claimedPlayerDeltaY) {

		Double claimedPlayerDeltaY = aurolith$claimedPlayerDeltaY.get();
		// A null value lets the jump through. Zero or downward player-frame movement skips it.
		if (claimedPlayerDeltaY != null && claimedPlayerDeltaY <= 0.0) {
			return;
		}
		player.m_6135_();
	}

	// Rotate the floating-check box expansion from the player's frame into world space.
	@Redirect(method = "noBlocksAround", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/AABB;expandTowards(DDD)Lnet/minecraft/world/phys/AABB;"), require = 1)
	private AABB aurolith$floatingProbeInGravityFrame(AABB box, double x, double y, double z, Entity entity) {

		// entity comes from the target method's argument. A non-player or null entity gets the
		// unrotated expansion.
		Direction gravity = gravityDir(entity);
		if (gravity == null || gravity == Direction.DOWN) {
			return box.m_82363_(x, y, z);
		}
		Vec3 rotated = KaoriGravityRotationUtil.vecPlayerToWorld(x, y, z, gravity);
		return box.m_82363_(rotated.f_82479_, rotated.f_82480_, rotated.f_82481_);
	}

	/**
	 * The move is replayed with the delta in the player's frame. With no gravity or DOWN gravity
	 * the delta passes through unchanged.
	 */
	@ModifyArg(method = "handleMovePlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V"), index = 1)
	private Vec3 aurolith$replayMoveInPlayerFrame(Vec3 worldDelta) {

		ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).f_9743_;
		Direction gravity = gravityDir(player);
		if (gravity == null || gravity == Direction.DOWN) {
			return worldDelta;
		}
		return KaoriGravityRotationUtil.vecWorldToPlayer(worldDelta, gravity);
	}

	/**
	 * The support-movement vector gets the same world-to-player rotation as the move above, so
	 * both work in one frame.
	 */
	@ModifyArg(method = "handleMovePlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;setOnGroundWithKnownMovement(ZLnet/minecraft/world/phys/Vec3;)V"), index = 1, require = 1)
	private Vec3 aurolith$supportMovementInPlayerFrame(Vec3 residualWorld) {

		ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).f_9743_;
		Direction gravity = gravityDir(player);
		if (gravity == null || gravity == Direction.DOWN) {
			return residualWorld;
		}
		return KaoriGravityRotationUtil.vecWorldToPlayer(residualWorld, gravity);
	}

	// Feed fall-damage checks the player-frame deltas.
	@Redirect(method = "handleMovePlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;doCheckFallDamage(DDDZ)V"))
	private void rotateFallDamageDeltas(ServerPlayer player, double dx, double dy, double dz, boolean flag) {

		// Both branches call the redirected method exactly once, so fall checks are never dropped.
		Direction gravity = gravityDir(player);
		if (gravity == null || gravity == Direction.DOWN) {
			player.m_289599_(dx, dy, dz, flag);
			return;
		}
		Vec3 rotated = KaoriGravityRotationUtil.vecWorldToPlayer(dx, dy, dz, gravity);
		player.m_289599_(rotated.f_82479_, rotated.f_82480_, rotated.f_82481_, flag);
	}

}
