/*
 * Intercepts a server player's right-click on a block, ahead of vanilla handling, so a player
 * inside a domain that is not open can damage a hole through a damageable barrier block during a
 * domain clash. A chain of checks returns early and leaves the click to vanilla, logging each
 * reason at debug level. Those checks are a damageable barrier, a server level, an active own
 * domain, a closed domain, a block entity, and not being the side that owns the most barrier
 * blocks. When every check passes, the damage per click is derived from fatigue and remaining
 * domain time. A break that lands shortens the player's domain to 100 ticks and then removes it,
 * and the click is consumed either way.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.domain.DomainBarrierUtil;
import com.talvotra.jujutsuaurolith.domain.DomainClashDebug;
import com.talvotra.jujutsuaurolith.domain.DomainClashService;

import java.util.UUID;

import net.mcreator.jujutsucraft.JujutsucraftMod;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayerGameMode.class)
public class BarrierClashRightClickMixin {

	private static final Logger LOGGER = LoggerFactory.getLogger("jujutsucraft_aurelionite");

	@Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
	private void aurolith$handleClashBarrierBreak(
			ServerPlayer player,
			Level level,
			ItemStack stack,
			InteractionHand hand,
			BlockHitResult hitResult,
			CallbackInfoReturnable<InteractionResult> cir) {
		BlockPos pos = hitResult.m_82425_();
		if (!DomainBarrierUtil.isDamageableBarrierBlock(level, pos)) {
			debugReject(player, pos, "not-damageable");
			return;
		}
		if (!(level instanceof ServerLevel serverLevel)) {
			return;
		}
		if (!DomainClashService.hasActiveDomainEffect(player)) {
			debugReject(player, pos, "no-own-domain");
			return;
		}
		MobEffectInstance ownDomainEffect = player.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
		// A domain counts as open when persistent "cnt2" is exactly 1.0 or the domain effect's
		// m_19564_ value is 1 or more.
		boolean openDomain = player.getPersistentData().m_128459_("cnt2") == 1.0
				|| (ownDomainEffect != null && ownDomainEffect.m_19564_() >= 1);
		if (openDomain) {
			debugReject(player, pos, "open-domain");
			return;
		}
		BlockEntity blockEntity = serverLevel.m_7702_(pos);
		if (blockEntity == null) {
			debugReject(player, pos, "no-block-entity");
			return;
		}

		UUID uuid = player.m_20148_();
		// Ownership is counted by comparing the owner's UUID string, within each caster's own
		// domain center and build radius.
		int playerCount = DomainBarrierUtil.countBarrierBlocksOwnedBy(
				serverLevel,
				DomainClashService.resolveDomainCenter(player),
				DomainClashService.getDomainBuildRadius(player),
				uuid.toString());
		int opponentMax = 0;
		// Scans every entity in the level for other living entities with an active domain and
		// keeps only the largest opponent count.
		for (Entity entity : serverLevel.m_142646_().m_142273_()) {
			if (entity == player || !(entity instanceof LivingEntity living)) {
				continue;
			}
			if (!DomainClashService.hasActiveDomainEffect(living)) {
				continue;
			}
			int count = DomainBarrierUtil.countBarrierBlocksOwnedBy(
					serverLevel,
					DomainClashService.resolveDomainCenter(living),
					DomainClashService.getDomainBuildRadius(living),
					living.m_20148_().toString());
			if (count > opponentMax) {
				opponentMax = count;
			}
		}
		// Only the side that does not own the most barrier blocks may break through
		if (playerCount >= opponentMax && (playerCount > 0 || opponentMax > 0)) {
			debugReject(player, pos, "majority-owner my=" + playerCount + " other=" + opponentMax);
			return;
		}

		// Applies effect f_19597_ for 5 ticks at amplifier 9, with no ambient flag and no
		// particles but with its icon shown.
		player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 9, false, false, true));
		MobEffectInstance fatigueEffect = player.m_21124_(JujutsucraftModMobEffects.FATIGUE.get());
		int fatigueTicks = fatigueEffect != null ? fatigueEffect.m_19557_() : 0;
		// Each 1500 ticks of remaining fatigue adds 1 to the multiplier, so 1500 ticks gives 2.0,
		// and there is no upper cap.
		double fatigueMultiplier = 1D + (fatigueTicks / 1500D);

		int domainTicks = ownDomainEffect != null ? ownDomainEffect.m_19557_() : 0;
		int domainTicksCapped = Math.min(domainTicks, 1200); // cap de seguridad para multiplicador
		// The domain multiplier runs from 5.0 at 0 remaining ticks through 3.0 at 600 down to 1.0
		// at 1200 or more, so less remaining domain time makes breaking harder.
		double domainMultiplier = 5D - 4D * ((double) domainTicksCapped / 1200D); // 5.0 .. 1.0

		// For example, no fatigue and 600 domain ticks give round(10 × 1.0 × 3.0) = 30 clicks, so
		// each click passes 1/30 to damageEscapeHole.
		int requiredClicksRaw = (int) Math.round(1 * 10D * fatigueMultiplier * domainMultiplier);
		int requiredClicks = Math.max(1, requiredClicksRaw); // mínimo 1 clic
		double breakTimes = 1D / (double) requiredClicks;

		boolean brokeAny = DomainBarrierUtil.damageEscapeHole(serverLevel, pos, player, breakTimes);
		// The handoff runs only when a block actually broke and more than 100 ticks remain, so a
		// domain already at 100 ticks or less is not shortened again.
		if (brokeAny && ownDomainEffect != null && ownDomainEffect.m_19557_() > 100) {
			int origRemaining = ownDomainEffect.m_19557_();
			// Saves the pre-escape duration in persistent data under the key below before the
			// effect is cut.
			player.getPersistentData().m_128405_(DOMAIN_ESCAPE_ORIG_REMAINING, origRemaining);
			LOGGER.info("Hole escape: stored origRemaining={} ticks for {}", origRemaining, player.m_7755_().getString());

			((MobEffectInstanceAccessor) ownDomainEffect).aurolith$setDuration(100);
			// The client is told about the shortened duration directly, because changing the
			// effect's duration through the accessor sends no update of its own.
			player.f_8906_.m_9829_(
					new ClientboundUpdateMobEffectPacket(player.m_19879_(), ownDomainEffect));

			// After 100 ticks the effect is removed only if the player is still alive and still
			// has the domain effect.
			JujutsucraftMod.queueServerWork(100, () -> {
				if (player.m_6084_() && player.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
					DomainClashDebug.event("ESCAPE_HOLE_REMOVE_EFFECT", DomainClashDebug.state(player));
					player.m_21195_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
				}
			});
		}

		// Every click that passes all checks is consumed and vanilla useItemOn is skipped, even
		// when no block broke.
		cir.setReturnValue(InteractionResult.CONSUME);
		cir.cancel();
	}

	private static final String DOMAIN_ESCAPE_ORIG_REMAINING = "jujutsucraft_aurelionite:domain_escape_orig_remaining";

	/**
	 * The message is built only when debug logging is enabled, so rejected clicks cost little
	 * otherwise.
	 */
	private static void debugReject(ServerPlayer player, BlockPos pos, String reason) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("[BarrierDamage] right-click {} by {}: {}", pos, player.m_7755_().getString(), reason);
		}
	}
}
