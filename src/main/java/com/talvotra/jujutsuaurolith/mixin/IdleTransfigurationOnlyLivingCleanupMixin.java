/*
 * Once the native idle transfiguration procedure returns, false is written under the "onlyLiving"
 * key of the entity's persistent data, so any value the procedure left there is reset.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.procedures.IdleTransfigurationProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = IdleTransfigurationProcedure.class, remap = false)
public class IdleTransfigurationOnlyLivingCleanupMixin {
    @Inject(method = "execute", at = @At("RETURN"), require = 1)
    private static void aurolith$cleanupOnlyLiving(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // A null entity has no persistent data to reset, so the hook does nothing.
        if (entity == null) return;
        entity.getPersistentData().m_128379_("onlyLiving", false);
    }
}
