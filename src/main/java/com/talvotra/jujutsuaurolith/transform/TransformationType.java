/*
 * Maps each transformation kind to its own handling: which inventory items to clear, which stack
 * to show in each armor slot, which stacks count as its injected equipment, and which command
 * strings to block. Boolean predicates choose per-type steps such as syncing state after apply,
 * forcing the fly flag each tick and clearing amber bonuses before expiry.
 */
package com.talvotra.jujutsuaurolith.transform;

import com.talvotra.jujutsuaurolith.util.KashimoAmberInventoryUtil;
import com.talvotra.jujutsuaurolith.util.TransformationArmorStacks;
import com.talvotra.jujutsuaurolith.util.TransformationInventoryCleanupUtil;
import com.talvotra.jujutsuaurolith.util.TransformationItemUtil;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public enum TransformationType {
    MAHITO,
    YOROZU,
    KASHIMO;

    public void cleanupItems(Player player) {
        switch (this) {
            case MAHITO -> TransformationInventoryCleanupUtil.clearMahitoItems(player);
            case YOROZU -> TransformationInventoryCleanupUtil.clearYorozuItems(player);
            case KASHIMO -> KashimoAmberInventoryUtil.clearEffectItems(player);
        }
    }

    /**
     * KASHIMO supplies only a helmet, for HEAD; every other slot gets the empty stack. MAHITO and
     * YOROZU delegate to the per-slot armor factories.
     */
    public ItemStack spoofedEquipment(EquipmentSlot slot) {
        return switch (this) {
            case MAHITO -> TransformationArmorStacks.mahitoArmor(slot);
            case YOROZU -> TransformationArmorStacks.yorozuArmor(slot);
            case KASHIMO -> slot == EquipmentSlot.HEAD ? new ItemStack(JujutsucraftModItems.MYTHICAL_BEAST_AMBER_HELMET.get()) : ItemStack.f_41583_;
        };
    }

    public boolean isInjectedEquipment(ItemStack stack) {
        return switch (this) {
            case MAHITO -> TransformationItemUtil.isMahitoArmor(stack);
            case YOROZU -> TransformationItemUtil.isYorozuArmor(stack);
            case KASHIMO -> TransformationItemUtil.isAmberHelmet(stack);
        };
    }

    public boolean shouldBlockReplaceArmorCommand(String command) {
        return (this == MAHITO || this == YOROZU) && command.startsWith("item replace entity @s armor.");
    }

    /**
     * MAHITO never blocks. YOROZU blocks any clear whose item id starts with insect_armor_.
     * KASHIMO blocks clears of both the amber head and amber helmet ids.
     */
    public boolean shouldBlockExpireCommand(String command) {
        return switch (this) {
            case MAHITO -> false;
            case YOROZU -> command.startsWith("clear @s jujutsucraft:insect_armor_");
            case KASHIMO -> command.startsWith("clear @s jujutsucraft:mythical_beast_amber_head")
                    || command.startsWith("clear @s jujutsucraft:mythical_beast_amber_helmet");
        };
    }

    /**
     * All three constants are listed, so this currently returns true for every type.
     */
    public boolean shouldSyncStateAfterApply() {
        return this == KASHIMO || this == MAHITO || this == YOROZU;
    }

    public boolean shouldForceCanFlyFlagOnTick() {
        return this == YOROZU;
    }

    public boolean shouldClearAmberBonusesBeforeExpire() {
        return this == KASHIMO;
    }
}
