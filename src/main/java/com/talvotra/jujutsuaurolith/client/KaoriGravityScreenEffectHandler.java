/*
 * Decides whether the in-block screen overlay shows for the local player during a gravity
 * reversal. The reversal direction from KaoriGravityVisualState becomes a Direction, and eight
 * points around the eye, rotated into that gravity frame, are tested for a view-blocking block. If
 * one is found the overlay stays; otherwise the event is cancelled. Each outcome passes through
 * mark, which logs only on a change between kept and suppressed, and only when the
 * aurolith.gravity.debug system property is true.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.JujutsuAurolithMod;
import com.talvotra.jujutsuaurolith.kaori.KaoriGravityRotationUtil;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderBlockScreenEffectEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class KaoriGravityScreenEffectHandler {
	public static final String TAG = "[AUREOLITH-DBG]";
	public static final String DEBUG_PROPERTY = "aurolith.gravity.debug";

	private static boolean lastSuppressed;

	private KaoriGravityScreenEffectHandler() {
	}

	@SubscribeEvent
	public static void onRenderBlockScreenEffect(RenderBlockScreenEffectEvent event) {
		if (event.getOverlayType() != RenderBlockScreenEffectEvent.OverlayType.BLOCK) {
			return;
		}
		Player player = event.getPlayer();
		if (!(player instanceof LocalPlayer)) {
			return;
		}
		if (!KaoriGravityVisualState.isReversalActive(player)) {
			return;
		}

		Vec3 dir = KaoriGravityVisualState.getReversalDir(player);
		// A zero-length direction gives no gravity axis, so the event is left to run normally.
		if (dir.m_82556_() <= 0.0) {
			return;
		}
		Direction gravity = Direction.m_122366_(dir.f_82479_, dir.f_82480_, dir.f_82481_);

		BlockState corrected = findViewBlockingAroundGravityEye(player, gravity);
		if (corrected != null) {
			mark(event, gravity, false);
			return;
		}

		// Cancelling hides the overlay for this event only; the next event repeats the test.
		event.setCanceled(true);
		mark(event, gravity, true);
	}

	// Samples the eight corners of a small box around the gravity-rotated eye position.
	@SuppressWarnings("deprecation")
	private static BlockState findViewBlockingAroundGravityEye(Player player, Direction gravity) {
		Vec3 eye = player.m_20182_().m_82549_(KaoriGravityRotationUtil.vecPlayerToWorld(0.0, player.m_20192_(), 0.0, gravity));
		float width = player.m_20205_();
		for (int i = 0; i < 8; i++) {
			// Bits 0, 1 and 2 of i pick the sign on each axis. This gives offsets of ±0.4 of the
			// width sideways and ±0.05 along the eye axis. For example, width 0.6 and i = 5
			// (binary 101) give (0.24, -0.05, 0.24) before rotation.
			double sx = (((i & 1)) - 0.5f) * width * 0.8f;
			double sy = (((i >> 1) & 1) - 0.5f) * 0.1f;
			double sz = (((i >> 2) & 1) - 0.5f) * width * 0.8f;
			Vec3 sample = eye.m_82549_(KaoriGravityRotationUtil.vecPlayerToWorld(sx, sy, sz, gravity));
			BlockPos pos = BlockPos.m_274446_(sample);
			BlockState state = player.m_9236_().m_8055_(pos);
			// A block counts only if its render shape is not INVISIBLE and m_60815_ holds. The
			// first such corner is returned, and null means none of the eight matched.
			if (state.m_60799_() != RenderShape.INVISIBLE && state.m_60815_()) {
				return state;
			}
		}
		return null;
	}

	private static void mark(RenderBlockScreenEffectEvent event, Direction gravity, boolean suppressed) {
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case.
		// With debugging off, the outcome is still recorded, so logging starts from the current
		// state once it is turned on.
		if (!Boolean.getBoolean(DEBUG_PROPERTY)) {
			lastSuppressed = suppressed;
			return;
		}
		// Logs on transitions only. Because lastSuppressed starts false, a first kept outcome is
		// never logged.
		if (suppressed == lastSuppressed) {
			return;
		}
		lastSuppressed = suppressed;

		Player player = event.getPlayer();
		Vec3 worldEye = new Vec3(player.m_20185_(), player.m_20188_(), player.m_20189_());
		// The logged eyeShift is the distance between the plain eye position and this rotated one.
		Vec3 rotatedEye = player.m_20182_().m_82549_(
			KaoriGravityRotationUtil.vecPlayerToWorld(0.0, player.m_20192_(), 0.0, gravity)
		);
		ItemStack held = player.m_21205_();
		if (suppressed) {
			JujutsuAurolithMod.LOGGER.info(
				"{} ARTIFACT screen-effect-overlay SUPPRESSED g={} block={} vanillaPos=({},{},{}) "
					+ "worldEye=({},{},{}) rotatedEye=({},{},{}) eyeShift={} held={}",
				TAG, gravity, event.getBlockState().m_60734_().m_7705_(),
				event.getBlockPos().m_123341_(), event.getBlockPos().m_123342_(), event.getBlockPos().m_123343_(),
				fmt(worldEye.f_82479_), fmt(worldEye.f_82480_), fmt(worldEye.f_82481_),
				fmt(rotatedEye.f_82479_), fmt(rotatedEye.f_82480_), fmt(rotatedEye.f_82481_),
				fmt(worldEye.m_82554_(rotatedEye)),
				held.m_41619_() ? "none" : held.m_41720_().m_5524_()
			);
		} else {
			JujutsuAurolithMod.LOGGER.info(
				"{} ARTIFACT screen-effect-overlay LEGIT-EYE-IN-BLOCK g={} block={} rotatedEye=({},{},{}) — overlay kept, vanilla behaviour",
				TAG, gravity, event.getBlockState().m_60734_().m_7705_(),
				fmt(rotatedEye.f_82479_), fmt(rotatedEye.f_82480_), fmt(rotatedEye.f_82481_)
			);
		}
	}

	private static String fmt(double value) {
		// Uses the default locale, so the decimal separator can differ between machines.
		return String.format("%.3f", value);
	}
}
