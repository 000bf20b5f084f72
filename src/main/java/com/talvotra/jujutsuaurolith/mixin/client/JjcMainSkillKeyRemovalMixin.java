/*
 * Wraps each RegisterKeyMappingsEvent.register call inside
 * JujutsucraftModKeyMappings.registerKeyMappings and lets every mapping through except
 * KEY_USE_MAIN_SKILL, which is never handed to the event.
 */
package com.talvotra.jujutsuaurolith.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.platform.InputConstants;

import net.mcreator.jujutsucraft.init.JujutsucraftModKeyMappings;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Skips registering JJC's main-skill key mapping; instead the mapping is
 * unbound and the key lookup is rebuilt.
 */
@Mixin(value = JujutsucraftModKeyMappings.class, remap = false)
public class JjcMainSkillKeyRemovalMixin {

    @WrapOperation(
            method = "registerKeyMappings",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraftforge/client/event/RegisterKeyMappingsEvent;register(Lnet/minecraft/client/KeyMapping;)V"
            ),
            require = 1
    )
    private static void aurolith$skipMainSkillRegistration(RegisterKeyMappingsEvent event,
                                                            KeyMapping mapping, Operation<Void> original) {
        // This is an identity comparison with the static field. Any other mapping goes to the
        // original register call and returns unchanged.
        if (mapping != JujutsucraftModKeyMappings.KEY_USE_MAIN_SKILL) {
            original.call(event, mapping);
            return;
        }
        // The key is set to InputConstants.f_84822_ before the static m_90854_ call, so that call
        // already sees the new key for this mapping.
        mapping.m_90848_(InputConstants.f_84822_);
        KeyMapping.m_90854_();
    }
}
