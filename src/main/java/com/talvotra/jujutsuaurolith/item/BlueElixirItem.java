/*
 * Defines a drinkable elixir that, when a server player finishes it, calls
 * SkillTreeService.liquidate and shows the returned refund in the action bar. Drinking takes 32
 * ticks with the drink animation and sound, the stack always has a glint, and its name is
 * recolored.
 */
package com.talvotra.jujutsuaurolith.item;

import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public final class BlueElixirItem extends Item {
    private static final int TITLE_BLUE = 0x8FC6E8;

    public BlueElixirItem(Properties properties) {
        super(properties);
    }

    /**
     * On the server, the consume trigger fires before liquidation runs. Outside creative, one
     * elixir is used and an empty bottle comes back, either as the return value when the stack
     * runs out or added to the inventory when some remain. In creative nothing is used and no
     * bottle is given.
     */
    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity livingEntity) {
        Player player = livingEntity instanceof Player consumedByPlayer ? consumedByPlayer : null;
        if (player instanceof ServerPlayer serverPlayer) {
            CriteriaTriggers.f_10592_.m_23682_(serverPlayer, stack);
            int refunded = SkillTreeService.liquidate(serverPlayer);
            serverPlayer.m_5661_(
                    Component.m_237110_("item.jujutsucraft_aurelionite.blue_elixir.liquidated", refunded),
                    true);
        }

        if (player != null) {
            player.m_36246_(Stats.f_12982_.m_12902_(this));
        }

        if (player == null || !player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }

        // With a non-player drinker, a bottle appears only when the stack empties.
        ItemStack bottle = new ItemStack(Items.f_42590_);
        if (stack.m_41619_()) {
            return bottle;
        }

        if (player != null && !player.m_150110_().f_35937_) {
            player.m_150109_().m_36054_(bottle);
        }

        return stack;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 32;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public SoundEvent m_6023_() {
        return SoundEvents.f_11911_;
    }

    @Override
    public SoundEvent m_6061_() {
        return SoundEvents.f_11911_;
    }

    /**
     * Starts the timed use; the effect runs only when the use completes.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return ItemUtils.m_150959_(level, player, hand);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    /**
     * Copies the default name and restyles it with TITLE_BLUE plus two extra style flags.
     */
    @Override
    public Component m_7626_(ItemStack stack) {
        return super.m_7626_(stack).m_6881_()
                .m_130938_(style -> style.m_178520_(TITLE_BLUE).m_131136_(true).m_131155_(true));
    }
}
