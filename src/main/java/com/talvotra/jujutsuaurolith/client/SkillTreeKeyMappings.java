/*
 * Declares one client-only key binding, defaulting to K and placed in the mod's own controls
 * category, and registers it when the mod event bus fires Forge's key-mapping registration event.
 */
package com.talvotra.jujutsuaurolith.client;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SkillTreeKeyMappings {
    public static final KeyMapping OPEN_SKILL_TREE_KEY = new KeyMapping(
            "key.jujutsucraft_aurelionite.open_skilltree",
            GLFW.GLFW_KEY_K,
            "key.categories.jujutsucraft_aurelionite"
    );

    private SkillTreeKeyMappings() {
    }

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Without this registration the binding would not appear in the controls menu or receive
        // key presses.
        event.register(OPEN_SKILL_TREE_KEY);
    }
}
