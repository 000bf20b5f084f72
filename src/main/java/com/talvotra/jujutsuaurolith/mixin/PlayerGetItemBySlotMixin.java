package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.mahoraga.MahoragaReworkService;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mahoraga rework: while the wheel is enabled and the player is in active mode,
 * reading the HEAD slot returns a synthetic MAHORAGA_WHEEL_HELMET stack carrying
 * the player's adaptation data. The real HEAD slot is left unchanged.
 */
@Mixin(value = Player.class, remap = false)
public class PlayerGetItemBySlotMixin {

    /**
     * Both names are listed because remap is off, so whichever name exists at runtime is matched.
     */
    @Inject(method = {"getItemBySlot", "m_6844_"}, at = @At("HEAD"), cancellable = true)
    private void aurolith$injectMahoragaWheel(EquipmentSlot slot, CallbackInfoReturnable<ItemStack> cir) {
        if (slot == EquipmentSlot.HEAD
                && MahoragaReworkService.isWheelEnabled((Player) (Object) this)
                && MahoragaReworkService.isActiveMode((Player) (Object) this)) {
            // A new stack is built on every read, so changes made to the returned stack are never
            // kept.
            ItemStack synthetic = new ItemStack(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get());
            synthetic.m_41751_(MahoragaReworkService.getAdaptationData((Player) (Object) this));
            cir.setReturnValue(synthetic);
        }
    }
}
