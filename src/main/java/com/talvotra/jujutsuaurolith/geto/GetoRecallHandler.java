/*
 * Returns summoned spirits to the player's storage. For each live spirit, the code writes its hp,
 * maxHp and the NBT snapshot from m_20240_ back into its named storage entry, then calls m_146870_
 * on it and drops its summon-slot link. recallAll first walks the stored named spirits through
 * GetoSummonHandler. It then sweeps the whole level for any other living entity flagged
 * CursedSpirit whose OWNER_UUID matches the player, and matches those to storage by the text from
 * m_7755_.
 */
package com.talvotra.jujutsuaurolith.geto;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class GetoRecallHandler {

    private GetoRecallHandler() {}

    public static void recallAll(ServerPlayer player) {
        List<GetoStorageService.StoredSpirit> namedSpirits = GetoStorageService.getNamedSpirits(player);

        for (GetoStorageService.StoredSpirit spirit : namedSpirits) {
            Entity entity = GetoSummonHandler.resolveSummonedEntity(player, spirit.slot());
            if (entity instanceof LivingEntity living) {
                double hp = living.m_21223_();
                double maxHp = living.m_21233_();
                CompoundTag currentNbt = living.m_20240_(new CompoundTag());
                GetoStorageService.updateNamedSpiritHp(player, spirit.slot(), hp, maxHp);
                GetoStorageService.updateNamedSpiritNbt(player, spirit.slot(), currentNbt);
            }
            if (entity != null) entity.m_146870_();
            // removeSummonedSlot runs even when no entity resolved, unlike in recallNamedSlot, so
            // links to entities that are already gone are cleared as well.
            GetoSummonHandler.removeSummonedSlot(player, spirit.slot());
        }

        ServerLevel level = player.m_284548_();
        // The level's entities are copied into a list first, so the loop walks a fixed snapshot
        // while m_146870_ is called on entities inside it.
        List<Entity> levelEntities = new ArrayList<>();
        level.m_8583_().forEach(levelEntities::add);
        for (Entity entity : levelEntities) {
            if (entity instanceof LivingEntity living) {
                // An entity is swept only if it carries the CursedSpirit flag, its OWNER_UUID
                // string equals the player's m_20149_ value, and m_7306_(player) is false.
                if (!living.m_7306_(player) && living.getPersistentData().m_128471_("CursedSpirit")
                        && player.m_20149_().equals(living.getPersistentData().m_128461_("OWNER_UUID"))) {
                    String id = living.m_7755_().getString();
                    double hp = living.m_21223_();
                    double maxHp = living.m_21233_();
                    CompoundTag currentNbt = living.m_20240_(new CompoundTag());
                    // Both outcomes end in m_146870_. A spirit whose name matches no stored entry
                    // still leaves the world, but storage is not updated for it.
                    if (!updateStoredHp(player, id, hp, maxHp, currentNbt)) {
                        living.m_146870_();
                        continue;
                    }
                    living.m_146870_();
                }
            }
        }
    }

    public static void recallNamedSlot(ServerPlayer player, int storageSlot) {
        Entity entity = GetoSummonHandler.resolveSummonedEntity(player, storageSlot);
        if (entity == null) {
            // Entity already despawned — don't consume/destroy the spirit
            return;
        }
        if (entity instanceof LivingEntity living) {
            double hp = living.m_21223_();
            double maxHp = living.m_21233_();
            CompoundTag currentNbt = living.m_20240_(new CompoundTag());
            GetoStorageService.updateNamedSpiritHp(player, storageSlot, hp, maxHp);
            GetoStorageService.updateNamedSpiritNbt(player, storageSlot, currentNbt);
        }
        entity.m_146870_();
        GetoSummonHandler.removeSummonedSlot(player, storageSlot);
    }

    /**
     * Matching uses the exact, non-normalized stored name and takes the first hit. The entry is
     * removed and re-added through addNamedSpirit, so it lands in the lowest free slot: with slots
     * 0, 2 and 3 stored, updating slot 3 puts it back in slot 1. The return value reports the name
     * match, not what addNamedSpirit returned.
     */
    private static boolean updateStoredHp(ServerPlayer player, String entityId, double hp, double maxHp,
                                          CompoundTag entityNbt) {
        List<GetoStorageService.StoredSpirit> spirits = GetoStorageService.getNamedSpirits(player);
        for (GetoStorageService.StoredSpirit s : spirits) {
            if (s.name().equals(entityId)) {
                CompoundTag nbtToStore = entityNbt != null ? entityNbt : s.entityNbt();
                GetoStorageService.removeNamedSpirit(player, s.slot());
                GetoStorageService.addNamedSpirit(player, s.name(), s.entityId(), s.grade(), s.techniqueId(), hp, maxHp, nbtToStore);
                return true;
            }
        }
        return false;
    }
}
