package com.talvotra.jujutsuaurolith.geto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Handles summoning stored spirits to the world and tracking summon state on the player.
 *
 * Summon tracking is stored in the player's persistent data under "geto_summoned" as a CompoundTag
 * with keys like "slot_5" -> entity ID, plus the entity's UUID and dimension for each slot.
 *
 * All methods are static and must be called server-side.
 */
public final class GetoSummonHandler {

    /**
     * Holds the per-slot summon records: "slot_N" keeps the entity ID, and "slot_N_uuid" and
     * "slot_N_dimension" hold the UUID and dimension when they were known at summon time.
     */
    private static final String SUMMONED_KEY = "geto_summoned";

    private GetoSummonHandler() {}

    // ── Named summon ────────────────────────────────────────────────────────────
    /**
     * Summons a specific named shikigami from the player's storage by slot.
     *
     * @param player the player casting the summon
     * @param slot the storage slot
     * @return the spawned LivingEntity, or null on failure
     */
    public static LivingEntity summonNamedSpirit(ServerPlayer player, int slot) {
        // Check if already summoned
        if (isSpiritSummoned(player, slot)) {
            // A slot is refused while its tracked spirit still resolves to a live entity owned by
            // this player.
            player.m_5661_(Component.m_237113_("§cThis spirit is already summoned!"), true);
            return null;
        }

        // Read stored spirits and find the one at this slot
        List<GetoStorageService.StoredSpirit> spirits = GetoStorageService.getNamedSpirits(player);
        GetoStorageService.StoredSpirit target = null;
        for (GetoStorageService.StoredSpirit s : spirits) {
            if (s.slot() == slot) {
                target = s;
                break;
            }
        }
        if (target == null) return null;

        // Resolve entity type
        ResourceLocation entityKey = ResourceLocation.m_135820_(target.entityId());
        if (entityKey == null) return null;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(entityKey);
        if (type == null) return null;

        // Spawn near player
        ServerLevel level = player.m_284548_();
        // Each horizontal offset is (int)(random * 4 - 2), which truncates toward zero. For
        // example, 0.1 gives -1.6 and becomes -1, while 0.4 gives -0.4 and becomes 0. The results
        // are -1, 0 or 1, with 0 about twice as likely, and -2 only when random is exactly 0.
        BlockPos pos = player.m_20183_().m_7918_(
                (int) (Math.random() * 4 - 2), 1, (int) (Math.random() * 4 - 2));
        Entity entity = type.m_20615_(level);
        if (entity instanceof LivingEntity living) {
            // Apply stored NBT if available (strip transient fields)
            if (target.entityNbt() != null) {
                CompoundTag nbt = target.entityNbt().m_6426_();
                // UUID, Pos and id are removed so the stored data cannot give the new entity the
                // saved spirit's identity or location.
                nbt.m_128473_("UUID");
                nbt.m_128473_("Pos");
                nbt.m_128473_("id");
                living.m_20258_(nbt);
            }

            // Position and health are set after the stored NBT is applied, so these values
            // override whatever the NBT held.
            living.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
            // Stored hp is clamped to the stored max, so a record with hp above maxHp cannot spawn
            // an over-healed spirit.
            living.m_21153_((float) Math.min(target.hp(), target.maxHp()));

            // Ownership data linking the spirit to the summoning player
            living.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
            living.getPersistentData().m_128379_("GETO_NAMED_SUMMON", true);
            living.getPersistentData().m_128347_("friend_num", player.getPersistentData().m_128459_("friend_num"));
            // Both friend keys take the player's "friend_num" value.
            living.getPersistentData().m_128347_("friend_num_worker", player.getPersistentData().m_128459_("friend_num"));
            living.getPersistentData().m_128359_("owner_name_data", player.m_7755_().getString());

            level.m_7967_(living);

            // Track the summon
            addSummonedSlot(player, slot, living.m_19879_());
            return living;
        }
        // A type that does not produce a LivingEntity is discarded, and nothing is tracked.
        if (entity != null) entity.m_146870_();
        return null;
    }

    // ── Grouped summon (Semi-1, 2, Semi-2, 3) ───────────────────────────────────
    /**
     * Summons a grouped spirit type. Grouped spirits are tracked by entity type count,
     * not by slot, so re-summoning is always allowed (just spawns another copy).
     *
     * @param player the player casting
     * @param grade the Grade to summon
     * @return the spawned entity's ID, or -1 on failure
     */
    public static int summonGroupedSpirit(ServerPlayer player, GetoSpiritRegistry.Grade grade) {
        String entityTypeName = switch (grade) {
            case SEMI_1 -> "jujutsucraft:cursed_spirit_grade_semi_1";
            case GRADE_2 -> "jujutsucraft:cursed_spirit_grade_2";
            case SEMI_2 -> "jujutsucraft:cursed_spirit_grade_semi_2";
            case GRADE_3 -> "jujutsucraft:cursed_spirit_grade_3";
            default -> null;
        };
        if (entityTypeName == null) return -1;

        // Verify player has at least one of this type
        int count = GetoStorageService.getGroupedCount(player, grade);
        // The count is checked before spawning, and one spirit is consumed only after a successful
        // spawn, so a failed spawn costs nothing.
        if (count <= 0) return -1;

        ResourceLocation key = ResourceLocation.m_135820_(entityTypeName);
        if (key == null) return -1;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(key);
        if (type == null) return -1;

        ServerLevel level = player.m_284548_();
        BlockPos pos = player.m_20183_().m_7918_(
                (int) (Math.random() * 4 - 2), 1, (int) (Math.random() * 4 - 2));
        Entity entity = type.m_20615_(level);
        if (entity instanceof LivingEntity living) {
            living.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);

            // Same ownership keys as named summons
            living.getPersistentData().m_128359_("OWNER_UUID", player.m_20149_());
            living.getPersistentData().m_128347_("friend_num", player.getPersistentData().m_128459_("friend_num"));
            living.getPersistentData().m_128347_("friend_num_worker", player.getPersistentData().m_128459_("friend_num"));

            level.m_7967_(living);

            // Consume one spirit from storage
            GetoStorageService.consumeGroupedSpirits(player, grade, 1);

            return living.m_19879_();
        }
        if (entity != null) entity.m_146870_();
        return -1;
    }

    // ── Summon tracking via player persistent data ──────────────────────────────

    /** Returns a map of storage slot -> entity ID for all currently summoned named spirits. */
    public static Map<Integer, Integer> getAllSummonedSlots(ServerPlayer player) {
        CompoundTag data = player.getPersistentData().m_128469_(SUMMONED_KEY);
        Map<Integer, Integer> result = new HashMap<>();
        for (String key : data.m_128431_()) {
            if (key.startsWith("slot_")) {
                try {
                    // Keys such as "slot_5_uuid" also start with "slot_". Parsing "5_uuid" throws,
                    // and the catch skips it, so only the plain ID keys are collected.
                    int slot = Integer.parseInt(key.substring(5));
                    result.put(slot, data.m_128451_(key));
                } catch (NumberFormatException ignored) {}
            }
        }
        return result;
    }

    /** Records that the given storage slot has a summoned entity. */
    public static void addSummonedSlot(ServerPlayer player, int storageSlot, int entityId) {
        CompoundTag data = player.getPersistentData().m_128469_(SUMMONED_KEY);
        data.m_128405_("slot_" + storageSlot, entityId);
        ServerLevel level = player.m_284548_();
        // The entity is looked up only in the player's current level. If it is not found there,
        // only the numeric ID is written.
        Entity entity = level.m_6815_(entityId);
        if (entity != null) {
            data.m_128359_("slot_" + storageSlot + "_uuid", entity.m_20148_().toString());
            data.m_128359_("slot_" + storageSlot + "_dimension", level.m_46472_().m_135782_().toString());
        }
        player.getPersistentData().m_128365_(SUMMONED_KEY, data);
    }

    /** Removes a summoned slot record. */
    public static void removeSummonedSlot(ServerPlayer player, int storageSlot) {
        CompoundTag data = player.getPersistentData().m_128469_(SUMMONED_KEY);
        // All three keys are cleared together, so neither the UUID path nor the ID fallback in
        // resolveSummonedEntity can find the old summon.
        data.m_128473_("slot_" + storageSlot);
        data.m_128473_("slot_" + storageSlot + "_uuid");
        data.m_128473_("slot_" + storageSlot + "_dimension");
        player.getPersistentData().m_128365_(SUMMONED_KEY, data);
    }

    /** Returns the entity ID of the spirit summoned from the given slot, or 0 if none is found. */
    public static int getSummonedEntityId(ServerPlayer player, int storageSlot) {
        Entity entity = resolveSummonedEntity(player, storageSlot);
        return entity != null ? entity.m_19879_() : 0;
    }

    /**
     * The UUID and dimension path is tried first so a spirit can be found in any dimension. The
     * bare entity ID is the fallback and is searched only in the player's current level. Both
     * paths return an entity only if its OWNER_UUID matches this player.
     */
    public static Entity resolveSummonedEntity(ServerPlayer player, int storageSlot) {
        CompoundTag data = player.getPersistentData().m_128469_(SUMMONED_KEY);
        String uuidText = data.m_128461_("slot_" + storageSlot + "_uuid");
        String dimensionText = data.m_128461_("slot_" + storageSlot + "_dimension");

        // The UUID lookup is skipped when either text is empty, which is the case for slots
        // recorded without them.
        if (!uuidText.isEmpty() && !dimensionText.isEmpty()) {
            try {
                ResourceLocation dimensionId = ResourceLocation.m_135820_(dimensionText);
                if (dimensionId != null) {
                    ServerLevel level = player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimensionId));
                    if (level != null) {
                        Entity entity = level.m_8791_(UUID.fromString(uuidText));
                        if (entity != null && player.m_20149_().equals(entity.getPersistentData().m_128461_("OWNER_UUID"))) {
                            return entity;
                        }
                    }
                }
            } catch (IllegalArgumentException ignored) {}
        }

        int legacyId = data.m_128451_("slot_" + storageSlot);
        Entity entity = player.m_284548_().m_6815_(legacyId);
        if (entity != null && player.m_20149_().equals(entity.getPersistentData().m_128461_("OWNER_UUID"))) {
            return entity;
        }
        return null;
    }

    public static boolean isSpiritSummoned(ServerPlayer player, int storageSlot) {
        return getSummonedEntityId(player, storageSlot) != 0;
    }
}
