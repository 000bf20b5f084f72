/*
 * Implements a stackable essence item that stores a technique id. When right-clicked onto either
 * Rika entity on the server, it spends one essence to add that technique to the player's copies
 * through YutaCopyService. The feeding path follows CursedHandItem step for step but reads its own
 * private tag keys and rolls with odds weighted far more toward few uses. A player-source flag in
 * the tag marks a Greater Essence, which gives a permanent copy (uses -1) and changes the name and
 * the tooltip. The item glows whatever its tag holds.
 */
package com.talvotra.jujutsuaurolith.item;

import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;

import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.entity.RikaEntity;
import net.mcreator.jujutsucraft.item.CursedTechniqueStarterItem;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Essence of a Technique — holds one technique's essence.
 *
 * When fed to Rika, copies the technique into the player's copy store.
 * Player-source essences (Greater Essence) grant a permanent copy;
 * others roll for a limited number of uses.
 */
public class EssenceOfTechniqueItem extends CursedTechniqueStarterItem {

    /** NBT key storing which technique this essence contains. */
    private static final String COPY_TECHNIQUE_KEY = "aurolith:copy_technique";
    /**
     * An absent key reads as false, so such essences are ordinary rather than Greater.
     */
    private static final String PLAYER_SOURCE_KEY = "aurolith:player_source";

    @Override
    public int getMaxStackSize(ItemStack stack) {
        // Stacks to 64, four times the cursed hand's limit.
        return 64;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Using it in the air does nothing and hands back the held stack unchanged.
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    /**
     * Right-click Rika to feed an Essence of Technique.
     * Player-source essences always grant ∞ permanently.
     * Other essences roll for a limited number of uses.
     */
    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target,
            InteractionHand hand) {
        // Only the server-side player proceeds, so the copy store change and the spent item happen
        // on one side.
        if (!(player instanceof ServerPlayer serverPlayer))
            return InteractionResult.PASS;
        if (!(target instanceof RikaEntity) &&
                !(target instanceof Rika2Entity))
            return InteractionResult.PASS;
        // Without a stored technique the essence is not fed and nothing is spent.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_(COPY_TECHNIQUE_KEY))
            return InteractionResult.PASS;

        int techId = stack.m_41783_().m_128451_(COPY_TECHNIQUE_KEY);
        boolean playerSource = stack.m_41783_().m_128471_(PLAYER_SOURCE_KEY);

        // Block if already complete (permanent, uses == -1)
        boolean alreadyComplete = YutaCopyService.getCopiesFromPlayer(serverPlayer).stream()
                .anyMatch(e -> e.techniqueId == techId && e.uses == -1);
        // Runs before the stack shrinks, so a refused essence stays in hand; limited copies of the
        // same technique do not block.
        if (alreadyComplete) {
            serverPlayer.m_213846_(Component.m_237113_(
                    "§eRika already has a complete copy of " +
                            YutaCopyService.getTechniqueDisplayName(techId) + "."));
            return InteractionResult.FAIL;
        }

        // Spends one essence per successful feed and plays the sound at Rika's block position for
        // all nearby players.
        stack.m_41774_(1);
        target.m_9236_().m_5594_(null, target.m_20183_(),
                SoundEvents.f_12321_, SoundSource.NEUTRAL, 1.0f, 1.0f);

        if (playerSource) {
            // Greater Essence — permanent infinite copy
            int uses = -1;
            YutaCopyService.addCopy(serverPlayer, techId, uses);
            serverPlayer.m_213846_(Component.m_237113_(
                    "§d§lRika has fully grasped the essence of " +
                            YutaCopyService.getTechniqueDisplayName(techId)));
        } else {
            // Other essences — roll for limited uses
            double roll = player.m_217043_().m_188500_();
            int uses;
            // Bands from a [0, 1) draw: 16.1% give 1 use, 45.57% give 3, 20.86% give 6, 9.76% give
            // 9, 4.57% give 12, 2.14% give 15, and the last 1% gives a permanent copy. For
            // instance, 0.70 fails 0.6167 and passes 0.8253, so it yields 6 uses.
            if (roll < 0.161)
                uses = 1;
            else if (roll < 0.6167)
                uses = 3;
            else if (roll < 0.8253)
                uses = 6;
            else if (roll < 0.9229)
                uses = 9;
            else if (roll < 0.9686)
                uses = 12;
            else if (roll < 0.99)
                uses = 15;
            else
                uses = -1;

            YutaCopyService.addCopy(serverPlayer, techId, uses);

            // A top roll ends with the same bold message as a Greater Essence.
            if (uses == -1) {
                serverPlayer.m_213846_(Component.m_237113_(
                        "§d§lRika has fully grasped the essence of " +
                                YutaCopyService.getTechniqueDisplayName(techId)));
            } else {
                // One use gets the singular wording; 12 gives "12 uses".
                String usesMsg = uses == 1 ? "§b1 use" : "§b" + uses + " uses";
                serverPlayer.m_213846_(Component.m_237113_(
                        "§7Rika has stored " + YutaCopyService.getTechniqueDisplayName(techId) +
                                "§7! (" + usesMsg + "§7)"));
            }
        }
        // Only a completed feed reaches here; refusals returned FAIL or PASS above.
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
            TooltipFlag flag) {
        // The first line depends only on the flag, and the technique line below is added on its
        // own, so an essence without a technique id still shows one of these two lines.
        if (stack.m_41782_() && stack.m_41783_().m_128441_(PLAYER_SOURCE_KEY)
                && stack.m_41783_().m_128471_(PLAYER_SOURCE_KEY)) {
            tooltip.add(Component.m_237113_("§d✦ Greater Essence §7(grants permanent copy)")
                    .m_130940_(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.m_237113_("§7Feed to Rika to copy this technique.")
                    .m_130940_(ChatFormatting.GRAY));
        }
        if (stack.m_41782_() && stack.m_41783_().m_128441_(COPY_TECHNIQUE_KEY)) {
            int techId = stack.m_41783_().m_128451_(COPY_TECHNIQUE_KEY);
            tooltip.add(Component.m_237113_(
                    "§dTechnique: " + YutaCopyService.getTechniqueDisplayName(techId)));
        }
    }

    /** Foil glow — special item, always shimmers. */
    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    /**
     * Dynamic display name: "Essence of [TechniqueName]" (or "Greater Essence of ..." for
     * player-source essences) once a technique is stored, generic "Essence of Technique" otherwise.
     */
    @Override
    public Component m_7626_(ItemStack stack) {
        if (stack.m_41782_() && stack.m_41783_().m_128441_(COPY_TECHNIQUE_KEY)) {
            int techId = stack.m_41783_().m_128451_(COPY_TECHNIQUE_KEY);
            // The prefix uses the same flag as feeding, so the name tells a permanent essence from
            // a rolled one before it is used.
            boolean playerSource = stack.m_41783_().m_128471_(PLAYER_SOURCE_KEY);
            String prefix = playerSource ? "§dGreater Essence of " : "§dEssence of ";
            return Component.m_237113_(prefix + YutaCopyService.getTechniqueDisplayName(techId));
        }
        return Component.m_237113_("§dEssence of Technique");
    }
}
