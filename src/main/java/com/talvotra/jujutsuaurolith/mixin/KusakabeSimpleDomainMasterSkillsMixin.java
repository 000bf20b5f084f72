/*
 * Hooks the head of the master skills procedure with priority 900. A server player might use the
 * simple domain master item while already holding the simple domain mastery advancement and with a
 * further Kusakabe evolution available. In that case the next evolution is granted, the item gets
 * a 5-tick cooldown, one item is consumed, and the native procedure is cancelled. Any other case
 * returns early and leaves the native procedure to run unchanged.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.kusakabe.KusakabeSimpleDomainService;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.procedures.MasterSkillsProcedure;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MasterSkillsProcedure.class, remap = false, priority = 900)
public class KusakabeSimpleDomainMasterSkillsMixin {

    @Inject(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;Lnet/minecraft/world/item/ItemStack;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private static void aurolith$grantKusakabeSimpleDomainEvolution(
            LevelAccessor world,
            double x,
            double y,
            double z,
            Entity entity,
            ItemStack itemstack,
            CallbackInfo ci
    ) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        // Any other item passes straight through to the native procedure.
        if (itemstack.m_41720_() != JujutsucraftModItems.ITEM_MASTER_SIMPLE_DOMAIN.get()) {
            return;
        }
        if (!hasAdvancement(player, "jujutsucraft:mastery_simple_domain")) {
            return;
        }
        // Without the advancement, or with no further unlock left, the item is handled by the
        // native procedure.
        if (!KusakabeSimpleDomainService.hasFurtherEvolutionUnlock(player)) {
            return;
        }

        KusakabeSimpleDomainService.grantNextEvolution(player);
        // The cooldown and the consumption happen only on this path. The cancel below skips the
        // native handling of the same use.
        player.m_36335_().m_41524_(itemstack.m_41720_(), 5);
        itemstack.m_41774_(1);
        ci.cancel();
    }

    /**
     * An id that does not resolve gives false. Otherwise the result is m_8193_ of the player's
     * progress on that advancement.
     */
    private static boolean hasAdvancement(ServerPlayer player, String id) {
        Advancement adv = player.f_8924_.m_129889_().m_136041_(ResourceLocation.parse(id));
        return adv != null && player.m_8960_().m_135996_(adv).m_8193_();
    }
}
