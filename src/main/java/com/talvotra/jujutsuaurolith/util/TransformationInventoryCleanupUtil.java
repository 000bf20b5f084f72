/*
 * Strips effect-generated transformation armor from a player's inventory. Each public method
 * passes a matcher from TransformationItemUtil into one shared routine. That routine scans the
 * main, armor and offhand lists and empties every matching stack flagged effect_item. It resyncs
 * the player only when something was removed.
 */
package com.talvotra.jujutsuaurolith.util;

import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class TransformationInventoryCleanupUtil {

    private TransformationInventoryCleanupUtil() {
    }

    public static void clearMahitoItems(Player player) {
        clearPlayerTransformationItems(player, TransformationItemUtil::isMahitoArmor);
    }

    public static void clearYorozuItems(Player player) {
        clearPlayerTransformationItems(player, TransformationItemUtil::isYorozuArmor);
    }

    private static void clearPlayerTransformationItems(Player player, Predicate<ItemStack> itemMatcher) {
        boolean changed = false;
        // The non-short-circuit |= makes all three lists get scanned regardless of earlier
        // results.
        changed |= clearTaggedList(player.m_150109_().f_35974_, itemMatcher);
        changed |= clearArmorList(player.m_150109_().f_35975_, itemMatcher);
        changed |= clearTaggedList(player.m_150109_().f_35976_, itemMatcher);
        // The early return skips the change mark and the menu broadcast when no slot was emptied.
        if (!changed) return;

        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        // Only a ServerPlayer also has its inventory menu broadcast, in addition to the open menu.
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.f_36095_.m_38946_();
        }
    }

    private static boolean clearTaggedList(NonNullList<ItemStack> stacks, Predicate<ItemStack> itemMatcher) {
        boolean changed = false;
        for (int i = 0; i < stacks.size(); ++i) {
            ItemStack stack = stacks.get(i);
            if (isTaggedTransformationItem(stack, itemMatcher)) {
                stacks.set(i, ItemStack.f_41583_);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Same test as clearTaggedList: armor slots also require the effect_item flag, so an unflagged
     * piece of the same armor stays equipped.
     */
    private static boolean clearArmorList(NonNullList<ItemStack> stacks, Predicate<ItemStack> itemMatcher) {
        boolean changed = false;
        for (int i = 0; i < stacks.size(); ++i) {
            ItemStack stack = stacks.get(i);
            if (isTaggedTransformationItem(stack, itemMatcher)) {
                stacks.set(i, ItemStack.f_41583_);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Empty stacks and non-matching items are rejected before the tag is touched, and the boolean
     * is read only when a tag exists. Example: an insect armor chestplate flagged effect_item true
     * is cleared by clearYorozuItems but not by clearMahitoItems.
     */
    private static boolean isTaggedTransformationItem(ItemStack stack, Predicate<ItemStack> itemMatcher) {
        return !stack.m_41619_()
                && itemMatcher.test(stack)
                && stack.m_41782_()
                && stack.m_41783_().m_128471_("effect_item");
    }
}
