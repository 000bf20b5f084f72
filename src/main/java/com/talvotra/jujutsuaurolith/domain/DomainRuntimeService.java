/*
 * Tracks which living casters have an expanded domain in each server level, and schedules barrier
 * cleanup in several phases after a domain collapses. updateActiveDomain writes a per-level record
 * keyed by caster UUID, holding the center, radius and current game tick. Every query first drops
 * records whose caster is not loaded, has lost its domain state, or was not refreshed within 40
 * ticks. Mobs use the queries to find a caster whose domain sphere contains them. Collapse plans
 * hold four due ticks, and the server tick handler fires each due phase once before dropping
 * finished plans and empty levels.
 */
package com.talvotra.jujutsuaurolith.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DomainRuntimeService {
   private static final double FRIEND_NUM_EPSILON = 0.0001D;
   private static final double DOMAIN_START_DURATION_THRESHOLD = 1000.0D;
   private static final double UNSET_DOMAIN_CENTER_EPSILON = 0.0001D;
   /**
    * A record exactly this many ticks old survives, and one tick more drops it, so casters must be
    * refreshed at least this often to stay tracked.
    */
   private static final int STALE_DOMAIN_TIMEOUT_TICKS = 40;
   /**
    * Added to the collapse duration to get each phase's due tick: radius 10 gives ceil(10*2+8) =
    * 28, so phases fall 28, 38, 48 and 68 ticks after enqueueing.
    */
   private static final int[] DOMAIN_CLEANUP_PHASE_OFFSETS_TICKS = new int[] {0, 10, 20, 40};
   /**
    * Holds at most one record per caster in each level, since each update replaces the previous
    * record under the same UUID.
    */
   private static final Map<ResourceKey<Level>, Map<UUID, DomainRuntimeService.ActiveDomainRecord>> ACTIVE_DOMAINS = new HashMap<>();
   /**
    * Plans are appended in enqueue order per level and checked in that order each tick.
    */
   private static final Map<ResourceKey<Level>, List<DomainRuntimeService.DomainCollapseCleanupPlan>> PENDING_COLLAPSE_CLEANUPS = new HashMap<>();

   private DomainRuntimeService() {
   }

   /**
    * Meant to be called repeatedly while a domain is up, because the stored tick is what the stale
    * check compares against.
    */
   public static void updateActiveDomain(LivingEntity caster) {
      if (caster.m_9236_() instanceof ServerLevel level) {
         // A caster whose domain state has ended loses its record at once rather than waiting out
         // the timeout.
         if (!DomainClashService.hasActiveDomainState(caster)) {
            clearActiveDomain(caster);
         } else {
            // The radius comes from a world-wide map variable, so every caster in the level gets
            // the same radius.
            double radius = JujutsucraftModVariables.MapVariables.get(level).DomainExpansionRadius;
            // A zero or negative radius is treated as no domain at all.
            if (radius <= 0.0D) {
               clearActiveDomain(caster);
            } else {
               Vec3 center = resolveDomainCenter(caster, radius);
               getLevelDomains(level).put(caster.m_20148_(), new DomainRuntimeService.ActiveDomainRecord(caster.m_20148_(), center, radius, level.m_46467_()));
            }
         }
      }
   }

   public static void clearActiveDomain(LivingEntity caster) {
      if (caster != null) {
         clearActiveDomain(caster.m_9236_().m_46472_(), caster.m_20148_());
      }
   }

   /**
    * An emptied level map is removed, so later lookups see null rather than an empty map.
    */
   public static void clearActiveDomain(ResourceKey<Level> levelKey, UUID casterId) {
      if (levelKey != null && casterId != null) {
         Map<UUID, DomainRuntimeService.ActiveDomainRecord> records = ACTIVE_DOMAINS.get(levelKey);
         if (records != null) {
            records.remove(casterId);
            if (records.isEmpty()) {
               ACTIVE_DOMAINS.remove(levelKey);
            }
         }
      }
   }

   /**
    * Client levels always give false, and pruning first means only fresh, still-active records
    * count.
    */
   public static boolean hasAnyActiveDomain(Level level) {
      if (!(level instanceof ServerLevel serverLevel)) {
         return false;
      } else {
         cleanupStaleDomains(serverLevel);
         Map<UUID, DomainRuntimeService.ActiveDomainRecord> records = ACTIVE_DOMAINS.get(serverLevel.m_46472_());
         return records != null && !records.isEmpty();
      }
   }

   /**
    * The loaded living casters of this level's records, after stale records are dropped. The list
    * is a fresh copy, so callers may clear or update records while they iterate it.
    */
   public static List<LivingEntity> getActiveDomainCasters(ServerLevel level) {
      List<LivingEntity> casters = new ArrayList<>();
      if (level == null) {
         return casters;
      }
      cleanupStaleDomains(level);
      Map<UUID, DomainRuntimeService.ActiveDomainRecord> records = ACTIVE_DOMAINS.get(level.m_46472_());
      if (records == null) {
         return casters;
      }
      for (DomainRuntimeService.ActiveDomainRecord record : records.values()) {
         // Records whose caster is no longer a loaded living entity were already pruned above, so
         // this lookup mainly narrows the type.
         if (level.m_8791_(record.casterId) instanceof LivingEntity caster) {
            casters.add(caster);
         }
      }
      return casters;
   }

   /**
    * Picks, among domains whose sphere contains the mob's body center, the caster nearest the mob;
    * distance is to the caster's own position, not the domain center. The mob's own domain is
    * skipped, and ties keep whichever record the map iterates first.
    */
   public static LivingEntity findNearestHostileDomainCaster(Mob mob) {
      if (!(mob.m_9236_() instanceof ServerLevel level)) {
         return null;
      } else {
         cleanupStaleDomains(level);
         Map<UUID, DomainRuntimeService.ActiveDomainRecord> records = ACTIVE_DOMAINS.get(level.m_46472_());
         if (records != null && !records.isEmpty()) {
            Vec3 mobCenter = getCenter(mob);
            LivingEntity bestCaster = null;
            double bestDistanceSq = Double.MAX_VALUE;

            for (DomainRuntimeService.ActiveDomainRecord record : records.values()) {
               if (!record.casterId.equals(mob.m_20148_()) && record.contains(mobCenter)) {
                  Entity entity = level.m_8791_(record.casterId);
                  if (entity instanceof LivingEntity candidate && canReactToDomainCaster(mob, candidate)) {
                     double distanceToCasterSq = mob.m_20280_(candidate);
                     if (distanceToCasterSq < bestDistanceSq) {
                        bestDistanceSq = distanceToCasterSq;
                        bestCaster = candidate;
                     }
                  }
               }
            }

            return bestCaster;
         } else {
            return null;
         }
      }
   }

   public static boolean isTrackedHostileDomainCaster(Mob mob, LivingEntity candidate) {
      // A candidate in another level, or a null candidate, is rejected before any lookup.
      if (mob.m_9236_() instanceof ServerLevel level && candidate != null && candidate.m_9236_() == mob.m_9236_()) {
         cleanupStaleDomains(level);
         Map<UUID, DomainRuntimeService.ActiveDomainRecord> records = ACTIVE_DOMAINS.get(level.m_46472_());
         if (records == null) {
            return false;
         } else {
            DomainRuntimeService.ActiveDomainRecord record = records.get(candidate.m_20148_());
            // The candidate must both own a live record whose sphere contains the mob and pass the
            // same hostility checks as the nearest-caster search.
            return record != null && record.contains(getCenter(mob)) && canReactToDomainCaster(mob, candidate);
         }
      } else {
         return false;
      }
   }

   /**
    * An empty instance id means dispatch later uses the tracked-block overload without an instance
    * id.
    */
   public static void enqueueDomainCollapseCleanup(ServerLevel level, UUID casterId, Vec3 center, double radius, ListTag trackedBlocks) {
      enqueueDomainCollapseCleanup(level, casterId, center, radius, trackedBlocks, "", casterId == null ? "" : casterId.toString());
   }

   public static void enqueueDomainCollapseCleanup(
           ServerLevel level, UUID casterId, Vec3 center, double radius, ListTag trackedBlocks, String domainInstanceId
   ) {
      enqueueDomainCollapseCleanup(level, casterId, center, radius, trackedBlocks, domainInstanceId, casterId == null ? "" : casterId.toString());
   }

   public static void enqueueDomainCollapseCleanup(
           ServerLevel level,
           UUID casterId,
           Vec3 center,
           double radius,
           ListTag trackedBlocks,
           String domainInstanceId,
           String collapsingCasterId
   ) {
      // Without a level, caster or center nothing is queued, and no error is raised.
      if (level != null && casterId != null && center != null) {
         long now = level.m_46467_();
         // The radius is floored at 1 before scaling, so any radius of 1 or less gives ceil(1*2+8)
         // = 10 ticks.
         int collapseTicks = Mth.m_14165_(Math.max(radius, 1.0D) * 2.0D + 8.0D);
         long[] cleanupTicks = new long[DOMAIN_CLEANUP_PHASE_OFFSETS_TICKS.length];

         for(int index = 0; index < DOMAIN_CLEANUP_PHASE_OFFSETS_TICKS.length; ++index) {
            // The floor at zero keeps every due tick at or after the enqueue tick.
            cleanupTicks[index] = now + Math.max(collapseTicks + DOMAIN_CLEANUP_PHASE_OFFSETS_TICKS[index], 0);
         }

         DomainRuntimeService.DomainCollapseCleanupPlan plan = new DomainRuntimeService.DomainCollapseCleanupPlan(
            casterId,
            center,
            Math.max(radius, 0.75D),
            trackedBlocks == null ? new ListTag() : trackedBlocks.m_6426_(),
            domainInstanceId == null ? "" : domainInstanceId,
            collapsingCasterId == null ? "" : collapsingCasterId,
            cleanupTicks
         );
         PENDING_COLLAPSE_CLEANUPS.computeIfAbsent(level.m_46472_(), ignored -> new ArrayList<>()).add(plan);
         
      }
   }

   /**
    * Runs only at the end of a server tick and returns straight away when nothing is pending.
    */
   @SubscribeEvent
   public static void onServerTick(TickEvent.ServerTickEvent event) {
      if (event.phase == TickEvent.Phase.END && !PENDING_COLLAPSE_CLEANUPS.isEmpty()) {
         MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
         if (server == null) {
            
         } else {
            Iterator<Map.Entry<ResourceKey<Level>, List<DomainRuntimeService.DomainCollapseCleanupPlan>>> levelIterator = PENDING_COLLAPSE_CLEANUPS.entrySet().iterator();

            while (levelIterator.hasNext()) {
               Map.Entry<ResourceKey<Level>, List<DomainRuntimeService.DomainCollapseCleanupPlan>> levelEntry = levelIterator.next();
               ServerLevel level = server.m_129880_(levelEntry.getKey());
               // Plans for a level the server no longer has are discarded without being
               // dispatched.
               if (level == null) {
                  levelIterator.remove();
               } else {
                  List<DomainRuntimeService.DomainCollapseCleanupPlan> plans = levelEntry.getValue();
                  Iterator<DomainRuntimeService.DomainCollapseCleanupPlan> planIterator = plans.iterator();

                  while (planIterator.hasNext()) {
                     DomainRuntimeService.DomainCollapseCleanupPlan plan = planIterator.next();

                     // Several overdue phases fire separately in the same tick, each one queuing
                     // the same cleanup again. Enqueued at tick 100 with radius 10, phases fire at
                     // ticks 128, 138, 148 and 168.
                     for(int index = 0; index < plan.cleanupTicks.length; ++index) {
                        if (!plan.dispatched[index] && level.m_46467_() >= plan.cleanupTicks[index]) {
                           dispatchCleanupPhase(level, plan);
                           plan.dispatched[index] = true;
                        }
                     }

                     // Removing finished plans, and then empty levels, keeps the pending map empty
                     // once all work is done, which lets the early check skip the loop.
                     if (plan.isFullyDispatched()) {
                        planIterator.remove();
                     }
                  }

                  if (plans.isEmpty()) {
                     levelIterator.remove();
                  }
               }
            }
         }
      }
   }

   private static boolean canReactToDomainCaster(Mob mob, LivingEntity candidate) {
      // A candidate must be alive, not the mob itself and not allied with it.
      if (candidate != mob && candidate.m_6084_() && !isAllied(mob, candidate)) {
         MobEffectInstance domainEffect = candidate.m_21124_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get());
         // The domain effect must be present with an m_19557_ value above 1000, and the caster
         // must also be clash-eligible.
         return domainEffect != null && domainEffect.m_19557_() > 1000.0D && DomainClashService.isClashEligibleDomain(candidate);
      } else {
         return false;
      }
   }

   // Uses the caster's body center when no domain center is stored and the caster is outside the radius around the origin.
   private static Vec3 resolveDomainCenter(LivingEntity caster, double domainRadius) {
      CompoundTag data = caster.getPersistentData();
      double x = data.m_128459_("x_pos_doma");
      double y = data.m_128459_("y_pos_doma");
      double z = data.m_128459_("z_pos_doma");
      Vec3 storedCenter = new Vec3(x, y, z);
      // The origin still counts as a real center when the caster stands within the radius of it.
      // With radius 20 and a caster at (5, 64, 0), the squared distance is 4121, which is above
      // 400, so the body center is used.
      if (Math.abs(x) <= 1.0E-4D
              && Math.abs(y) <= 1.0E-4D
              && Math.abs(z) <= 1.0E-4D
              && caster.m_20182_().m_82557_(storedCenter) > domainRadius * domainRadius) {
         return getCenter(caster);
      } else {
         return storedCenter;
      }
   }

   private static Vec3 getCenter(LivingEntity entity) {
      // The y value is the feet position plus half of m_20206_, which puts the point mid-body
      // rather than at the feet.
      return new Vec3(entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.5D, entity.m_20189_());
   }

   private static boolean isAllied(LivingEntity entity, LivingEntity attacker) {
      double entityFriendNum = entity.getPersistentData().m_128459_("friend_num");
      double attackerFriendNum = attacker.getPersistentData().m_128459_("friend_num");
      // A friend_num within 1e-4 of zero never makes an ally; otherwise the two values must match
      // within 1e-4, so 3.0 and 3.00005 are allied.
      return Math.abs(entityFriendNum) > 1.0E-4D && Math.abs(entityFriendNum - attackerFriendNum) <= 1.0E-4D;
   }

   private static Map<UUID, DomainRuntimeService.ActiveDomainRecord> getLevelDomains(ServerLevel level) {
      return ACTIVE_DOMAINS.computeIfAbsent(level.m_46472_(), ignored -> new HashMap<>());
   }

   /**
    * Tracked blocks take priority over the volume sweep, and a non-blank instance id selects the
    * overload scoped to that domain instance and collapsing caster.
    */
   private static void dispatchCleanupPhase(ServerLevel level, DomainRuntimeService.DomainCollapseCleanupPlan plan) {
      if (plan.trackedBlocks != null && !plan.trackedBlocks.isEmpty()) {
         if (!plan.domainInstanceId.isBlank()) {
            BarrierArtifactCleanupService.queueTrackedCleanupNow(level, plan.trackedBlocks.m_6426_(), plan.domainInstanceId, plan.collapsingCasterId);
            return;
         }
         BarrierArtifactCleanupService.queueTrackedCleanupNow(level, plan.trackedBlocks.m_6426_());
         return;
      }

      // The plan's radius is passed for both size arguments.
      BarrierArtifactCleanupService.queueVolumeCleanupNow(level, plan.center, plan.radius, plan.radius);
   }

   private static void cleanupStaleDomains(ServerLevel level) {
      Map<UUID, DomainRuntimeService.ActiveDomainRecord> records = ACTIVE_DOMAINS.get(level.m_46472_());
      if (records == null || records.isEmpty()) {
         return;
      }

      long now = level.m_46467_();
      Iterator<Map.Entry<UUID, DomainRuntimeService.ActiveDomainRecord>> iterator = records.entrySet().iterator();

      while (iterator.hasNext()) {
         Map.Entry<UUID, DomainRuntimeService.ActiveDomainRecord> entry = iterator.next();
         DomainRuntimeService.ActiveDomainRecord record = entry.getValue();
         Entity entity = level.m_8791_(record.casterId);
         boolean stillActive = entity instanceof LivingEntity livingEntity && DomainClashService.hasActiveDomainState(livingEntity);
         // At tick 200, a record last updated at 159 is 41 ticks old and is dropped, while one
         // updated at 160 is kept.
         if (!stillActive || now - record.lastUpdatedTick > STALE_DOMAIN_TIMEOUT_TICKS) {
            iterator.remove();
         }
      }

      // Removing the emptied level map keeps ACTIVE_DOMAINS from holding empty entries.
      if (records.isEmpty()) {
         ACTIVE_DOMAINS.remove(level.m_46472_());
      }
   }

   /**
    * An immutable snapshot from the caster's latest update; a refresh replaces the whole record
    * instead of changing it.
    */
   private static final class ActiveDomainRecord {
      private final UUID casterId;
      private final Vec3 center;
      private final double radius;
      private final long lastUpdatedTick;

      private ActiveDomainRecord(UUID casterId, Vec3 center, double radius, long lastUpdatedTick) {
         this.casterId = casterId;
         this.center = center;
         this.radius = radius;
         this.lastUpdatedTick = lastUpdatedTick;
      }

      private boolean contains(Vec3 point) {
         // The sphere is closed, so a point exactly on the boundary counts as inside, and a null
         // point never does.
         return point != null && point.m_82557_(this.center) <= this.radius * this.radius;
      }
   }

   /**
    * One pending collapse cleanup, remembered with its due ticks and which phases have already
    * fired.
    */
   private static final class DomainCollapseCleanupPlan {
      private final UUID casterId;
      private final Vec3 center;
      private final double radius;
      private final ListTag trackedBlocks;
      private final String domainInstanceId;
      private final String collapsingCasterId;
      private final long[] cleanupTicks;
      /**
       * Parallel to cleanupTicks: index i becomes true once phase i has been dispatched.
       */
      private final boolean[] dispatched;

      private DomainCollapseCleanupPlan(UUID casterId, Vec3 center, double radius, ListTag trackedBlocks, String domainInstanceId, String collapsingCasterId, long[] cleanupTicks) {
         this.casterId = casterId;
         this.center = center;
         this.radius = radius;
         this.trackedBlocks = trackedBlocks;
         this.domainInstanceId = domainInstanceId;
         this.collapsingCasterId = collapsingCasterId;
         // Null ticks become an empty array, so such a plan counts as fully dispatched and is
         // removed on the first tick it is checked.
         this.cleanupTicks = cleanupTicks == null ? new long[0] : cleanupTicks;
         this.dispatched = new boolean[this.cleanupTicks.length];
      }

      /**
       * Returns true for an empty flag array, since no phase is left unfired.
       */
      private boolean isFullyDispatched() {
         boolean[] phases = dispatched;

         for (boolean value : phases) {
            if (!value) {
               return false;
            }
         }

         return true;
      }
   }
}
