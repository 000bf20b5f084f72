/*
 * Implements a stackable item that carries a technique id in its stack tag. When right-clicked
 * onto either Rika entity on the server, it spends one item to add that technique to the player's
 * copies through YutaCopyService. The five public tag keys are the contract between this item and
 * whatever code fills its tag: technique id, player-source flag, source name, source UUID and body
 * part. The interaction, tooltip, glow and name all read that same tag. The player-source flag
 * chooses a permanent copy (uses -1) over a random use count, and a stack without the technique
 * key cannot be fed.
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
 * Cursed Hand — holds a technique that can be fed to Rika.
 *
 * Lore tooltip shows the source name, the severed body part and the stored technique.
 *  - Player source:  permanently grants this technique (unlimited uses)
 *  - Other sources:  rolls for a limited number of uses
 *
 * Stack: 16.
 */
public class CursedHandItem extends CursedTechniqueStarterItem {

    /**
     * Public so other code can write these tags; the prefix differs from the private keys of
     * EssenceOfTechniqueItem, so neither item reads the other's tag entries.
     */
    public static final String TECHNIQUE_KEY = "aurelionite:copy_technique";
    public static final String PLAYER_SOURCE_KEY = "aurelionite:player_source";
    public static final String SOURCE_NAME_KEY = "aurelionite:source_name";
    public static final String SOURCE_UUID_KEY = "aurelionite:source_uuid";
    public static final String BODY_PART_KEY = "aurelionite:body_part";

    /**
     * Stacks cap at 16, a quarter of the 64 allowed for EssenceOfTechniqueItem.
     */
    @Override
    public int getMaxStackSize(ItemStack stack) {
        return 16;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // No effect when used in the air — the item is used on Rika instead
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    /**
     * Right-click Rika to feed a Cursed Hand.
     * Player-source hands grant a permanent (∞) copy; other hands roll for limited uses.
     */
    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target,
            InteractionHand hand) {

        // Only the server-side player continues, so the copy store changes on one side and the
        // client's call returns PASS with no effect.
        if (!(player instanceof ServerPlayer serverPlayer))
            return InteractionResult.PASS;
        // Either Rika entity type is accepted; any other target gets PASS, leaving normal entity
        // interaction alone.
        if (!(target instanceof RikaEntity) && !(target instanceof Rika2Entity))
            return InteractionResult.PASS;

        // A hand with no tag or no technique id cannot be fed, and nothing is spent.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_(TECHNIQUE_KEY))
            return InteractionResult.PASS;

        int techId = stack.m_41783_().m_128451_(TECHNIQUE_KEY);
        // A missing flag reads as false, so such hands take the random roll branch below.
        boolean playerSource = stack.m_41783_().m_128471_(PLAYER_SOURCE_KEY);

        // Block if already complete (permanent, uses == -1)
        boolean alreadyComplete = YutaCopyService.getCopiesFromPlayer(serverPlayer).stream()
                .anyMatch(e -> e.techniqueId == techId && e.uses == -1);
        // Checked before the stack shrinks, so a refused hand is not spent; a copy with a limited
        // use count does not block the feed.
        if (alreadyComplete) {
            serverPlayer.m_213846_(Component.m_237113_(
                    "§d[Rika] She already holds a complete copy of "
                            + YutaCopyService.getTechniqueDisplayName(techId) + "."));
            return InteractionResult.FAIL;
        }

        // One hand is spent per feed, then the sound plays at Rika's block position for all nearby
        // players, the feeder included, because the player argument is null.
        stack.m_41774_(1);
        target.m_9236_().m_5594_(null, target.m_20183_(),
                SoundEvents.f_12321_, SoundSource.NEUTRAL, 1.0f, 1.0f);

        if (playerSource) {
            // -1 is the permanent marker that the alreadyComplete check above looks for.
            int uses = -1;
            YutaCopyService.addCopy(serverPlayer, techId, uses);
            // Falls back to "Unknown" when the hand was tagged without a source name.
            String sourceName = stack.m_41783_().m_128441_(SOURCE_NAME_KEY)
                    ? stack.m_41783_().m_128461_(SOURCE_NAME_KEY)
                    : "Unknown";
            serverPlayer.m_213846_(Component.m_237113_(
                    "§d[Rika] She has fully grasped " +
                            YutaCopyService.getTechniqueDisplayName(techId) + " from " + sourceName + "."));
        } else {
            // The roll lies in [0, 1) and each threshold is an upper bound, so band widths give
            // the odds: 2% for 1 use, 20% for 3, 25% for 6, 22% for 9, 18% for 12, 10% for 15 and
            // the last 3% for a permanent copy. For example, 0.50 fails 0.47 and passes 0.69,
            // giving 9 uses.
            double roll = player.m_217043_().m_188500_();
            int uses;
            if (roll < 0.02)
                uses = 1;
            else if (roll < 0.22)
                uses = 3;
            else if (roll < 0.47)
                uses = 6;
            else if (roll < 0.69)
                uses = 9;
            else if (roll < 0.87)
                uses = 12;
            else if (roll < 0.97)
                uses = 15;
            else
                uses = -1;

            YutaCopyService.addCopy(serverPlayer, techId, uses);

            // A top roll gets the same permanent message as a player-source hand, but without a
            // source name.
            if (uses == -1) {
                serverPlayer.m_213846_(Component.m_237113_(
                        "§d[Rika] She has fully grasped " +
                                YutaCopyService.getTechniqueDisplayName(techId) + "."));
            } else {
                // Exactly one use gets the singular wording; 6 gives "6 uses".
                String usesMsg = uses == 1 ? "§b1 use" : "§b" + uses + " uses";
                serverPlayer.m_213846_(Component.m_237113_(
                        "§7[Rika] She stored " +
                                YutaCopyService.getTechniqueDisplayName(techId) + "§7! (" + usesMsg + "§7)"));
            }
        }
        // Only a completed feed reaches here; refusals returned FAIL or PASS above.
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Untagged stacks add no lines at all, not even the feeding hint at the end.
        if (!stack.m_41782_())
            return;

        if (stack.m_41783_().m_128441_(SOURCE_NAME_KEY)) {
            String sourceName = stack.m_41783_().m_128461_(SOURCE_NAME_KEY);
            tooltip.add(Component.m_237113_("§7Bound to: §f" + sourceName).m_130940_(ChatFormatting.GRAY));
        }
        if (stack.m_41783_().m_128441_(BODY_PART_KEY)) {
            String part = stack.m_41783_().m_128461_(BODY_PART_KEY);
            // Known part ids get title-case labels; any other stored string is shown unchanged.
            String display = switch (part) {
                case "right_arm" -> "Right Arm";
                case "left_arm" -> "Left Arm";
                case "right_leg" -> "Right Leg";
                case "left_leg" -> "Left Leg";
                case "head" -> "Head";
                case "body" -> "Body";
                default -> part;
            };
            tooltip.add(Component.m_237113_("§7Severed: §f" + display).m_130940_(ChatFormatting.GRAY));
        }
        if (stack.m_41783_().m_128441_(TECHNIQUE_KEY)) {
            int techId = stack.m_41783_().m_128451_(TECHNIQUE_KEY);
            tooltip.add(Component.m_237113_(
                    "§dTechnique: " + YutaCopyService.getTechniqueDisplayName(techId)));
        }
        // Added even without a technique key, since a missing flag simply selects the hint line.
        boolean isPlayerSource = stack.m_41783_().m_128471_(PLAYER_SOURCE_KEY);
        if (isPlayerSource) {
            tooltip.add(Component.m_237113_(
                    "§d✦ Permanent Copy §7(grants unlimited uses)").m_130940_(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.m_237113_(
                    "§7Feed to Rika to extract this technique.").m_130940_(ChatFormatting.GRAY));
        }
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // Only player-source hands glow; a missing tag or flag gives the plain look.
        return stack.m_41782_() && stack.m_41783_().m_128471_(PLAYER_SOURCE_KEY);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // Without a stored technique the generic name is used; unlike the essence, the
        // player-source flag never changes the name.
        if (stack.m_41782_() && stack.m_41783_().m_128441_(TECHNIQUE_KEY)) {
            int techId = stack.m_41783_().m_128451_(TECHNIQUE_KEY);
            return Component.m_237113_("§dCursed Hand of "
                    + YutaCopyService.getTechniqueDisplayName(techId));
        }
        return Component.m_237113_("§dCursed Hand");
    }
}
