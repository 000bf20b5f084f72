/*
 * Runs after StartCursedTechniqueProcedure.execute returns, and only when the entity is a Player.
 * It reads the COOLDOWN_TIME instance that m_21124_ yields, skipping the player if that is null.
 * SkillTreePassiveService then computes an adjusted duration from the instance's m_19557_ value.
 * If that result is shorter, the player gets a replacement instance through m_7292_.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.skilltree.SkillTreePassiveService;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.StartCursedTechniqueProcedure;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = StartCursedTechniqueProcedure.class, remap = false)
public class StartCursedTechniquePhysicalMoveCooldownMixin {
	@Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("RETURN"), require = 0)
	private static void aurolith$adjustSpellCooldownAfterStart(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
		if (!(entity instanceof Player player))
			return;
		MobEffectInstance currentCooldown = player.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME.get());
		if (currentCooldown == null)
			return;
		int adjustedDuration = SkillTreePassiveService.getEffectiveSpellCooldownTicks(player, currentCooldown.m_19557_());
		// An equal or longer result leaves the effect untouched. A result of 200 for a 200-tick
		// value does nothing, while 150 replaces it.
		if (adjustedDuration >= currentCooldown.m_19557_())
			return;
		// Every argument except the duration is read back from currentCooldown.
		player.m_7292_(new MobEffectInstance(currentCooldown.m_19544_(), adjustedDuration, currentCooldown.m_19564_(), currentCooldown.m_19571_(), currentCooldown.m_19572_(), currentCooldown.m_19575_()));
	}
}
