/*
 * Runs at the start of the Kaori technique procedure, for server players only. It first offers the
 * call to BifrostRouter with the player's position and technique number 41, and skips the
 * procedure entirely if the router handles it. Otherwise, for skill 4110 it crashes all of the
 * player's gravity rocks. It then either runs a reversal lapse in place of the procedure when
 * m_6144_ is true on a server level, or clears the reversal edge flag and lets the procedure run.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.bifrost.BifrostRouter;
import com.talvotra.jujutsuaurolith.kaori.KaoriGravityRockService;
import com.talvotra.jujutsuaurolith.kaori.KaoriSkillService;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueKaoriProcedure;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CursedTechniqueKaoriProcedure.class, remap = false)
public class BifrostKaoriBridgeMixin {

	@Inject(
			method = "execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;)V",
			at = @At("HEAD"),
			cancellable = true,
			require = 1)
	private static void aurolith$bifrostRoute(LevelAccessor world, Entity entity, CallbackInfo ci) {
		if (!(entity instanceof ServerPlayer player))
			return;
		if (BifrostRouter.route(world, player.m_20185_(), player.m_20186_(), player.m_20189_(), player, 41)) {
			ci.cancel();
			return;
		}
		// Skill values other than 4110 fall through with nothing changed and the procedure runs
		// normally.
		if (player.getPersistentData().m_128459_("skill") == 4110) {
			KaoriGravityRockService.crashAll(player);
			if (player.m_6144_() && world instanceof ServerLevel sl) {
				KaoriSkillService.reversalSneakLapse(sl, player);
				ci.cancel();
			} else {
				// The reversal edge flag is reset on every non-lapse use of skill 4110, and the
				// procedure still runs afterwards.
				player.getPersistentData().m_128379_("aurolith:kaori_rev_sneak_edge", false);
			}
		}
	}
}
