package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.rct.HealingOutputAllyEffect;
import com.talvotra.jujutsuaurolith.rct.HealingOutputHandler;
import com.talvotra.jujutsuaurolith.rct.RctAdjustmentHandler;

import java.util.UUID;

import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While heal_mode is set Rika heals her owner each tick for up to SESSION_DURATION ticks. Every
 * session end arms a HEAL_COOLDOWN-tick pause before another session can start.
 */
@Mixin(Rika2Entity.class)
public class Rika2HealMixin {

	/**
	 * The owner must be closer than START_RANGE to start a session. Once a session is running,
	 * Rika is teleported back whenever she is farther than STAY_RANGE.
	 */
	private static final int START_RANGE = 8;
	private static final int STAY_RANGE = 3;
	private static final int SESSION_DURATION = 80;
	private static final int HEAL_COOLDOWN = 200;

	@Inject(at = @At("TAIL"), method = "baseTick")
	private void aurolith$rikaHealTick(CallbackInfo ci) {
		Rika2Entity rika = (Rika2Entity) (Object) this;
		// Heal state only advances on the server.
		if (rika.m_9236_().m_5776_()) return;
		if (!(rika.m_9236_() instanceof ServerLevel serverLevel)) return;

		// While the cooldown is above zero it drops by one per tick and nothing else runs, so
		// there is no healing and no new start. 200 ticks is 10 seconds.
		int healCooldown = (int) rika.getPersistentData().m_128459_("aurolith:heal_cooldown");
		if (healCooldown > 0) {
			rika.getPersistentData().m_128347_("aurolith:heal_cooldown", healCooldown - 1);
			return;
		}

		boolean healMode = rika.getPersistentData().m_128471_("aurolith:heal_mode");
		if (healMode) {
			processHealTick(rika, serverLevel);
		} else {
			checkStartHeal(rika);
		}
	}

	private static void processHealTick(Rika2Entity rika, ServerLevel level) {
		ServerPlayer owner = findOwner(rika);
		// A missing or dead owner, or one already at full health, ends the session early and still
		// arms the cooldown.
		if (owner == null || owner.m_21224_() || owner.m_21223_() >= owner.m_21233_()) {
			endHealSession(rika, owner);
			return;
		}

		// heal_tick is incremented before the limit check, so healing happens on ticks 1 to 80 and
		// the 81st tick ends the session.
		int healTick = (int) rika.getPersistentData().m_128459_("aurolith:heal_tick");
		healTick++;
		rika.getPersistentData().m_128347_("aurolith:heal_tick", healTick);

		if (healTick > SESSION_DURATION) {
			endHealSession(rika, owner);
			return;
		}

		// Stop attacking while healing
		rika.m_6710_(null);
		// Clearing the target and skill every tick keeps Rika from resuming an attack mid-session.
		rika.getPersistentData().m_128347_("skill", 0.0);

		// Teleport near owner if too far
		if (rika.m_20270_(owner) > STAY_RANGE) {
			double dx = owner.m_20185_() - rika.m_20185_();
			double dz = owner.m_20189_() - rika.m_20189_();
			double dist = Math.sqrt(dx * dx + dz * dz);
			if (dist == 0.0) {
				dx = 1.0;
				dist = 1.0;
			}
			// Lands Rika 2 blocks from the owner, on the horizontal line toward where she stood
			// (along the x axis when she stood directly above or below), at the owner's height.
			rika.m_6021_(owner.m_20185_() - (dx / dist) * 2.0, owner.m_20186_(), owner.m_20189_() - (dz / dist) * 2.0);
		}
		rika.m_21391_(owner, 360.0F, 360.0F);

		// Per-tick heal increment
		double amount = (owner.m_21233_() / 160.0) * 12.5 * 0.1;
		HealingOutputAllyEffect.applyTo(owner, amount, 0);
		HealingOutputHandler.spawnOutputEmitterParticles(level, owner);
		HealingOutputHandler.spawnOutputEmitterParticles(level, rika);
		rika.setAnimation("guard");
		RctAdjustmentHandler.applyActiveRctFatigueTick(rika);
		RctAdjustmentHandler.applyActiveRctSlowness(rika);
	}

	private static void checkStartHeal(Rika2Entity rika) {
		ServerPlayer owner = findOwner(rika);
		if (owner == null || owner.m_21224_()) return;
		if (owner.m_21223_() >= owner.m_21233_()) return;
		if (rika.m_20270_(owner) >= START_RANGE) return;
		// A nonzero skill means Rika is mid-skill, so no session starts over it.
		if (rika.getPersistentData().m_128459_("skill") != 0.0) return;

		rika.getPersistentData().m_128379_("aurolith:heal_mode", true);
		// Ending a session leaves the old count behind, so this reset is what gives each session
		// its full length.
		rika.getPersistentData().m_128347_("aurolith:heal_tick", 0.0);
		rika.m_6710_(null);
		rika.getPersistentData().m_128347_("skill", 0.0);
	}

	/**
	 * Clears heal_mode and arms the cooldown. heal_tick is left as is until the next start resets
	 * it.
	 */
	private static void endHealSession(Rika2Entity rika, ServerPlayer owner) {
		rika.getPersistentData().m_128473_("aurolith:heal_mode");
		rika.getPersistentData().m_128347_("aurolith:heal_cooldown", HEAL_COOLDOWN);
	}

	private static ServerPlayer findOwner(Rika2Entity rika) {
		// Returns null for a blank or unparsable UUID, or when the entity found is not a
		// ServerPlayer.
		String uuidStr = rika.getPersistentData().m_128461_("OWNER_UUID");
		if (uuidStr.isBlank()) return null;
		if (rika.m_9236_() instanceof ServerLevel serverLevel) {
			try {
				Entity owner = serverLevel.m_8791_(UUID.fromString(uuidStr));
				return owner instanceof ServerPlayer sp ? sp : null;
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
}
