/*
 * Once the summon-death procedure has run, this charges a move cooldown to the dead summon's
 * owner. It reads the owner UUID from the summon's persistent data and resolves it to an entity.
 * If the owner is a server player, it picks a move key and cooldown length from the summon's type
 * and records them through the cooldown service.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.cooldown.TechniqueCooldownService;

import net.mcreator.jujutsucraft.entity.GarudaBallEntity;
import net.mcreator.jujutsucraft.entity.GarudaEntity;
import net.mcreator.jujutsucraft.entity.MoonDregsEntity;
import net.mcreator.jujutsucraft.entity.ShikigamiHeterocephalusGlaberEntity;
import net.mcreator.jujutsucraft.entity.ShikigamiPterosaurEntity;
import net.mcreator.jujutsucraft.procedures.DieRikaProcedure;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Charges the owning player's move cooldown when one of the tracked summons dies.
 */
@Mixin(value = DieRikaProcedure.class, remap = false)
public class DieRikaProcedureSummonCooldownMixin {

	/**
	 * Injected at RETURN so the original death handling finishes before the cooldown is charged.
	 */
	@Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;)V", at = @At("RETURN"))
	private static void aurolith$recordSummonDeathCooldown(LevelAccessor world, Entity entity, CallbackInfo ci) {
		if (entity == null) {
			return;
		}

		CompoundTag data = entity.getPersistentData();
		String ownerUuid = data.m_128461_("OWNER_UUID");
		// Summons with no recorded owner are skipped.
		if (ownerUuid == null || ownerUuid.isBlank()) {
			return;
		}

		Entity owner = GetEntityFromUUIDProcedure.execute(world, ownerUuid);
		// Owners that cannot be resolved, or are not server players, get no cooldown.
		if (!(owner instanceof ServerPlayer player)) {
			return;
		}

		String moveKey;
		int cooldownTicks;
		if (entity instanceof MoonDregsEntity) {
			moveKey = "native:35:5";
			cooldownTicks = 600;
		} else if (entity instanceof ShikigamiHeterocephalusGlaberEntity) {
			moveKey = "native:37:5";
			cooldownTicks = 600;
		} else if (entity instanceof ShikigamiPterosaurEntity) {
			moveKey = "native:37:6";
			cooldownTicks = 400;
		} else if (entity instanceof GarudaEntity || entity instanceof GarudaBallEntity) {
			moveKey = "native:9:6";
			// Example: a despawn_flag of exactly 2.0 gives 200 ticks, and any other value gives
			// 400.
			cooldownTicks = data.m_128459_("despawn_flag") == 2.0 ? 200 : 400;
		} else {
			// Summon types not listed here charge no cooldown.
			return;
		}

		TechniqueCooldownService.recordSummonDeathCooldown(player, moveKey, cooldownTicks);
	}
}
