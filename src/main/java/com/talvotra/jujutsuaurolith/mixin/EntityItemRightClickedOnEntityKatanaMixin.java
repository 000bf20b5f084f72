/*
 * Turns a right-click by a server player on a domain-decoration item entity, when the entity has
 * no owner or the clicker owns it, into a sword tied to a technique id drawn at random from a pool
 * kept in the player's persistent data. The pool lives between clicks as a count key plus numbered
 * slot keys. It is filled from YutaDomainService when the count is zero or below and shrinks by
 * one on each draw. A successful draw equips or gives the sword, removes the clicked entity and
 * cancels the original procedure. Any early return lets the original procedure run unchanged.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;
import com.talvotra.jujutsuaurolith.yuta.YutaDomainService;

import java.util.List;

import net.mcreator.jujutsucraft.entity.EntityItemEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.EntityItemRightClickedOnEntityProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.items.ItemHandlerHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EntityItemRightClickedOnEntityProcedure.class, remap = false)
public class EntityItemRightClickedOnEntityKatanaMixin {

	/**
	 * Set to true when the pool is refilled and removed once the last slot is drawn.
	 */
	private static final String POOL_STORED_KEY = "aurolith:domain_katana_pool_loaded";
	private static final String POOL_KEY = "aurolith:copy_tech_id";

	@Inject(
			method = "execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)V",
			at = @At("HEAD"),
			cancellable = true,
			require = 1)
	private static void aurolith$domainKatanaFromPool(LevelAccessor world, Entity entity, Entity sourceentity,
			CallbackInfo ci) {

		if (!(sourceentity instanceof ServerPlayer player))
			return;

		if (!(entity instanceof EntityItemEntity itemEntity))
			return;

		// Boolean.TRUE.equals also rejects a null or missing value, so only entities with the
		// decoration flag set go on.
		if (!Boolean.TRUE.equals(itemEntity.m_20088_().m_135370_(EntityItemEntity.DATA_domain_decoration)))
			return;

		String ownerUuid = entity.getPersistentData().m_128461_("OWNER_UUID");
		// An empty OWNER_UUID lets any player claim the item; otherwise it must match the clicking
		// player's UUID string.
		if (!ownerUuid.isEmpty() && !ownerUuid.equals(player.m_20149_()))
			return;

		int count = player.getPersistentData().m_128451_("aurolith:copy_tech_id_count");
		// Refill example: a pool of [3, 7, 12] writes slots _0, _1 and _2 and stores a count of 3.
		if (count <= 0) {
			List<Integer> pool = YutaDomainService.getKatanaPoolTechIds(player);
			// With nothing to hand out, the method returns without cancelling, so the original
			// right-click logic still runs.
			if (pool.isEmpty())
				return;
			for (int i = 0; i < pool.size(); i++)
				player.getPersistentData().m_128405_("aurolith:copy_tech_id_" + i, pool.get(i));
			count = pool.size();
			player.getPersistentData().m_128405_("aurolith:copy_tech_id_count", count);
			player.getPersistentData().m_128379_(POOL_STORED_KEY, true);
		}

		// 풀에서 무작위로 하나를 뽑고, 마지막 항목을 그 자리로 옮겨 풀을 줄인다.
		int idx = player.m_217043_().m_188503_(count);
		int techId = player.getPersistentData().m_128451_("aurolith:copy_tech_id_" + idx);
		// A non-positive id returns before the slot is removed, so the pool keeps its size.
		if (techId <= 0)
			return;

		// Swap-with-last removal keeps slots packed from 0: with count 3 and idx 0, slot _0 takes
		// slot _2's value, _2 is removed and the count becomes 2.
		int last = count - 1;
		if (idx != last) {
			int lastVal = player.getPersistentData().m_128451_("aurolith:copy_tech_id_" + last);
			player.getPersistentData().m_128405_("aurolith:copy_tech_id_" + idx, lastVal);
		}
		player.getPersistentData().m_128473_("aurolith:copy_tech_id_" + last);
		count--;
		player.getPersistentData().m_128405_("aurolith:copy_tech_id_count", count);

		// Removing the count key makes it read as zero next time, which triggers a refill.
		if (count <= 0) {
			player.getPersistentData().m_128473_(POOL_STORED_KEY);
			player.getPersistentData().m_128473_("aurolith:copy_tech_id_count");
		}

		// The technique id goes into the stack's tag; the display name and a single lore line show
		// the technique.
		ItemStack katana = new ItemStack(JujutsucraftModItems.SWORD_OKKOTSU_YUTA.get());
		katana.m_41784_().m_128405_("aurolith:copy_tech", techId);
		String displayName = YutaCopyService.getTechniqueDisplayName(techId);
		katana.m_41714_(Component.m_237113_("\u00a7fTechnique-Imbued Sword"));
		CompoundTag display = katana.m_41698_("display");
		ListTag lore = new ListTag();
		lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_("\u00a7b" + displayName))));
		display.m_128365_("Lore", lore);

		ItemStack mainHand = player.m_21205_();
		// With an empty main hand the sword is equipped and also passed to an inventory call, each
		// getting its own copy. The id is then stored as the active technique and synced.
		if (mainHand.m_41619_()) {
			player.m_8061_(EquipmentSlot.MAINHAND, katana.m_41777_());
			player.m_150109_().m_36012_(katana.m_41777_());
			player.getPersistentData().m_128405_("aurolith:active_copy_technique", techId);
			YutaCopyService.syncTechniqueAdvancements(player, techId);
			AurolithNetwork.syncCopyData(player);
			player.m_5661_(Component.m_237113_("\u00a7b" + displayName), true);
		} else {
			// ItemHandlerHelper.giveItemToPlayer adds the sword to the inventory, or drops it when
			// there is no room.
			ItemHandlerHelper.giveItemToPlayer(player, katana.m_41777_());
		}

		// The entity is removed and the original procedure is cancelled so the click is not
		// handled twice.
		entity.m_146870_();
		ci.cancel();
	}
}
