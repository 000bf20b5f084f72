/*
 * Reads Geto's stored spirits from numbered slot keys in the player's persistent data. Each slot
 * is linked to a live entity in the cursed spirit manipulation dimension, matched by normalized
 * name and by the player's friend_num, so a technique can be resolved from that entity. Grades
 * come from substring and prefix checks on the entity type id, and normalize is the rule every
 * name comparison goes through. A separate counter collects pending heal ticks until
 * consumePendingHeal converts it into an amount and resets it.
 */
package com.talvotra.jujutsuaurolith.geto;

import com.talvotra.jujutsuaurolith.limb.TechniqueResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class GetoSpiritQuery {

    private static final String PENDING_HEAL_KEY = "aurolith:pending_heal_ticks";
    /**
     * This is an upper bound on the slots scanned; the loop normally ends sooner, at the first
     * empty slot.
     */
    private static final int MAX_SLOTS = 10000;

    public enum Grade { SPECIAL_GRADE, GRADE_1, GRADE_2, GRADE_3, GROUPED }

    public record SpiritSlot(int index, String name, double y, double num) {}

    private GetoSpiritQuery() {}

    // ── Slot queries ──────────────────────────────────────────────────────────

    public static List<SpiritSlot> getStoredSlots(ServerPlayer player) {
        List<SpiritSlot> result = new ArrayList<>();
        for (int i = 1; i <= MAX_SLOTS; i++) {
            String key = "data_cursed_spirit_manipulation" + i;
            // The slot's value doubles as the vertical coordinate that findSpirit searches around.
            double y = player.getPersistentData().m_128459_(key);
            // A zero or missing value ends the scan, so slots are read as a contiguous run from 1,
            // and anything after a gap is not returned.
            if (y == 0.0) break;
            String name = player.getPersistentData().m_128461_(key + "_name");
            double num  = player.getPersistentData().m_128459_(key + "_num");
            result.add(new SpiritSlot(i, name, y, num));
        }
        return result;
    }

    public static boolean hasSpirit(ServerPlayer player, String entityDisplayName) {
        String target = normalize(entityDisplayName);
        for (SpiritSlot slot : getStoredSlots(player)) {
            if (normalize(slot.name()).equals(target)) return true;
        }
        return false;
    }

    public static int countSlots(ServerPlayer player) {
        return getStoredSlots(player).size();
    }

    // ── World lookup ──────────────────────────────────────────────────────────

    /**
     * Scans the cursed spirit dimension near the slot's stored y offset and returns
     * the first LivingEntity whose name and friend_num_worker match the slot.
     */
    public static Optional<LivingEntity> findSpirit(ServerPlayer player, SpiritSlot slot) {
        var world = getDimension(player);
        if (world == null) return Optional.empty();

        double friendNum = player.getPersistentData().m_128459_("friend_num");
        Vec3 center = new Vec3(0.0D, slot.y(), 0.0D);

        // Searches a 4-block box around (0, y, 0); a slot with y 70 covers x and z from -4 to 4
        // and y from 66 to 74.
        for (Entity e : world.m_6443_(Entity.class, new AABB(center, center).m_82400_(4.0D), entity -> true)) {
            if (!(e instanceof LivingEntity living)) continue;
            if (!e.m_6084_() || e.m_7306_(player)) continue;
            if (!normalize(living.m_7755_().getString()).equals(normalize(slot.name()))) continue;
            // Exact double equality ties the entity to this player's friend_num, so a same-named
            // spirit carrying another friend_num_worker value is skipped.
            if (e.getPersistentData().m_128459_("friend_num_worker") != friendNum) continue;
            return Optional.of(living);
        }
        return Optional.empty();
    }

    /**
     * Fallback: search a wide area (128 blocks around 0, 128, 0) of the dimension for a
     * spirit matching the given name, without using the slot's stored y.
     */
    public static Optional<LivingEntity> findSpiritByName(ServerPlayer player, String spiritName) {
        var world = getDimension(player);
        if (world == null) return Optional.empty();

        double friendNum = player.getPersistentData().m_128459_("friend_num");
        Vec3 center = new Vec3(0.0D, 128.0D, 0.0D);

        // The box spans x and z from -128 to 128 and y from 0 to 256.
        for (Entity e : world.m_6443_(Entity.class, new AABB(center, center).m_82400_(128.0D), entity -> true)) {
            if (!(e instanceof LivingEntity living)) continue;
            if (!e.m_6084_() || e.m_7306_(player)) continue;
            if (!normalize(living.m_7755_().getString()).equals(normalize(spiritName))) continue;
            if (e.getPersistentData().m_128459_("friend_num_worker") != friendNum) continue;
            return Optional.of(living);
        }
        return Optional.empty();
    }

    /**
     * Resolves the technique ID for a slot by finding a matching live spirit and
     * passing it to TechniqueResolver.
     * Falls back to name-only search if the coordinate match fails.
     */
    public static int resolveTechnique(ServerPlayer player, SpiritSlot slot) {
        Optional<LivingEntity> found = findSpirit(player, slot);
        // The y-based search runs first, and the wide name search is tried only when it finds
        // nothing. A resolver result of zero or less is reported as 0.
        if (found.isEmpty()) found = findSpiritByName(player, slot.name());
        if (found.isPresent()) {
            int id = com.talvotra.jujutsuaurolith.limb.TechniqueResolver.resolveTechnique(found.get());
            if (id > 0) return id;
        }
        return 0;
    }

    public static String getEntityId(LivingEntity entity) {
        var key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // An entity type with no registry key is reported as minecraft:pig.
        return key != null ? key.toString() : "minecraft:pig";
    }

    // ── Grade classification ──────────────────────────────────────────────────

    public static Grade classifyByEntityId(String entityId) {
        if (entityId == null || entityId.isEmpty()) return Grade.GROUPED;
        String lower = entityId.toLowerCase(Locale.ROOT);

        // The special-grade test sees the whole lowercased id, namespace included, before the
        // grade prefixes are checked; jujutsucraft:jogo_head fails it and, lacking a grade prefix,
        // ends as GROUPED.
        if (isSpecialGrade(lower))              return Grade.SPECIAL_GRADE;
        // With no colon, indexOf gives -1 and the path is the whole id.
        String path = lower.substring(lower.indexOf(':') + 1);
        if (path.startsWith("cursed_spirit_grade_1")) return Grade.GRADE_1;
        if (path.startsWith("cursed_spirit_grade_2")) return Grade.GRADE_2;
        if (path.startsWith("cursed_spirit_grade_3")) return Grade.GRADE_3;
        return Grade.GROUPED;
    }

    /**
     * Only these two grades count as named spirits, which canCapture refuses to store twice.
     */
    public static boolean isNamedGrade(Grade grade) {
        return grade == Grade.SPECIAL_GRADE || grade == Grade.GRADE_1;
    }

    // ── Utilities ─────────────────────────────────────────────────────────────

    public static String normalize(String value) {
        if (value == null) return "";
        // For example, Tamamo-no-Mae Incarnate becomes tamamo no mae incarnate. Double spaces are
        // replaced in a single pass, so a run of four spaces becomes two.
        return value
                .toLowerCase(Locale.ROOT)
                .replace('§', ' ')
                .replace("'", "")
                .replace("-", " ")
                .replace(":", "")
                .replace("  ", " ")
                .trim();
    }

    private static boolean isSpecialGrade(String id) {
        // These are plain substring tests: jogo and mahito exclude their head, ash and hand
        // variants, and naoya counts only when cursed also appears.
        if ((id.contains("jogo") && !id.contains("jogo_head") && !id.contains("jogo_ash"))
                || id.contains("hanami")
                || (id.contains("mahito") && !id.contains("mahito_hand"))
                || id.contains("dagon")
                || id.contains("kurourushi")
                || id.contains("smallpox")
                || id.contains("insect")
                || id.contains("ganesha")
                || id.contains("tamamo")
                || id.contains("akuro")
                || id.contains("samurai")
                || id.contains("hanako")
                || (id.contains("naoya") && id.contains("cursed"))) {
            return true;
        }
        return false;
    }

    public static boolean hasStoredSpirits(ServerPlayer player) {
        return !getStoredSlots(player).isEmpty();
    }

    private static net.minecraft.world.level.LevelAccessor getDimension(ServerPlayer player) {
        // Returns null for a non-server level; the server lookup also yields null when that
        // dimension is not loaded, which both finders treat as no match.
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return null;
        return serverLevel.m_7654_().m_129880_(
                ResourceKey.m_135785_(
                        Registries.f_256858_,
                        new ResourceLocation("jujutsucraft:cursed_spirit_manipulation_dimension")));
    }

    // ── Pending heal ──────────────────────────────────────────────────────────

    public static void incrementPendingHeal(ServerPlayer player) {
        player.getPersistentData().m_128405_(PENDING_HEAL_KEY,
                player.getPersistentData().m_128451_(PENDING_HEAL_KEY) + 1);
    }

    public static int consumePendingHeal(ServerPlayer player) {
        int ticks = player.getPersistentData().m_128451_(PENDING_HEAL_KEY);
        player.getPersistentData().m_128405_(PENDING_HEAL_KEY, 0);
        // Each full 100 ticks yield 5, and the remainder is lost to the reset: 250 ticks give 10,
        // and 99 give 0.
        return (ticks / 100) * 5;
    }

    public static int getPendingHealTicks(ServerPlayer player) {
        return player.getPersistentData().m_128451_(PENDING_HEAL_KEY);
    }
}
