/*
 * Before AuthenticMutualLoveProcedure.execute runs for a server player, copies that player's
 * katana pool of technique ids from YutaDomainService into the player's persistent NBT. A flag key
 * makes the copy happen at most once per player. An empty pool sets no flag, so the copy is tried
 * again on the next call.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.yuta.YutaDomainService;

import java.util.List;

import net.mcreator.jujutsucraft.procedures.AuthenticMutualLoveProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AuthenticMutualLoveProcedure.class, remap = false)
public class AuthenticMutualLoveKatanaPoolMixin {

    /**
     * Flag key. Once set, later calls leave the stored pool untouched.
     */
    private static final String POOL_STORED_KEY = "aurolith:domain_katana_pool_loaded";
    /**
     * Prefix for the stored list: the count goes under "_count" and each id goes under "_" plus
     * its index.
     */
    private static final String POOL_KEY = "aurolith:copy_tech_id";

    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), require = 1)
    private static void aurolith$prepareKatanaPool(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        if (player.getPersistentData().m_128471_(POOL_STORED_KEY)) {
            return;
        }

        List<Integer> pool = YutaDomainService.getKatanaPoolTechIds(player);
        // Returning before the flag is set means players with no pool yet are checked again on
        // every call.
        if (pool.isEmpty()) {
            return;
        }

        player.getPersistentData().m_128379_(POOL_STORED_KEY, true);
        // Example: a pool of [3, 7] writes aurolith:copy_tech_id_count = 2,
        // aurolith:copy_tech_id_0 = 3 and aurolith:copy_tech_id_1 = 7.
        player.getPersistentData().m_128405_(POOL_KEY + "_count", pool.size());
        for (int i = 0; i < pool.size(); i++) {
            player.getPersistentData().m_128405_(POOL_KEY + "_" + i, pool.get(i));
        }
    }
}
