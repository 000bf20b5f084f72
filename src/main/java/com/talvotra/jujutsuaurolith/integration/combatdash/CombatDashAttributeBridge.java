/*
 * Pushes skill-tree values into the optional combat_dash mod's player attributes by adding and
 * removing modifiers under fixed UUIDs. syncPlayer and clearPlayer manage a flat bonus on the max
 * dash amount attribute, while lockDashEnabled and unlockDashEnabled switch a zeroing modifier on
 * the enable attribute. Each public method does nothing when the player is null or the mod is
 * absent, then resolves its attribute through the Forge registry. Because every modifier is keyed
 * by a constant UUID, repeated calls find and replace the one modifier rather than stacking
 * copies.
 */
package com.talvotra.jujutsuaurolith.integration.combatdash;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

public final class CombatDashAttributeBridge {
   private static final String COMBAT_DASH_MOD_ID = "combat_dash";
   private static final String MAX_DASH_AMOUNT_ID = "combat_dash:max_dash_amount";
   private static final String ENABLE_DASH_ID = "combat_dash:enabledash";
   private static final UUID DASH_LOCK_MODIFIER_ID = UUID.fromString("9f2c61d4-8a03-4b57-9c1e-5d7a2b4f6e80");
   private static final String DASH_LOCK_MODIFIER_NAME = "kronos_skill_tree_idle_mutation_lock";
   /**
    * The UUID identifies this class's max-dash bonus, so syncPlayer and clearPlayer can find and
    * remove exactly the modifier they added.
    */
   private static final UUID SKILL_TREE_COMBAT_DASH_MODIFIER_ID = UUID.fromString("cb4f1b35-7af0-4f8c-bef7-d5fb8db0d26e");
   private static final String SKILL_TREE_COMBAT_DASH_MODIFIER_NAME = "kronos_skill_tree_combat_dash";

   private CombatDashAttributeBridge() {
   }

   public static boolean isLoaded() {
      return ModList.get().isLoaded("combat_dash");
   }

   /**
    * Returns false only when the player is null, the mod is not loaded or the attribute cannot be
    * resolved; every other path returns true after the modifier matches the requested charges.
    */
   public static boolean syncPlayer(ServerPlayer player, int charges) {
      if (player != null && isLoaded()) {
         AttributeInstance instance = resolveAttributeInstance(player, "combat_dash:max_dash_amount");
         if (instance == null) {
            return false;
         } else {
            // Negative charges clamp to 0, so -2 takes the removal branch below, the same as 0.
            int clampedCharges = Math.max(charges, 0);
            AttributeModifier existing = instance.m_22111_(SKILL_TREE_COMBAT_DASH_MODIFIER_ID);
            if (clampedCharges <= 0) {
               if (existing != null) {
                  instance.m_22120_(SKILL_TREE_COMBAT_DASH_MODIFIER_ID);
               }
               return true;
            } else if (existing != null && Math.abs(existing.m_22218_() - (double)clampedCharges) <= 1.0E-6) {
               return true;
            } else {
               // The old modifier is removed before the new one is added, because two modifiers
               // cannot share one UUID; going from 3 to 4 charges removes the 3.0 bonus and adds a
               // 4.0 one.
               if (existing != null) {
                  instance.m_22120_(SKILL_TREE_COMBAT_DASH_MODIFIER_ID);
               }

               instance.m_22118_(
                  new AttributeModifier(SKILL_TREE_COMBAT_DASH_MODIFIER_ID, "kronos_skill_tree_combat_dash", (double)clampedCharges, Operation.ADDITION)
               );
               return true;
            }
         }
      } else {
         return false;
      }
   }

   public static void clearPlayer(ServerPlayer player) {
      if (player != null && isLoaded()) {
         AttributeInstance instance = resolveAttributeInstance(player, "combat_dash:max_dash_amount");
         if (instance != null) {
            if (instance.m_22111_(SKILL_TREE_COMBAT_DASH_MODIFIER_ID) != null) {
               instance.m_22120_(SKILL_TREE_COMBAT_DASH_MODIFIER_ID);
            }
         }
      }
   }

   /**
    * Locks combat_dash:enabledash to 0 by applying a MULTIPLY_TOTAL modifier.
    * Idempotent — safe to call every tick; checks existing modifier first.
    */
   public static void lockDashEnabled(ServerPlayer player) {
      if (player == null || !isLoaded()) return;
      AttributeInstance instance = resolveAttributeInstance(player, ENABLE_DASH_ID);
      if (instance == null) return;
      // MULTIPLY_TOTAL with -1.0 multiplies the final value by (1 - 1), so an enable value of 1
      // becomes 0 whatever other modifiers add.
      if (instance.m_22111_(DASH_LOCK_MODIFIER_ID) == null) {
         instance.m_22118_(new AttributeModifier(DASH_LOCK_MODIFIER_ID, DASH_LOCK_MODIFIER_NAME, -1.0D, Operation.MULTIPLY_TOTAL));
      }
   }

   /**
    * Removes the dash-lock modifier, restoring combat_dash:enabledash to its
    * real player value.
    */
   public static void unlockDashEnabled(ServerPlayer player) {
      if (player == null || !isLoaded()) return;
      AttributeInstance instance = resolveAttributeInstance(player, ENABLE_DASH_ID);
      if (instance == null) return;
      if (instance.m_22111_(DASH_LOCK_MODIFIER_ID) != null) {
         instance.m_22120_(DASH_LOCK_MODIFIER_ID);
      }
   }

   private static AttributeInstance resolveAttributeInstance(ServerPlayer player, String attributeId) {
      Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.parse(attributeId));
      // Returns null when the id is not registered, which the callers treat as "nothing to do".
      return attribute == null ? null : player.m_21051_(attribute);
   }
}
