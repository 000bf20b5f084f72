/*
 * At each return of AttackStrongProcedure.execute, asks WeaponTechniqueImbueService to try an
 * imbue for a ServerPlayer whose PhysicalAttack capability flag is true. The flag is read after
 * the procedure body has run.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.weapon.WeaponTechniqueImbueService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.AttackStrongProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AttackStrongProcedure.class, remap = false)
public class AttackStrongWeaponImbueMixin {

	@Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("RETURN"), require = 1)
	private static void aurolith$tryImbue(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		// Any entity other than a ServerPlayer is ignored.
		if (!(entity instanceof ServerPlayer player)) {
			return;
		}
		// An absent capability maps to false, so a player without the variables never triggers an
		// imbue.
		boolean physical = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(value -> value.PhysicalAttack)
				.orElse(false);
		if (!physical) {
			return;
		}
		WeaponTechniqueImbueService.tryImbueOnPhysicalAttack(player);
	}
}
