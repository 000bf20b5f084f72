/*
 * Declares the select-copy-technique key mapping and registers it on the mod event bus during
 * key-mapping registration, on the client only. Its default key is GLFW_KEY_UNKNOWN, so it starts
 * unbound until the player assigns one in Controls.
 */
package com.talvotra.jujutsuaurolith.client;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CopyRadialKeyMappings {

	public static final KeyMapping SELECT_COPY_TECHNIQUE_KEY = new KeyMapping(
			"key.jujutsucraft_aurelionite.select_copy_technique",
			GLFW.GLFW_KEY_UNKNOWN,
			"key.categories.jujutsucraft_aurelionite");

	private CopyRadialKeyMappings() {
	}

	@SubscribeEvent
	public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
		event.register(SELECT_COPY_TECHNIQUE_KEY);
	}
}
