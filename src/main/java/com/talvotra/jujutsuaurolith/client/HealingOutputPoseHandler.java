/*
 * Forces a blocking arm pose on the player model while a player shows the healing-output visual,
 * then puts the arms back. The Pre render handler saves both arms' rotations and arm poses into
 * SNAPSHOTS under the player's UUID before overwriting them. The Post handler restores that
 * snapshot when the outermost pass ends, and a depth count lets nested Pre/Post pairs share one
 * snapshot.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.util.TransformationVisualState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class HealingOutputPoseHandler {
	/**
	 * Plain HashMap shared by both render handlers, with at most one entry per player UUID. An
	 * entry is created by the first Pre and removed by the outermost Post or by restoreIfStale.
	 */
	private static final Map<UUID, RenderState> SNAPSHOTS = new HashMap<>();

	private HealingOutputPoseHandler() {
	}

	@SubscribeEvent
	public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
		Player livingEntity = event.getEntity();
		if (!TransformationVisualState.hasHealingOutputVisual(livingEntity)) {
			// An entry can still exist here if the visual ended before its depth reached zero.
			// Restoring it now keeps the arms from staying posed.
			restoreIfStale(livingEntity, event.getRenderer().m_7200_());
			return;
		}

		PlayerModel<?> model = event.getRenderer().m_7200_();
		RenderState existingState = SNAPSHOTS.get(livingEntity.m_20148_());
		// A second Pre before the first Post is a nested pass, so it reuses the first snapshot.
		// Capturing again would save the already-forced angles.
		if (existingState != null) {
			existingState.depth++;
			applyPose(model);
			return;
		}

		SNAPSHOTS.put(livingEntity.m_20148_(), new RenderState(ArmSnapshot.capture(model)));
		applyPose(model);
	}

	@SubscribeEvent
	public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
		Player livingEntity = event.getEntity();
		PlayerModel<?> model = event.getRenderer().m_7200_();
		RenderState renderState = SNAPSHOTS.get(livingEntity.m_20148_());
		if (renderState == null) {
			return;
		}

		// Post does not check the visual, so an entry unwinds even after the visual ends. For
		// example, two nested Pres give depth 2; the inner Post leaves 1, and the outer Post
		// reaches 0 and restores.
		renderState.depth--;
		if (renderState.depth <= 0) {
			SNAPSHOTS.remove(livingEntity.m_20148_());
			renderState.snapshot.restore(model);
		}
	}

	private static void restoreIfStale(Player livingEntity, PlayerModel<?> model) {
		RenderState renderState = SNAPSHOTS.remove(livingEntity.m_20148_());
		if (renderState != null) {
			renderState.snapshot.restore(model);
		}
	}

	private static void applyPose(PlayerModel<?> model) {
		model.f_102816_ = HumanoidModel.ArmPose.BLOCK;
		model.f_102815_ = HumanoidModel.ArmPose.BLOCK;

		// Rotations are in radians. Both arms pitch to -1.25 (about 72 degrees), and yaw and roll
		// have mirrored signs between the right and left arm.
		model.f_102811_.f_104203_ = -1.25F;
		model.f_102811_.f_104204_ = -0.28F;
		model.f_102811_.f_104205_ = 0.05F;
		model.f_102812_.f_104203_ = -1.25F;
		model.f_102812_.f_104204_ = 0.28F;
		model.f_102812_.f_104205_ = -0.05F;
	}

	/**
	 * Applies the pose without taking a snapshot, so the caller decides what state the model is
	 * left in.
	 */
	public static void applyStaticPose(PlayerModel<?> model) {
		applyPose(model);
	}

	private record ArmSnapshot(
		float rightArmXRot,
		float rightArmYRot,
		float rightArmZRot,
		float leftArmXRot,
		float leftArmYRot,
		float leftArmZRot,
		HumanoidModel.ArmPose rightArmPose,
		HumanoidModel.ArmPose leftArmPose
	) {
		private static ArmSnapshot capture(PlayerModel<?> model) {
			return new ArmSnapshot(
				model.f_102811_.f_104203_,
				model.f_102811_.f_104204_,
				model.f_102811_.f_104205_,
				model.f_102812_.f_104203_,
				model.f_102812_.f_104204_,
				model.f_102812_.f_104205_,
				model.f_102816_,
				model.f_102815_
			);
		}

		private void restore(PlayerModel<?> model) {
			model.f_102811_.f_104203_ = this.rightArmXRot;
			model.f_102811_.f_104204_ = this.rightArmYRot;
			model.f_102811_.f_104205_ = this.rightArmZRot;
			model.f_102812_.f_104203_ = this.leftArmXRot;
			model.f_102812_.f_104204_ = this.leftArmYRot;
			model.f_102812_.f_104205_ = this.leftArmZRot;
			model.f_102816_ = this.rightArmPose;
			model.f_102815_ = this.leftArmPose;
		}
	}

	// Tracks nested render passes so the original pose is restored only after the outermost one.
	private static final class RenderState {
		private final ArmSnapshot snapshot;
		private int depth;

		private RenderState(ArmSnapshot snapshot) {
			this.snapshot = snapshot;
			this.depth = 1;
		}
	}
}
