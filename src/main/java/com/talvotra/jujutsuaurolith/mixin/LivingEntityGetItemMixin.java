/*
 * Makes main-hand and off-hand reads return the empty stack for an allowlisted living entity whose
 * matching arm is not INTACT: the right arm for the main hand, the left arm for the off-hand. Each
 * injection first consults the entity's limb capability. Only if that did not already decide does
 * it fall back to the client limb cache keyed by entity id. Because the callback is cancellable,
 * setting a return value cancels it, which is how the second step knows the first one acted. With
 * require = 0, loading continues if an injection point is not found.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.limb.ClientLimbCache;
import com.talvotra.jujutsuaurolith.limb.JjcNpcLimbAllowlist;
import com.talvotra.jujutsuaurolith.limb.LimbCapabilityProvider;
import com.talvotra.jujutsuaurolith.limb.LimbState;
import com.talvotra.jujutsuaurolith.limb.LimbType;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin into LivingEntity to intercept getMainHandItem() and getOffhandItem().
 * When an entity that can lose limbs has a non-intact arm, the matching hand
 * reports EMPTY.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityGetItemMixin {

    @Inject(method = "getMainHandItem", at = @At("HEAD"), cancellable = true, require = 0)
    private void aurelionite$fakeEmptyMainHand(CallbackInfoReturnable<ItemStack> ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Entities with a null m_9236_(), or entities the allowlist does not let lose limbs, keep
        // their real item, and no capability or cache lookup happens for them.
        if (self.m_9236_() == null || !JjcNpcLimbAllowlist.canLoseLimbs(self)) {
            return;
        }

        // Check capability first (server-side authoritative)
        LimbCapabilityProvider.get(self).ifPresent(limbData -> {
            // Any state other than INTACT hides the item, not just one particular state.
            if (limbData.getState(LimbType.RIGHT_ARM) != LimbState.INTACT) {
                ci.setReturnValue(ItemStack.f_41583_); // EMPTY
            }
        });

        // Fallback to client limb sync cache
        if (ci.isCancelled()) {
            return;
        }
        var snapshot = ClientLimbCache.get(self.m_19879_());
        // A null snapshot, meaning no cache entry for this entity id, keeps the real item.
        if (snapshot != null && snapshot.getState(LimbType.RIGHT_ARM) != LimbState.INTACT) {
            ci.setReturnValue(ItemStack.f_41583_);
        }
    }

    /**
     * Same flow as the main-hand injection, checking LEFT_ARM instead of RIGHT_ARM.
     */
    @Inject(method = "getOffhandItem", at = @At("HEAD"), cancellable = true, require = 0)
    private void aurelionite$fakeEmptyOffHand(CallbackInfoReturnable<ItemStack> ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (self.m_9236_() == null || !JjcNpcLimbAllowlist.canLoseLimbs(self)) {
            return;
        }

        // Check capability first (server-side authoritative)
        LimbCapabilityProvider.get(self).ifPresent(limbData -> {
            if (limbData.getState(LimbType.LEFT_ARM) != LimbState.INTACT) {
                ci.setReturnValue(ItemStack.f_41583_);
            }
        });

        // Fallback to client limb sync cache
        if (ci.isCancelled()) {
            return;
        }
        var snapshot = ClientLimbCache.get(self.m_19879_());
        if (snapshot != null && snapshot.getState(LimbType.LEFT_ARM) != LimbState.INTACT) {
            ci.setReturnValue(ItemStack.f_41583_);
        }
    }
}
