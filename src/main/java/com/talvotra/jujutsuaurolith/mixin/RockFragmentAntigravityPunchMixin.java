package com.talvotra.jujutsuaurolith.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.mcreator.jujutsucraft.entity.RockFragmentEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Skips the native rock-fragment AI for rocks tagged {@code aurolith:gp_rock}.
 *
 * <p>Untagged rocks keep native AI.
 */
@Mixin(value = RockFragmentEntity.class, remap = false)
public class RockFragmentAntigravityPunchMixin {

	/**
	 * Listing both method names lets the wrap match whichever name the loaded class uses. require
	 * = 1 fails loading if neither name matches.
	 */
	@WrapOperation(method = { "baseTick", "m_6075_" }, at = @At(value = "INVOKE", target = "Lnet/mcreator/jujutsucraft/procedures/AIRockFragmentProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V"), require = 1)
	private void aurolith$skipNativeRockAiForTrackedRocks(
			LevelAccessor world,
			double x,
			double y,
			double z,
			Entity rock,
			Operation<Void> original) {
		// Tagged rocks skip only this call; the rest of the tick runs as usual.
		if (rock.getPersistentData().m_128471_("aurolith:gp_rock"))
			return;
		original.call(world, x, y, z, rock);
	}
}
