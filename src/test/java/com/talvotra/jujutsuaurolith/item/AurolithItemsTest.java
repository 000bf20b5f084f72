/*
 * Checks the registered items by calling the item methods the host would call, with a test player
 * and a level from the shared host. The elixir test depends on the skill tree game rule and
 * restores it in a finally block; the finger tests set the technique id and the player-source flag
 * on the stack's tag by hand.
 */
package com.talvotra.jujutsuaurolith.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvotra.jujutsuaurolith.JujutsuAurolithMod;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;
import com.talvotra.jujutsuaurolith.skilltree.SkillTreeStat;
import com.talvotra.jujutsuaurolith.testsupport.TestPlayer;
import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;
import host.ExampleHost;
import java.util.ArrayList;
import java.util.List;
import net.mcreator.jujutsucraft.entity.RikaEntity;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** The blue elixir and the cursed items, as registered. */
class AurolithItemsTest {

    private static Item item(String path) {
        // Getting the host first makes sure the game has started and the item registry is filled
        // before the lookup.
        ExampleHost.get();
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation(JujutsuAurolithMod.MODID, path));
    }

    @Test
    void drinkingTheBlueElixirRefundsTheSkillTreeAndLeavesABottle() {
        // The rule is world-wide, so its old value is saved and written back after the test.
        GameRules.BooleanValue rule = ExampleHost.get().level.m_46469_().m_46170_(AurolithGameRules.ENABLE_SKILL_TREE);
        boolean before = rule.m_46223_();
        rule.m_46246_(true, null);
        try (TestPlayer player = TestPlayer.withRandomId("Drinker")) {
            SkillTreeService.addAvailablePoints(player, 3);
            // Three points go into BARRIER, so the refund is expected to report exactly 3.
            assertTrue(SkillTreeService.spendPoints(player, SkillTreeStat.BARRIER, 3));
            // Two elixirs in the stack let the test see one consumed and one left over.
            ItemStack elixirs = new ItemStack(item("blue_elixir"), 2);

            // Finishing the drink returns the stack that stays in the hand: 2 - 1 = 1 elixir.
            ItemStack left = elixirs.m_41720_().m_5922_(elixirs, player.m_9236_(), player);

            assertEquals(0, SkillTreeService.getStatValue(player, SkillTreeStat.BARRIER));
            // The message key carries the refunded count in brackets, here 3.
            assertTrue(player.messages.contains("item.jujutsucraft_aurelionite.blue_elixir.liquidated[3]"), player.messages::toString);
            assertEquals(1, left.m_41613_());
            // The empty bottle goes into the inventory, not into the returned stack.
            assertTrue(player.m_150109_().f_35974_.stream().anyMatch(s -> s.m_41720_() == Items.f_42590_), "a bottle");
        } finally {
            rule.m_46246_(before, null);
        }
    }

    @Test
    void aCursedFingerFedToRikaStoresItsTechniqueAndIsUsedUp() {
        try (TestPlayer yuta = TestPlayer.withRandomId("Yuta")) {
            // Without the copy skill the player would not be Yuta to the copy service.
            yuta.grant("jujutsucraft:skill_copy");
            ItemStack finger = new ItemStack(item("cursed_finger"));
            finger.m_41784_().m_128405_(CursedFingerItem.TECHNIQUE_KEY, 2);
            RikaEntity rika = new RikaEntity(null, yuta.m_9236_());

            // CONSUME and a stack count of 0 show that the finger is used up by feeding it to
            // Rika.
            assertEquals(InteractionResult.CONSUME, finger.m_41720_().m_6880_(finger, yuta, rika, InteractionHand.MAIN_HAND));
            assertEquals(0, finger.m_41613_());
            // The stored copy carries the technique id written on the finger, 2.
            assertTrue(YutaCopyService.getCopiesFromPlayer(yuta).stream().anyMatch(copy -> copy.techniqueId == 2));
        }
    }

    /** A player's finger rolls its uses like any other, so its tooltip may not promise unlimited ones. */
    @Test
    void aPlayersFingerPromisesNoPermanentCopy() {
        ItemStack finger = new ItemStack(item("cursed_finger"));
        finger.m_41784_().m_128405_(CursedFingerItem.TECHNIQUE_KEY, 2);
        // The flag marks the finger as taken from a player, which is the case the tooltip must not
        // call unlimited.
        finger.m_41784_().m_128379_(CursedFingerItem.PLAYER_SOURCE_KEY, true);
        List<Component> tooltip = new ArrayList<>();

        // The tooltip is built with no level and no flag, so only the stack's own tag shapes its
        // lines.
        finger.m_41720_().m_7373_(finger, null, tooltip, null);

        assertTrue(tooltip.stream().noneMatch(line -> line.getString().contains("grants unlimited uses")), tooltip::toString);
    }
}
