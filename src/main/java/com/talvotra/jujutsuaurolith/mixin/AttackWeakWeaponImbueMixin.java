/*
 * Hooks every return of AttackWeakProcedure.execute. For a ServerPlayer, it hands off to
 * WeaponTechniqueImbueService when isPhysicalContext finds the PhysicalAttack flag set. Because
 * the flag is read after the procedure body has run, it reflects whatever state execute left
 * behind.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.weapon.WeaponTechniqueImbueService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.AttackWeakProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AttackWeakProcedure.class, remap = false)
public class AttackWeakWeaponImbueMixin {

	@Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("RETURN"), require = 1)
	private static void aurolith$tryImbue(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		// Only imbue when the player's PhysicalAttack flag marks this as a
		// physical attack.
		if (!(entity instanceof ServerPlayer player)) {
			return;
		}
		if (!isPhysicalContext(player)) {
			return;
		}
		WeaponTechniqueImbueService.tryImbueOnPhysicalAttack(player);
	}

	private static boolean isPhysicalContext(ServerPlayer player) {
		// Reads the flag from the player-variables capability. A player without that capability
		// counts as non-physical, so tryImbue returns before calling the service.
		return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.map(value -> value.PhysicalAttack)
				.orElse(false);
	}
}
