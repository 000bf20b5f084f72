package com.talvotra.jujutsuaurolith.mixin;

import com.mojang.logging.LogUtils;

import net.mcreator.jujutsucraft.procedures.SetupAnimationsProcedure;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SetupAnimationsProcedure.class, remap = false, priority = 1100)
public class SetupAnimationsSafetyMixin {
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Cancelling at HEAD stops this client setup handler before JJC's own animation registration
	 * runs (client/SetupAnimationsFactoryMixin's HEAD callback, applied first, still runs).
	 * With require = 0, loading continues if the method is absent.
	 */
	@Inject(method = "onClientSetup", at = @At("HEAD"), cancellable = true, require = 0)
	private static void aurolith$skipBrokenJjcAnimationRegistration(FMLClientSetupEvent event, CallbackInfo ci) {
		LOGGER.warn("Skipped JJC player animation registration to prevent the client setup crash in Player Animator.");
		ci.cancel();
	}
}
