package com.talvotra.jujutsuaurolith.kaori;

import com.talvotra.jujutsuaurolith.gravity.GravityApi;
import com.talvotra.jujutsuaurolith.gravity.GravitySourceHandle;
import com.talvotra.jujutsuaurolith.gravity.GravityTransition;
import com.talvotra.jujutsuaurolith.network.AurolithNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Lapse anti-gravity for targets while a caster channels skill 4105, plus timed floats. Each caster
 *  applies its own no-gravity source to its targets, and player targets get their float state synced. */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KaoriLapseAntigravityService {
  /**
   * Compared against the rounded stored "skill" value, so any stored value from 4104.5 up to but
   * not including 4105.5 counts as channelling Lapse.
   */
  private static final double LAPSE_SKILL_ID = 4105.0D;
  private static final Map<UUID, TrackedCaster> FLOATED_BY_CASTER = new HashMap<>();
  private static final Set<Integer> LAPSE_AFFECTED_IDS = ConcurrentHashMap.newKeySet();
  private static final Map<Integer, TimedFloat> TIMED_FLOATS = new HashMap<>();
  /**
   * Channel floats tell the client 40 ticks and re-send every 20, so the client entry never runs
   * out while the channel holds. For instance, sent at tick 100 it would lapse at 140, but a
   * refresh arrives by tick 120. Keep the refresh shorter than the window.
   */
  private static final int CHANNEL_FLOAT_WINDOW_TICKS = 40;
  private static final int CHANNEL_FLOAT_REFRESH_TICKS = 20;
  /** Server-tick counter driving the periodic client float refresh below. */
  private static long sweepTicks;

  /**
   * One timed float per target id; remaining drops by one at each server tick end.
   */
  private static final class TimedFloat {
    final ServerLevel level;
    final GravitySourceHandle handle;
    int remaining;

    TimedFloat(final ServerLevel level, final GravitySourceHandle handle, final int remaining) {
      this.level = level;
      this.handle = handle;
      this.remaining = remaining;
    }
  }

  private KaoriLapseAntigravityService() {
  }

  /** Server release bookkeeping: every target added while one caster channels 4105. */
  private static final class TrackedCaster {
    final ServerLevel level;
    /**
     * Keyed by target id; the handle is what gets removed on release.
     */
    final Map<Integer, GravitySourceHandle> targets = new HashMap<>();

    TrackedCaster(final ServerLevel level) {
      this.level = level;
    }
  }

  /** Whether the entity is currently floated; on the client this uses the synced float tracker. */
  public static boolean isLapseAffected(final Entity entity) {
    if (entity == null)
      return false;
    if (LAPSE_AFFECTED_IDS.contains(entity.m_19879_()))
      return true;
    return entity.m_9236_().m_5776_()
        && LapseFloatClientBridge.isFloated(entity.m_19879_(), entity.m_9236_().m_46467_());
  }

  /**
   * Starts or keeps a channel float of target by caster. A repeat call for the same pair adds no
   * second gravity source and sends no sync, but re-adds the id to the affected set.
   */
  public static void floatEntity(final Entity caster, final Entity target) {
    if (caster == null || target == null)
      return;
    if (!(target instanceof LivingEntity))
      return;
    if (target.m_9236_().m_5776_())
      return;
    if (!(caster.m_9236_() instanceof ServerLevel level))
      return;
    // The caster entry is created before the gravity source exists; if the handle comes back null
    // the entry stays, possibly empty, until the channel ends.
    TrackedCaster tracked = FLOATED_BY_CASTER.computeIfAbsent(caster.m_20148_(), k -> new TrackedCaster(level));
    if (!tracked.targets.containsKey(target.m_19879_())) {
      // The source carries the caster UUID, so two casters on one target hold separate sources,
      // and releasing one leaves the other in place.
      String source = "jujutsucraft_aurelionite:kaori_lapse/" + caster.m_20148_();
      GravitySourceHandle handle = GravityApi.addNoGravity(target, source, GravityTransition.NO_GRAVITY_DEFAULT).handle();
      if (handle == null)
        return;
      tracked.targets.put(target.m_19879_(), handle);
      // Only the first add syncs here; later windows come from the periodic refresh in
      // onServerTick.
      syncFloatToPlayer(target, CHANNEL_FLOAT_WINDOW_TICKS);
    }
    LAPSE_AFFECTED_IDS.add(target.m_19879_());
  }

  /** Timed float not tied to a Lapse channel. It shares the affected-id set but is released when its
   *  timer runs out rather than through {@link #FLOATED_BY_CASTER}'s channel-tied release. */
  public static void floatFor(final Entity caster, final Entity target, final int ticks) {
    if (caster == null || target == null)
      return;
    if (!(target instanceof LivingEntity))
      return;
    if (target.m_9236_().m_5776_())
      return;
    if (!(caster.m_9236_() instanceof ServerLevel level))
      return;
    // Non-positive durations are ignored rather than clearing an existing float.
    if (ticks <= 0)
      return;
    // A repeat call resets the timer to ticks rather than adding to it, and reuses the existing
    // gravity source.
    TimedFloat existing = TIMED_FLOATS.get(target.m_19879_());
    if (existing != null) {
      existing.remaining = ticks;
      LAPSE_AFFECTED_IDS.add(target.m_19879_());
      syncFloatToPlayer(target, ticks);
      return;
    }
    // Keyed by the target UUID, so all casters share one timed source per target.
    String source = "jujutsucraft_aurelionite:antigravity_punch/" + target.m_20148_();
    GravitySourceHandle handle = GravityApi.addNoGravity(target, source, GravityTransition.NO_GRAVITY_DEFAULT).handle();
    if (handle == null)
      return;
    TIMED_FLOATS.put(target.m_19879_(), new TimedFloat(level, handle, ticks));
    LAPSE_AFFECTED_IDS.add(target.m_19879_());
    syncFloatToPlayer(target, ticks);
  }

  /** Sends the remaining float ticks to a player target's client; 0 clears its float entry. */
  private static void syncFloatToPlayer(final Entity target, final int ticks) {
    if (target instanceof ServerPlayer victim)
      AurolithNetwork.syncLapseFloat(victim, target.m_19879_(), ticks);
  }

  /** Float ticks still owed to id by a timed float or by a caster other than except; 0 if none. */
  private static int remainingFloatTicks(final int id, final TrackedCaster except) {
    TimedFloat f = TIMED_FLOATS.get(id);
    int ticks = f == null ? 0 : Math.max(f.remaining, 0);
    for (TrackedCaster t : FLOATED_BY_CASTER.values())
      if (t != except && t.targets.containsKey(id))
        return Math.max(ticks, CHANNEL_FLOAT_WINDOW_TICKS);
    return ticks;
  }

  @SubscribeEvent
  public static void onServerTick(final TickEvent.ServerTickEvent event) {
    if (event.phase != TickEvent.Phase.END)
      return;
    // Counts every server tick, even with nothing floated, so refresh timing is global rather than
    // per target.
    ++sweepTicks;
    if (!TIMED_FLOATS.isEmpty()) {
      var it = TIMED_FLOATS.entrySet().iterator();
      while (it.hasNext()) {
        var entry = it.next();
        TimedFloat f = entry.getValue();
        Entity e = f.level.m_6815_(entry.getKey());
        boolean dead = e == null || !e.m_6084_();
        // A dead or missing entity is released without decrementing. Otherwise ticks = 3 releases
        // at the third tick end after the call.
        if (dead || --f.remaining <= 0) {
          int keep = dead ? 0 : remainingFloatTicks(entry.getKey(), null);
          // A missing entity cannot have its source removed or its client told; only the
          // bookkeeping is dropped.
          if (e != null) {
            GravityApi.remove(e, f.handle);
            syncFloatToPlayer(e, keep);
          }
          // Removal goes through the iterator so the map can change mid-loop.
          it.remove();
          if (keep == 0)
            LAPSE_AFFECTED_IDS.remove(entry.getKey());
        }
      }
    }
    if (FLOATED_BY_CASTER.isEmpty())
      return;

    var casterIt = FLOATED_BY_CASTER.entrySet().iterator();
    while (casterIt.hasNext()) {
      var entry = casterIt.next();
      // The caster is looked up by UUID each tick. A null result counts as not channelling and
      // releases all its targets.
      ServerPlayer caster = event.getServer().m_6846_().m_11259_(entry.getKey());
      if (!isLapseChannelActive(caster)) {
        releaseAll(entry.getValue());
        casterIt.remove();
        continue;
      }
      // Channel is still active: keep live targets floating and drop dead or missing ones.
      Map<Integer, GravitySourceHandle> tracked = entry.getValue().targets;
      var idIt = tracked.entrySet().iterator();
      while (idIt.hasNext()) {
        var e = idIt.next();
        int id = e.getKey();
        Entity target = entry.getValue().level.m_6815_(id);
        boolean dead = target == null || !target.m_6084_();
        if (dead) {
          if (target != null) {
            GravityApi.remove(target, e.getValue());
            syncFloatToPlayer(target, 0);
          }
          idIt.remove();
          LAPSE_AFFECTED_IDS.remove(id);
          continue;
        }
        // Periodically re-send a full window so the client entry does not expire while the channel holds.
        if (sweepTicks % CHANNEL_FLOAT_REFRESH_TICKS == 0L)
          syncFloatToPlayer(target, CHANNEL_FLOAT_WINDOW_TICKS);
      }
    }
  }

  /**
   * Needs a non-null caster that passes the liveness check, has the CURSED_TECHNIQUE effect, and
   * has a stored skill rounding to 4105.
   */
  private static boolean isLapseChannelActive(final ServerPlayer caster) {
    if (caster == null || !caster.m_6084_())
      return false;
    if (!caster.m_21023_(JujutsucraftModMobEffects.CURSED_TECHNIQUE.get()))
      return false;
    return Math.round(caster.getPersistentData().m_128459_("skill")) == LAPSE_SKILL_ID;
  }

  /**
   * Releases every target of one caster and empties its map; the caller removes the caster entry
   * itself.
   */
  private static void releaseAll(final TrackedCaster tracked) {
    if (tracked == null || tracked.targets.isEmpty())
      return;
    for (var e : tracked.targets.entrySet()) {
      int id = e.getKey();
      Entity entity = tracked.level.m_6815_(id);
      int keep = remainingFloatTicks(id, tracked);
      if (entity != null) {
        GravityApi.remove(entity, e.getValue());
        syncFloatToPlayer(entity, keep);
      }
      // Unless another source still floats it, the id leaves the shared affected set even when the entity is gone.
      if (keep == 0)
        LAPSE_AFFECTED_IDS.remove(id);
    }
    tracked.targets.clear();
  }
}
