/*
 * Holds one move's balance override as an immutable record, plus a Patch type that builds one up
 * field by field from editor strings. The patch factories give a Patch one of three identities:
 * technique plus select, a runtime skill id, or a moveId. Chained withField calls parse and set
 * nullable values. mergeInto then fills each null from a base override or from fixed defaults, and
 * the canonical constructor clamps the result. skillId and storageKey derive the integer map key:
 * CT*100+select or the runtime id for skill entries, and a negated, offset hash for moveId
 * entries.
 */
package com.talvotra.jujutsuaurolith.balance.editor;

import java.util.Locale;

/**
 * User-configured balance override for a single technique move.
 *
 * @param runtimeSkillId runtime skill id for technique-granted moves, when available
 * @param techniqueId technique id
 * @param select sub-move index within that technique
 * @param name display name used by the override editor
 * @param cost technique-cost override
 * @param cooldownTicks cooldown override in ticks
 * @param damageMultiplier outgoing-damage multiplier (1.0 = no change)
 * @param chargeTimeMultiplier charge-phase speed divisor (1.0 = normal, 2.0 = twice as slow)
 * @param maxCharge strength multiplier reached at full charge
 * @param ignore ignore flag for the move
 * @param moveId optional stable move identity for non-legacy entries
 */
public record MoveBalanceOverride(
   int runtimeSkillId,
   int techniqueId,
   int select,
   String name,
   double cost,
   int cooldownTicks,
   double damageMultiplier,
   double chargeTimeMultiplier,
   double maxCharge,
   boolean ignore,
   String moveId
) {

   /**
    * Null strings become empty, and a negative cost, cooldown or maxCharge clamps to zero. A
    * damage or charge-time multiplier that is zero, negative or NaN becomes 1.0 (NaN > 0 is
    * false), so damageMultiplier -2 is stored as 1.0 and can never zero out damage.
    */
   public MoveBalanceOverride {
      name = name == null ? "" : name;
      cost = Math.max(0.0, cost);
      cooldownTicks = Math.max(0, cooldownTicks);
      damageMultiplier = damageMultiplier > 0 ? damageMultiplier : 1.0;
      chargeTimeMultiplier = chargeTimeMultiplier > 0 ? chargeTimeMultiplier : 1.0;
      maxCharge = Math.max(0.0, maxCharge);
      moveId = moveId == null ? "" : moveId;
   }

   /**
    * runtimeSkillId is 0, so skillId() falls back to techniqueId*100+select; maxCharge 0 leaves
    * charged damage unscaled.
    */
   public static MoveBalanceOverride nativeEntry(
      int techniqueId,
      int select,
      String name,
      double cost,
      int cooldownTicks,
      double damageMultiplier,
      double chargeTimeMultiplier
   ) {
      return new MoveBalanceOverride(
         0,
         techniqueId,
         select,
         name,
         cost,
         cooldownTicks,
         damageMultiplier,
         chargeTimeMultiplier,
         0.0,
         false,
         ""
      );
   }

   /**
    * techniqueId and select are 0, so skillId() and isUsable() depend entirely on runtimeSkillId
    * being positive.
    */
   public static MoveBalanceOverride runtimeEntry(int runtimeSkillId, String name, double damageMultiplier) {
      return new MoveBalanceOverride(runtimeSkillId, 0, 0, name, 0.0, 0, damageMultiplier, 1.0, 0.0, false, "");
   }

   /**
    * Unlike moveIdPatch, this does not trim, so the stored id and the hash behind storageKey() use
    * the string exactly as given.
    */
   public static MoveBalanceOverride moveIdEntry(String moveId, String name, double damageMultiplier) {
      if (moveId == null || moveId.isBlank()) {
         throw new IllegalArgumentException("moveId must not be blank");
      }
      return new MoveBalanceOverride(0, 0, 0, name, 0.0, 0, damageMultiplier, 1.0, 0.0, false, moveId);
   }

   /** The skill id for a technique and sub-move (CT*100 + select). */
   public static int skillId(int techniqueId, int select) {
      // For example technique 16 with select 7 gives 1607, and technique 9 with select 5 gives
      // 905.
      return techniqueId * 100 + select;
   }

   /**
    * A positive runtimeSkillId wins, so runtimeEntry(1706, ...) reports 1706 even though its
    * techniqueId and select are 0.
    */
   public int skillId() {
      if (runtimeSkillId > 0) {
         return runtimeSkillId;
      }
      return skillId(techniqueId, select);
   }

   /**
    * A moveId entry is keyed by its negated hash plus one: a hashCode of 41 or -41 both give -42,
    * and a hashCode of 0 gives -1 rather than 0. Patch.storageKey() mirrors this, which is how the
    * resolver matches a patch to its stored override.
    */
   public int storageKey() {
      if (!moveId.isEmpty()) {
         return -(Math.abs(moveId.hashCode()) + 1);
      }
      return skillId();
   }

   /**
    * Any one valid identity suffices; an entry such as runtimeEntry(0, ...) fails all three
    * checks, and the resolver's lookups treat it as absent.
    */
   public boolean isUsable() {
      return runtimeSkillId > 0
         || (techniqueId > 0 && select >= 0)
         || !moveId.isEmpty();
   }

   /**
    * Every field starts null, meaning "inherit" on merge until withField sets it.
    */
   public static Patch patch(int techniqueId, int select) {
      return new Patch(0, techniqueId, select, null, null, null, null, null, null, null, null);
   }

   public static Patch runtimePatch(int runtimeSkillId) {
      return new Patch(runtimeSkillId, 0, 0, null, null, null, null, null, null, null, null);
   }

   /**
    * Trimming keeps surrounding spaces from changing the hash used by storageKey().
    */
   public static Patch moveIdPatch(String moveId) {
      if (moveId == null || moveId.isBlank()) {
         throw new IllegalArgumentException("moveId must not be blank");
      }
      return new Patch(0, 0, 0, null, null, null, null, null, null, null, moveId.trim());
   }

   /**
    * A partial patch emitted by one field-edit request. The patch is merged
    * into the resolved base override, so callers need not supply complete state.
    */
   public record Patch(
      int runtimeSkillId,
      int techniqueId,
      int select,
      String name,
      Double cost,
      Integer cooldownTicks,
      Double damageMultiplier,
      Double chargeTimeMultiplier,
      Double maxCharge,
      Boolean ignore,
      String moveId
   ) {
      /**
       * Same identity tests as isUsable(), except that a blank moveId counts as absent; the
       * resolver drops patches that fail this.
       */
      public boolean hasIdentifier() {
         return runtimeSkillId > 0
            || (techniqueId > 0 && select >= 0)
            || (moveId != null && !moveId.isBlank());
      }

      public int skillId() {
         if (runtimeSkillId > 0) {
            return runtimeSkillId;
         }
         return MoveBalanceOverride.skillId(techniqueId, select);
      }

      public int storageKey() {
         if (moveId != null && !moveId.isBlank()) {
            return -(Math.abs(moveId.hashCode()) + 1);
         }
         return skillId();
      }

      /**
       * Returns a new Patch with one field replaced, so calls chain as in patch(16,
       * 7).withField("cost", "250.0").withField("cooldown", "160"). Field names match
       * case-insensitively, including the listed aliases, and the value is trimmed. An empty value
       * resets the field to null, an unknown field throws IllegalArgumentException, and a cooldown
       * like "1.5" throws NumberFormatException. Setting moveid changes storageKey().
       */
      public Patch withField(String field, String rawValue) {
         String normalized = field == null ? "" : field.toLowerCase(Locale.ROOT);
         String value = rawValue == null ? "" : rawValue.trim();
         return switch (normalized) {
            case "name" -> new Patch(
               runtimeSkillId,
               techniqueId,
               select,
               value.isEmpty() ? null : value,
               cost,
               cooldownTicks,
               damageMultiplier,
               chargeTimeMultiplier,
               maxCharge,
               ignore,
               moveId
            );
            case "cost" -> new Patch(
               runtimeSkillId,
               techniqueId,
               select,
               name,
               parseFiniteDouble(field, value),
               cooldownTicks,
               damageMultiplier,
               chargeTimeMultiplier,
               maxCharge,
               ignore,
               moveId
            );
            case "cooldown", "cooldownticks" -> new Patch(
               runtimeSkillId,
               techniqueId,
               select,
               name,
               cost,
               value.isEmpty() ? null : Integer.parseInt(value),
               damageMultiplier,
               chargeTimeMultiplier,
               maxCharge,
               ignore,
               moveId
            );
            case "damage", "damagemultiplier" -> new Patch(
               runtimeSkillId,
               techniqueId,
               select,
               name,
               cost,
               cooldownTicks,
               parseFiniteDouble(field, value),
               chargeTimeMultiplier,
               maxCharge,
               ignore,
               moveId
            );
            case "charge", "chargetimemultiplier" -> new Patch(
               runtimeSkillId,
               techniqueId,
               select,
               name,
               cost,
               cooldownTicks,
               damageMultiplier,
               parseFiniteDouble(field, value),
               maxCharge,
               ignore,
               moveId
            );
            case "maxcharge", "max" -> new Patch(
               runtimeSkillId,
               techniqueId,
               select,
               name,
               cost,
               cooldownTicks,
               damageMultiplier,
               chargeTimeMultiplier,
               parseFiniteDouble(field, value),
               ignore,
               moveId
            );
            case "ignore" -> new Patch(
               runtimeSkillId,
               techniqueId,
               select,
               name,
               cost,
               cooldownTicks,
               damageMultiplier,
               chargeTimeMultiplier,
               maxCharge,
               value.isEmpty() ? null : parseBooleanField(field, value),
               moveId
            );
            case "moveid" -> new Patch(
               runtimeSkillId,
               techniqueId,
               select,
               name,
               cost,
               cooldownTicks,
               damageMultiplier,
               chargeTimeMultiplier,
               maxCharge,
               ignore,
               value.isEmpty() ? null : value
            );
            default -> throw new IllegalArgumentException("Unknown move balance field: " + field);
         };
      }

      /**
       * Double.parseDouble accepts "NaN" and "Infinity", so they are rejected here; other
       * malformed text throws NumberFormatException.
       */
      private static Double parseFiniteDouble(String field, String value) {
         if (value.isEmpty()) {
            return null;
         }
         double parsed = Double.parseDouble(value);
         if (!Double.isFinite(parsed)) {
            throw new IllegalArgumentException("Non-finite number for move balance field " + field);
         }
         return parsed;
      }

      /**
       * Unlike Boolean.parseBoolean, text other than true or false in any case, such as yes,
       * throws instead of reading as false.
       */
      private static boolean parseBooleanField(String field, String value) {
         if ("true".equalsIgnoreCase(value)) {
            return true;
         }
         if ("false".equalsIgnoreCase(value)) {
            return false;
         }
         throw new IllegalArgumentException("Invalid boolean for move balance field " + field + ": " + value);
      }

      /**
       * With no base, missing values take defaults: multipliers 1.0, cost, cooldown and maxCharge
       * 0, and ignore false. A missing name becomes, for example, "Technique 16:8". With a base,
       * identity comes from the base and each non-null patch field replaces the base value; the
       * constructor then clamps, so a patched damage of 0 ends as 1.0.
       */
      public MoveBalanceOverride mergeInto(MoveBalanceOverride base) {
         if (base == null) {
            return new MoveBalanceOverride(
               runtimeSkillId,
               techniqueId,
               select,
               name != null ? name : "Technique " + techniqueId + ":" + select,
               cost != null && cost > 0 ? cost : 0.0,
               cooldownTicks != null && cooldownTicks > 0 ? cooldownTicks : 0,
               damageMultiplier != null ? damageMultiplier : 1.0,
               chargeTimeMultiplier != null ? chargeTimeMultiplier : 1.0,
               maxCharge != null && maxCharge > 0 ? maxCharge : 0.0,
               ignore != null ? ignore : false,
               moveId != null ? moveId : ""
            );
         }
         return new MoveBalanceOverride(
            base.runtimeSkillId(),
            base.techniqueId(),
            base.select(),
            name != null ? name : base.name(),
            cost != null ? cost : base.cost(),
            cooldownTicks != null ? cooldownTicks : base.cooldownTicks(),
            damageMultiplier != null ? damageMultiplier : base.damageMultiplier(),
            chargeTimeMultiplier != null ? chargeTimeMultiplier : base.chargeTimeMultiplier(),
            maxCharge != null ? maxCharge : base.maxCharge(),
            ignore != null ? ignore : base.ignore(),
            moveId != null ? moveId : base.moveId()
         );
      }
   }
}
