/*
 * Identifies specific jujutsucraft armor and accessory items by exact item identity. Each public
 * check lists the items of one set and defers to matchesAny; the Mahito and Yorozu checks serve as
 * the matchers in TransformationInventoryCleanupUtil.
 */
package com.talvotra.jujutsuaurolith.util;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class TransformationItemUtil {

    private TransformationItemUtil() {
    }

    /**
     * True for the helmet, chestplate or leggings only; no boots entry is listed.
     */
    public static boolean isMahitoArmor(ItemStack stack) {
        return matchesAny(stack,
                JujutsucraftModItems.ARMOR_INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_HELMET.get(),
                JujutsucraftModItems.ARMOR_INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_CHESTPLATE.get(),
                JujutsucraftModItems.ARMOR_INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_LEGGINGS.get());
    }

    public static boolean isYorozuArmor(ItemStack stack) {
        return matchesAny(stack,
                JujutsucraftModItems.INSECT_ARMOR_HELMET.get(),
                JujutsucraftModItems.INSECT_ARMOR_CHESTPLATE.get(),
                JujutsucraftModItems.INSECT_ARMOR_LEGGINGS.get());
    }

    public static boolean isAmberHelmet(ItemStack stack) {
        return matchesAny(stack, JujutsucraftModItems.MYTHICAL_BEAST_AMBER_HELMET.get());
    }

    /**
     * Only the chestplate and leggings entries count as the glasses.
     */
    public static boolean isMakiGlasses(ItemStack stack) {
        return matchesAny(stack,
                JujutsucraftModItems.GLASSES_MAKI_CHESTPLATE.get(),
                JujutsucraftModItems.GLASSES_MAKI_LEGGINGS.get());
    }

    /**
     * Empty stacks return false before any comparison, and an empty items array also yields false.
     * Items are compared by reference, so tag and count are ignored, and the first match returns
     * at once.
     */
    private static boolean matchesAny(ItemStack stack, ItemLike... items) {
        if (stack.m_41619_()) return false;
        for (ItemLike item : items) {
            if (stack.m_41720_() == item.m_5456_()) {
                return true;
            }
        }
        return false;
    }
}
