/*
 * Classifies the server player's main-hand stack as a weapon or as a bladed weapon, using item
 * classes and forge item tags. isHoldingBladedWeapon first requires isHoldingWeapon and then
 * checks a narrower set. So a trident, bow or crossbow, or a stack tagged only spear, rifle, bow
 * or cursed_tool, counts as a weapon but not as bladed. The tag keys are built once as static
 * fields and shared by both checks.
 */
package com.talvotra.jujutsuaurolith.cycler;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

final class BladedWeaponUtil {
	/**
	 * Each key names a tag under the forge namespace, and which items carry it comes from loaded
	 * tag data, not from this class.
	 */
	private static final TagKey<Item> FORGE_SWORD_TAG = ItemTags
			.create(ResourceLocation.fromNamespaceAndPath("forge", "sword"));
	private static final TagKey<Item> FORGE_WHIP_TAG = ItemTags
			.create(ResourceLocation.fromNamespaceAndPath("forge", "whip"));
	private static final TagKey<Item> FORGE_SPEAR_TAG = ItemTags
			.create(ResourceLocation.fromNamespaceAndPath("forge", "spear"));
	private static final TagKey<Item> FORGE_RIFLE_TAG = ItemTags
			.create(ResourceLocation.fromNamespaceAndPath("forge", "rifle"));
	private static final TagKey<Item> FORGE_BOW_TAG = ItemTags
			.create(ResourceLocation.fromNamespaceAndPath("forge", "bow"));
	private static final TagKey<Item> FORGE_CURSED_TOOL_TAG = ItemTags
			.create(ResourceLocation.fromNamespaceAndPath("forge", "cursed_tool"));
	private static final TagKey<Item> FORGE_METALLIC_TAG = ItemTags
			.create(ResourceLocation.fromNamespaceAndPath("forge", "metallic"));

	private BladedWeaponUtil() {
	}

	static boolean isHoldingWeapon(ServerPlayer player) {
		// A null player yields false instead of throwing.
		if (player == null) {
			return false;
		}

		ItemStack mainHand = player.m_21205_();
		// When m_41619_ holds for the stack, it is never a weapon and none of the checks below
		// run.
		if (mainHand.m_41619_()) {
			return false;
		}

		// The metallic tag alone is not enough, because the stack must also carry
		// ItemTags.f_271360_.
		return mainHand.m_41720_() instanceof SwordItem
				|| mainHand.m_41720_() instanceof AxeItem
				|| mainHand.m_41720_() instanceof PickaxeItem
				|| mainHand.m_41720_() instanceof ShovelItem
				|| mainHand.m_41720_() instanceof HoeItem
				|| mainHand.m_41720_() instanceof TridentItem
				|| mainHand.m_41720_() instanceof BowItem
				|| mainHand.m_41720_() instanceof CrossbowItem
				|| mainHand.m_204117_(FORGE_SWORD_TAG)
				|| mainHand.m_204117_(FORGE_WHIP_TAG)
				|| mainHand.m_204117_(FORGE_SPEAR_TAG)
				|| mainHand.m_204117_(FORGE_RIFLE_TAG)
				|| mainHand.m_204117_(FORGE_BOW_TAG)
				|| mainHand.m_204117_(FORGE_CURSED_TOOL_TAG)
			|| (mainHand.m_204117_(FORGE_METALLIC_TAG) && mainHand.m_204117_(ItemTags.f_271360_));
	}

	static boolean isHoldingBladedWeapon(ServerPlayer player) {
		if (!isHoldingWeapon(player)) {
			return false;
		}

		ItemStack mainHand = player.m_21205_();
		// Only the sword, axe, pickaxe, shovel and hoe classes, plus the sword and whip tags or
		// metallic with f_271360_, count as bladed.
		return mainHand.m_41720_() instanceof SwordItem
				|| mainHand.m_41720_() instanceof AxeItem
				|| mainHand.m_41720_() instanceof PickaxeItem
				|| mainHand.m_41720_() instanceof ShovelItem
				|| mainHand.m_41720_() instanceof HoeItem
				|| mainHand.m_204117_(FORGE_SWORD_TAG)
				|| mainHand.m_204117_(FORGE_WHIP_TAG)
			|| (mainHand.m_204117_(FORGE_METALLIC_TAG) && mainHand.m_204117_(ItemTags.f_271360_));
	}
}
