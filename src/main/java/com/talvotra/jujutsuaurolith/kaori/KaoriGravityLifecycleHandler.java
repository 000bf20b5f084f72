/*
 * Calls KaoriGravityActivationService.forceClear whenever a ServerPlayer logs out, logs in,
 * changes dimension, dies or starts mounting. That removes both gravity sources, resets the
 * persistent flags and syncs the state. Entities that are not ServerPlayer instances are ignored
 * by every handler.
 */
package com.talvotra.jujutsuaurolith.kaori;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Clears Kaori gravity state on logout, login, dimension change, death
 * and mounting.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KaoriGravityLifecycleHandler {
    private KaoriGravityLifecycleHandler() {}

    @SubscribeEvent
    public static void onLogout(
            PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            KaoriGravityActivationService.forceClear(sp);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // On login the same reset runs, so the three persistent flags are written as false and a
        // sync is sent even when both maps hold no entry for the player.
        if (event.getEntity() instanceof ServerPlayer sp) {
            KaoriGravityActivationService.forceClear(sp);
        }
    }

    @SubscribeEvent
    public static void onDimensionChange(
            PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            KaoriGravityActivationService.forceClear(sp);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            KaoriGravityActivationService.forceClear(sp);
        }
    }

    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        // Dismount events and canceled mounts return early, so only a mount that goes ahead clears
        // the gravity state.
        if (!event.isMounting() || event.isCanceled()) return;
        if (event.getEntityMounting() instanceof ServerPlayer sp) {
            KaoriGravityActivationService.forceClear(sp);
        }
    }
}
