/*
 * Rewrites the entity's domain_floor entry from domain_block_red to block_red after the domain
 * block lookup procedure finishes, leaving any other floor value as it is.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.procedures.GetDomainBlockProcedure;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GetDomainBlockProcedure.class, remap = false)
public class GetDomainBlockHazenokiFloorFixMixin {
	/**
	 * Only an exact match of this ID is replaced; any other value stored under domain_floor is
	 * never touched.
	 */
	private static final String INVALID_HANEZOKI_FLOOR = "jujutsucraft:domain_block_red";
	private static final String FIXED_HANEZOKI_FLOOR = "jujutsucraft:block_red";

	/**
	 * Running at RETURN means the check sees whatever value the procedure just stored under
	 * domain_floor, so the replacement cannot be overwritten by that same call.
	 */
	@Inject(method = "execute(Lnet/minecraft/world/entity/Entity;)V", at = @At("RETURN"), require = 0)
	private static void aurolith$fixHanezokiFloorBlockId(Entity entity, CallbackInfo ci) {
		if (entity == null) {
			return;
		}
		if (INVALID_HANEZOKI_FLOOR.equals(entity.getPersistentData().m_128461_("domain_floor"))) {
			entity.getPersistentData().m_128359_("domain_floor", FIXED_HANEZOKI_FLOOR);
		}
	}
}
