/*
 * Hides an owner skill value of 3910.0 from AILiquidMetalProcedure.execute by writing 0.0 at HEAD
 * and restoring it at TAIL. The saved value passes between the two injections through a @Share
 * slot. That slot stays null unless HEAD zeroed something, so TAIL restores only what HEAD
 * changed. Each injection looks up the owner from the entity's OWNER_UUID on its own, so both act
 * on the same owner only when both lookups return it.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import net.mcreator.jujutsucraft.procedures.AILiquidMetalProcedure;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AILiquidMetalProcedure.class, remap = false)
public class AILiquidMetalSkillKillSuppressMixin {

	@Inject(method = "execute", at = @At("HEAD"))
	private static void aurolith$suppressSkillKillHead(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci, @Share("aurolith:savedOwnerSkill") LocalRef<Double> savedSkill) {
		// While the owner's skill is 3910.0, zero it for the duration of this
		// tick so the procedure does not act on it; TAIL restores the value.
		if (!(entity instanceof LivingEntity)) {
			return;
		}
		String ownerUuid = entity.getPersistentData().m_128461_("OWNER_UUID");
		if (ownerUuid.isBlank()) {
			return;
		}
		Entity owner;
		try {
			owner = GetEntityFromUUIDProcedure.execute(world, ownerUuid);
		} catch (Exception ignored) {
			return;
		}
		if (owner instanceof LivingEntity livingOwner) {
			double skill = livingOwner.getPersistentData().m_128459_("skill");
			// This is an exact double comparison. Any other value leaves the owner untouched and
			// the shared slot null.
			if (skill != 3910.0) {
				return;
			}
			// The value is saved before zeroing so that TAIL has something to write back.
			savedSkill.set(skill);
			livingOwner.getPersistentData().m_128347_("skill", 0.0);
		}
	}

	@Inject(method = "execute", at = @At("TAIL"))
	private static void aurolith$suppressSkillKillTail(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci, @Share("aurolith:savedOwnerSkill") LocalRef<Double> savedSkill) {
		Double saved = savedSkill.get();
		// Null means HEAD did not change the owner on this run.
		if (saved == null) {
			return;
		}
		if (!(entity instanceof LivingEntity)) {
			return;
		}
		String ownerUuid = entity.getPersistentData().m_128461_("OWNER_UUID");
		if (ownerUuid.isBlank()) {
			return;
		}
		Entity owner;
		try {
			owner = GetEntityFromUUIDProcedure.execute(world, ownerUuid);
		} catch (Exception ignored) {
			return;
		}
		if (owner instanceof LivingEntity livingOwner) {
			// Because HEAD saves only 3910.0, this always writes 3910.0 back.
			livingOwner.getPersistentData().m_128347_("skill", saved);
		}
	}
}
