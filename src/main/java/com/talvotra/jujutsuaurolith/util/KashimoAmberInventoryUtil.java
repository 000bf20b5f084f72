/*
 * Removes the amber helmet from a player's inventory lists when an effect produced it. The main
 * and offhand lists drop only stacks flagged effect_item, while armor slots drop any amber helmet.
 * The player is resynced only when at least one slot was emptied.
 */
package com.talvotra.jujutsuaurolith.util;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class KashimoAmberInventoryUtil {

    private KashimoAmberInventoryUtil() {
    }

    public static void clearEffectItems(Player player) {
        boolean changed = false;

        // The non-short-circuit |= keeps every list scanned even after an earlier one reported a
        // change.
        changed |= clearTaggedList(player.m_150109_().f_35974_);
        changed |= clearArmorList(player.m_150109_().f_35975_);
        changed |= clearTaggedList(player.m_150109_().f_35976_);
        // If nothing was removed, there is no inventory change mark and no menu broadcast.
        if (!changed) return;

        player.m_150109_().m_6596_();
        // Menus are broadcast after the inventory is marked changed; the server-player branch also
        // covers that player's own inventory menu.
        player.f_36096_.m_38946_();
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.f_36095_.m_38946_();
        }
    }

    private static boolean clearTaggedList(NonNullList<ItemStack> stacks) {
        boolean changed = false;
        for (int i = 0; i < stacks.size(); ++i) {
            if (isEffectGeneratedAmber(stacks.get(i))) {
                stacks.set(i, ItemStack.f_41583_);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Unlike clearTaggedList, there is no tag check here: an amber helmet in an armor slot is
     * removed whether or not it carries effect_item.
     */
    private static boolean clearArmorList(NonNullList<ItemStack> stacks) {
        boolean changed = false;
        for (int i = 0; i < stacks.size(); ++i) {
            ItemStack stack = stacks.get(i);
            if (!stack.m_41619_() && stack.m_41720_() == JujutsucraftModItems.MYTHICAL_BEAST_AMBER_HELMET.get()) {
                stacks.set(i, ItemStack.f_41583_);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The tag is read only after the has-tag check, so untagged helmets return false without a
     * lookup on a missing tag.
     */
    private static boolean isEffectGeneratedAmber(ItemStack stack) {
        return !stack.m_41619_()
                && stack.m_41720_() == JujutsucraftModItems.MYTHICAL_BEAST_AMBER_HELMET.get()
                && stack.m_41782_()
                && stack.m_41783_().m_128471_("effect_item");
    }
}
