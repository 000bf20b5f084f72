/*
 * Takes over JJC's master-skills procedure when a server player uses the master physical-gifted
 * item while JjcPlayerFacade reports technique -1. If the player already has the
 * completely_physically_gifted advancement, the handler sends the dont_use message and cancels.
 * Otherwise it grants that advancement and observation_of_the_soul, runs a command giving
 * physical_gifted_effect with infinite duration at amplifier 4 with particles hidden, zeroes and
 * syncs both curse power fields, passes the item and 5 to m_36335_().m_41524_, applies m_41774_(1)
 * to the stack, and cancels. A non-player, another item or another technique falls through to the
 * native procedure.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.integration.jjc.JjcCommandFacade;
import com.talvotra.jujutsuaurolith.integration.jjc.JjcPlayerFacade;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.MasterSkillsProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Handles the JJC Physical Gifted Item inside the native master-skills procedure and cancels the
 * procedure once the item has been handled.
 */
@Mixin(value = MasterSkillsProcedure.class, remap = false, priority = 900)
public class MasterSkillsPhysicalGiftedItemMixin {

    /**
     * cancellable is needed so ci.cancel() can stop the native procedure after this handler has
     * done the work.
     */
    @Inject(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;Lnet/minecraft/world/item/ItemStack;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private static void aurolith$handlePhysicalGiftedItem(LevelAccessor world,
                                                        double x,
                                                        double y,
                                                        double z,
                                                        Entity entity,
                                                        ItemStack itemStack,
                                                        CallbackInfo ci) {
        // Any failing guard returns without cancelling, which leaves the native procedure to run
        // for non-server-players, other items, and players whose technique is not -1.
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        if (itemStack.m_41720_() != JujutsucraftModItems.ITEM_MASTER_PHYSICAL_GIFTED.get()) {
            return;
        }
        if (!JjcPlayerFacade.of(player).hasTechnique(-1.0D)) {
            return;
        }

        // Checked before granting, so a second use is refused. The cancel returns before the stack
        // change further down, so the item is left unconsumed.
        if (hasAdvancement(player, "jujutsucraft:completely_physically_gifted")) {
            player.m_5661_(Component.m_237115_("jujutsu.message.dont_use"), false);
            ci.cancel();
            return;
        }

        grantAdvancement(player, "jujutsucraft:completely_physically_gifted");
        grantAdvancement(player, "jujutsucraft:observation_of_the_soul");
        JjcCommandFacade.runEntityCommand(player, "effect give @s jujutsucraft:physical_gifted_effect infinite 4 true");
        // The lambda runs only if the capability is present. Both power fields are zeroed before
        // syncPlayerVariables so that the synced state carries the zeros.
        entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).ifPresent(vars -> {
            vars.PlayerCursePower = 0;
            vars.PlayerCursePowerFormer = 0;
            vars.syncPlayerVariables(entity);
        });
        player.m_36335_().m_41524_(itemStack.m_41720_(), 5);
        itemStack.m_41774_(1);
        ci.cancel();
    }

    /**
     * Looks the id up in the server's advancement registry. An unknown id yields false, and a
     * known one returns the same m_8193_ progress test that grantAdvancement uses to skip work.
     */
    private static boolean hasAdvancement(ServerPlayer player, String id) {
        Advancement advancement =
                player.f_8924_.m_129889_().m_136041_(ResourceLocation.parse(id));
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }

    /**
     * An unknown id is ignored, and progress already passing m_8193_ is left alone. Otherwise
     * every criterion name from m_8219_ is passed to m_135988_, one at a time.
     */
    private static void grantAdvancement(ServerPlayer player, String id) {
        Advancement advancement =
                player.f_8924_.m_129889_().m_136041_(ResourceLocation.parse(id));
        if (advancement == null) {
            return;
        }
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        if (progress.m_8193_()) {
            return;
        }
        for (String criterion : progress.m_8219_()) {
            player.m_8960_().m_135988_(advancement, criterion);
        }
    }
}
