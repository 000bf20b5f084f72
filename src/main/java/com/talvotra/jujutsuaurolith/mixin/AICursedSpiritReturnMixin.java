/*
 * Returns a named summoned spirit to its owner's storage instead of letting either flying-attack
 * AI procedure run. On the server, an entity flagged GETO_NAMED_SUMMON whose OWNER_UUID names an
 * online player is matched by entity id against the owner's summoned-slot map. On a match, its
 * health, max health and saved NBT are written into that storage slot and the slot is released.
 * The entity is then discarded, the owner's UpdateSkills flag is set and the AI is cancelled,
 * whether or not a slot matched.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.geto.GetoStorageService;
import com.talvotra.jujutsuaurolith.geto.GetoSummonHandler;

import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = {
        "net.mcreator.jujutsucraft.procedures.AICursedSpiritsFlyingAttackProcedure",
        "net.mcreator.jujutsucraft.procedures.AICursedSpiritsFlyingAttack2Procedure"
}, remap = false)
public class AICursedSpiritReturnMixin {
    // Named summons are stored back into the owner's storage and removed instead of running the vanilla AI.
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void onExecute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity == null || world.m_5776_()) return;

        if (!entity.getPersistentData().m_128471_("GETO_NAMED_SUMMON")) return;

        String ownerUuid = entity.getPersistentData().m_128461_("OWNER_UUID");
        // "NONE" is treated like a missing owner, so the original AI keeps running.
        if (ownerUuid.isEmpty() || "NONE".equals(ownerUuid)) return;

        UUID uuid;
        try {
            uuid = UUID.fromString(ownerUuid);
        } catch (IllegalArgumentException e) {
            return;
        }

        ServerPlayer owner = entity.m_20194_().m_6846_().m_11259_(uuid);
        // Only online players are found, so with the owner offline the spirit stays and its AI
        // runs.
        if (owner == null) return;

        // Keys are storage slots and values are the ids of the entities summoned from them. The
        // first slot whose id equals this entity's is used.
        Map<Integer, Integer> summoned = GetoSummonHandler.getAllSummonedSlots(owner);
        int foundSlot = -1;
        for (Map.Entry<Integer, Integer> entry : summoned.entrySet()) {
            if (entry.getValue() == entity.m_19879_()) {
                foundSlot = entry.getKey();
                break;
            }
        }

        if (foundSlot >= 0) {
            // An entity that is not living has no health, so 100 of 100 and an empty tag are
            // stored for it.
            double hp = (entity instanceof LivingEntity living ? living.m_21223_() : 100.0);
            double maxHp = (entity instanceof LivingEntity living ? living.m_21233_() : 100.0);
            CompoundTag currentNbt =
                    (entity instanceof LivingEntity living) ? living.m_20240_(new CompoundTag())  : new CompoundTag();

            // The spirit's state is written before the slot is freed, so the stored entry reflects
            // the entity at the moment it is removed.
            GetoStorageService.updateNamedSpiritHp(owner, foundSlot, hp, maxHp);
            GetoStorageService.updateNamedSpiritNbt(owner, foundSlot, currentNbt);
            GetoSummonHandler.removeSummonedSlot(owner, foundSlot);
        }

        // This runs even when no slot matched, so a named summon with no slot record is removed
        // too.
        entity.m_146870_();
        owner.getPersistentData().m_128379_("UpdateSkills", true);
        ci.cancel();
    }
}
