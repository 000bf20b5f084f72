/*
 * Grants two infinite effects without particles to a player whose technique id is -1.0 and who
 * carries both the Maki glasses chestplate and leggings, and removes them when either condition
 * fails. sync is the single entry point. Effects are recognised as this class's own by their exact
 * shape, so clearOwnedEffect removes only instances that ensureInfiniteEffect could have created
 * and leaves effects from other sources in place.
 */
package com.talvotra.jujutsuaurolith.passive;

import com.talvotra.jujutsuaurolith.integration.jjc.JjcPlayerFacade;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;

public final class MakiPassiveService
{
    private static final int INFINITE_DURATION = -1;

    private MakiPassiveService()
    {
    }

    public static void sync(ServerPlayer player)
    {
        if (!isMaki(player))
        {
            clearOwnedEffect(player, MobEffects.f_19598_, 0);
            clearOwnedEffect(player, MobEffects.f_19611_, 0);
            return;
        }

        ensureInfiniteEffect(player, MobEffects.f_19598_, 0);
        ensureInfiniteEffect(player, MobEffects.f_19611_, 0);
    }

    private static boolean isMaki(ServerPlayer player)
    {
        // Both items only need to be somewhere in the main, armor or offhand lists; they do not
        // have to be worn.
        return JjcPlayerFacade.of(player).hasTechnique(-1.0D)
                && hasMakiGlassesSet(
                        player.m_150109_().f_35974_,
                        player.m_150109_().f_35975_,
                        player.m_150109_().f_35976_);
    }

    private static boolean hasMakiGlassesSet(
            NonNullList<ItemStack> mainInventory,
            NonNullList<ItemStack> armorInventory,
            NonNullList<ItemStack> offhandInventory)
    {
        boolean foundChest = false;
        boolean foundLegs = false;

        // The three loops run the same check, so a chestplate found in one list and leggings found
        // in another still count as a full set.
        for (ItemStack stack : mainInventory)
        {
            if (stack.m_41619_())
            {
                continue;
            }

            if (stack.m_41720_() == JujutsucraftModItems.GLASSES_MAKI_CHESTPLATE.get())
            {
                foundChest = true;
            }
            else if (stack.m_41720_() == JujutsucraftModItems.GLASSES_MAKI_LEGGINGS.get())
            {
                foundLegs = true;
            }
        }

        for (ItemStack stack : armorInventory)
        {
            if (stack.m_41619_())
            {
                continue;
            }

            if (stack.m_41720_() == JujutsucraftModItems.GLASSES_MAKI_CHESTPLATE.get())
            {
                foundChest = true;
            }
            else if (stack.m_41720_() == JujutsucraftModItems.GLASSES_MAKI_LEGGINGS.get())
            {
                foundLegs = true;
            }
        }

        for (ItemStack stack : offhandInventory)
        {
            if (stack.m_41619_())
            {
                continue;
            }

            if (stack.m_41720_() == JujutsucraftModItems.GLASSES_MAKI_CHESTPLATE.get())
            {
                foundChest = true;
            }
            else if (stack.m_41720_() == JujutsucraftModItems.GLASSES_MAKI_LEGGINGS.get())
            {
                foundLegs = true;
            }
        }

        return foundChest && foundLegs;
    }

    private static void ensureInfiniteEffect(ServerPlayer player, MobEffect effect, int amplifier)
    {
        MobEffectInstance current = player.m_21124_(effect);
        if (current != null)
        {
            // A stronger existing effect from any source is left untouched, for example amplifier
            // 1 when this class wants 0.
            if (current.m_19564_() > amplifier)
            {
                return;
            }
            // An equal-level effect is replaced unless it is already this class's infinite one, so
            // a timed amplifier-0 effect is upgraded to the infinite version.
            if (current.m_19564_() == amplifier && isOwnedEffect(current))
            {
                return;
            }
        }

        // Duration -1 makes the effect never expire; the flags mean not ambient, no particles and
        // icon shown, which is the shape isOwnedEffect looks for.
        player.m_7292_(new MobEffectInstance(effect, INFINITE_DURATION, amplifier, false, false, true));
    }

    private static void clearOwnedEffect(ServerPlayer player, MobEffect effect, int amplifier)
    {
        MobEffectInstance current = player.m_21124_(effect);
        if (current == null)
        {
            return;
        }

        // Effects of the same type granted elsewhere, with another duration or amplifier, survive
        // when the player stops qualifying.
        if (current.m_19564_() == amplifier && isOwnedEffect(current))
        {
            player.m_21195_(effect);
        }
    }

    // Matches the exact instance shape created by ensureInfiniteEffect.
    private static boolean isOwnedEffect(MobEffectInstance effectInstance)
    {
        return effectInstance.m_19557_() == INFINITE_DURATION
                && effectInstance.m_19564_() == 0
                && !effectInstance.m_19571_()
                && !effectInstance.m_19572_()
                && effectInstance.m_19575_();
    }
}
