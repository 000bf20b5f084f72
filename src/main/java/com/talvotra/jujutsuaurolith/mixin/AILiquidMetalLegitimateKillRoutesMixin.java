/*
 * Sets aurolith:killable on the liquid metal entity for the length of one
 * AILiquidMetalProcedure.execute run when its owner qualifies. HEAD and TAIL share one @Share
 * slot: HEAD writes TRUE only when it turned the flag on itself, and TAIL reverts only in that
 * case. A flag that was already true before the tick is therefore never cleared here.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.AILiquidMetalProcedure;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AILiquidMetalProcedure.class, remap = false)
public class AILiquidMetalLegitimateKillRoutesMixin {

	@Inject(method = "execute", at = @At("HEAD"))
	private static void aurolith$stripKillableHead(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci, @Share("aurolith:strippedKillable") LocalRef<Boolean> stripped) {
		// Resolve OWNER_UUID to the owner. If the owner is UNSTABLE, or is a
		// player with no curse power left, mark the portal aurolith:killable for
		// this tick; TAIL clears the mark again if the portal survived.
		if (entity instanceof LivingEntity portal) {
			String ownerUuid = portal.getPersistentData().m_128461_("OWNER_UUID");
			// A blank OWNER_UUID means there is no owner to look up, so the flag is left as it is.
			if (!ownerUuid.isBlank()) {
				Entity owner;
				try {
					owner = GetEntityFromUUIDProcedure.execute(world, ownerUuid);
				} catch (Exception ignored) {
					return;
				}
				if (owner instanceof LivingEntity livingOwner) {
					boolean legit = false;
					if (livingOwner.m_21023_(JujutsucraftModMobEffects.UNSTABLE.get())) {
						legit = true;
					} else if (livingOwner instanceof Player player) {
						// If the capability is absent, a fresh PlayerVariables supplies the curse
						// power value, so the check uses that default instead of failing.
						double ce = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
								.orElse(new JujutsucraftModVariables.PlayerVariables())
								.PlayerCursePower;
						if (ce < 1.0) {
							legit = true;
						}
					}
					if (legit && !portal.getPersistentData().m_128471_("aurolith:killable")) {
						portal.getPersistentData().m_128379_("aurolith:killable", true);
						stripped.set(Boolean.TRUE);
					}
				}
			}
		}
	}

	@Inject(method = "execute", at = @At("TAIL"))
	private static void aurolith$stripKillableTail(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci, @Share("aurolith:strippedKillable") LocalRef<Boolean> stripped) {
		// The slot is null unless HEAD set it. Comparing by reference with Boolean.TRUE works
		// because HEAD stores that exact instance, and null counts as not stripped.
		if (stripped.get() != Boolean.TRUE) {
			return;
		}
		// Reverting is skipped when m_6084_ is false, so on that entity the flag set at HEAD stays
		// on.
		if (entity instanceof LivingEntity portal && portal.m_6084_()) {
			portal.getPersistentData().m_128379_("aurolith:killable", false);
		}
	}
}
