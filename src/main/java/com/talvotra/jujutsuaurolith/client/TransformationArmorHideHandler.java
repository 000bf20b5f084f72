/*
 * Hides a player's armor on the client for the span of one player render whenever
 * TransformationArmorStacks reports a cosmetic visual override, then puts it back. The pre-render
 * hook saves the four armor slots of the f_35975_ list into a snapshot keyed by the player's UUID
 * and fills the slots with f_41583_; the post-render hook writes them back. A depth counter lets
 * nested renders of one player share a single snapshot, so only the outermost post restores.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.util.TransformationArmorStacks;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class TransformationArmorHideHandler {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * An entry lives from a pre that hid the armor until its outermost post, or until
     * restoreIfStale runs.
     */
    private static final Map<UUID, RenderState> SNAPSHOTS = new HashMap<>();
    /**
     * Once set, both hooks return at once; nothing in this class clears it.
     */
    private static boolean renderHookDisabled;

    private TransformationArmorHideHandler() {
    }

    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        if (renderHookDisabled) {
            return;
        }
        try {
            Player player = event.getEntity();
            if (!TransformationArmorStacks.hasCosmeticArmorVisualOverride(player)) {
                // Puts back a snapshot whose post never removed it, so armor reappears once the
                // override ends.
                restoreIfStale(player);
                return;
            }

            RenderState state = SNAPSHOTS.get(player.m_20148_());
            if (state != null) {
                // The slots already hold f_41583_ here, so a fresh snapshot would save those
                // instead of the real armor.
                state.depth++;
                return;
            }

            NonNullList<ItemStack> armor = player.m_150109_().f_35975_;
            state = new RenderState(new ArmorSnapshot(
                    armor.get(0).m_41777_(),
                    armor.get(1).m_41777_(),
                    armor.get(2).m_41777_(),
                    armor.get(3).m_41777_()
            ));
            SNAPSHOTS.put(player.m_20148_(), state);

            for (int index = 0; index < armor.size(); index++) {
                armor.set(index, ItemStack.f_41583_);
            }
        } catch (Throwable throwable) {
            renderHookDisabled = true;
            SNAPSHOTS.clear();
            LOGGER.error("Disabled transformation armor hide hook after render failure.", throwable);
        }
    }

    @SubscribeEvent
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        if (renderHookDisabled) {
            return;
        }
        Player player = event.getEntity();
        RenderState state = SNAPSHOTS.get(player.m_20148_());
        if (state == null) {
            return;
        }

        state.depth--;
        // Example: pre, nested pre, post gives depth 1, 2, 1 and armor stays hidden; the second
        // post takes it to 0 and restores.
        if (state.depth <= 0) {
            SNAPSHOTS.remove(player.m_20148_());
            state.snapshot.restore(player);
        }
    }

    private static void restoreIfStale(Player player) {
        RenderState state = SNAPSHOTS.remove(player.m_20148_());
        if (state != null) {
            state.snapshot.restore(player);
        }
    }

    private record ArmorSnapshot(ItemStack boots, ItemStack leggings, ItemStack chestplate, ItemStack helmet) {
        /**
         * Writes the stacks back to indices 0 to 3 in the order onRenderPlayerPre read them.
         */
        private void restore(Player player) {
            NonNullList<ItemStack> armor = player.m_150109_().f_35975_;
            armor.set(0, boots);
            armor.set(1, leggings);
            armor.set(2, chestplate);
            armor.set(3, helmet);
        }
    }

    private static final class RenderState {
        private final ArmorSnapshot snapshot;
        private int depth;

        private RenderState(ArmorSnapshot snapshot) {
            this.snapshot = snapshot;
            // Counts the pre call that created this state.
            this.depth = 1;
        }
    }
}
