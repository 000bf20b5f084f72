/*
 * Turns a tagged finger item into a stored technique copy when a server player uses it on a Rika
 * entity. The technique id and source flag come from the stack's NBT. The item is shrunk by one, a
 * weighted roll picks a use count, and YutaCopyService.addCopy records it, with -1 meaning
 * permanent. A permanent copy already held for the same technique blocks the feeding before
 * anything is consumed. The tooltip, the name and the glint read the same NBT keys.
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

public class CursedFingerItem extends CursedTechniqueStarterItem {

    // NBT keys
    public static final String TECHNIQUE_KEY     = "aurelionite:copy_technique";
    /**
     * Marks a finger taken from a player; when absent it reads as false, which selects the weaker
     * roll table and gives no glint.
     */
    public static final String PLAYER_SOURCE_KEY = "aurelionite:player_source";
    public static final String SOURCE_NAME_KEY   = "aurelionite:source_name";
    public static final String SOURCE_UUID_KEY   = "aurelionite:source_uuid";
    public static final String BODY_PART_KEY     = "aurelionite:body_part";

    @Override
    public int getMaxStackSize(ItemStack s) { return 16; }

    /**
     * Using it in the air does nothing and passes the held stack back unchanged.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level l, Player p, InteractionHand h) {
        return InteractionResultHolder.m_19098_(p.m_21120_(h));
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
        // Only the two Rika entity types accept fingers; any other target passes, so normal
        // interaction continues.
        if (!((Object) target instanceof RikaEntity) && !(target instanceof Rika2Entity)) return InteractionResult.PASS;
        // A finger without a technique id has nothing to give and is left untouched.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_(TECHNIQUE_KEY)) return InteractionResult.PASS;

        int techId = stack.m_41783_().m_128451_(TECHNIQUE_KEY);
        boolean playerSource = stack.m_41783_().m_128471_(PLAYER_SOURCE_KEY);

        // Block if already fully mastered (permanent roll)
        boolean alreadyComplete = YutaCopyService.getCopiesFromPlayer(sp).stream()
                .anyMatch(e -> e.techniqueId == techId && e.uses == -1);
        // This FAIL leaves the stack intact, since the check comes before the shrink.
        if (alreadyComplete) {
            sp.m_213846_(net.minecraft.network.chat.Component.m_237113_(
                    "§d[Rika] She already holds a complete copy of " +
                    YutaCopyService.getTechniqueDisplayName(techId) + "."));
            return InteractionResult.FAIL;
        }

        // The finger is consumed before the roll, so each feeding costs one finger whatever the
        // outcome.
        stack.m_41774_(1);
        target.m_9236_().m_5594_(null, target.m_20183_(),
                SoundEvents.f_12321_, SoundSource.NEUTRAL, 1.0f, 1.0f);

        int uses;
        if (playerSource) {
            // Weighted roll from a player source: ~97% finite (1–15), ~3% permanent (-1)
            double roll = player.m_217043_().m_188500_();
            // The bands give 1 use at 2%, 3 at 20%, 6 at 25%, 9 at 22%, 12 at 18%, 15 at 10% and
            // permanent at 3%; a roll of 0.5 lands on 9 uses.
            if      (roll < 0.02) uses = 1;
            else if (roll < 0.22) uses = 3;
            else if (roll < 0.47) uses = 6;
            else if (roll < 0.69) uses = 9;
            else if (roll < 0.87) uses = 12;
            else if (roll < 0.97) uses = 15;
            else                  uses = -1;
            // This branch sends no chat message; only the other branch reports the result.
            YutaCopyService.addCopy(sp, techId, uses);
        } else {
            // Weighted roll: ~99% finite (1–15), ~1% permanent (-1)
            double roll = player.m_217043_().m_188500_();
            // The bands give 1 use at 16.1%, 3 at 45.57%, 6 at 20.86%, 9 at 9.76%, 12 at 4.57%, 15
            // at 2.14% and permanent at 1%; a roll of 0.7 gives 6 uses.
            if      (roll < 0.161) uses = 1;
            else if (roll < 0.6167) uses = 3;
            else if (roll < 0.8253) uses = 6;
            else if (roll < 0.9229) uses = 9;
            else if (roll < 0.9686) uses = 12;
            else if (roll < 0.99)   uses = 15;
            else                    uses = -1;
            YutaCopyService.addCopy(sp, techId, uses);
            if (uses == -1) {
                sp.m_213846_(net.minecraft.network.chat.Component.m_237113_(
                        "§d[Rika] She has fully grasped " +
                        YutaCopyService.getTechniqueDisplayName(techId) + "."));
            } else {
                // The singular form is used only for exactly one use, so 3 prints as "3 uses".
                String usesMsg = uses == 1 ? "§b1 use" : "§b" + uses + " uses";
                sp.m_213846_(net.minecraft.network.chat.Component.m_237113_(
                        "§7[Rika] She stored " +
                        YutaCopyService.getTechniqueDisplayName(techId) + "§7! (" + usesMsg + "§7)"));
            }
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Untagged fingers show no extra lines.
        if (!stack.m_41782_()) return;

        if (stack.m_41783_().m_128441_(SOURCE_NAME_KEY)) {
            String sourceName = stack.m_41783_().m_128461_(SOURCE_NAME_KEY);
            tooltip.add(Component.m_237113_("§7Bound to: §f" + sourceName).m_130940_(ChatFormatting.GRAY));
        }

        if (stack.m_41783_().m_128441_(BODY_PART_KEY)) {
            String part = stack.m_41783_().m_128461_(BODY_PART_KEY);
            // Known body-part ids map to readable labels; any other value is shown as stored.
            String display = switch (part) {
                case "right_arm" -> "Right Arm";
                case "left_arm"  -> "Left Arm";
                case "right_leg" -> "Right Leg";
                case "left_leg"  -> "Left Leg";
                case "head"      -> "Head";
                case "body"      -> "Body";
                default          -> part;
            };
            tooltip.add(Component.m_237113_("§7Severed: §f" + display).m_130940_(ChatFormatting.GRAY));
        }

        if (stack.m_41783_().m_128441_(TECHNIQUE_KEY)) {
            int techId = stack.m_41783_().m_128451_(TECHNIQUE_KEY);
            tooltip.add(Component.m_237113_("§dTechnique: " + YutaCopyService.getTechniqueDisplayName(techId)));
        }

        if (stack.m_41783_().m_128471_(PLAYER_SOURCE_KEY)) {
            // A player's finger still rolls its uses (see m_6880_), with a better chance of unlimited.
            tooltip.add(Component.m_237113_("§d✦ Player Source §7(better odds of unlimited uses)").m_130940_(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.m_237113_("§7Feed to Rika to attempt technique extraction.").m_130940_(ChatFormatting.GRAY));
        }
    }

    /**
     * Gives a glint only to player-source fingers.
     */
    @Override
    public boolean m_5812_(ItemStack s) {
        return s.m_41782_() && s.m_41783_().m_128471_(PLAYER_SOURCE_KEY);
    }

    /**
     * Names the finger after its technique when the id is present, and otherwise uses a fixed
     * label.
     */
    @Override
    public Component m_7626_(ItemStack s) {
        if (s.m_41782_() && s.m_41783_().m_128441_(TECHNIQUE_KEY)) {
            int techId = s.m_41783_().m_128451_(TECHNIQUE_KEY);
            return Component.m_237113_("§dCursed Finger of " + YutaCopyService.getTechniqueDisplayName(techId));
        }
        return Component.m_237113_("§dCursed Finger");
    }
}
