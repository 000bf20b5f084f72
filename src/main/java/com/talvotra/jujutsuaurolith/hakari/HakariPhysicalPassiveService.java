/*
 * Adds a hit effect to physical damage dealt by a player whose technique id is 29. For each
 * server-side damage event with a positive amount, the source's causing entity is resolved to a
 * controlling player, and the hit counts only if that player is a ServerPlayer other than the
 * target and TechniqueDamageSourceUtil classifies the hit as physical. The target then gets a
 * short slowness effect, and green curse-power particles burst just in front of the attacker's
 * main hand.
 */
package com.talvotra.jujutsuaurolith.hakari;

import com.talvotra.jujutsuaurolith.armor.TechniqueDamageSourceUtil;

import net.mcreator.jujutsucraft.init.JujutsucraftModParticleTypes;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HakariPhysicalPassiveService {
	private static final int HAKARI_TECHNIQUE_ID = 29;
	/**
	 * 10 ticks is half a second at the standard 20 ticks per second, and amplifier 0 is the first
	 * effect level.
	 */
	private static final int SLOWNESS_TICKS = 10;
	private static final int SLOWNESS_AMPLIFIER = 0;

	private HakariPhysicalPassiveService() {
	}

	@SubscribeEvent
	public static void onLivingDamage(LivingDamageEvent event) {
		LivingEntity target = event.getEntity();
		// Client-side events and zero or negative damage exit before any capability lookup, so
		// effects and particles are produced only on the server.
		if (target == null || target.m_9236_().m_5776_() || event.getAmount() <= 0.0F) {
			return;
		}
		// Resolving through TechniqueDamageSourceUtil lets damage from an entity the player
		// controls count as the player's own, not only direct hits.
		Entity controllingPlayer = TechniqueDamageSourceUtil.resolveControllingPlayer(event.getSource().m_7639_(), target.m_9236_());
		// Self-inflicted damage is excluded even when the attacker qualifies.
		if (!(controllingPlayer instanceof ServerPlayer attacker) || attacker == target || !isHakari(attacker)
				|| !TechniqueDamageSourceUtil.isPhysicalAttackOrigin(event.getSource(), target.m_9236_())) {
			return;
		}
		// The two false flags mark the effect as not ambient and without visible particles, so
		// only the slowdown itself shows.
		target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, SLOWNESS_TICKS, SLOWNESS_AMPLIFIER, false, false));
		spawnFistParticles(attacker);
	}

	private static boolean isHakari(ServerPlayer player) {
		if (player == null) {
			return false;
		}
		// If the capability is absent, a fresh PlayerVariables is used, and isHakari then returns
		// true only if its default technique value rounds to 29.
		JujutsucraftModVariables.PlayerVariables vars = player
				.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
				.orElse(new JujutsucraftModVariables.PlayerVariables());
		// The technique is stored as a double, so it is rounded before the comparison, e.g. 29.0
		// and 28.7 both match 29.
		return Math.round(vars.PlayerCurseTechnique) == HAKARI_TECHNIQUE_ID;
	}

	private static void spawnFistParticles(ServerPlayer attacker) {
		if (!(attacker.m_9236_() instanceof ServerLevel serverLevel)) {
			return;
		}
		Vec3 look = attacker.m_20154_();
		// A near-zero look vector cannot be normalized, so no particles are spawned in that case.
		if (look.m_82556_() < 1.0E-6) {
			return;
		}
		Vec3 forward = look.m_82541_();
		// (-z, 0, x) is the horizontal perpendicular to the right of forward, e.g. a forward of
		// (0,0,1) gives (-1,0,0); looking straight up or down makes it zero, so a fixed +x axis is
		// used instead.
		Vec3 horizontalRight = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
		if (horizontalRight.m_82556_() < 1.0E-6) {
			horizontalRight = new Vec3(1.0D, 0.0D, 0.0D);
		} else {
			horizontalRight = horizontalRight.m_82541_();
		}
		// Left-handed players get the sideways offset mirrored so the burst stays at their main
		// hand.
		double handedness = attacker.m_5737_() == HumanoidArm.RIGHT ? 1.0D : -1.0D;
		// For a 1.8-tall player this places the fist 1.116 above the feet, 0.55 ahead and 0.38 to
		// the main-hand side.
		Vec3 fistPos = attacker.m_20182_().m_82520_(0.0D, attacker.m_20206_() * 0.62D, 0.0D)
				.m_82549_(forward.m_82490_(0.55D))
				.m_82549_(horizontalRight.m_82490_(0.38D * handedness));
		// Sends 8 particles spread 0.08 on each axis with speed 0.02.
		serverLevel.m_8767_(JujutsucraftModParticleTypes.PARTICLE_CURSE_POWER_GREEN.get(),
				fistPos.f_82479_, fistPos.f_82480_, fistPos.f_82481_, 8, 0.08D, 0.08D, 0.08D, 0.02D);
	}
}
