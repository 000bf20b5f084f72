/*
 * Before each AIRikaProcedure.execute run, zeroes despawn_flag, cnt_die and cnt_connect in the
 * entity's persistent data when aurolith:rika_managed is set and aurolith:allow_despawn is not.
 * The procedure therefore starts every run with those three values reset.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.procedures.AIRikaProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AIRikaProcedure.class, remap = false)
public class AIRikaProcedureMixin {

	@Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), require = 1)
	private static void aurolith$preventDespawn(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		// Setting aurolith:allow_despawn on a managed entity stops the reset, and the procedure
		// then sees whatever those keys hold.
		if (entity.getPersistentData().m_128471_("aurolith:rika_managed") && !entity.getPersistentData().m_128471_("aurolith:allow_despawn")) {
			entity.getPersistentData().m_128347_("despawn_flag", 0);
			entity.getPersistentData().m_128347_("cnt_die", 0);
			entity.getPersistentData().m_128347_("cnt_connect", 0);
		}
	}
}
