/*
 * Keeps an entity's adaptation wheel state in its persistent NBT: an enabled flag, an active or
 * idle mode flag, and a nested compound that maps adaptation keys to progress values capped at
 * 1000. Every counter, query and the periodic advance get their keys from collectAdaptationKeys,
 * so bookkeeping keys and indirect DATA references are handled in one place. Progress feeds
 * several things: damage negation and its curse energy cost, the per-interval drain, and a max
 * health modifier sized by the keys at 100 plus the keys at 1000. getAdaptationData creates the
 * nested compound on first use, so callers can write straight into the returned tag.
 */
package com.talvotra.jujutsuaurolith.mahoraga;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.jujutsucraft.init.JujutsucraftModItems;
import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;

public final class MahoragaReworkService {
    public static final String WHEEL_ENABLED_KEY = "jujutsucraft_aurelionite:wheel_enabled";
    public static final String MODE_KEY = "jujutsucraft_aurelionite:wheel_mode";
    public static final String ADAPTATION_DATA_KEY = "jujutsucraft_aurelionite:wheel_adaptations";
    /**
     * Curse energy charged per drain interval by a wheel with no tags; each collected tag adds
     * another BASE_DRAIN.
     */
    private static final double BASE_DRAIN = 4.0D;
    /**
     * Idle mode pays half the active drain.
     */
    private static final double IDLE_DRAIN_MULTIPLIER = 0.5D;
    /**
     * Negating 5 damage costs 10 curse energy.
     */
    private static final double CE_PER_NEGATED_DAMAGE = 2.0D;
    /**
     * Damage reduction starts above this value and peaks at DAMAGE_ADAPTATION_MAX, which is also
     * the cap for every progress value this class writes.
     */
    private static final double DAMAGE_ADAPTATION_START = 100.0D;
    private static final double DAMAGE_ADAPTATION_MAX = 1000.0D;
    private static final double MAX_DAMAGE_REDUCTION = 0.8D;
    /**
     * This skill number is excluded by isDamageAdaptationKey, and its key is also treated as
     * internal by isAdaptationInternalKey.
     */
    private static final int NON_DAMAGE_ADAPTATION_SKILL = 205;
    /**
     * A fixed id lets syncTagDamageBoost find and remove the earlier health modifier before adding
     * a new one.
     */
    private static final UUID MAHORAGA_HP_MODIFIER_ID = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567890");
    /**
     * Flat progress that addBonusProgress adds per call.
     */
    public static final int REPEAT_HIT_BONUS = 5;

    private MahoragaReworkService() {
    }

    public static boolean isActiveMode(Entity entity) {
        // Active mode only counts while the wheel is enabled, so a leftover mode flag on a
        // disabled wheel reads as idle; missing keys read as false.
        return entity != null && isWheelEnabled(entity) && entity.getPersistentData().m_128471_(MODE_KEY);
    }

    public static void setActiveMode(Entity entity, boolean active) {
        if (entity == null) {
            return;
        }
        entity.getPersistentData().m_128379_(MODE_KEY, active);
    }

    public static boolean isWheelEnabled(Entity entity) {
        return entity != null && entity.getPersistentData().m_128471_(WHEEL_ENABLED_KEY);
    }

    public static void setWheelEnabled(Entity entity, boolean enabled) {
        if (entity == null) {
            return;
        }
        entity.getPersistentData().m_128379_(WHEEL_ENABLED_KEY, enabled);
        // Disabling also clears the mode flag, so the next enable starts in idle mode.
        if (!enabled) {
            setActiveMode(entity, false);
        }
    }

    public static ItemStack cosmeticWheelStack() {
        return new ItemStack(JujutsucraftModItems.MAHORAGA_WHEEL_HELMET.get());
    }

    public static boolean isPlayerMahoraga(Entity entity) {
        return entity instanceof Player player && isPlayerMahoraga(player);
    }

    public static boolean isPlayerMahoraga(Player player) {
        // True when the copied technique slot holds 16 or either curse technique variable equals
        // 16; a player without the capability gives false.
        if (player.getPersistentData().m_128451_("aurolith:active_copy_technique") == 16) {
            return true;
        }
        return player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .map(vars -> vars.PlayerCurseTechnique == 16.0D || vars.PlayerCurseTechnique2 == 16.0D)
                .orElse(false);
    }

    public static boolean hasWorldCuttingSlashAdvancement(Player player) {
        // Only server players can be checked, so on the client this is always false; it is also
        // false when the advancement is not loaded.
        if (player instanceof ServerPlayer sp) {
            Advancement advancement = sp.f_8924_.m_129889_().m_136041_(ResourceLocation.parse("jujutsucraft:skill_dismantle_cut_the_world"));
            return advancement != null && sp.m_8960_().m_135996_(advancement).m_8193_();
        }

        return false;
    }

    // ── Tag counting ──────────────────────────────────────────────

    private static boolean isAdaptationInternalKey(String key) {
        // Keys starting with DATA hold references rather than progress, so they are internal along
        // with null and the listed bookkeeping names.
        if (key == null) {
            return true;
        }

        if (key.startsWith("DATA")) {
            return true;
        }

        return key.equals("cnt_adaptation")
                || key.equals("cnt_heal")
                || key.equals("toLiving")
                || key.equals("toCursed")
                || key.equals("skill205");
    }

    public static List<String> collectAdaptationKeys(CompoundTag tag) {
        List<String> keys = new ArrayList<>();

        if (tag == null) {
            return keys;
        }

        // Direct keys are every non-internal key of the compound, in the compound's own iteration
        // order.
        for (String key : tag.m_128431_()) {
            if (!isAdaptationInternalKey(key)) {
                keys.add(key);
            }
        }

        // Indirect keys are the string values of DATA1 through DATA800. A missing slot reads as an
        // empty string and is skipped, and names already found are not added again. A referenced
        // name need not exist as a key, and then its progress reads as 0.0.
        for (int i = 1; i <= 800; i++) {
            String ref = tag.m_128461_("DATA" + i);

            if (!ref.isEmpty() && !keys.contains(ref)) {
                keys.add(ref);
            }
        }

        return keys;
    }

    public static int countActiveTags(Entity entity) {
        return countActiveTags(getAdaptationData(entity));
    }

    public static int countActiveTags(CompoundTag tag) {
        return collectAdaptationKeys(tag).size();
    }

    public static int countCompletedTags(Entity entity) {
        return countCompletedTags(getAdaptationData(entity));
    }

    /**
     * A tag counts as completed at 100 progress, so a tag at 1000 is counted here and also by
     * countFullyAdaptedTags.
     */
    public static int countCompletedTags(CompoundTag tag) {
        int count = 0;

        for (String key : collectAdaptationKeys(tag)) {
            if (tag.m_128459_(key) >= 100.0D) {
                count++;
            }
        }

        return count;
    }

    public static int countFullyAdaptedTags(Entity entity) {
        return countFullyAdaptedTags(getAdaptationData(entity));
    }

    public static int countFullyAdaptedTags(CompoundTag tag) {
        int count = 0;

        for (String key : collectAdaptationKeys(tag)) {
            if (tag.m_128459_(key) >= 1000.0D) {
                count++;
            }
        }

        return count;
    }

    // ── Domain adaptation ─────────────────────────────────────────

    /**
     * Returns true if the player has adapted to the domain being cast by the given entity.
     * Checks for the domainXX key in the player's wheel adaptation data.
     */
    public static boolean isDomainAdaptedForCaster(LivingEntity player, LivingEntity domainCaster) {
        // Domain adaptation only applies to players whose wheel is enabled and in active mode.
        if (!(player instanceof Player p) || domainCaster == null) {
            return false;
        }

        if (!isWheelEnabled(p) || !isActiveMode(p)) {
            return false;
        }

        double domainSkill = domainCaster.getPersistentData().m_128459_("skill_domain");

        if (domainSkill <= 0.0D) {
            return false;
        }

        // The caster's domain number is rounded, so 3.4 looks up domain3; the player is adapted
        // once that key holds at least 100.
        String key = "domain" + Math.round(domainSkill);
        CompoundTag tag = getAdaptationData(p);

        return tag.m_128459_(key) >= 100.0D;
    }

    /**
     * Returns true if the player has any domain adaptation started (100+).
     */
    public static boolean hasAnyDomainAdaptation(LivingEntity entity) {
        if (!(entity instanceof Player p)) {
            return false;
        }

        if (!isWheelEnabled(p) || !isActiveMode(p)) {
            return false;
        }

        CompoundTag tag = getAdaptationData(p);

        for (String key : collectAdaptationKeys(tag)) {
            // Any collected key that starts with domain counts, including one reached only through
            // a DATA reference.
            if (key.startsWith("domain") && tag.m_128459_(key) >= 100.0D) {
                return true;
            }
        }

        return false;
    }

    // ── Drain calculation ─────────────────────────────────────────

    public static double calculateDrainPerInterval(int tagCount) {
        // Example: 3 tags give 4 * (1 + 3) = 16 per interval in active mode, or 8 when idle.
        return BASE_DRAIN * (1.0D + tagCount);
    }

    public static double calculateDrainPerInterval(int tagCount, boolean activeMode) {
        double drain = calculateDrainPerInterval(tagCount);
        return activeMode ? drain : drain * IDLE_DRAIN_MULTIPLIER;
    }

    // ── Damage adaptation ─────────────────────────────────────────

    /**
     * Damage reduction scales linearly from 0% at 100 adaptation
     * to 80% max at 1000 adaptation.
     */
    public static double calculateDamageAdaptationReduction(double progress) {
        // Worked example: progress 550 gives (550 - 100) / 900 = 0.5, which is a reduction of 0.4.
        // Progress at or below 100 gives none, and anything above 1000 gives 0.8.
        if (progress <= DAMAGE_ADAPTATION_START) {
            return 0.0D;
        }

        double clamped = Math.min(progress, DAMAGE_ADAPTATION_MAX);
        double normalized = (clamped - DAMAGE_ADAPTATION_START) / (DAMAGE_ADAPTATION_MAX - DAMAGE_ADAPTATION_START);

        return normalized * MAX_DAMAGE_REDUCTION;
    }

    public static boolean isDamageAdaptationKey(String key) {
        // Accepts keys with the damage: prefix, and skill followed by an integer other than 205; a
        // bare skill or a non-numeric suffix fails to parse and is rejected.
        if (key == null) {
            return false;
        }

        if (key.startsWith("damage:")) {
            return true;
        }

        if (!key.startsWith("skill")) {
            return false;
        }

        try {
            int skillId = Integer.parseInt(key.substring("skill".length()));
            return skillId != NON_DAMAGE_ADAPTATION_SKILL;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    public static boolean hasCompletedDamageAdaptation(Entity entity) {
        CompoundTag tag = getAdaptationData(entity);

        for (String key : collectAdaptationKeys(tag)) {
            if (isDamageAdaptationKey(key) && tag.m_128459_(key) >= 100.0D) {
                return true;
            }
        }

        return false;
    }

    public static int countCompletedDamageTags(Entity entity) {
        CompoundTag tag = getAdaptationData(entity);
        int count = 0;

        for (String key : collectAdaptationKeys(tag)) {
            if (isDamageAdaptationKey(key) && tag.m_128459_(key) >= 100.0D) {
                count++;
            }
        }

        return count;
    }

    public static String resolveDamageAdaptationKey(Entity sourceEntity, Entity directEntity) {
        // The source entity's skill wins; the direct entity is only consulted when the source
        // gives no usable key.
        String fromSource = resolveDamageAdaptationKey(sourceEntity);

        if (fromSource != null) {
            return fromSource;
        }

        return resolveDamageAdaptationKey(directEntity);
    }

    private static String resolveDamageAdaptationKey(Entity entity) {
        if (entity == null) {
            return null;
        }

        // The stored skill is rounded, so 204.6 becomes skill205, which isDamageAdaptationKey
        // rejects; zero or a missing value gives null.
        long skill = Math.round(entity.getPersistentData().m_128459_("skill"));

        if (skill <= 0L) {
            return null;
        }

        String key = "skill" + skill;

        return isDamageAdaptationKey(key) ? key : null;
    }

    // ── Persistent adaptation data ────────────────────────────────

    public static void clearPersistentAdaptationData(Entity entity) {
        if (entity == null) {
            return;
        }

        // Replaces the compound instead of removing keys one by one, so the next read finds an
        // empty tag already in place.
        entity.getPersistentData().m_128365_(ADAPTATION_DATA_KEY, new CompoundTag());
    }

    public static double getAdaptationProgress(Entity entity, String key) {
        return getAdaptationData(entity).m_128459_(key);
    }

    public static List<AdaptationEntry> getAllAdaptations(Entity entity) {
        List<AdaptationEntry> entries = new ArrayList<>();
        CompoundTag tag = getAdaptationData(entity);

        for (String key : collectAdaptationKeys(tag)) {
            double progress = tag.m_128459_(key);
            entries.add(new AdaptationEntry(key, progress));
        }

        return entries;
    }

    public static boolean hasAdaptationForSkill(Entity entity, String skillKey) {
        // Only collected keys match, so bookkeeping names such as cnt_heal never match even when
        // they are stored.
        if (skillKey == null) {
            return false;
        }

        CompoundTag tag = getAdaptationData(entity);

        for (String key : collectAdaptationKeys(tag)) {
            if (key.equals(skillKey)) {
                return true;
            }
        }

        return false;
    }

    public static void addBonusProgress(Entity entity, String skillKey) {
        // There is no key check: writing creates an absent key, so a new key starts at 5, and
        // progress is capped at 1000.
        CompoundTag tag = getAdaptationData(entity);
        double current = tag.m_128459_(skillKey);
        double updated = Math.min(current + REPEAT_HIT_BONUS, DAMAGE_ADAPTATION_MAX);

        tag.m_128347_(skillKey, updated);
    }

    public static void advanceAdaptations(Entity entity, boolean activeMode) {
        CompoundTag tag = getAdaptationData(entity);
        // Active mode advances at half rate, 10 per call instead of 20.
        final double multiplier = activeMode ? 0.5D : 1.0D;

        for (String key : collectAdaptationKeys(tag)) {
            double current = tag.m_128459_(key);

            // Keys already at the cap are skipped and not rewritten.
            if (current >= DAMAGE_ADAPTATION_MAX) {
                continue;
            }

            double increment = calculateActiveAdaptationIncrement() * multiplier;
            // Negative progress counts as zero, and results are rounded to whole numbers. Example:
            // an idle step from 995 gives 1015, capped to 1000. A key known only through a DATA
            // reference is written here and becomes a direct key.
            tag.m_128347_(key, Math.min(DAMAGE_ADAPTATION_MAX, Math.round(Math.max(current, 0.0D) + increment)));
        }
    }

    private static double calculateActiveAdaptationIncrement() {
        return 20.0D;
    }

    // ── Negation ──────────────────────────────────────────────────

    public static NegationResult computeNegation(Entity entity, String skillKey, double incomingDamage) {
        // Negation grows linearly up to 100 progress and is total beyond it. Example: progress 50
        // against 10 damage negates 5 at a cost of 10 curse energy. A progress of 0, or a missing
        // key, negates nothing and costs nothing.
        double progress = getAdaptationData(entity).m_128459_(skillKey);

        if (progress <= 0.0D) {
            return new NegationResult(0.0D, 0.0D);
        }

        double clamped = Math.min(progress, 100.0D);
        double negated = incomingDamage * (clamped / 100.0D);
        double ceCost = negated * CE_PER_NEGATED_DAMAGE;

        return new NegationResult(negated, ceCost);
    }

    public static boolean drainCurseEnergy(Player player, double amount) {
        LazyOptional<JujutsucraftModVariables.PlayerVariables> capability = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null);

        // A player without the capability cannot pay and gets false.
        return capability.map(vars -> {
            // Available energy includes the pending change; the drain is applied by lowering that
            // change, and the variables are then synced to the client.
            double available = vars.PlayerCursePower + vars.PlayerCursePowerChange;

            // The small tolerance lets an amount equal to the available energy pass despite
            // rounding error; on failure nothing is deducted.
            if (available + 1.0E-4D < amount) {
                return false;
            }

            vars.PlayerCursePowerChange -= amount;
            vars.syncPlayerVariables(player);

            return true;
        }).orElse(false);
    }

    public static double getCurrentCurseEnergy(Player player) {
        LazyOptional<JujutsucraftModVariables.PlayerVariables> capability = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null);

        return capability.map(vars -> vars.PlayerCursePower + vars.PlayerCursePowerChange)
                .orElse(0.0D);
    }

    // ── NBT persistence ───────────────────────────────────────────

    public static CompoundTag getAdaptationData(Entity entity) {
        // A null entity gets a detached empty tag, so anything written through it is lost.
        if (entity == null) {
            return new CompoundTag();
        }

        CompoundTag root = entity.getPersistentData();

        // 10 is the compound tag type id
        if (!root.m_128425_(ADAPTATION_DATA_KEY, 10)) {
            // A missing or non-compound value is replaced, so the returned compound is the live
            // one stored on the entity and writes to it persist.
            root.m_128365_(ADAPTATION_DATA_KEY, new CompoundTag());
        }

        return root.m_128469_(ADAPTATION_DATA_KEY);
    }

    public static CompoundTag copyAdaptationData(Entity entity) {
        // A deep copy for sending to the client, so later changes to the live data do not alter
        // what was sent.
        return getAdaptationData(entity).m_6426_();
    }

    // ── HP scaling ────────────────────────────────────────────────

    /**
     * Syncs the Mahoraga HP bonus: (completed 100+ tags + fully adapted 1000 tags) extra max health.
     */
    public static void syncTagDamageBoost(Player player) {
        // Runs only on the server side; on the client it returns without touching attributes.
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }

        AttributeInstance instance = player.m_21051_(Attributes.f_22276_);

        if (instance == null) {
            return;
        }

        // Removing by the fixed id first keeps at most one bonus modifier, and leaves none when
        // the wheel is off or no tag is completed.
        instance.m_22120_(MAHORAGA_HP_MODIFIER_ID);

        if (isWheelEnabled(player)) {
            // Example: three keys at 100 or more, one of them at 1000, give 3 + 1 = 4 extra max
            // health.
            int hp = countCompletedTags(player) + countFullyAdaptedTags(player);

            if (hp > 0) {
                instance.m_22118_(new AttributeModifier(
                        MAHORAGA_HP_MODIFIER_ID,
                        "jujutsucraft_aurelionite:mahoraga_hp_bonus",
                        hp,
                        AttributeModifier.Operation.ADDITION
                ));

                // Current health is lowered to the new maximum when it is above it.
                if (player.m_21223_() > player.m_21233_()) {
                    player.m_21153_(player.m_21233_());
                }
            }
        }
    }

    // ── Records ───────────────────────────────────────────────────

    public static AdaptationSnapshot getAdaptationSnapshot(Entity entity) {
        CompoundTag tag = getAdaptationData(entity);
        List<String> keys = collectAdaptationKeys(tag);
        List<AdaptationEntry> entries = new ArrayList<>(keys.size());

        for (String key : keys) {
            entries.add(new AdaptationEntry(key, tag.m_128459_(key)));
        }

        // activeTagCount always equals the entry count, because both come from the same key list.
        return new AdaptationSnapshot(keys.size(), entries);
    }

    public record NegationResult(double negatedDamage, double ceCost) {
    }

    public record AdaptationSnapshot(int activeTagCount, List<AdaptationEntry> entries) {
    }

    public record AdaptationEntry(String key, double progress) {
        public double progressPercent() {
            // Shows progress as a percent of the 1000 cap, clamped at 100, so progress 250 shows
            // as 25.
            return Math.min(this.progress * 100.0D / 1000.0D, 100.0D);
        }
    }
}
