/*
 * Hooks the return of both held-item getters on every LivingEntity so that a hand reports
 * ItemStack.f_41583_ when its arm's cached state is anything but INTACT. Each hook looks up the
 * entity's snapshot in ClientLimbCache by the value of m_19879_. The main hand is tied to
 * RIGHT_ARM and the off hand to LEFT_ARM.
 */
package com.talvotra.jujutsuaurolith.mixin.client;

import com.talvotra.jujutsuaurolith.limb.ClientLimbCache;
import com.talvotra.jujutsuaurolith.limb.LimbState;
import com.talvotra.jujutsuaurolith.limb.LimbType;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Returns an empty stack for a hand while the matching arm is not intact
 * in the client-side {@link ClientLimbCache}.
 */
@OnlyIn(Dist.CLIENT)
@Mixin(value = LivingEntity.class)
public abstract class ClientHeldItemBlankMixin {

    @Inject(method = "getMainHandItem", at = @At("RETURN"), cancellable = true, require = 1)
    private void aurelionite$blankMainHand(CallbackInfoReturnable<ItemStack> ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        var snap = ClientLimbCache.get(self.m_19879_());
        // With no snapshot for this entity, the vanilla return value stands, so only entities with
        // cached limb data are ever blanked.
        if (snap == null) return;
        LimbState arm = snap.getState(LimbType.RIGHT_ARM);
        // Any state other than INTACT blanks the hand, not one particular state.
        if (arm != LimbState.INTACT) {
            ci.setReturnValue(ItemStack.f_41583_);
        }
    }

    /**
     * Same check as the main hand, but keyed to LEFT_ARM.
     */
    @Inject(method = "getOffhandItem", at = @At("RETURN"), cancellable = true, require = 1)
    private void aurelionite$blankOffHand(CallbackInfoReturnable<ItemStack> ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        var snap = ClientLimbCache.get(self.m_19879_());
        if (snap == null) return;
        LimbState arm = snap.getState(LimbType.LEFT_ARM);
        if (arm != LimbState.INTACT) {
            ci.setReturnValue(ItemStack.f_41583_);
        }
    }
}
