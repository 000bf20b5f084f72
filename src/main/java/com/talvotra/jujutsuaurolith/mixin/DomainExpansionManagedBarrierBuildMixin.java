/*
 * Mixin on DomainExpansionBattleProcedure.execute that replaces its call to
 * GetDomainBlockProcedure.execute. The call still runs as before, and afterwards, for a living
 * caster that BarrierControlService treats as a managed barrier caster, three persistent-data
 * strings are set to empty. With require = 0, the procedure runs unchanged if the call site is not
 * found.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.domain.BarrierControlService;

import net.mcreator.jujutsucraft.procedures.DomainExpansionBattleProcedure;
import net.mcreator.jujutsucraft.procedures.GetDomainBlockProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(
   value = {DomainExpansionBattleProcedure.class},
   remap = false
)
public class DomainExpansionManagedBarrierBuildMixin {
   @Redirect(method = {"execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V"}, at = @At(
      value = "INVOKE",
      target = "Lnet/mcreator/jujutsucraft/procedures/GetDomainBlockProcedure;execute(Lnet/minecraft/world/entity/Entity;)V"
   ), require = 0)
   private static void aurolith$suppressDefaultManagedBarrierShell(Entity entity, LevelAccessor world, double x, double y, double z, Entity sourceEntity) {
      // The original call runs first, so the blanking below always comes after it and overrides
      // any of those three keys it set.
      GetDomainBlockProcedure.execute(entity);
      // Non-living entities and casters the service does not manage keep whatever the call left.
      if (entity instanceof LivingEntity living && BarrierControlService.isManagedBarrierCaster(living)) {
         living.getPersistentData().m_128359_("domain_outside", "");
         living.getPersistentData().m_128359_("domain_inside", "");
         living.getPersistentData().m_128359_("domain_floor", "");
      }
   }
}
