/*
 * Static hooks that callers run at points in a transformation's life: after a technique, after
 * apply, each tick, and before and after expiry. Other hooks stand in place of attribute,
 * equipment, inventory, command, item-give and held-item calls. Each hook asks the
 * TransformationType it is passed whether to act. State syncing and amber-bonus clearing go
 * through TransformationStateService. Writes of injected equipment are dropped, and equipment
 * reads for players can return a stack supplied by the type instead of the real slot.
 */
package com.talvotra.jujutsuaurolith.transform;

import com.talvotra.jujutsuaurolith.integration.jjc.JjcCommandFacade;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.NonNullList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Lightweight hooks run around transformation procedures, with behaviour chosen by the {@link TransformationType}.
 */
public final class TransformationProcedureService {
    private TransformationProcedureService() {
    }

    public static void afterTechnique(Entity entity) {
        TransformationStateService.syncTransformationState(entity);
    }

    public static void afterApply(Entity entity, TransformationType type) {
        // Runs only for players whose level is not client-side. Item cleanup always happens; a
        // state sync follows only if the type asks for it.
        if (entity instanceof Player player && !player.m_9236_().m_5776_()) {
            type.cleanupItems(player);

            if (type.shouldSyncStateAfterApply()) {
                TransformationStateService.syncTransformationState(player);
            }
        }
    }

    public static void afterTick(Entity entity, TransformationType type) {
        // The canFly flag is written on every server tick while the type asks for it, so a value
        // cleared elsewhere is restored by the next tick.
        if (type.shouldForceCanFlyFlagOnTick() && !entity.m_9236_().m_5776_()) {
            entity.getPersistentData().m_128379_("canFly", true);
        }

        if (entity instanceof Player player && !player.m_9236_().m_5776_()) {
            type.cleanupItems(player);
        }
    }

    public static void beforeExpire(Entity entity, TransformationType type) {
        if (type.shouldClearAmberBonusesBeforeExpire() && entity instanceof Player player) {
            TransformationStateService.clearKashimoAmberBonuses(player);
        }
    }

    /**
     * Unlike afterApply and afterTick, this cleanup has no client-side check.
     */
    public static void afterExpire(Entity entity, TransformationType type) {
        if (entity instanceof Player player) {
            type.cleanupItems(player);
        }
    }

    public static void setBaseValue(AttributeInstance instance, double value, Entity entity) {
        // The write is skipped only when the instance is the one the living entity holds for
        // Attributes.f_22281_. Every other attribute, and any non-living entity, gets the value.
        if (entity instanceof LivingEntity livingEntity
                && instance == livingEntity.m_21051_(Attributes.f_22281_)) {
            return;
        }

        instance.m_22100_(value);
    }

    public static ItemStack spoofEquipment(LivingEntity livingEntity, EquipmentSlot slot, TransformationType type) {
        if (livingEntity instanceof Player) {
            ItemStack spoofed = type.spoofedEquipment(slot);
            // An empty spoofed stack falls through to the entity's real slot contents.
            if (!spoofed.m_41619_()) {
                return spoofed;
            }
        }
        return livingEntity.m_6844_(slot);
    }

    public static void suppressPlayerItemGive(Player player, ItemStack stack, TransformationType type) {
        // Intentionally empty: the item give is swallowed.
    }

    /**
     * A blocked command returns 0 without running. The replace-armor check applies to any source,
     * but the expire check only when the source's entity is a player. Anything not blocked is
     * forwarded with a prefix through JjcCommandFacade.
     */
    public static int handleCommand(Commands commands, CommandSourceStack source, String command, TransformationType type) {
        if (type.shouldBlockReplaceArmorCommand(command)) {
            return 0;
        }

        if (source.m_81373_() instanceof Player && type.shouldBlockExpireCommand(command)) {
            return 0;
        }

        return JjcCommandFacade.performPrefixedCommand(commands, source, command);
    }

    public static void handleSetItemSlot(LivingEntity livingEntity, EquipmentSlot slot, ItemStack stack, TransformationType type) {
        // Injected equipment is not written onto players; any other stack, or any non-player
        // entity, goes through unchanged.
        if (livingEntity instanceof Player && type.isInjectedEquipment(stack)) {
            return;
        }

        livingEntity.m_8061_(slot, stack);
    }

    public static Object handleInventorySet(
            NonNullList inventorySection,
            int index,
            Object element,
            TransformationType type) {
        if (element instanceof ItemStack stack && type.isInjectedEquipment(stack)) {
            // Returning the current element keeps the slot unchanged while still giving the caller
            // a previous value, as NonNullList.set would.
            return inventorySection.get(index);
        }

        return inventorySection.set(index, element);
    }

    public static void handleSetItemInHand(LivingEntity livingEntity, InteractionHand hand, ItemStack stack, TransformationType type) {
        // Intentionally empty: setting the held item is swallowed.
    }
}
