/*
 * Applies liquid metal regeneration and damage limits on the server. At the end of each server
 * tick, every liquid metal entity with a stored owner is checked. At full health its drain entry
 * is cleared; while wounded, CursePowerUpkeep charges the online owner on an interval, healing the
 * entity on success and discarding it when the owner is out of curse power. A lowest-priority
 * damage listener separately stops damage at 1 health unless an exemption applies.
 */
package com.talvotra.jujutsuaurolith.yorozu;

import com.talvotra.jujutsuaurolith.JujutsuAurolithMod;
import com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning;
import com.talvotra.jujutsuaurolith.util.CursePowerUpkeep;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.entity.LiquidMetalEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LiquidMetalBehaviorService {
	/**
	 * The entity's UUID is appended to this prefix, so each liquid metal keeps its own drain entry
	 * in CursePowerUpkeep.
	 */
	private static final String DRAIN_KEY_PREFIX = "jujutsucraft_aurelionite:liquid_metal_drain/";

	private LiquidMetalBehaviorService() {}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Server ticks fire in both START and END phases, so handling only END runs the work once
		// per tick.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		for (ServerLevel level : event.getServer().m_129785_()) {
			List<Entity> levelEntities = new ArrayList<>();
			// Entities are copied into a list first, so discarding one later in the loop does not
			// alter the collection being walked.
			level.m_8583_().forEach(levelEntities::add);
			for (Entity entity : levelEntities) {
				if (entity.m_6095_() != JujutsucraftModEntities.LIQUID_METAL.get()
						|| !(entity instanceof LiquidMetalEntity liquidMetal)) {
					continue;
				}
				String ownerUuid = liquidMetal.getPersistentData().m_128461_("OWNER_UUID");
				// Entities without a stored owner string are never drained or healed here.
				if (ownerUuid.isBlank()) {
					continue;
				}
				// A malformed owner string makes UUID.fromString throw IllegalArgumentException,
				// and the empty catch skips just that entity.
				try {
					// An owner who is not online resolves to null, so a wounded entity waits
					// without draining or healing.
					ServerPlayer owner = liquidMetal.m_20148_() == null ? null : event.getServer().m_6846_().m_11259_(UUID.fromString(ownerUuid));
					String drainKey = DRAIN_KEY_PREFIX + liquidMetal.m_20148_();
					if (liquidMetal.m_21223_() >= liquidMetal.m_21233_()) {
						if (owner != null) {
							CursePowerUpkeep.clear(owner, drainKey);
						}
						continue;
					}
					// Regenerating liquid metal costs its owner curse power; it is discarded once the owner runs dry.
					if (liquidMetal.m_21223_() < liquidMetal.m_21233_() && owner != null) {
						CursePowerUpkeep.Result result = CursePowerUpkeep.drainFromReserve(owner, drainKey, AurolithBalanceTuning.liquidMetalDrainAmount(), AurolithBalanceTuning.liquidMetalDrainIntervalTicks());
						if (result == CursePowerUpkeep.Result.OUT_OF_CURSE_POWER) {
							JujutsuAurolithMod.LOGGER.warn("LIQUIDMETAL-REMOVED out-of-curse-power discard");
							liquidMetal.m_142687_(Entity.RemovalReason.DISCARDED);
						} else if (result == CursePowerUpkeep.Result.DRAINED) {
							// Each successful drain heals a tenth of max health, e.g. 4 points for
							// a 40-health entity.
							liquidMetal.m_5634_(liquidMetal.m_21233_() * 0.1F);
						}
					}
				} catch (IllegalArgumentException ignored) {
				}
			}
		}
	}

	/**
	 * Lowest priority lets other listeners adjust the amount first, so this clamp acts on the
	 * final value.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingDamage(LivingDamageEvent event) {
		LivingEntity entity = event.getEntity();
		if (entity.m_9236_().m_5776_() || !(entity instanceof LiquidMetalEntity liquidMetal)) {
			return;
		}
		// Damage of this type with no causing entity passes unchanged when the entity is flagged
		// killable, so it can still die.
		if (event.getSource().m_276093_(DamageTypes.f_286979_) && event.getSource().m_7639_() == null && liquidMetal.getPersistentData().m_128471_("aurolith:killable")) {
			return;
		}
		// Otherwise damage never takes liquid metal below 1 health.
		if (liquidMetal.m_21223_() <= 1.0F) {
			event.setCanceled(true);
			return;
		}
		// Clamps the amount to between zero and health minus 1, e.g. 10 damage at 5 health becomes
		// 4, leaving exactly 1.
		event.setAmount(Math.min(Math.max(0.0F, event.getAmount()), Math.max(0.0F, liquidMetal.m_21223_() - 1.0F)));
	}
}
