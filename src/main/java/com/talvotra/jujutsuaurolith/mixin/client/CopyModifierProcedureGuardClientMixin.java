/*
 * Injects at the head of the static execute method shared by five jujutsucraft key procedures and
 * cancels it while the key bound to CopyRadialKeyMappings.SELECT_COPY_TECHNIQUE_KEY is physically
 * down. Whether the key is held is read live from the game window through GLFW, per press, rather
 * than from any stored state.
 */
package com.talvotra.jujutsuaurolith.mixin.client;

import com.talvotra.jujutsuaurolith.client.CopyRadialKeyMappings;
import com.mojang.blaze3d.platform.InputConstants;

import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyResetTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeySimpleDomainOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyStartTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.KeyUseMainSkillOnKeyPressedProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels JJC's technique key procedures on the client while the copy
 * technique selection key is held.
 */
@Mixin(value = {
        KeyUseMainSkillOnKeyPressedProcedure.class,
        KeyStartTechniqueOnKeyPressedProcedure.class,
        KeyChangeTechniqueOnKeyPressedProcedure.class,
        KeyResetTechniqueOnKeyPressedProcedure.class,
        KeySimpleDomainOnKeyPressedProcedure.class
}, remap = false)
public class CopyModifierProcedureGuardClientMixin {

    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private static void aurolith$blockWhenCopyModifierClient(LevelAccessor world, double x, double y, double z,
                                                             Entity entity, CallbackInfo ci) {
        InputConstants.Key key = CopyRadialKeyMappings.SELECT_COPY_TECHNIQUE_KEY.getKey();
        // A negative code from m_84873_ cannot be polled, so the guard does nothing and the
        // procedure runs.
        if (key.m_84873_() < 0) return;
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        // Keyboard bindings are polled through InputConstants.m_84830_, and mouse bindings by
        // comparing glfwGetMouseButton to GLFW_PRESS. Any other input type, such as a scancode
        // binding, counts as not held.
        boolean held = switch (key.m_84868_()) {
            case KEYSYM -> InputConstants.m_84830_(window, key.m_84873_());
            case MOUSE -> GLFW.glfwGetMouseButton(window, key.m_84873_()) == GLFW.GLFW_PRESS;
            default -> false;
        };
        // Cancelling at HEAD skips the whole procedure body, so the jujutsucraft key action has no
        // effect for this press while the copy key is down.
        if (held) ci.cancel();
    }
}
