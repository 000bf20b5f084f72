package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.entity.model.Rika2Model;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Forces Rika's geo model and texture to this mod's rika2 assets.
 */
@Mixin(value = Rika2Model.class, remap = false)
public class Rika2ModelOverrideMixin {

	/**
	 * Both resource paths below resolve under this namespace.
	 */
	private static final String NS = "jujutsucraft_aurelionite";

	/**
	 * Setting a return value at HEAD cancels the original method, so every Rika2 uses these assets
	 * whatever the entity's state.
	 */
	@Inject(method = "getModelResource", at = @At("HEAD"), remap = false, cancellable = true)
	private void overrideModel(Rika2Entity entity, CallbackInfoReturnable<ResourceLocation> cir) {
		cir.setReturnValue(ResourceLocation.parse(NS + ":geo/rika2.geo.json"));
	}

	@Inject(method = "getTextureResource", at = @At("HEAD"), remap = false, cancellable = true)
	private void overrideTexture(Rika2Entity entity, CallbackInfoReturnable<ResourceLocation> cir) {
		cir.setReturnValue(ResourceLocation.parse(NS + ":textures/entities/rika2.png"));
	}
}
