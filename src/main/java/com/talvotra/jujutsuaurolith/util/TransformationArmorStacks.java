/*
 * Decides which cosmetic armor stacks to present for a living entity in place of its real armor.
 * shouldHideNativeArmor hides armor slots only while a Mahoraga wheel, Mahito, Yorozu or Wing King
 * visual is active. activeCosmeticArmor picks a stack per slot in a fixed priority order, and
 * falls back to an angel halo or angel or Dagon wings only when the entity isn't already wearing
 * that item. The Mahito and Yorozu factories also supply the equipment that TransformationType
 * spoofs.
 */
package com.talvotra.jujutsuaurolith.util;

import com.talvotra.jujutsuaurolith.mahoraga.MahoragaReworkService;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class TransformationArmorStacks {

    /**
     * Compared against the player's current technique value to decide which wing set wins when
     * both angel and Dagon visuals are active.
     */
    private static final double ANGEL_TECHNIQUE_ID = 28.0D;
    private static final double DAGON_TECHNIQUE_ID = 8.0D;

    private TransformationArmorStacks() {
    }

    /**
     * Hand slots always return false. Angel and Dagon visuals are not part of the override check,
     * so on their own they never hide native armor.
     */
    public static boolean shouldHideNativeArmor(LivingEntity livingEntity, EquipmentSlot slot) {
        if (slot.m_20743_() != EquipmentSlot.Type.ARMOR) {
            return false;
        }

        return hasCosmeticArmorVisualOverride(livingEntity);
    }

    public static boolean hasCosmeticArmorVisualOverride(LivingEntity livingEntity) {
        return MahoragaReworkService.isWheelEnabled(livingEntity)
                || hasMahitoCosmeticArmor(livingEntity)
                || hasYorozuCosmeticArmor(livingEntity)
                || hasWingKingCosmeticArmor(livingEntity);
    }

    /**
     * HEAD, CHEST and LEGS each get a piece of the set; FEET and the hand slots get the empty
     * stack.
     */
    public static ItemStack mahitoArmor(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> stackOf(JujutsucraftModItems.ARMOR_INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_HELMET.get());
            case CHEST -> stackOf(JujutsucraftModItems.ARMOR_INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_CHESTPLATE.get());
            case LEGS -> stackOf(JujutsucraftModItems.ARMOR_INSTANT_SPIRIT_BODYOF_DISTORTED_KILLING_LEGGINGS.get());
            default -> ItemStack.f_41583_;
        };
    }

    public static ItemStack yorozuArmor(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> stackOf(JujutsucraftModItems.INSECT_ARMOR_HELMET.get());
            case CHEST -> stackOf(JujutsucraftModItems.INSECT_ARMOR_CHESTPLATE.get());
            case LEGS -> stackOf(JujutsucraftModItems.INSECT_ARMOR_LEGGINGS.get());
            default -> ItemStack.f_41583_;
        };
    }

    public static ItemStack angelWingsChest() {
        return stackOf(JujutsucraftModItems.CLOTHES_ANGEL_CHESTPLATE.get());
    }

    public static ItemStack angelHaloHead() {
        return stackOf(JujutsucraftModItems.CLOTHES_ANGEL_HELMET.get());
    }

    public static ItemStack dagonWingsChest() {
        return stackOf(JujutsucraftModItems.CLOTHES_DAGON_CHESTPLATE.get());
    }

    public static ItemStack wingKingArmor(EquipmentSlot slot) {
        return slot == EquipmentSlot.CHEST
                ? stackOf(JujutsucraftModItems.WING_KING_CHESTPLATE.get())
                : ItemStack.f_41583_;
    }

    /**
     * Each call builds a new stack, so no two calls return the same instance.
     */
    private static ItemStack stackOf(ItemLike itemLike) {
        return new ItemStack(itemLike);
    }

    private static boolean hasMahitoCosmeticArmor(LivingEntity livingEntity) {
        return TransformationVisualState.hasMahitoVisual(livingEntity);
    }

    private static boolean hasYorozuCosmeticArmor(LivingEntity livingEntity) {
        return TransformationVisualState.hasYorozuVisual(livingEntity);
    }

    private static boolean hasWingKingCosmeticArmor(LivingEntity livingEntity) {
        return TransformationVisualState.hasWingKingVisual(livingEntity);
    }

    /**
     * The halo is offered only with an angel visual and only if the real HEAD slot doesn't already
     * hold it, which avoids showing it twice.
     */
    private static ItemStack activeHeadCosmeticArmor(LivingEntity livingEntity) {
        if (hasAngelCosmeticWings(livingEntity) && !isWearingAngelHalo(livingEntity)) {
            return angelHaloHead();
        }
        return ItemStack.f_41583_;
    }

    /**
     * The priority order is wheel (HEAD only), Mahito, Yorozu, Wing King, halo (HEAD), then wings
     * (CHEST). Mahito and Yorozu fill HEAD, CHEST and LEGS, so halo and wings never show with
     * them. With Wing King, CHEST gets the Wing King chestplate while HEAD can still get the angel
     * halo.
     */
    public static ItemStack activeCosmeticArmor(LivingEntity livingEntity, EquipmentSlot slot) {
        if (slot == EquipmentSlot.HEAD && MahoragaReworkService.isWheelEnabled(livingEntity)) {
            return MahoragaReworkService.cosmeticWheelStack();
        }

        if (hasMahitoCosmeticArmor(livingEntity)) {
            ItemStack armor = mahitoArmor(slot);
            if (!armor.m_41619_()) {
                return armor;
            }
        }

        if (hasYorozuCosmeticArmor(livingEntity)) {
            return yorozuArmor(slot);
        }

        if (hasWingKingCosmeticArmor(livingEntity)) {
            ItemStack armor = wingKingArmor(slot);
            if (!armor.m_41619_()) {
                return armor;
            }
        }

        if (slot == EquipmentSlot.HEAD) {
            ItemStack angelHalo = activeHeadCosmeticArmor(livingEntity);
            if (!angelHalo.m_41619_()) {
                return angelHalo;
            }
        }

        if (slot == EquipmentSlot.CHEST) {
            ItemStack wingArmor = activeWingCosmeticArmor(livingEntity);
            if (!wingArmor.m_41619_()) {
                return wingArmor;
            }
        }

        return ItemStack.f_41583_;
    }

    /**
     * A matching technique takes precedence. For example, with technique 8 and both visuals
     * active, Dagon wings are chosen. With any other value, angel wings come first. If angel wings
     * are already worn, the Dagon branch is reached.
     */
    private static ItemStack activeWingCosmeticArmor(LivingEntity livingEntity) {
        double currentTechnique = getCurrentTechniqueId(livingEntity);
        if (currentTechnique == ANGEL_TECHNIQUE_ID && hasAngelCosmeticWings(livingEntity) && !isWearingAngelWings(livingEntity)) {
            return angelWingsChest();
        }
        if (currentTechnique == DAGON_TECHNIQUE_ID && hasDagonCosmeticWings(livingEntity) && !isWearingDagonWings(livingEntity)) {
            return dagonWingsChest();
        }

        if (hasAngelCosmeticWings(livingEntity) && !isWearingAngelWings(livingEntity)) {
            return angelWingsChest();
        }
        if (hasDagonCosmeticWings(livingEntity) && !isWearingDagonWings(livingEntity)) {
            return dagonWingsChest();
        }
        return ItemStack.f_41583_;
    }

    private static boolean hasAngelCosmeticWings(LivingEntity livingEntity) {
        return TransformationVisualState.hasAngelVisual(livingEntity);
    }

    private static boolean hasDagonCosmeticWings(LivingEntity livingEntity) {
        return TransformationVisualState.hasDagonVisual(livingEntity);
    }

    private static boolean isWearingAngelHalo(LivingEntity livingEntity) {
        return livingEntity.m_6844_(EquipmentSlot.HEAD).m_41720_() == JujutsucraftModItems.CLOTHES_ANGEL_HELMET.get();
    }

    /**
     * Checks the entity's real CHEST item by identity against the registered item, so a worn set
     * is not duplicated cosmetically.
     */
    private static boolean isWearingAngelWings(LivingEntity livingEntity) {
        return livingEntity.m_6844_(EquipmentSlot.CHEST).m_41720_() == JujutsucraftModItems.CLOTHES_ANGEL_CHESTPLATE.get();
    }

    private static boolean isWearingDagonWings(LivingEntity livingEntity) {
        return livingEntity.m_6844_(EquipmentSlot.CHEST).m_41720_() == JujutsucraftModItems.CLOTHES_DAGON_CHESTPLATE.get();
    }

    /**
     * Uses the second technique value when SecondTechnique is set and the first otherwise.
     * Non-players and players without the capability give 0, which matches neither wing id.
     */
    private static double getCurrentTechniqueId(LivingEntity livingEntity) {
        if (livingEntity instanceof Player player) {
            JujutsucraftModVariables.PlayerVariables playerVariables = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                    .orElse(null);
            if (playerVariables == null) {
                return 0.0D;
            }
            return playerVariables.SecondTechnique ? playerVariables.PlayerCurseTechnique2 : playerVariables.PlayerCurseTechnique;
        }
        return 0.0D;
    }
}
