/*
 * Tells YutaRikaService when either kind of Rika entity dies and its stored owner resolves to a
 * server player; it runs at HEAD, before the native death procedure's body, and never cancels it.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.yuta.YutaRikaService;

import net.mcreator.jujutsucraft.entity.Rika2Entity;
import net.mcreator.jujutsucraft.entity.RikaEntity;
import net.mcreator.jujutsucraft.procedures.DieRikaProcedure;
import net.mcreator.jujutsucraft.procedures.GetEntityFromUUIDProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When a player-owned Rika dies, notify {@link YutaRikaService} for the owning player.
 */
@Mixin(value = DieRikaProcedure.class, remap = false)
public class DieRikaProcedureYutaDeathMixin {

    @Inject(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"),
            require = 1
    )
    private static void aurolith$notifyYutaRikaDeath(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity == null) {
            return;
        }
        // Any other entity passed to this procedure is ignored.
        if (!(entity instanceof RikaEntity) && !(entity instanceof Rika2Entity)) {
            return;
        }

        // The owner is stored as a UUID string; an empty or blank value means there is no owner,
        // and nothing is reported.
        String ownerUuid = entity.getPersistentData().m_128461_("OWNER_UUID");
        if (ownerUuid == null || ownerUuid.isBlank()) {
            return;
        }

        Entity owner = GetEntityFromUUIDProcedure.execute(world, ownerUuid);
        // Owners that cannot be found, or are not server players, are not reported.
        if (owner instanceof ServerPlayer player) {
            YutaRikaService.onRikaDeath(player);
        }
    }
}
