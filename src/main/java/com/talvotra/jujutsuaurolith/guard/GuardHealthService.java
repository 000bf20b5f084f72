/*
 * Keeps a guard pool for each living entity and ties it to the jujutsucraft guard state. The pool
 * is a quarter of the entity's max health and is stored under one compound in the entity's
 * persistent data. Forge hurt and damage events record raw hits, let a guarding target soak 80% of
 * each hit into the pool, and give a player attacker back part of what they dealt. The tick
 * handlers run a shared tick every second game tick for any entity with guard state. That tick
 * keeps a held guard alive, breaks it when the pool is empty, counts down the post-break refill
 * lockout, and refills the pool after 600 ticks out of combat. Players start a guard through a
 * two-tick delayed start, and every pool change for a server player is sent to its client through
 * AurolithNetwork.
 */
package com.talvotra.jujutsuaurolith.guard;

import com.talvotra.jujutsuaurolith.armor.TechniqueDamageSourceUtil;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.LogicJustGuardProcedure;
import net.mcreator.jujutsucraft.procedures.StartGuardProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GuardHealthService {
    /**
     * Every value this service stores sits inside this one compound, so removing it wipes all
     * guard state for the entity at once.
     */
    public static final String GUARD_ROOT_KEY = "aurolith:guard";
    /**
     * Current pool value; clampCurrentGuardHp reads an absent key as a full pool, so removing the
     * key is how a full pool is stored.
     */
    public static final String GUARD_HP_KEY = "hp";
    /**
     * Int countdown of tick calls left before a broken guard refills; while it is positive,
     * restores, guard starts and releases are all refused.
     */
    public static final String GUARD_BREAK_REFILL_AT_KEY = "breakRefillAt";
    /**
     * The three pending-restore keys hold the raw hurt amount, the attacker UUID string and the
     * game time; onLivingHurt writes them and the same tick's damage event reads them once.
     */
    public static final String PENDING_GUARD_RESTORE_DAMAGE_KEY =
        "pendingRestoreDamage";
    public static final String PENDING_GUARD_RESTORE_ATTACKER_KEY =
        "pendingRestoreAttacker";
    public static final String PENDING_GUARD_RESTORE_TICK_KEY =
        "pendingRestoreTick";

    /**
     * Example: 20 max health gives a pool of 5.
     */
    private static final double GUARD_HP_RATIO = 0.25D;
    /**
     * Example: a player dealing 10 damage gets 3 back in the pool.
     */
    private static final double GUARD_DAMAGE_DEALT_RESTORE_MULTIPLIER = 0.3D;
    /**
     * Both tick handlers run only when the entity's tick count is a multiple of this value, so
     * each counter stepped in tick moves once per two game ticks.
     */
    private static final int PERFECT_GUARD_TICK_INTERVAL = 2;
    /**
     * A self guard break stuns and slows for 100 ticks; a slowness amplifier of 9 is effect level
     * 10.
     */
    private static final int SELF_GUARD_BREAK_STUN_TICKS = 100;
    private static final int SELF_GUARD_BREAK_STUN_AMPLIFIER = 0;
    private static final int SELF_GUARD_BREAK_SLOWNESS_AMPLIFIER = 9;
    /**
     * Length of the COOLDOWN_TIME effect applied on a guard break.
     */
    private static final int SELF_GUARD_BREAK_COOLDOWN_TICKS = 100;
    /**
     * Boolean in the guard compound marking a held guard; tick uses this flag, not the GUARD
     * effect, to decide whether a guard is active.
     */
    public static final String HOLD_ACTIVE_KEY = "holdActive";
    /**
     * Length of the amplifier 0 GUARD effect renewed while a hold is active; it is reapplied once
     * 20 or fewer ticks remain, so it does not lapse while held.
     */
    private static final int HOLD_WINDOW_TICKS = 1_200;
    private static final int HOLD_WINDOW_RENEW_TICKS = 20;
    /**
     * Used for an amplifier 1 GUARD effect when the infinite perfect guard gamerule is on for a
     * player; it is renewed once 600 or fewer ticks remain.
     */
    public static final int PARRY_EXTENDED_WINDOW_TICKS = 1_200;
    /**
     * Without that gamerule, a GUARD effect with amplifier above 0 and more than 60 ticks left is
     * removed and replaced with the normal amplifier 0 window.
     */
    private static final int PARRY_FINITE_MAX_TICKS = 60;
    private static final int GUARD_START_DELAY_TICKS = 2;
    public static final String PENDING_GUARD_START_AT_KEY = "pendingStartAt";

    /**
     * Game time of the last hit the entity took or dealt, as written by markCombatTick.
     */
    public static final String LAST_COMBAT_TICK_KEY = "lastCombatTick";
    /**
     * At the standard 20 ticks per second this is 30 seconds.
     */
    private static final int OUT_OF_COMBAT_TICKS = 600;
    /**
     * tick converts this to game ticks assuming 20 ticks per second.
     */
    private static final double RAPID_REGEN_SECONDS = 3.0D;
    /**
     * Share of each hit on a guarding target that goes to the pool rather than to health: a 10
     * damage hit costs the pool 8 and deals 2.
     */
    private static final double GUARD_BLOCK_FRACTION = 0.8D;

    /**
     * Flat keys stored outside the root compound; guardTag deletes them when it first creates the
     * root, and clearGuardHealthState deletes them too, so their values are dropped and not
     * carried over.
     */
    private static final String[] LEGACY_FLAT_KEYS = {
        "aurolithGuardHp",
        "aurolithGuardBreakRefillAt",
        "aurolithPendingGuardRestoreDamage",
        "aurolithPendingGuardRestoreAttacker",
        "aurolithPendingGuardRestoreTick",
        "aurolithPendingGuardStartAt"
    };

    /**
     * Private constructor; everything is used statically.
     */
    private GuardHealthService() {
    }

    /**
     * Returns the guard compound and creates an empty one if it is missing, so callers that only
     * read should use peekGuardTag to avoid adding data to entities that never guarded.
     */
    public static CompoundTag guardTag(final LivingEntity entity) {
        final CompoundTag data = entity.getPersistentData();
        // 10 = compound tag type
        if (data.m_128425_(GUARD_ROOT_KEY, 10)) {
            return data.m_128469_(GUARD_ROOT_KEY);
        }
        // This point is reached only when no root exists yet, so the flat keys are dropped once,
        // right before the root compound is attached.
        for (final String legacyKey : LEGACY_FLAT_KEYS) {
            data.m_128473_(legacyKey);
        }

        final CompoundTag root = new CompoundTag();
        data.m_128365_(GUARD_ROOT_KEY, root);
        return root;
    }

    /**
     * Read-only lookup that returns null when no guard compound exists, so queries built on it
     * never create state.
     */
    private static CompoundTag peekGuardTag(final LivingEntity entity) {
        final CompoundTag data = entity.getPersistentData();
        return data.m_128425_(GUARD_ROOT_KEY, 10)
            ? data.m_128469_(GUARD_ROOT_KEY) : null;
    }

    /**
     * Records that this entity just took or dealt a meaningful hit. Pairs with
     * {@link #isOutOfCombat} to gate idle regen.
     */
    static void markCombatTick(final LivingEntity entity) {
        // Only server-side writes count, and writing through guardTag creates the root, so any
        // combat hit gives the entity tracked guard data.
        if (entity == null || entity.m_9236_().m_5776_()) {
            return;
        }
        guardTag(entity).m_128356_(LAST_COMBAT_TICK_KEY, entity.m_9236_().m_46467_());
    }

    /** True when this entity has not been touched in combat for OUT_OF_COMBAT_TICKS. */
    static boolean isOutOfCombat(final LivingEntity entity) {
        final CompoundTag tag = peekGuardTag(entity);
        if (tag == null || !tag.m_128441_(LAST_COMBAT_TICK_KEY)) {
            // never tagged -> treat as out of combat (full rapid regen).
            return true;
        }
        final long now = entity.m_9236_().m_46467_();
        // The comparison is strictly greater: a hit at time 1000 keeps the entity in combat
        // through time 1600, and it is out of combat from 1601.
        return now - tag.m_128454_(LAST_COMBAT_TICK_KEY) > OUT_OF_COMBAT_TICKS;
    }

    @SubscribeEvent
    public static void onLivingTick(final LivingEvent.LivingTickEvent event) {
        final LivingEntity entity = event.getEntity();
        if (entity == null || entity.m_9236_().m_5776_() || !entity.m_6084_()) {
            return;
        }
        // Entities with no guarding state, GUARD effect, refill lockout or guard key are skipped,
        // as are odd tick counts.
        if (!hasTrackedGuardState(entity) || entity.f_19797_ % PERFECT_GUARD_TICK_INTERVAL != 0) {
            return;
        }
        // Server players are left to onPlayerTick, which also runs the animation and delayed-start
        // steps; handling them here as well would run tick twice in one game tick.
        if (entity instanceof ServerPlayer) {
            return;
        }

        tick(entity);
    }

    @SubscribeEvent
    public static void onPlayerTick(final TickEvent.PlayerTickEvent event) {
        // Forge fires the player tick once at START and once at END; only END is handled, so each
        // player is processed once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Client-side player objects are not ServerPlayer, so this check also keeps the logic on
        // the server.
        if (!(event.player instanceof final ServerPlayer player)) {
            return;
        }
        if (player.f_19797_ % PERFECT_GUARD_TICK_INTERVAL != 0) {
            return;
        }
        if (!hasTrackedGuardState(player)) {
            return;
        }

        // Calls the ServerPlayer overload, which runs the animation and pending start before the
        // shared tick.
        tick(player);
    }

    @SubscribeEvent
    public static void onLivingHurt(final LivingHurtEvent event) {
        final LivingEntity target = event.getEntity();
        // Zero or negative hits are ignored and leave no pending restore record.
        if (target == null || target.m_9236_().m_5776_() || event.getAmount() <= 0.0F) {
            return;
        }

        // The source entity is resolved through TechniqueDamageSourceUtil; a non-living result or
        // self-damage ends the handler here.
        final Entity attacker = TechniqueDamageSourceUtil.resolveControllingEntity(
            event.getSource().m_7639_(),
            target.m_9236_()
        );
        if (!(attacker instanceof final LivingEntity livingAttacker) || livingAttacker == target) {
            return;
        }

        // both sides were engaged this tick for the purposes of the
        // out-of-combat clock. Mark before any guard/regen logic fires.
        markCombatTick(target);
        markCombatTick(livingAttacker);

        // Stores the hurt-stage amount with the attacker and game time; a later hurt overwrites an
        // earlier record, and onLivingDamage uses it as the restore base when it is larger than
        // the final amount.
        guardTag(target).m_128347_(PENDING_GUARD_RESTORE_DAMAGE_KEY, event.getAmount());
        guardTag(target).m_128359_(PENDING_GUARD_RESTORE_ATTACKER_KEY, livingAttacker.m_20149_());
        guardTag(target).m_128356_(PENDING_GUARD_RESTORE_TICK_KEY, target.m_9236_().m_46467_());
    }

    @SubscribeEvent
    public static void onLivingDamage(final LivingDamageEvent event) {
        final LivingEntity target = event.getEntity();
        if (target == null || target.m_9236_().m_5776_()) {
            return;
        }

        // tick every damage instance.
        markCombatTick(target);

        // The block runs first and lowers the event amount, so later reads see the reduced value;
        // for example, a 10 damage hit on a guard reads as 2 below.
        applyGuardBlock(target, event);

        final Entity attacker = TechniqueDamageSourceUtil.resolveControllingEntity(
            event.getSource().m_7639_(),
            target.m_9236_()
        );
        if (!(attacker instanceof final LivingEntity livingAttacker) || livingAttacker == target) {
            return;
        }

        // With a pending hurt of 12 from this attacker on this tick and a final amount of 2, the
        // restore base becomes 12, giving a restore of 3.6.
        final double restoredHp = consumePendingGuardRestoreDamage(
            target,
            livingAttacker,
            event.getAmount()
        );
        restoreGuardHpFromDealtDamage(livingAttacker, restoredHp);
        // Runs on every damage event that a player attacker deals, even when no pool was restored.
        applyGuardCooldownForDealtDamage(livingAttacker);
    }

    /**
     * Successfully dealing damage puts the guard cooldown on a player attacker.
     */
    private static void applyGuardCooldownForDealtDamage(final LivingEntity attacker) {
        // Only players get the cooldown; a null attacker also fails the instanceof check.
        if (attacker == null || !(attacker instanceof net.minecraft.world.entity.player.Player)) {
            return;
        }
        if (attacker.m_9236_().m_5776_()) {
            return;
        }
        // The duration comes from AurolithBalanceTuning; the effect has amplifier 0 and both the
        // ambient and visible flags are off.
        attacker.m_7292_(new MobEffectInstance(
            JujutsucraftModMobEffects.COOLDOWN_TIME_GUARD.get(),
            com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning.guardCooldownFromDealtDamageTicks(),
            0,
            false,
            false
        ));
    }

    private static void applyGuardBlock(
        final LivingEntity target,
        final LivingDamageEvent event
    ) {
        final float originalDamage = event.getAmount();
        // Only positive damage on a target that GuardStateService reports as guarding is blocked.
        if (originalDamage <= 0.0F || !GuardStateService.isGuarding(target)) {
            return;
        }

        final double maxHp = getMaxGuardHp(target);
        final double currentHp = clampCurrentGuardHp(target, maxHp);
        // LogicJustGuardProcedure decides perfect guard at the moment of the hit; when it is true
        // the pool is untouched and the whole hit is cancelled.
        final boolean isJustGuard = isPerfectGuardActive(target);
        // The absorbed share is not limited by the pool: a pool of 3 hit for 10 still absorbs 8,
        // drops to 0, lets 2 through and then breaks the guard.
        final double damageAbsorbed = isJustGuard ? 0.0D : originalDamage * GUARD_BLOCK_FRACTION;
        final double newHp = Math.max(currentHp - damageAbsorbed, 0.0D);
        setCurrentGuardHp(target, newHp);
        event.setAmount(isJustGuard ? 0.0F : (float) (originalDamage - damageAbsorbed));

        if (isJustGuard) {
            // On a perfect guard, a living attacker other than the target is stunned through
            // PerfectGuardStunService.
            final Entity attacker = TechniqueDamageSourceUtil.resolveControllingEntity(
                event.getSource().m_7639_(),
                target.m_9236_()
            );
            if (attacker instanceof final LivingEntity livingAttacker && livingAttacker != target) {
                PerfectGuardStunService.applyPerfectGuardStun(livingAttacker, target);
            }
        }

        // A break already syncs inside applyGuardBreakConsequences, so only a surviving guard
        // syncs here; non-players get no sync.
        if (newHp <= 0.0D) {
            breakGuard(target);
        } else if (target instanceof final ServerPlayer player) {
            AurolithNetwork.syncGuardHealth(player, newHp, maxHp, true);
        }
    }

    /**
     * A hit the native guard check stopped inside a range attack never reaches the damage event,
     * so its "Damage" value is charged to the pool here, as applyGuardBlock charges a hurt: 80%
     * of it, nothing for a perfect guard, and a guard break once the pool is empty.
     */
    public static void storeGuardedHitDamage(final Entity guardedEntity, final double amount) {
        // Does not check GuardStateService and does not stun the attacker on a perfect guard; the
        // caller decides that the hit was guarded.
        if (!(guardedEntity instanceof final LivingEntity target)
            || target.m_9236_().m_5776_()
            || amount <= 0.0D) {
            return;
        }

        // No attacker is known here, so only the target is marked as in combat.
        markCombatTick(target);
        final double maxHp = getMaxGuardHp(target);
        final double currentHp = clampCurrentGuardHp(target, maxHp);
        final double damageAbsorbed = isPerfectGuardActive(target)
            ? 0.0D : amount * GUARD_BLOCK_FRACTION;
        final double newHp = Math.max(currentHp - damageAbsorbed, 0.0D);
        setCurrentGuardHp(target, newHp);

        if (newHp <= 0.0D) {
            breakGuard(target);
        } else if (target instanceof final ServerPlayer player) {
            AurolithNetwork.syncGuardHealth(player, newHp, maxHp, true);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout, clone and death each wipe the guard compound, so the player starts again with a
        // full pool and no lockout; for Clone this is the new player instance.
        if (event.getEntity() instanceof final ServerPlayer player) {
            clearGuardHealthState(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(final PlayerEvent.Clone event) {
        if (event.getEntity() instanceof final ServerPlayer player) {
            clearGuardHealthState(player);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(final LivingDeathEvent event) {
        if (event.getEntity() instanceof final ServerPlayer player) {
            clearGuardHealthState(player);
        }
    }

    static void clearGuardHealthState(final LivingEntity entity) {
        if (entity == null) {
            return;
        }

        // After this, every query treats the entity as untracked with a full pool.
        final CompoundTag data = entity.getPersistentData();
        data.m_128473_(GUARD_ROOT_KEY);
        for (final String legacyKey : LEGACY_FLAT_KEYS) {
            data.m_128473_(legacyKey);
        }
    }

    /**
     * Order matters: a pending start that fires this call sets the hold flag and GUARD effect
     * before the shared tick reads them.
     */
    public static void tick(final ServerPlayer player) {
        GuardAnimationService.tick(player);
        tryApplyPendingGuardStart(player);
        tick((LivingEntity) player);
    }

    public static void tick(final LivingEntity entity) {
        // Runs on the server for living entities; the ServerPlayer overload and onLivingTick both
        // end here.
        if (entity == null || !entity.m_6084_() || entity.m_9236_().m_5776_()) {
            return;
        }

        final double maxHp = getMaxGuardHp(entity);
        double currentHp = clampCurrentGuardHp(entity, maxHp);
        // The hold flag, not the GUARD effect, decides whether the guard counts as active in this
        // tick.
        boolean isGuardActive = isHoldActive(entity);

        if (isGuardActive) {
            // While held, the GUARD effect is renewed and the native guard flag is forced true on
            // every call; a pool already at 0 breaks the guard at once.
            ensureHeldGuardWindow(entity);
            ensureGuardActiveFlag(entity);
            if (currentHp <= 0.0D) {
                breakGuard(entity);
                isGuardActive = false;
            }
        }

        // Read once before the refill step, so on the call where the refill completes, the regen
        // branch below is skipped and the pool is already full.
        final boolean hasBreakRefill = hasPendingGuardBreakRefill(entity);
        if (!isGuardActive && hasBreakRefill) {
            if (tryResolveGuardBreakRefill(entity, maxHp)) {
                currentHp = maxHp;
            } else {
                // While the lockout is still counting down, only the native Damage value is
                // cleared.
                clearNativeGuardDamageIfIdle(entity);
            }
        }

        if (!isGuardActive && !hasBreakRefill) {
            // rapid restore once out of combat: the full pool refills
            // over RAPID_REGEN_SECONDS.
            if (!isOutOfCombat(entity)) {
                // In combat nothing more happens, including the final sync at the end.
                return;
            }

            // The gain per call is maxHp*2/(3*20) = maxHp/30, so 30 calls (60 game ticks) fill an
            // empty pool; a pool of 5 gains about 0.167 per call.
            final double regenPerTick = (maxHp * PERFECT_GUARD_TICK_INTERVAL)
                / (RAPID_REGEN_SECONDS * 20.0D);
            currentHp = Math.min(currentHp + regenPerTick, maxHp);
            if (currentHp >= maxHp) {
                final CompoundTag root = peekGuardTag(entity);
                if (root != null) {
                    // Removing the HP key instead of storing the max makes the pool read as full,
                    // and once no other guard state remains, hasTrackedGuardState turns false and
                    // the tick handlers stop visiting the entity.
                    root.m_128473_(GUARD_HP_KEY);
                }
                clearNativeGuardDamageIfIdle(entity);
                if (entity instanceof final ServerPlayer player) {
                    AurolithNetwork.syncGuardHealth(player, maxHp, maxHp, false);
                }
            } else {
                setCurrentGuardHp(entity, currentHp);
                clearNativeGuardDamageIfIdle(entity);
            }
        }
        // Every call that reaches this point sends the held state to a player, even when the regen
        // branch already sent one.
        if (entity instanceof final ServerPlayer player) {
            AurolithNetwork.syncGuardHealth(
            player,
            getCurrentGuardHp(player),
            maxHp,
            isGuardActive);
        }
    }

    public static void onGuardStarted(final Entity entity) {
        // Only server players get the pool written, the hold flag set and a sync; other entities
        // return early.
        if (!(entity instanceof final LivingEntity livingEntity) || livingEntity.m_9236_().m_5776_()) {
            return;
        }
        if (!(livingEntity instanceof final ServerPlayer player)) {
            return;
        }

        final double maxHp = getMaxGuardHp(player);
        final double currentHp = clampCurrentGuardHp(player, maxHp);
        // Writing the clamped value makes the HP key present, which keeps the entity tracked by
        // hasPendingGuardKeys while it guards.
        setCurrentGuardHp(player, currentHp);
        setHoldActive(player, true);
        ensureGuardActiveFlag(player);
        AurolithNetwork.syncGuardHealth(player, currentHp, maxHp, true);
    }

    public static void onGuardExpired(final Entity entity) {
        if (!(entity instanceof final LivingEntity livingEntity) || livingEntity.m_9236_().m_5776_()) {
            return;
        }

        if (isGuardHoldInProgress(livingEntity)) {
            // Durable guard keeps refreshing. An unexpected duration change must
            // not be reinterpreted as a guard break.
            return;
        }

        // Applies only the break consequences; unlike breakGuard, it neither clears the hold flag
        // nor removes the GUARD effect.
        if (getCurrentGuardHp(livingEntity) <= 0.0D && !hasPendingGuardBreakRefill(livingEntity)) {
            applyGuardBreakConsequences(livingEntity);
        } else {
            // Otherwise the native guard flag is cleared and the pool is kept as it is.
            livingEntity.getPersistentData().m_128379_("guard", false);
            clearNativeGuardDamageIfIdle(livingEntity);
            if (livingEntity instanceof final ServerPlayer player) {
                AurolithNetwork.syncGuardHealth(
                    player,
                    getCurrentGuardHp(player),
                    getMaxGuardHp(player),
                    false
                );
            }
        }
    }

    private static boolean isGuardHoldInProgress(final LivingEntity livingEntity) {
        return isHoldActive(livingEntity);
    }

    public static void releaseGuard(final ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }
        // Never cancel an in-progress guard break.
        if (hasPendingGuardBreakRefill(player)) {
            return;
        }
        // When GuardStateService no longer reports guarding, only the flags are cleared and no
        // release cooldown is applied.
        if (!isGuardEngaged(player)) {
            // Already released
            player.getPersistentData().m_128379_("guard", false);
            setHoldActive(player, false);
            return;
        }
        setHoldActive(player, false);
        player.m_21195_(JujutsucraftModMobEffects.GUARD.get());
        // Deliberate release: replace any running guard cooldown with the
        // release cooldown.
        player.m_21195_(JujutsucraftModMobEffects.COOLDOWN_TIME_GUARD.get());
        // The release cooldown length comes from AurolithBalanceTuning.
        player.m_7292_(new MobEffectInstance(
            JujutsucraftModMobEffects.COOLDOWN_TIME_GUARD.get(),
            com.talvotra.jujutsuaurolith.balance.AurolithBalanceTuning.normalGuardReleaseCooldownTicks(),
            0,
            false,
            false));
        player.getPersistentData().m_128379_("guard", false);
        clearNativeGuardDamageIfIdle(player);
        // The pool is unchanged by a release; the sync reports that the player is not guarding.
        AurolithNetwork.syncGuardHealth(
            player,
            getCurrentGuardHp(player),
            getMaxGuardHp(player),
            false
        );
    }

    private static boolean isGuardEngaged(final LivingEntity livingEntity) {
        return GuardStateService.isGuarding(livingEntity);
    }

    /**
     * Non-living entities report 0; living ones use the clamped value, which is written back to
     * the entity when the HP key exists.
     */
    public static double getCurrentGuardHp(final Entity entity) {
        if (!(entity instanceof final LivingEntity livingEntity)) {
            return 0.0D;
        }

        return clampCurrentGuardHp(livingEntity, getMaxGuardHp(livingEntity));
    }

    public static double getMaxGuardHp(final LivingEntity entity) {
        // A negative max health gives a pool of 0.
        return Math.max(entity.m_21233_() * GUARD_HP_RATIO, 0.0D);
    }

    /**
     * Builds readable status lines through peekGuardTag and direct reads, so describing an entity
     * never creates its guard compound.
     */
    public static List<String> debugDescribe(final LivingEntity entity) {
        final List<String> lines = new ArrayList<>();
        final CompoundTag root = peekGuardTag(entity);
        final double maxHp = getMaxGuardHp(entity);
        final boolean tracked = root != null && root.m_128441_(GUARD_HP_KEY);
        // Uses the same full-pool default and clamp as clampCurrentGuardHp but does not write the
        // value back.
        final double currentHp = tracked
            ? Mth.m_14008_(root.m_128459_(GUARD_HP_KEY), 0.0D, maxHp) : maxHp;
        lines.add(String.format("guard pool: %.1f / %.1f%s", currentHp, maxHp,
            tracked ? "" : "  (untracked = full)"));
        lines.add("hold flag: " + isHoldActive(entity));
        lines.add("JJC guard tag: " + GuardStateService.isGuardTagActive(
            entity.getPersistentData()));
        final net.minecraft.world.effect.MobEffectInstance guard =
            entity.m_21124_(JujutsucraftModMobEffects.GUARD.get());
        lines.add(guard == null ? "GUARD effect: none"
            : String.format("GUARD effect: amp %d, %dt left",
                guard.m_19564_(), guard.m_19557_()));
        // The printed value is the refill counter, which falls once per tick call; it reads 0 when
        // absent.
        final int breakRefillAt = root == null ? 0
            : root.m_128451_(GUARD_BREAK_REFILL_AT_KEY);
        lines.add(breakRefillAt > 0
            ? "break refill lockout: " + breakRefillAt + "t left"
            : "break refill lockout: none");
        // Long.MIN_VALUE stands in for "no combat record" and selects the never-active line.
        final long lastCombat = root != null
            && root.m_128441_(LAST_COMBAT_TICK_KEY)
            ? root.m_128454_(LAST_COMBAT_TICK_KEY) : Long.MIN_VALUE;
        if (lastCombat == Long.MIN_VALUE) {
            lines.add("combat: never active (out of combat)");
        } else {
            final long elapsed = entity.m_9236_().m_46467_() - lastCombat;
            lines.add("combat: last activity " + elapsed + "t ago ("
                + (elapsed > OUT_OF_COMBAT_TICKS ? "out" : "in")
                + " of combat, threshold "
                + OUT_OF_COMBAT_TICKS + "t)");
        }
        final net.minecraft.world.effect.MobEffectInstance cooldown =
            entity.m_21124_(JujutsucraftModMobEffects.COOLDOWN_TIME_GUARD.get());
        lines.add(cooldown == null ? "COOLDOWN_TIME_GUARD: none"
            : "COOLDOWN_TIME_GUARD: " + cooldown.m_19557_() + "t left");
        final net.minecraft.world.effect.MobEffectInstance stun =
            entity.m_21124_(JujutsucraftModMobEffects.STUN.get());
        lines.add(stun == null ? "STUN: none"
            : "STUN: " + stun.m_19557_() + "t left");
        // Prints the native cnt_guard double truncated to a long.
        lines.add("cnt_guard (AI stance): "
            + (long) entity.getPersistentData().m_128459_("cnt_guard"));
        return lines;
    }

    public static void restoreGuardHpFromDealtDamage(
        final Entity attacker,
        final double finalDamage
    ) {
        if (!(attacker instanceof final LivingEntity livingAttacker)
            || livingAttacker.m_9236_().m_5776_()
            || finalDamage <= 0.0D) {
            return;
        }
        // Only players reclaim Guard Health from dealt damage.
        if (!(livingAttacker instanceof net.minecraft.world.entity.player.Player)) {
            return;
        }
        // No restore while a guard break refill is pending.
        if (hasPendingGuardBreakRefill(livingAttacker)) {
            return;
        }

        // A full pool is left alone and no sync is sent.
        final double maxHp = getMaxGuardHp(livingAttacker);
        final double currentHp = clampCurrentGuardHp(livingAttacker, maxHp);
        if (currentHp >= maxHp) {
            return;
        }

        // Example: a pool at 1 of 5 with finalDamage 10 becomes 1 + 3 = 4; with finalDamage 20 it
        // is capped at 5.
        final double restoredHp = Math.min(
            currentHp + finalDamage * GUARD_DAMAGE_DEALT_RESTORE_MULTIPLIER,
            maxHp
        );
        setCurrentGuardHp(livingAttacker, restoredHp);
        // Do NOT forcibly start guard — only backfill if already guarding
        final boolean isGuarding = GuardStateService.isGuarding(livingAttacker);
        if (isGuarding) {
            ensureGuardActiveFlag(livingAttacker);
        }
        if (livingAttacker instanceof final ServerPlayer player) {
            // The sync reports the guarding state as read from GuardStateService.
            AurolithNetwork.syncGuardHealth(player, restoredHp, maxHp, isGuarding);
        }
    }

    /**
     * Whether the entity may start a guard right now.
     */
    public static boolean canStartGuard(final LivingEntity entity) {
        // The checks run in order and the first failure decides the result.
        if (entity == null || entity.m_9236_().m_5776_()) {
            return false;
        }
        if (hasPendingGuardBreakRefill(entity)) {
            return false; // "Nothing can be used" during the
                          // mandatory guard breaker timeline
        }
        if (entity.getPersistentData().m_128459_("skill") != 0.0D) {
            return false; // a technique is already running
        }
        if (hasPendingGuardStart(entity)) {
            return false; // a delayed start is already queued
        }
        if (GuardStateService.isGuarding(entity)) {
            return false; // already durably guarding, don't restack
        }

        // The pool must be above 0; an untracked entity counts as having a full pool.
        return getCurrentGuardHp(entity) > 0.0D;
    }

    public static void startGuard(final ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }
        if (!canStartGuard(player)) {
            return;
        }

        // The animation request goes out at once, while the start is stored as a game time two
        // ticks ahead; because the stored key keeps the player tracked, tryApplyPendingGuardStart
        // fires it on the first even-tick call at or after that time.
        GuardAnimationService.requestGuardStart(player);
        // Defer the actual guard start by a short delay so the guard start
        // animation can play first.
        guardTag(player).m_128356_(
            PENDING_GUARD_START_AT_KEY,
            player.m_9236_().m_46467_() + GUARD_START_DELAY_TICKS
        );
    }

    public static boolean hasPendingGuardStart(final LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        final CompoundTag tag = peekGuardTag(entity);
        // An absent key reads as 0, so only a stored positive time counts as pending.
        return tag != null && tag.m_128454_(PENDING_GUARD_START_AT_KEY) > 0L;
    }

    public static void tryApplyPendingGuardStart(final ServerPlayer player) {
        if (player == null || !player.m_6084_() || player.m_9236_().m_5776_()) {
            return;
        }
        final CompoundTag data = peekGuardTag(player);
        if (data == null) {
            return;
        }
        final long fireAt = data.m_128454_(PENDING_GUARD_START_AT_KEY);
        if (fireAt <= 0L) {
            return;
        }
        if (player.m_9236_().m_46467_() < fireAt) {
            return;
        }

        // The key is removed before the hotkey check, so a released hotkey cancels the start once
        // instead of leaving it pending.
        guardTag(player).m_128473_(PENDING_GUARD_START_AT_KEY);
        if (!GuardHotkeyService.isHeld(player)) {
            // Hotkey released during the delay; do not engage the guard.
            return;
        }

        // The native guard start runs first and one vanilla effect is then removed; onGuardStarted
        // sets the pool and hold flag, and ensureHeldGuardWindow applies the GUARD window.
        StartGuardProcedure.execute(player.m_9236_(), player);
        player.m_21195_(MobEffects.f_19603_);
        onGuardStarted(player);
        ensureHeldGuardWindow(player);
    }

    private static double consumePendingGuardRestoreDamage(
        final LivingEntity target,
        final LivingEntity attacker,
        final double finalDamage
    ) {
        // Returns the restore base for a damage event: finalDamage by default, or the larger
        // pending hurt amount when the stored record matches.
        if (target == null || attacker == null) {
            return finalDamage;
        }

        final CompoundTag data = peekGuardTag(target);
        if (data == null || data.m_128459_(PENDING_GUARD_RESTORE_DAMAGE_KEY) <= 0.0D) {
            return finalDamage;
        }

        final String pendingAttacker = data.m_128461_(PENDING_GUARD_RESTORE_ATTACKER_KEY);
        final long pendingTick = data.m_128454_(PENDING_GUARD_RESTORE_TICK_KEY);
        final double pendingBaseDamage = data.m_128459_(PENDING_GUARD_RESTORE_DAMAGE_KEY);
        // The record is cleared before it is checked, so a stale or mismatched record is used at
        // most once and never carries into a later hit.
        clearPendingGuardRestoreDamage(target);

        // Only a record written on this same game tick counts.
        if (pendingBaseDamage <= 0.0D || pendingTick != target.m_9236_().m_46467_()) {
            return finalDamage;
        }

        try {
            // The stored attacker must match by UUID; a string that does not parse as a UUID
            // counts as a mismatch.
            if (!UUID.fromString(pendingAttacker).equals(attacker.m_20148_())) {
                return finalDamage;
            }
        } catch (final IllegalArgumentException ignored) {
            return finalDamage;
        }

        // Example: pending 12 and final 7 give 12; pending 5 and final 7 give 7.
        return Math.max(finalDamage, pendingBaseDamage);
    }

    private static void clearPendingGuardRestoreDamage(final LivingEntity target) {
        if (target == null) {
            return;
        }

        guardTag(target).m_128473_(PENDING_GUARD_RESTORE_DAMAGE_KEY);
        guardTag(target).m_128473_(PENDING_GUARD_RESTORE_ATTACKER_KEY);
        guardTag(target).m_128473_(PENDING_GUARD_RESTORE_TICK_KEY);
    }

    private static void breakGuard(final LivingEntity entity) {
        // Used when the pool empties during a guard: it ends the hold and removes the GUARD effect
        // before applying the consequences.
        setHoldActive(entity, false);
        entity.m_21195_(JujutsucraftModMobEffects.GUARD.get());
        applyGuardBreakConsequences(entity);
    }

    private static void applyGuardBreakConsequences(final LivingEntity entity) {
        // Zeroes Damage when no skill runs and turns off the native guard and swing flags, then
        // applies a 100-tick COOLDOWN_TIME, 100-tick slowness and a stun through
        // StunDurationLockService.
        clearNativeGuardDamageIfIdle(entity);
        entity.getPersistentData().m_128379_("guard", false);
        entity.getPersistentData().m_128379_("swing", false);
        entity.m_7292_(new MobEffectInstance(
            JujutsucraftModMobEffects.COOLDOWN_TIME.get(),
            SELF_GUARD_BREAK_COOLDOWN_TICKS,
            0,
            false,
            false
        ));
        entity.m_7292_(new MobEffectInstance(
            MobEffects.f_19597_,
            SELF_GUARD_BREAK_STUN_TICKS,
            SELF_GUARD_BREAK_SLOWNESS_AMPLIFIER,
            false,
            false
        ));
        StunDurationLockService.applyReplacingStun(
            entity,
            SELF_GUARD_BREAK_STUN_TICKS,
            SELF_GUARD_BREAK_STUN_AMPLIFIER
        );
        // Play the guard break animation for the stun duration.
        if (entity instanceof final ServerPlayer breakPlayer) {
            GuardAnimationService.onGuardBreakStarted(
                breakPlayer, SELF_GUARD_BREAK_STUN_TICKS);
        }
        // Starts the refill countdown at 100; tryResolveGuardBreakRefill lowers it once per tick
        // call.
        guardTag(entity).m_128405_(
            GUARD_BREAK_REFILL_AT_KEY,
            SELF_GUARD_BREAK_STUN_TICKS
        );
        // The flight and double-jump effects are removed on a break.
        entity.m_21195_(JujutsucraftModMobEffects.FLY_EFFECT.get());
        entity.m_21195_(JujutsucraftModMobEffects.DOUBLE_JUMP_EFFECT.get());
        // The pool is set to 0 last and synced to a player as not guarding.
        setCurrentGuardHp(entity, 0.0D);
        if (entity instanceof final ServerPlayer player) {
            AurolithNetwork.syncGuardHealth(player, 0.0D, getMaxGuardHp(player), false);
        }
    }

    private static boolean hasPendingGuardBreakRefill(final LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        final CompoundTag root = peekGuardTag(entity);
        // Any positive counter means the lockout is active.
        if (root != null && root.m_128451_(GUARD_BREAK_REFILL_AT_KEY) > 0) {
            return true;
        }
        // When no lockout is found, the one matching flat key is also deleted.
        if (entity.getPersistentData().m_128441_(
                "aurolithGuardBreakRefillAt")) {
            entity.getPersistentData().m_128473_(
                "aurolithGuardBreakRefillAt");
        }
        return false;
    }

    private static boolean tryResolveGuardBreakRefill(
        final LivingEntity entity,
        final double maxHp
    ) {
        // Runs one step of the refill countdown and returns true only on the call that refills the
        // pool.
        final CompoundTag data = peekGuardTag(entity);
        if (data == null) {
            return false;
        }
        final int refillAt = data.m_128451_(GUARD_BREAK_REFILL_AT_KEY);
        if (refillAt <= 0) {
            return false;
        }

        // A counter of 100 falls to 99, 98 and so on while STUN is present, and the pool refills
        // when the next value would be 0 or as soon as STUN is gone, whichever comes first.
        final int refillTicksRemaining = refillAt - 1;
        if (refillTicksRemaining > 0
            && entity.m_21023_(JujutsucraftModMobEffects.STUN.get())) {
            data.m_128405_(
                GUARD_BREAK_REFILL_AT_KEY,
                refillTicksRemaining
            );
            return false;
        }

        // On refill the counter is removed and the max is stored explicitly, then Damage is
        // cleared and a player is synced.
        data.m_128473_(GUARD_BREAK_REFILL_AT_KEY);
        setCurrentGuardHp(entity, maxHp);
        clearNativeGuardDamageIfIdle(entity);
        if (entity instanceof final ServerPlayer player) {
            AurolithNetwork.syncGuardHealth(player, maxHp, maxHp, false);
        }
        return true;
    }

    private static double clampCurrentGuardHp(
        final LivingEntity entity,
        final double maxHp
    ) {
        // An absent root or HP key means a full pool; otherwise the value is clamped to [0, maxHp]
        // and written back, so a stored 6 becomes 4 after the max drops to 4.
        final CompoundTag data = peekGuardTag(entity);
        if (data == null || !data.m_128441_(GUARD_HP_KEY)) {
            return maxHp;
        }

        double currentHp = data.m_128459_(GUARD_HP_KEY);
        currentHp = Mth.m_14008_(currentHp, 0.0D, maxHp);
        setCurrentGuardHp(entity, currentHp);
        return currentHp;
    }

    private static void setCurrentGuardHp(final LivingEntity entity, final double currentHp) {
        // Goes through guardTag, so it creates the compound if needed.
        guardTag(entity).m_128347_(GUARD_HP_KEY, currentHp);
    }

    private static void ensureGuardActiveFlag(final LivingEntity entity) {
        entity.getPersistentData().m_128379_("guard", true);
    }

    public static boolean isHoldActive(final LivingEntity entity) {
        final CompoundTag tag = peekGuardTag(entity);
        // An absent key reads as false, so no hold is assumed without stored state.
        return tag != null && tag.m_128471_(HOLD_ACTIVE_KEY);
    }

    private static void setHoldActive(final LivingEntity entity, final boolean active) {
        // Setting the hold creates the compound; clearing removes the key instead of storing false
        // and never creates the compound.
        if (active) {
            guardTag(entity).m_128379_(HOLD_ACTIVE_KEY, true);
        } else {
            final CompoundTag tag = peekGuardTag(entity);
            if (tag != null) {
                tag.m_128473_(HOLD_ACTIVE_KEY);
            }
        }
    }

    private static boolean isPerfectGuardActive(final LivingEntity target) {
        // A null target never counts as a perfect guard.
        return target != null && LogicJustGuardProcedure.execute(target);
    }

    private static void ensureHeldGuardWindow(final LivingEntity entity) {
        if (entity == null || entity.m_9236_().m_5776_()) {
            return;
        }

        MobEffectInstance current = entity.m_21124_(JujutsucraftModMobEffects.GUARD.get());
        // The extended window applies only to players and only while the gamerule is on.
        final boolean infinite = AurolithGameRules.infinitePerfectGuard(entity.m_9236_())
            && entity instanceof net.minecraft.world.entity.player.Player;

        // Example without the gamerule: an amplifier 1 GUARD with 80 ticks left is removed here
        // and then replaced below by the amplifier 0 window.
        if (!infinite
            && current != null
            && current.m_19564_() > 0
            && current.m_19557_() > PARRY_FINITE_MAX_TICKS) {
            entity.m_21195_(JujutsucraftModMobEffects.GUARD.get());
            current = null;
        }
        // With the gamerule, an amplifier above 0 with more than 600 ticks left is kept; anything
        // else is replaced by a fresh 1200-tick amplifier 1 effect.
        if (infinite) {
            // Renew once less than half of the extended window remains.
            if (current != null
                && current.m_19564_() > 0
                && current.m_19557_() > PARRY_EXTENDED_WINDOW_TICKS / 2) {
                return;
            }
            entity.m_7292_(new MobEffectInstance(
                JujutsucraftModMobEffects.GUARD.get(),
                PARRY_EXTENDED_WINDOW_TICKS,
                1,
                false,
                false
            ));
            return;
        }
        // Without the gamerule, an amplifier above 0 with at most 60 ticks left runs out
        // untouched, and an amplifier 0 effect with more than 20 ticks left is kept; an amplifier
        // 0 effect with 15 ticks left is replaced.
        if (current != null && current.m_19564_() > 0) {
            return;
        }
        if (current != null && current.m_19557_() > HOLD_WINDOW_RENEW_TICKS) {
            return;
        }

        entity.m_7292_(new MobEffectInstance(
            JujutsucraftModMobEffects.GUARD.get(),
            HOLD_WINDOW_TICKS,
            0,
            false,
            false
        ));
    }

    private static void clearNativeGuardDamageIfIdle(final LivingEntity entity) {
        final CompoundTag compound = entity.getPersistentData();
        // The native Damage value is zeroed only when skill is 0, so a running technique keeps its
        // value.
        if (compound.m_128459_("skill") == 0.0D) {
            compound.m_128347_("Damage", 0.0D);
        }
    }

    private static boolean hasTrackedGuardState(final LivingEntity entity) {
        // Any one of the four sources makes the tick handlers process the entity; a null entity is
        // never tracked.
        return entity != null
            && (GuardStateService.isGuarding(entity)
                || entity.m_21023_(JujutsucraftModMobEffects.GUARD.get())
                || hasPendingGuardBreakRefill(entity)
                || hasPendingGuardKeys(entity));
    }

    /**
     * Pending aurolith guard data that only the per-tick path resolves. Without
     * this in {@link #hasTrackedGuardState}, a transient frame where no other
     * guard flag is set would skip the per-tick handlers, the delayed
     * guard start would never dispatch, and the pending start/restore keys would
     * leak into NBT.
     */
    static boolean hasPendingGuardKeys(final LivingEntity entity) {
        // The HP key counts here, so a partly drained pool keeps the entity ticking until regen
        // removes the key at full.
        final CompoundTag tag = peekGuardTag(entity);
        if (tag == null) {
            return false;
        }
        return tag.m_128441_(GUARD_HP_KEY)
            || tag.m_128441_(GUARD_BREAK_REFILL_AT_KEY)
            || tag.m_128441_(PENDING_GUARD_RESTORE_DAMAGE_KEY)
            || tag.m_128441_(PENDING_GUARD_START_AT_KEY);
    }
}
