/*
 * Skips the StartGuardProcedure call inside AIActive2Procedure.execute for any living entity that
 * has the PHYSICAL_GIFTED effect, so that AI path never starts a guard for it. Every other entity
 * reaches StartGuardProcedure with the same world and entity it would have received.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.AIActive2Procedure;
import net.mcreator.jujutsucraft.procedures.StartGuardProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = AIActive2Procedure.class, remap = false)
public class AIActive2PhysicalGiftedGuardBlockMixin {

	@Redirect(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At(value = "INVOKE", target = "Lnet/mcreator/jujutsucraft/procedures/StartGuardProcedure;execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;)V"), require = 1)
	private static void aurolith$blockPhysicalGiftedAiGuard(LevelAccessor world, Entity entity, LevelAccessor originalWorld, double x, double y, double z, Entity originalEntity) {
		if (entity instanceof LivingEntity livingEntity && livingEntity.m_21023_(JujutsucraftModMobEffects.PHYSICAL_GIFTED_EFFECT.get())) {
			return;
		}

		StartGuardProcedure.execute(world, entity);
	}
}
