/*
 * Runs at the head of the master-skill procedure for server players using the reverse cursed
 * technique master item. A player who has both the basic and advanced unlocks gets the burnout
 * heal unlock on first use and the healing output unlock on the next use. Each grant sets a 5-tick
 * cooldown on the item, consumes one and cancels the original procedure. Once both are held, or a
 * prerequisite is missing, the original procedure runs.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.skilltree.SkillTreeJjcSyncService;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.MasterSkillsProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 역저주기술 마스터 아이템 사용 시, 기본·심화 역저주기술을 가진 플레이어에게
 * 번아웃 회복, 그다음 회복 출력 해금을 차례로 지급합니다.
 */
@Mixin(value = MasterSkillsProcedure.class, remap = false, priority = 900)
public class HealingOutputMasterSkillsMixin {

	@Inject(
			method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;Lnet/minecraft/world/item/ItemStack;)V",
			at = @At("HEAD"),
			cancellable = true,
			require = 1
	)
	private static void aurolith$grantHealingOutputFromMasterItem(LevelAccessor world, double x, double y, double z, Entity entity, ItemStack itemStack, CallbackInfo ci) {
		if (!(entity instanceof ServerPlayer player)) {
			return;
		}

		// Other master items go through the original procedure untouched.
		if (itemStack.m_41720_() != JujutsucraftModItems.ITEM_MASTER_REVERSE_CURSED_TECHNIQUE.get()) {
			return;
		}
		if (!SkillTreeJjcSyncService.hasBasicReverseCursedTechniqueUnlock(player)
				|| !SkillTreeJjcSyncService.hasAdvancedReverseCursedTechniqueUnlock(player)) {
			return;
		}

		if (!SkillTreeJjcSyncService.hasBurnoutHealUnlock(player)) {
			SkillTreeJjcSyncService.grantBurnoutHealUnlock(player);
			// The cooldown and consumption come before the cancel, because the original procedure,
			// which is skipped, would otherwise handle the item.
			player.m_36335_().m_41524_(itemStack.m_41720_(), 5);
			itemStack.m_41774_(1);
			ci.cancel();
			return;
		}

		// With both unlocks already held there is nothing to grant, so the original procedure
		// handles the item.
		if (SkillTreeJjcSyncService.hasHealingOutputUnlock(player)) {
			return;
		}

		// 해금 지급 후 아이템을 소모하고, 원본 처리는 취소한다.
		SkillTreeJjcSyncService.grantHealingOutputUnlock(player);
		player.m_36335_().m_41524_(itemStack.m_41720_(), 5);
		itemStack.m_41774_(1);
		ci.cancel();
	}
}
