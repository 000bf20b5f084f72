/*
 * Registers a Forge player-tick listener and passes each call, unchanged, to
 * TransformationStateService, along with static entry points for state sync and amber-bonus
 * clearing. It holds no state of its own.
 */
package com.talvotra.jujutsuaurolith.transform;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge finds this class by the annotation and registers its static SubscribeEvent methods on the
 * FORGE bus for this mod id.
 */
@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TransformationArmorHandler {
    private TransformationArmorHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        TransformationStateService.onPlayerTick(event);
    }

    public static void syncTransformationState(Entity entity) {
        TransformationStateService.syncTransformationState(entity);
    }

    /**
     * Chosen over the Entity overload whenever the argument's static type is Player.
     */
    public static void syncTransformationState(Player player) {
        TransformationStateService.syncTransformationState(player);
    }

    public static void clearKashimoAmberBonuses(Player player) {
        TransformationStateService.clearKashimoAmberBonuses(player);
    }
}
