/*
 * Runs a timed counter stance for a player. startCounter spawns a door in front of the player and
 * sets the NBT state to STARTUP. The END-phase player tick then moves STARTUP to ACTIVE after 4
 * ticks and ACTIVE to RECOVERY after 40 more, and returns to idle 50 ticks after ACTIVE began.
 * While the state is not idle, the player is held in place every tick. A hit on the player or on
 * the counter door during ACTIVE fires a beam of 30 range attacks at the attacker and stuns it,
 * once per use. All state lives in the player's persistent data, so death, logout and cloning
 * clear it through cancelCounter.
 */
package com.talvotra.jujutsuaurolith.hakari;

import com.talvotra.jujutsuaurolith.bifrost.BifrostRouter;
import com.talvotra.jujutsuaurolith.guard.StunDurationLockService;

import java.util.UUID;

import net.mcreator.jujutsucraft.entity.EntityDoorsEntity;
import net.mcreator.jujutsucraft.init.JujutsucraftModEntities;
import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.mcreator.jujutsucraft.procedures.RangeAttackProcedure;
import net.mcreator.jujutsucraft.procedures.SetRangedAmmoProcedure;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Door counter (DC) skill for Hakari.
 * Summons a door 1 block in front of the player; if the player or the door
 * is hit while active, fires a breath beam at the attacker and stuns it.
 *
 * Timing (ticks):
 *   Startup   (1)  : 4
 *   Active    (2)  : 40
 *   Recovery  (3)  : until 50 after active start
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite")
public final class HakariDoorCounterService {

    // DC state machine constants
    private static final int STATE_IDLE     = 0;
    /**
     * State codes stored in the player's data under DC_STATE. Any value other than STATE_IDLE
     * makes onPlayerTick hold the player in place.
     */
    private static final int STATE_STARTUP  = 1;
    private static final int STATE_ACTIVE   = 2;
    private static final int STATE_RECOVERY = 3;

    // NBT keys
    private static final String DC_STATE          = "aurolith:hakari_dc_state";
    /**
     * Game time at which startCounter ran. tickStartup measures STARTUP_TICKS from it.
     */
    private static final String DC_STARTUP_TICK   = "aurolith:hakari_dc_startup_tick";
    /**
     * Game time at which ACTIVE began. Both the active deadline and the recovery deadline are
     * measured from this value, not from the startup tick.
     */
    private static final String DC_ACTIVE_START   = "aurolith:hakari_dc_active_start";
    /**
     * String form of the spawned door's UUID, which resolveDoor uses to find the door again.
     */
    private static final String DC_DOOR_UUID      = "aurolith:hakari_dc_door_uuid";
    /**
     * Boolean written on the door entity itself. onLivingDamage ignores doors without it, and
     * sweepExpiredDoors only removes doors that have it.
     */
    public  static final String DC_COUNTER_DOOR_KEY = "aurolith:hakari_counter_door";
    /**
     * Set on the first counter, so a hit that lands on both the door and the player fires only one
     * beam.
     */
    private static final String DC_TRIGGERED      = "aurolith:hakari_dc_triggered";
    /**
     * Stored on the door, not the player: the game time from which sweepExpiredDoors may remove
     * it.
     */
    private static final String DC_EXPIRES_AT      = "aurolith:hakari_dc_expires_at";
    /**
     * A fixed id lets the speed modifier be found and removed each tick without keeping a
     * reference to the instance.
     */
    private static final UUID IMMOBILITY_SPEED_MODIFIER_ID =
            UUID.fromString("a78d1c4e-9b2f-4c63-9a7e-6f1d8e0c2b5a");

    // Timing
    private static final int STARTUP_TICKS  = 4;
    private static final int ACTIVE_TICKS   = 40;
    /**
     * Recovery lasts until ACTIVE_TICKS + RECOVERY_TICKS = 50 ticks after ACTIVE began, so an
     * early counter gives a longer recovery: one triggered 10 ticks into ACTIVE leaves 40 ticks of
     * recovery.
     */
    private static final int RECOVERY_TICKS = 10;
    /**
     * Stun length passed to StunDurationLockService for the beam's target.
     */
    private static final int STUN_TICKS = 80;

    // Door placement — always directly in front of the player
    private static final double FIXED_DOOR_DISTANCE = 1.0;

    // Damage
    private static final double BEAM_DAMAGE = 18.0;

    private HakariDoorCounterService() {}

    // ── Public API ────────────────────────────────────────────────────────────

    public static void startCounter(ServerPlayer player) {
        // Client-side calls do nothing, so the state and the door are only created on the server.
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }
        // The counter does not start while the player has JACKPOT or CURSED_TECHNIQUE.
        if (player.m_21023_(JujutsucraftModMobEffects.JACKPOT.get())
                || player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
            return;
        }
        BifrostRouter.startSkill(player, 2908.0);
        // The door is spawned in the same tick the state is set. Its expiry (start + 54) therefore
        // matches the end of recovery (ACTIVE at start + 4, plus 50).
        spawnCounterDoor(player);
        player.getPersistentData().m_128405_(DC_STATE, STATE_STARTUP);
        player.getPersistentData().m_128356_(DC_STARTUP_TICK, player.m_9236_().m_46467_());
        // Clears any leftover trigger flag so this use can counter once.
        player.getPersistentData().m_128473_(DC_TRIGGERED);
    }

    /**
     * Transitions compare elapsed game time with >=, so a tick that onPlayerTick skips only delays
     * the next transition; it is not lost.
     */
    public static void tickSkill(ServerPlayer player) {
        if (player == null) {
            return;
        }
        int state = player.getPersistentData().m_128451_(DC_STATE);
        if (state == STATE_IDLE) {
            return;
        }

        long gameTime = player.m_9236_().m_46467_();

        switch (state) {
            case STATE_STARTUP  -> tickStartup(player, gameTime);
            case STATE_ACTIVE   -> tickActive(player, gameTime);
            case STATE_RECOVERY -> tickRecovery(player, gameTime);
            default -> {}
        }
    }

    /**
     * Shared exit for the normal end of recovery and for cancellation. The speed modifier is
     * removed here and again at the start of the next player tick.
     */
    private static void endSkill(ServerPlayer player) {
        removeImmobilitySpeed(player);
        BifrostRouter.endSkill(player);
    }

    /**
     * A MULTIPLY_TOTAL modifier with amount -1.0 turns the result into base × (1 - 1), bringing
     * movement speed to zero. The fixed UUID stops it being added twice.
     */
    private static void applyImmobilitySpeed(ServerPlayer player) {
        AttributeInstance attr = player.m_21051_(Attributes.f_22279_);
        // Added only when absent, because onPlayerTick reapplies it on every non-idle tick.
        if (attr != null && attr.m_22111_(IMMOBILITY_SPEED_MODIFIER_ID) == null) {
            attr.m_22118_(new AttributeModifier(
                    IMMOBILITY_SPEED_MODIFIER_ID,
                    "aurolith_door_immobility",
                    -1.0,
                    AttributeModifier.Operation.MULTIPLY_TOTAL
            ));
        }
    }

    /**
     * Called every tick from onPlayerTick, whether or not the modifier is present.
     */
    private static void removeImmobilitySpeed(ServerPlayer player) {
        AttributeInstance attr = player.m_21051_(Attributes.f_22279_);
        if (attr != null) {
            attr.m_22120_(IMMOBILITY_SPEED_MODIFIER_ID);
        }
    }

    // ── Immobilization API ─────────────────────────────────────────────────────

    public static boolean isImmobile(ServerPlayer player) {
        // True for STARTUP, ACTIVE and RECOVERY alike, so the player stays immobile through
        // recovery as well.
        return player != null && player.getPersistentData().m_128451_(DC_STATE) != STATE_IDLE;
    }

    /**
     * Clears attack and charge input flags so the player's attack-charge
     * mechanic doesn't accumulate damage while DC is running.
     */
    private static void cancelAttackChargeInputs(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.m_128379_("attack", false);
        data.m_128379_("PRESS_Z", false);
        data.m_128347_("cnt1", 0.0);
        data.m_128347_("cnt2", 0.0);
        data.m_128347_("cnt4", 0.0);
        data.m_128347_("cnt6", 0.0);
        // Resetting Damage each tick also clears the value that fireBreathBeam leaves after its
        // last range attack.
        data.m_128347_("Damage", 0.0);
    }

    /**
     * Cancels DC without triggering the counter, removing the door and clearing state.
     */
    private static void cancelCounter(ServerPlayer player) {
        // Clears the flag that tickStartup sets on entering ACTIVE, because cancellation can
        // happen in the middle of ACTIVE.
        player.m_20331_(false);
        cleanUpDoor(player);
        // cleanUpNbt removes DC_STATE and sweeps expired doors. The next onPlayerTick then treats
        // the player as idle.
        cleanUpNbt(player);
        endSkill(player);
    }

    /**
     * Callers have already checked that the state is ACTIVE. This method only checks the trigger
     * flag.
     */
    private static void triggerCounter(ServerPlayer player, Entity target) {
        if (player == null || player.m_9236_().m_5776_() || target == null) {
            return;
        }
        if (player.getPersistentData().m_128471_(DC_TRIGGERED)) {
            return;
        }

        // Set before the door and beam work, so any later hit in the same use returns at the check
        // above.
        player.getPersistentData().m_128379_(DC_TRIGGERED, true);
        // Clears the ACTIVE-phase flag from tickStartup, because recovery begins now.
        player.m_20331_(false);

        // Play sound at door position
        Entity door = resolveDoor(player);
        // The sound plays only if the door is still found alive within 20 blocks of the player.
        if (door != null && door.m_6084_()) {
            door.m_9236_().m_5594_(null, door.m_20183_(), SoundEvents.f_11913_,
                    SoundSource.PLAYERS, 1.0F, 1.0F);
        }

        // Despawn door and fire beam
        cleanUpDoor(player);
        fireBreathBeam(player, target);
        // Recovery keeps DC_ACTIVE_START, so it ends 50 ticks after ACTIVE began, whenever the
        // counter fired.
        enterRecovery(player);
    }

    // ── Forge event handler (called from mixins / external hooks) ─────────────

    /**
     * Called when a {@link EntityDoorsEntity} takes damage. If the door's owner is in the
     * active DC state and has not yet countered, triggers the counter beam at the attacker.
     * @return true if the counter was triggered
     */
    public static boolean handleDoorHurt(EntityDoorsEntity door, DamageSource source, float amount) {
        // Does the same owner lookup as onLivingDamage but does not require the
        // DC_COUNTER_DOOR_KEY mark, so any door whose owner is in ACTIVE can trigger.
        if (door.m_9236_().m_5776_()) {
            return false;
        }

        // Uses the entity that caused the damage. Sources without one, and damage the door causes
        // itself, are ignored.
        Entity attacker = source == null ? null : source.m_7639_();
        if (attacker == null || attacker == door) {
            return false;
        }
        // The owner is found through the door's OWNER_UUID string. A blank value stops the lookup.
        String ownerUuid = door.getPersistentData().m_128461_("OWNER_UUID");
        if (ownerUuid.isBlank()) {
            return false;
        }
        if (!(door.m_9236_() instanceof ServerLevel serverLevel)) {
            return false;
        }

        // An owner that cannot be found, or is not a server player, ends the check here.
        Entity owner = GetEntityFromUUIDProcedure.execute(serverLevel, ownerUuid);
        if (!(owner instanceof ServerPlayer player)) {
            return false;
        }
        if (player.getPersistentData().m_128451_(DC_STATE) != STATE_ACTIVE) {
            return false;
        }
        if (player.getPersistentData().m_128471_(DC_TRIGGERED)) {
            return false;
        }

        // Returns true only when this call reached triggerCounter.
        triggerCounter(player, attacker);
        return true;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase runs, so the player is held and the state advances once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Server players only, so the client never changes this state.
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }
        int state = player.getPersistentData().m_128451_(DC_STATE);
        // The modifier is removed first and re-added below when the state is not idle. It
        // therefore disappears on the first tick after the state returns to idle.
        removeImmobilitySpeed(player);
        if (state == STATE_IDLE) {
            return;
        }
        applyImmobilitySpeed(player);
        // On every non-idle tick the player's motion and movement fields are reset alongside the
        // speed modifier. This holds the player in place from STARTUP through RECOVERY.
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
        player.m_6858_(false);
        player.m_6862_(false);
        player.f_20900_ = 0.0F;
        player.f_20902_ = 0.0F;
        // Charge inputs are cleared every held tick, including during recovery.
        cancelAttackChargeInputs(player);
        // While CURSED_TECHNIQUE is present the state does not advance, but the player is still
        // held. The deadlines catch up on the first tick without it because they compare elapsed
        // time.
        if (!player.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get())) {
            tickSkill(player);
        }
    }

    /**
     * During STARTUP, if the player is damaged, cancel counter and take normal damage.
     */
    @SubscribeEvent
    public static void onPlayerDamageDuringStartup(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Only STARTUP is handled here. During ACTIVE, hits are handled by the attack event
        // instead.
        if (player.getPersistentData().m_128451_(DC_STATE) != STATE_STARTUP) {
            return;
        }
        // Damage during the 4 startup ticks simply cancels, with no counter. The earlier attack
        // event found the state still in startup, so onPlayerDamageDuringActive did nothing.
        cancelCounter(player);
    }

    /**
     * Detects a counter door being damaged and triggers the owner's counter
     * at the attacker.
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        // Only doors marked by spawnCounterDoor pass the next check.
        if (!((Object) event.getEntity() instanceof EntityDoorsEntity door)) {
            return;
        }
        if (!door.getPersistentData().m_128471_(DC_COUNTER_DOOR_KEY)) {
            return;
        }
        if (door.m_9236_().m_5776_()) {
            return;
        }

        // Same attacker and owner rules as handleDoorHurt.
        Entity attacker = event.getSource().m_7639_();
        if (attacker == null || attacker == door) {
            return;
        }
        String ownerUuid = door.getPersistentData().m_128461_("OWNER_UUID");
        if (ownerUuid.isBlank()) {
            return;
        }
        if (!(door.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        Entity owner = GetEntityFromUUIDProcedure.execute(serverLevel, ownerUuid);
        if (!(owner instanceof ServerPlayer player)) {
            return;
        }
        if (player.getPersistentData().m_128451_(DC_STATE) != STATE_ACTIVE) {
            return;
        }
        // A hit that has already triggered through the player's attack event stops here.
        if (player.getPersistentData().m_128471_(DC_TRIGGERED)) {
            return;
        }
        triggerCounter(player, attacker);
    }

    /**
     * During ACTIVE, if the player is hit without the door being hit first,
     * trigger counter. The attack event comes before the invulnerability check that would drop the
     * hit, so the counter sees it.
     */
    @SubscribeEvent
    public static void onPlayerDamageDuringActive(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.getPersistentData().m_128451_(DC_STATE) != STATE_ACTIVE) {
            return;
        }
        // Attack events for later hits in the same use stop here.
        if (player.getPersistentData().m_128471_(DC_TRIGGERED)) {
            return;
        }

        Entity attacker = event.getSource().m_7639_();
        // Hits with no causing entity and hits the player causes itself do not counter.
        if (attacker == null || attacker == player) {
            return;
        }

        // The event is not cancelled, so the hit goes on to the game's normal handling.
        triggerCounter(player, attacker);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Runs on any player death, idle or not, and cancelCounter then clears the state, the door
        // and the skill.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        cancelCounter(player);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        cancelCounter(player);
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Cleanup is applied to the player the event reports.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        cancelCounter(player);
    }

    // ── State transitions ─────────────────────────────────────────────────────

    private static void tickStartup(ServerPlayer player, long gameTime) {
        long startupTick = player.getPersistentData().m_128454_(DC_STARTUP_TICK);
        // Example: a counter started at tick 1000 reaches ACTIVE on the first processed tick at or
        // after 1004, and that tick is stored as DC_ACTIVE_START.
        if (gameTime - startupTick >= STARTUP_TICKS) {
            // This flag is cleared again when ACTIVE ends, on a counter, and in cleanUpNbt.
            player.m_20331_(true);
            player.getPersistentData().m_128356_(DC_ACTIVE_START, gameTime);
            player.getPersistentData().m_128405_(DC_STATE, STATE_ACTIVE);
        }
    }

    private static void tickActive(ServerPlayer player, long gameTime) {
        long activeStart = player.getPersistentData().m_128454_(DC_ACTIVE_START);
        // With ACTIVE starting at 1004 and no counter, it ends at 1044. The door is then removed
        // and recovery runs until 1054.
        if (gameTime - activeStart >= ACTIVE_TICKS) {
            player.m_20331_(false);
            cleanUpDoor(player);
            enterRecovery(player);
        }
    }

    private static void tickRecovery(ServerPlayer player, long gameTime) {
        long activeStart = player.getPersistentData().m_128454_(DC_ACTIVE_START);
        long elapsed     = gameTime - activeStart;
        // Measured from DC_ACTIVE_START, so recovery ends at active start + 50 whether it began by
        // timeout or by a counter.
        if (elapsed >= ACTIVE_TICKS + RECOVERY_TICKS) {
            player.getPersistentData().m_128405_(DC_STATE, STATE_IDLE);
            cleanUpNbt(player);
            endSkill(player);
        }
    }

    private static void enterRecovery(ServerPlayer player) {
        player.getPersistentData().m_128405_(DC_STATE, STATE_RECOVERY);
        // active_start was already set in tickStartup, keep it for recovery timing
        long activeStart = player.getPersistentData().m_128454_(DC_ACTIVE_START);
        // Fallback when no start time is stored: recovery is then measured from now and lasts the
        // full 50 ticks.
        if (activeStart <= 0) {
            player.getPersistentData().m_128356_(DC_ACTIVE_START, player.m_9236_().m_46467_());
        }
    }

    // ── Door helpers ──────────────────────────────────────────────────────────

    /**
     * Summons the counter door a fixed distance in front of the player,
     * along the player's look direction.
     */
    private static void spawnCounterDoor(ServerPlayer player) {
        // Outside a ServerLevel no door is spawned and no DC_DOOR_UUID is stored, so resolveDoor
        // later finds nothing.
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        Vec3 look = player.m_20154_();
        // A near-zero look vector falls back to a horizontal direction from yaw: yaw 0 gives (0,
        // 0, 1) and yaw 90 gives (-1, 0, 0).
        if (look.m_82556_() < 1.0E-6D) {
            float yawRadians = (float) Math.toRadians(player.m_146908_());
            look = new Vec3(-Math.sin(yawRadians), 0.0D, Math.cos(yawRadians));
        }

        // The door is placed at 0.75 of the player's height, one block along the normalized look
        // direction.
        Vec3 spawnPos = new Vec3(
                player.m_20185_(),
                player.m_20186_() + player.m_20206_() * 0.75D,
                player.m_20189_()
        ).m_82549_(look.m_82541_().m_82490_(FIXED_DOOR_DISTANCE));

        // Door HP scales with the player's Strength amplifier
        double hp = 800.0D;
        // Each amplifier level adds 5 HP: amplifier 0 gives 800 and amplifier 2 gives 810.
        if (player.m_21023_(MobEffects.f_19600_)) {
            hp += player.m_21124_(MobEffects.f_19600_).m_19564_() * 5.0D;
        }

        EntityDoorsEntity door = new EntityDoorsEntity(JujutsucraftModEntities.ENTITY_DOORS.get(), serverLevel);

        // Set yaw/pitch BEFORE adding to world
        float spawnYaw   = player.m_146908_();
        // The door's pitch is the player's pitch plus 90, so a level look (0) gives 90.
        float spawnPitch = player.m_146909_() + 90.0F;
        door.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, spawnYaw, spawnPitch);
        door.m_146922_(spawnYaw);
        door.m_146926_(spawnPitch);
        // Every rotation field gets the same yaw and pitch before the door is added to the level.
        door.f_19859_ = spawnYaw;
        door.f_19860_ = spawnPitch;
        door.m_5618_(spawnYaw);
        door.m_5616_(spawnYaw);
        door.f_20884_ = spawnYaw;
        door.f_20886_ = spawnYaw;

        // Mark as counter door
        door.getPersistentData().m_128379_(DC_COUNTER_DOOR_KEY, true);

        // Disable the door's AI
        door.m_21557_(true);

        SetRangedAmmoProcedure.execute(player, door);

        // Apply scaled HP
        if (door.m_21204_().m_22171_(Attributes.f_22276_)) {
            door.m_21051_(Attributes.f_22276_).m_22100_(hp);
            door.m_21153_((float) hp);
        }

        // Clamp Reserve to 0 minimum
        if (player.getPersistentData().m_128459_("Reserve") < 0) {
            // A negative Reserve value on the player is raised to 0 before the texture roll is
            // computed.
            player.getPersistentData().m_128347_("Reserve", 0.0);
        }

        // Set skin from the player's door texture roll
        double roll = HakariDoorService.computeDoorTextureRoll(player);
        // Roll values 2 to 5 pick green, red, gold and rainbow. Any other value, including 1,
        // gives white.
        if (roll == 2) {
            door.setTexture("door_green");
        } else if (roll == 3) {
            door.setTexture("door_red");
        } else if (roll == 4) {
            door.setTexture("door_gold");
        } else if (roll == 5) {
            door.setTexture("door_rainbow");
        } else {
            door.setTexture("door_white");
        }

        // The door is added to the level before the expiry and UUID are written, so both are set
        // on the live entity.
        serverLevel.m_7967_(door);

        // Set expiry based on total door lifecycle
        door.getPersistentData().m_128356_(
                DC_EXPIRES_AT,
                player.m_9236_().m_46467_() + STARTUP_TICKS + ACTIVE_TICKS + RECOVERY_TICKS
        );

        // Swing main hand
        door.m_21011_(InteractionHand.MAIN_HAND, true);

        // Store door in player NBT for cleanup
        player.getPersistentData().m_128359_(DC_DOOR_UUID, door.m_20149_());
    }

    // ── Beam firing ───────────────────────────────────────────────────────────

    /**
     * Fires a breath beam from the player towards the target, then stuns the target.
     */
    private static void fireBreathBeam(ServerPlayer player, Entity target) {
        var world = player.m_9236_();
        if (world == null || world.m_5776_()) {
            return;
        }

        // The beam starts at 0.75 of the player's height and aims at the target's mid-height.
        Vec3 start = new Vec3(
                player.m_20185_(),
                player.m_20186_() + player.m_20206_() * 0.75D,
                player.m_20189_()
        );

        Vec3 toTarget = new Vec3(
                target.m_20185_() - start.f_82479_,
                target.m_20186_() + target.m_20206_() * 0.5D - start.f_82480_,
                target.m_20189_() - start.f_82481_
        ).m_82541_();

        // The unit direction is scaled by 3 and the beam advances 0.33 of that per step: about
        // 0.99 blocks per step, roughly 29.7 blocks over 30 steps.
        double xPower = toTarget.f_82479_ * 3.0D;
        double yPower = toTarget.f_82480_ * 3.0D;
        double zPower = toTarget.f_82481_ * 3.0D;

        double beamX    = start.f_82479_;
        double beamY    = start.f_82480_;
        double beamZ    = start.f_82481_;
        double beamRange = 3.0D;
        int iterations  = 30;
        double loopNum  = 0.0D;

        for (int index = 0; index < iterations; index++) {
            // Damage falls by 1.5% per step: 18 at step 0 and about 11.6 at step 29.
            player.getPersistentData().m_128347_("Damage", BEAM_DAMAGE * Math.pow(0.985D, loopNum));
            // Range starts at 3.0 and grows by 0.15 per step, reaching 7.35 on the last step.
            player.getPersistentData().m_128347_("Range", beamRange);
            player.getPersistentData().m_128347_("knockback", 0.5D);
            // One range attack runs at each step position, right after that step's Damage, Range
            // and knockback are written to the player's data.
            RangeAttackProcedure.execute(world, beamX, beamY, beamZ, player);

            if (world instanceof ServerLevel level) {
                // The particle burst scales with beamRange × 0.25, so it widens along the beam.
                level.m_8767_(
                        ParticleTypes.f_123755_,
                        beamX,
                        beamY,
                        beamZ,
                        (int) Math.ceil(beamRange * 0.25D),
                        beamRange * 0.25D,
                        beamRange * 0.25D,
                        beamRange * 0.25D,
                        0.25D
                );
            }

            beamX += xPower * 0.33D;
            beamY += yPower * 0.33D;
            beamZ += zPower * 0.33D;
            beamRange += 0.15D;
            loopNum += 1.0D;
        }
        // Only living targets are stunned, for STUN_TICKS (80), and only after all 30 steps.
        if (target instanceof LivingEntity living) {
            StunDurationLockService.applyReplacingStun(living, STUN_TICKS, 0);
        }
    }

    // ── Cleanup ───────────────────────────────────────────────────────────────

    private static Entity resolveDoor(ServerPlayer player) {
        String uuid = player.getPersistentData().m_128461_(DC_DOOR_UUID);
        // No stored UUID means there is no door to find.
        if (uuid.isBlank()) {
            return null;
        }
        // Searches a box inflated by 20 around the player's block position and returns the first
        // live match. A door farther away is not found.
        for (var door : player.m_9236_().m_6443_(
                EntityDoorsEntity.class,
                new AABB(player.m_20183_()).m_82400_(20.0D),
                entity -> entity.m_20149_().equals(uuid) && entity.m_6084_()
        )) {
            return door;
        }
        return null;
    }

    private static void cleanUpDoor(ServerPlayer player) {
        Entity door = resolveDoor(player);
        if (door != null && door.m_6084_()) {
            door.m_146870_();
        }
        // The UUID is forgotten even when the door was not found, so a distant door is left for
        // sweepExpiredDoors.
        player.getPersistentData().m_128473_(DC_DOOR_UUID);
    }

    private static void sweepExpiredDoors(ServerPlayer player) {
        long gameTime = player.m_9236_().m_46467_();
        // Matches only marked doors owned by this player whose expiry has passed, within a box
        // inflated by 30. Doors without DC_EXPIRES_AT are kept.
        for (Entity entity : player.m_9236_().m_6443_(
                EntityDoorsEntity.class,
                new AABB(player.m_20183_()).m_82400_(30.0D),
                entity -> entity.getPersistentData().m_128471_(DC_COUNTER_DOOR_KEY)
                        && entity.getPersistentData().m_128461_("OWNER_UUID").equals(player.m_20149_())
                        && entity.getPersistentData().m_128441_(DC_EXPIRES_AT)
                        && entity.getPersistentData().m_128454_(DC_EXPIRES_AT) <= gameTime
        )) {
            entity.m_146870_();
        }
    }

    private static void cleanUpNbt(ServerPlayer player) {
        // Besides clearing the DC keys, this also removes the STUN effect from the player and sets
        // skill to 0.
        player.m_20331_(false);
        player.m_21195_(JujutsucraftModMobEffects.STUN.get());
        player.getPersistentData().m_128347_("skill", 0.0);
        player.getPersistentData().m_128473_(DC_STATE);
        player.getPersistentData().m_128473_(DC_STARTUP_TICK);
        player.getPersistentData().m_128473_(DC_ACTIVE_START);
        player.getPersistentData().m_128473_(DC_DOOR_UUID);
        player.getPersistentData().m_128473_(DC_TRIGGERED);
        // The sweep runs last, after the state is cleared. At a normal end the game time is at
        // least the door's spawn + 54 expiry, so that door is removed here.
        sweepExpiredDoors(player);
    }
}
