/*
 * Turns the copy-technique modifier plus a per-technique hotkey into a request to equip that
 * technique. Each client tick's START phase refreshes the modifier's held state, publishing it in
 * modifierDown, in the mod class and back into the mapping. The other phase shows a one-time hint
 * if the modifier is unbound. While it is held with no screen open, that phase sends the technique
 * of the first pressed bound hotkey it finds to the server and applies it locally.
 * lastSentTechniqueId blocks repeat sends until the modifier is released.
 */
package com.talvotra.jujutsuaurolith.client;

import com.talvotra.jujutsuaurolith.JujutsuAurolithMod;
import com.talvotra.jujutsuaurolith.init.AurolithMobEffects;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.yuta.YutaCopyService;
import com.mojang.blaze3d.platform.InputConstants;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Detects the "Select Copy Technique" modifier key (unbound by default) and
 * per-technique key binds for the copy system.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CopyRadialKeyInputHandler {

	public static boolean modifierDown;
	private static boolean wasDown;

	/**
	 * Technique sent during the current hold of the modifier, or -1; it stops the same technique
	 * being re-sent on every tick the keys stay down.
	 */
	private static int lastSentTechniqueId = -1;

	/**
	 * Makes the unbound-modifier hint appear at most once while the client runs, and only once the
	 * player has copies.
	 */
	private static boolean warnedUnbound;

	private CopyRadialKeyInputHandler() {
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// The START phase only refreshes the modifier state. The mapping's own flag is combined
		// with a direct poll of the window for a keyboard key or mouse button. When the modifier
		// is held or released, the mapping is set to match so later reads agree.
		if (event.phase == TickEvent.Phase.START) {
			boolean held = CopyRadialKeyMappings.SELECT_COPY_TECHNIQUE_KEY.m_90857_();
			InputConstants.Key mk = CopyRadialKeyMappings.SELECT_COPY_TECHNIQUE_KEY.getKey();
			// A negative key value means unbound, so only the mapping's flag is used; otherwise
			// keyboard keys and mouse buttons are polled from the window, and other key types keep
			// the flag.
			if (mk.m_84873_() >= 0) {
				long win = Minecraft.m_91087_().m_91268_().m_85439_();
				boolean pressed = switch (mk.m_84868_()) {
					case KEYSYM -> InputConstants.m_84830_(win, mk.m_84873_());
					case MOUSE -> GLFW.glfwGetMouseButton(win, mk.m_84873_()) == GLFW.GLFW_PRESS;
					default -> held;
				};
				held = pressed;
			}
			modifierDown = held;
			JujutsuAurolithMod.copyModifierDown = held;
			CopyRadialKeyMappings.SELECT_COPY_TECHNIQUE_KEY.m_7249_(held);
			return;
		}

		Minecraft minecraft = Minecraft.m_91087_();
		LocalPlayer player = minecraft.f_91074_;
		if (player == null)
			return;

		KeyMapping modifierMapping = CopyRadialKeyMappings.SELECT_COPY_TECHNIQUE_KEY;
		InputConstants.Key modifierKey = modifierMapping.getKey();
		if (modifierKey.equals(InputConstants.f_84822_)) {
			if (!warnedUnbound && !CopyClientState.getCopies().isEmpty()) {
				player.m_5661_(
						Component.m_237113_("Bind §6Select Copy Technique§r in Controls to use copy hotkeys"), false);
				warnedUnbound = true;
			}
			return;
		}

		boolean isDown = modifierMapping.m_90857_();
		// Hotkeys act only with no screen open, so pressing keys inside a screen does not equip
		// techniques.
		if (isDown && minecraft.f_91080_ == null) {
			long window = minecraft.m_91268_().m_85439_();
			for (var entry : CopyClientState.getHotkeys().entrySet()) {
				int techId = entry.getKey();
				int keyCode = entry.getValue();
				if (keyCode >= 0 && InputConstants.m_84830_(window, keyCode)) {
					// While the modifier stays held, the technique already sent is skipped, so
					// holding its key does not resend it every tick.
					if (techId == lastSentTechniqueId)
						continue;
					boolean isGeto = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
							.map(vars -> vars.PlayerCurseTechnique == 18.0 || vars.PlayerCurseTechnique2 == 18.0)
							.orElse(false);
					// Players for whom the 18.0 check fails need the YUTA_FULL_MANIFESTATION
					// effect; without it a message is shown and the scan stops.
					if (!isGeto && !player.m_21023_(AurolithMobEffects.YUTA_FULL_MANIFESTATION.get())) {
						player.m_5661_(
								Component.m_237115_("message.jujutsucraft_aurelionite.rika_required"), true);
						break;
					}
					AurolithNetwork.sendSetActiveCopyTechnique(techId);
					// Applies the switch locally at once, alongside the server request.
					CyclerClientState.optimisticCopyTechniqueSwitch(techId);
					player.m_5661_(
							Component.m_237113_("§bEquipped: §f" + YutaCopyService.getTechniqueDisplayName(techId)), true);
					lastSentTechniqueId = techId;
					break;
				}
			}
		}
		// Releasing the modifier clears the last sent id, so the same technique can be equipped
		// again on the next hold.
		if (!isDown)
			lastSentTechniqueId = -1;
		wasDown = isDown;
	}
}
