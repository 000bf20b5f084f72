package com.talvotra.jujutsuaurolith.limb;

import com.talvotra.jujutsuaurolith.rule.LimbConfigHelper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Gameplay effects for severed/regrowing limbs.
 *
 * <p>Applies movement penalties for missing legs, drops held items for missing arms and cancels
 * vanilla actions that need a missing arm.</p>
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite")
public class LimbGameplayHandler {
	/**
	 * A fixed UUID marks this modifier so it can be found and replaced each time instead of
	 * stacking.
	 */
	private static final UUID LEG_SPEED_UUID = UUID.fromString("a1b2c3d4-3333-4000-8000-000000000003");

	// Last vertical motion per player, used to detect the start of a jump
	private static final Map<UUID, Double> PREV_DELTA_Y = new ConcurrentHashMap<>();
	/**
	 * Rebuilds the leg slowdown from current limb state. Missing arms alone leave no modifier,
	 * because only legs change speed.
	 */
	public static void applyLimbDebuffs(LivingEntity entity, LimbData data) {
		// Always remove stale modifiers first so the current state is authoritative
		removeAllModifiers(entity);

		if (!LimbConfigHelper.limbDebuffs(entity))
			return;

		// Leg speed reduction
		int missingLegs = data.missingLegCount();
		if (missingLegs > 0) {
			// MULTIPLY_TOTAL scales final speed by (1 + amount). One missing leg gives 0.4x speed
			// and two give 0.05x; a base of 0.1 becomes 0.04 or 0.005.
			double speedPenalty = missingLegs >= 2 ? -0.95 : -0.6;
			AttributeInstance attr = entity.m_21051_(Attributes.f_22279_);
			if (attr != null) {
				// The old modifier is removed first, so the add never meets one with the same UUID
				// already present.
				attr.m_22120_(LEG_SPEED_UUID);
				attr.m_22118_(new AttributeModifier(LEG_SPEED_UUID, "aurelionite_limb_leg_slow",
						speedPenalty, AttributeModifier.Operation.MULTIPLY_TOTAL));
			}
		}
	}

	/**
	 * Removes all active limb debuff modifiers from an entity.
	 */
	public static void removeAllModifiers(LivingEntity entity) {
		AttributeInstance moveSpd = entity.m_21051_(Attributes.f_22279_);
		if (moveSpd != null)
			moveSpd.m_22120_(LEG_SPEED_UUID);
	}

	/**
	 * Re-evaluates all debuffs based on current limb state.
	 */
	public static void refreshDebuffs(LivingEntity entity, LimbData data) {
		if (!LimbConfigHelper.limbDebuffs(entity)) {
			removeAllModifiers(entity);
			return;
		}
		if (data.hasAnyMissing()) {
			applyLimbDebuffs(entity, data);
		} else {
			removeAllModifiers(entity);
		}
	}

	public static void enforceEquipmentForMissingLimbs(LivingEntity entity, LimbData data) {
		// Config gates apply in order: the debuff master switch, then held-item dropping, then NPC
		// dropping for non-players.
		if (entity == null || data == null || !LimbConfigHelper.limbDebuffs(entity))
			return;
		if (!LimbConfigHelper.limbDropHeldItems(entity))
			return;

		boolean isPlayer = entity instanceof Player;
		if (!isPlayer && !LimbConfigHelper.limbNpcItemDrops(entity)) {
			return;
		}

		// Missing left arm always forces offhand drop.
		if (data.getState(LimbType.LEFT_ARM) != LimbState.INTACT) {
			dropHandItem(entity, EquipmentSlot.OFFHAND, LimbType.LEFT_ARM);
		}

		// Missing right arm always forces mainhand drop.
		if (data.getState(LimbType.RIGHT_ARM) != LimbState.INTACT) {
			dropHandItem(entity, EquipmentSlot.MAINHAND, LimbType.RIGHT_ARM);
		}

		// With both arms gone, players also drop the selected hotbar item.
		if (isPlayer && data.getState(LimbType.LEFT_ARM) != LimbState.INTACT
				&& data.getState(LimbType.RIGHT_ARM) != LimbState.INTACT) {
			Player player = (Player) entity;
			// Both arms gone also empties the selected hotbar slot. A copy is dropped and the slot
			// is cleared, so the item is not left in both places.
			int selected = player.m_150109_().f_35977_;
			ItemStack hotbarItem = player.m_150109_().m_8020_(selected);
			if (!hotbarItem.m_41619_()) {
				ItemStack droppedStack = hotbarItem.m_41777_();
				player.m_150109_().m_6836_(selected, ItemStack.f_41583_);
				ItemEntity dropped = player.m_36176_(droppedStack, false);
				tossDroppedItem(player, dropped, LimbType.RIGHT_ARM);
			}
		}
	}

	private static void dropHandItem(LivingEntity entity, EquipmentSlot slot, LimbType limb) {
		ItemStack held = entity.m_6844_(slot);
		if (held.m_41619_())
			return;
		// The slot is emptied before dropping, so the item exists only as the dropped entity.
		entity.m_8061_(slot, ItemStack.f_41583_);
		ItemEntity dropped;
		if (entity instanceof Player) {
			dropped = ((Player) entity).m_36176_(held, false);
		} else {
			dropped = entity.m_19983_(held);
		}
		tossDroppedItem(entity, dropped, limb);
	}

	/** Throws a dropped item forward, up and off to the side of the lost arm. */
	private static void tossDroppedItem(LivingEntity entity, ItemEntity dropped, LimbType limb) {
		if (dropped == null)
			return;
		Vec3 look = entity.m_20154_();
		// A near-zero look vector cannot be normalized, so the direction falls back to the body
		// yaw.
		if (look.m_82556_() < 0.0001D) {
			look = Vec3.m_82498_(0.0F, entity.m_146908_());
		}
		// (-z, 0, x) is horizontal, perpendicular to the look direction and on the entity's right.
		// Left and right arms throw to opposite sides.
		Vec3 side = new Vec3(-look.f_82481_, 0.0D, look.f_82479_).m_82541_();
		double sideSign = limb == LimbType.LEFT_ARM ? -1.0D : 1.0D;
		double randomSide = (entity.m_217043_().m_188500_() - 0.5D) * 0.12D;
		// The random draws are in [0,1). Forward speed is 0.18–0.26, sideways 0.16–0.24 ±0.06, and
		// upward 0.22–0.30.
		Vec3 motion = look.m_82541_().m_82490_(0.18D + entity.m_217043_().m_188500_() * 0.08D)
				.m_82549_(side.m_82490_(sideSign * (0.16D + entity.m_217043_().m_188500_() * 0.08D) + randomSide))
				.m_82520_(0.0D, 0.22D + entity.m_217043_().m_188500_() * 0.08D, 0.0D);
		dropped.m_20256_(motion);
		// 20 ticks, one second, pass before the item can be picked up, so it is not grabbed back
		// at once.
		dropped.m_32010_(20);
	}

	private static boolean isArmSevered(Player player, InteractionHand hand) {
		// The main hand always maps to the right arm and the off hand to the left.
		LimbType limb = hand == InteractionHand.MAIN_HAND ? LimbType.RIGHT_ARM : LimbType.LEFT_ARM;
		return LimbCapabilityProvider.get(player).map(data -> data.getState(limb) != LimbState.INTACT).orElse(false);
	}

	/**
	 * Cleanup for stale retained-hand persistent keys.
	 */
	public static void cleanupStaleRetainedKeys(LivingEntity entity) {
		if (entity == null)
			return;
		CompoundTag persistent = entity.getPersistentData();
		persistent.m_128473_("aurelionite_limb_stored_mainhand");
		persistent.m_128473_("aurelionite_limb_stored_offhand");
	}

	// ---- Event handlers ----

	/** Block interactions with the hand of a missing arm. */
	@SubscribeEvent
	public static void onPlayerInteract(PlayerInteractEvent event) {
		Player player = event.getEntity();
		// Client-side levels are skipped, so these handlers act only on the server.
		if (player == null || player.m_9236_().f_46443_)
			return;
		if (!isArmSevered(player, event.getHand()))
			return;
		event.setCanceled(true);
	}

	/** Block item use with a missing arm. */
	@SubscribeEvent
	public static void onUseItemStart(LivingEntityUseItemEvent.Start event) {
		if (event.isCanceled() || event.getEntity() == null || event.getEntity().m_9236_().f_46443_)
			return;
		if (!(event.getEntity() instanceof Player player))
			return;
		ItemStack used = event.getItem();
		// Stacks are compared by identity to tell which hand started the use.
		if (used == player.m_21205_() && isArmSevered(player, InteractionHand.MAIN_HAND)) {
			player.m_5810_();
			event.setCanceled(true);
		} else if (used == player.m_21206_() && isArmSevered(player, InteractionHand.OFF_HAND)) {
			player.m_5810_();
			event.setCanceled(true);
		}
	}

	/** Severed right arm → no break speed. */
	@SubscribeEvent
	public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
		Player player = event.getEntity();
		if (player == null || player.m_9236_().f_46443_)
			return;
		if (isArmSevered(player, InteractionHand.MAIN_HAND)) {
			event.setNewSpeed(0.0001f);
		}
	}

	/** Severed right arm → cannot melee attack. */
	@SubscribeEvent
	public static void onPlayerAttack(AttackEntityEvent event) {
		Player player = event.getEntity();
		if (player == null || player.m_9236_().f_46443_)
			return;
		if (isArmSevered(player, InteractionHand.MAIN_HAND)) {
			event.setCanceled(true);
		}
	}

	/** Periodic re-evaluation of debuffs, item drops, sprinting, pose and jumps. */
	@SubscribeEvent
	public static void onLivingTick(LivingEvent.LivingTickEvent event) {
		LivingEntity entity = event.getEntity();
		if (entity.m_9236_().f_46443_)
			return;

		if (!LimbConfigHelper.limbDebuffs(entity)) {
			removeAllModifiers(entity);
			return;
		}

		LimbCapabilityProvider.get(entity).ifPresent(data -> {
			// Debuffs are refreshed every 20 ticks, while held items are enforced every tick.
			if (entity.f_19797_ % 20 == 0)
				refreshDebuffs(entity, data);
			enforceEquipmentForMissingLimbs(entity, data);
			if (entity instanceof Player p) {
				// No sprinting with two or more legs missing
				int missingLegs = data.missingLegCount();
				if (missingLegs >= 2) {
					p.m_6858_(false);
				}
				// Players return here; their pose is handled in onPlayerPoseTick. Only non-players
				// get the forced swim pose below.
				return;
			}
			if (data.missingLegCount() >= 2) {
				if (!entity.m_5803_() && !entity.m_21255_() && entity.m_20089_() != Pose.SWIMMING) {
					entity.m_20124_(Pose.SWIMMING);
				}
			}
		});
		if (entity instanceof Player player) {
			

	LimbCapabilityProvider.get(player).ifPresent(data -> {
		int missingLegs = data.missingLegCount();
		if (missingLegs == 0) {
			return;
		}
		UUID uuid = player.m_20148_();
		// With no entry yet, prevY is 0, so a player who is already rising counts as starting a
		// jump.
		double prevY = PREV_DELTA_Y.getOrDefault(uuid, 0.0);
		double currY = player.m_20184_().f_82480_;

		// At the start of a jump: two missing legs cancel the upward motion,
		// one missing leg cuts it to 40%.
		if (prevY <= 0.0 && currY > 0.0) {
			if (missingLegs >= 2) {
				player.m_20256_(player.m_20184_().m_82542_(1.0, 0.0, 1.0));
			} else if (missingLegs == 1) {
				player.m_20256_(player.m_20184_().m_82542_(1.0, 0.4, 1.0));
			}
			// Mark the motion as changed so the new velocity is sent to the client
			player.f_19864_ = true;
		}

		PREV_DELTA_Y.put(uuid, currY);
	});
		}
	}

	@SubscribeEvent
		public static void onPlayerPoseTick(TickEvent.PlayerTickEvent event) {
			if (event.phase != TickEvent.Phase.END)
				return;
			Player player = event.player;
			if (player == null || !LimbConfigHelper.limbDebuffs(player)) {
				return;
			}
			boolean bothLegsGone;
			// This handler runs on both sides, and each side decides from its own copy of limb
			// state.
			if (player.m_9236_().f_46443_) {
				// On the client, use the synced ClientLimbCache snapshot.
				ClientLimbCache.EntityLimbSnapshot snapshot =
						ClientLimbCache.get(player.m_19879_());
				bothLegsGone = snapshot != null
						&& snapshot.getState(LimbType.LEFT_LEG)  != LimbState.INTACT
						&& snapshot.getState(LimbType.RIGHT_LEG) != LimbState.INTACT;
			} else {
				bothLegsGone = LimbCapabilityProvider.get(player)
						.map(data -> data.missingLegCount() >= 2).orElse(false);
			}
			if (!bothLegsGone)
				return;
			// Sleeping, the other excluded state and an existing swim pose are left untouched.
			if (player.m_5803_() || player.m_21255_() || player.m_20089_() == Pose.SWIMMING) {
				return;
			}
			player.m_20124_(Pose.SWIMMING);
		}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		forgetPlayer(event.getEntity().m_20148_());
	}

	/**
	 * Jump-tracking entries remain until this is called for the player.
	 */
	public static void forgetPlayer(UUID playerId) {
		if (playerId == null)
			return;
		PREV_DELTA_Y.remove(playerId);
	}
}
