/*
 * Stops a player's inventory from growing for a short window after a technique is chosen with the
 * cursed technique changer, but only while the matching game rule is on. armForTechniqueSelection
 * stores an expiry game time in the player's persistent data and puts a snapshot of per-item
 * counts into BLOCK_STATES. At the end of each server tick, onPlayerTick compares live counts
 * against that snapshot and deletes any surplus. The window and its snapshot are cleared once the
 * expiry passes, when the rule is off, or when no expiry is stored, so arming must come before the
 * ticks it is meant to guard.
 */
package com.talvotra.jujutsuaurolith.inventory;

import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(
        modid = "jujutsucraft_aurelionite",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class TechniqueChangerInventoryBlockService {
    /**
     * Kept in the player's persistent NBT as a long, so the expiry outlives the in-memory map; a
     * missing key reads back as 0.
     */
    private static final String BLOCK_UNTIL_KEY = "jujutsucraft_aurelionite:technique_changer_block_items_until";
    /**
     * Armed at game time 1000, the window holds through 1003 and clears at 1004.
     */
    private static final long BLOCK_TICKS = 3L;
    /**
     * Held in memory only and keyed by player UUID; entries are removed whenever the window closes
     * or the rule is off.
     */
    private static final Map<UUID, BlockState> BLOCK_STATES = new ConcurrentHashMap<>();

    private TechniqueChangerInventoryBlockService() {}

    public static void armForTechniqueSelection(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }

        if (player.m_9236_().m_5776_()) {
            return;
        }

        // With the rule off, arming clears any leftover window instead; otherwise each new call
        // overwrites the earlier expiry and snapshot.
        if (!AurolithGameRules.blockTechniqueChangerItemGrants(player.m_9236_())) {
            player.getPersistentData().m_128473_(BLOCK_UNTIL_KEY);
            BLOCK_STATES.remove(player.m_20148_());
            return;
        }

        player.getPersistentData().m_128356_(BLOCK_UNTIL_KEY, player.m_9236_().m_46467_() + BLOCK_TICKS);
        BLOCK_STATES.put(player.m_20148_(), BlockState.capture(player));
    }

    /**
     * Runs in the END phase only, after other tick logic may already have added items.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        if (player.m_9236_().m_5776_()) {
            return;
        }

        if (!AurolithGameRules.blockTechniqueChangerItemGrants(player.m_9236_())) {
            player.getPersistentData().m_128473_(BLOCK_UNTIL_KEY);
            BLOCK_STATES.remove(player.m_20148_());
            return;
        }

        long blockUntil = player.getPersistentData().m_128454_(BLOCK_UNTIL_KEY);
        // Zero or less means the player was never armed or has already been cleared.
        if (blockUntil <= 0L) {
            BLOCK_STATES.remove(player.m_20148_());
            return;
        }

        // The comparison is strictly greater, so the expiry tick itself is still enforced.
        if (player.m_9236_().m_46467_() > blockUntil) {
            player.getPersistentData().m_128473_(BLOCK_UNTIL_KEY);
            BLOCK_STATES.remove(player.m_20148_());
            return;
        }

        BlockState state = BLOCK_STATES.get(player.m_20148_());
        // The map is not saved but the NBT is, so an armed player can arrive with no snapshot; the
        // current contents then become the allowance.
        if (state == null) {
            state = BlockState.capture(player);
            BLOCK_STATES.put(player.m_20148_(), state);
        }

        if (state.stripExcessTechniqueChangers(player)) {
            player.f_36095_.m_38946_();
        }
    }

    private record BlockState(Map<StackKey, Integer> maxAllowedCounts) {
        private static BlockState capture(ServerPlayer player) {
            Map<StackKey, Integer> currentCounts = countInventory(player);
            boolean creative = player.m_150110_().f_35937_;
            if (!creative) {
                // The changer being used is expected to be consumed, so allow one fewer.
                StackKey chooserKey = StackKey.of(new ItemStack(JujutsucraftModItems.CURSED_TECHNIQUE_CHANGER.get()));
                // Adjusts only a changer key that is already present: 2 changers give an allowance
                // of 1, and the result never drops below 0.
                currentCounts.computeIfPresent(chooserKey, (ignored, count) -> Math.max(0, count - 1));
            }

            return new BlockState(currentCounts);
        }

        /**
         * Checks every key in the live inventory, not only changers: a key absent from the
         * snapshot has an allowance of 0, so any new stack type is removed in full. Example:
         * allowed 1 and live 3 removes 2.
         */
        private boolean stripExcessTechniqueChangers(ServerPlayer player) {
            Map<StackKey, Integer> liveCounts = countInventory(player);
            boolean changed = false;

            for (Map.Entry<StackKey, Integer> entry : liveCounts.entrySet()) {
                int allowed = maxAllowedCounts.getOrDefault(entry.getKey(), 0);
                int extra = entry.getValue() - allowed;
                if (extra <= 0) {
                    continue;
                }

                changed |= removeFromInventory(player, entry.getKey(), extra);
            }

            if (changed) {
                player.m_150109_().m_6596_();
            }
            return changed;
        }

        /**
         * Sums counts over three inventory lists, so one key split across several slots adds up.
         */
        private static Map<StackKey, Integer> countInventory(ServerPlayer player) {
            Map<StackKey, Integer> counts = new HashMap<>();
            countInList(player.m_150109_().f_35974_, counts);
            countInList(player.m_150109_().f_35976_, counts);
            countInList(player.m_150109_().f_35975_, counts);
            return counts;
        }

        private static void countInList(NonNullList<ItemStack> stacks, Map<StackKey, Integer> counts) {
            for (ItemStack stack : stacks) {
                if (stack.m_41619_()) {
                    continue;
                }

                counts.merge(StackKey.of(stack), stack.m_41613_(), Integer::sum);
            }
        }

        /**
         * Uses the same list order as counting, and passes each later list only the amount still
         * left to remove.
         */
        private static boolean removeFromInventory(ServerPlayer player, StackKey key, int countToRemove) {
            int remaining = countToRemove;
            int removed = removeFromList(player.m_150109_().f_35974_, key, remaining);
            boolean changed = removed > 0;
            remaining -= removed;
            if (remaining > 0) {
                removed = removeFromList(player.m_150109_().f_35976_, key, remaining);
                changed |= removed > 0;
                remaining -= removed;
            }
            if (remaining > 0) {
                removed = removeFromList(player.m_150109_().f_35975_, key, remaining);
                changed |= removed > 0;
            }
            return changed;
        }

        /**
         * Walks the slots in order and stops at the target: removing 5 from stacks of 3 and 4
         * takes 3, then 2, leaving 2.
         */
        private static int removeFromList(NonNullList<ItemStack> stacks, StackKey key, int countToRemove) {
            int removed = 0;
            for (int i = 0; i < stacks.size() && removed < countToRemove; i++) {
                ItemStack stack = stacks.get(i);
                if (!key.matches(stack)) {
                    continue;
                }

                int amount = Math.min(stack.m_41613_(), countToRemove - removed);
                stack.m_41774_(amount);
                if (stack.m_41619_()) {
                    stacks.set(i, ItemStack.f_41583_);
                }
                removed += amount;
            }
            return removed;
        }
    }

    /**
     * Stacks of one item with different tags count as separate keys; an absent id or tag becomes
     * an empty string.
     */
    private record StackKey(String itemId, String tagData) {
        private static StackKey of(ItemStack stack) {
            Item item = stack.m_41720_();
            ResourceLocation itemKey = ForgeRegistries.ITEMS.getKey(item);
            CompoundTag tag = stack.m_41783_();
            return new StackKey(
                    itemKey == null ? "" : itemKey.toString(),
                    tag == null ? "" : tag.m_6426_().toString());
        }

        private boolean matches(ItemStack stack) {
            if (stack.m_41619_()) {
                return false;
            }

            ResourceLocation itemKey = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (!itemId.equals(itemKey == null ? "" : itemKey.toString())) {
                return false;
            }

            CompoundTag tag = stack.m_41783_();
            String currentTag = tag == null ? "" : tag.toString();
            return tagData.equals(currentTag);
        }
    }
}
