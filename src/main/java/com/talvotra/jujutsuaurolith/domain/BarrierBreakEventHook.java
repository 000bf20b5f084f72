/*
 * Turns mining of a damageable barrier block into damage. On a server level, unless the breaking
 * player passes the m_7500_ check, the break event is cancelled and
 * DomainBarrierUtil.domainBlockBreak applies the hit.
 */
package com.talvotra.jujutsuaurolith.domain;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BarrierBreakEventHook {
	private BarrierBreakEventHook() {
	}

	@SubscribeEvent
	public static void onBarrierMined(BlockEvent.BreakEvent event) {
		if (event.isCanceled())
			return;
		if (!(event.getLevel() instanceof ServerLevel level))
			return;
		BlockPos pos = event.getPos();
		if (!DomainBarrierUtil.isDamageableBarrierBlock(level, pos))
			return;
		Player player = event.getPlayer();
		if (player != null && player.m_7500_())
			return;

		// Barrier blocks take damage instead of breaking outright
		event.setCanceled(true);
		// With no player, the break is still cancelled but no damage is applied.
		if (player != null)
			DomainBarrierUtil.domainBlockBreak(player, pos);
	}
}
