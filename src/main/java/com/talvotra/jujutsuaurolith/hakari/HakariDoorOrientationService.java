/*
 * On each living tick of an EntityDoorsEntity, the door is passed first to reserve-ball tracking
 * and then to orientation locking, both handled in other Hakari services.
 */
package com.talvotra.jujutsuaurolith.hakari;

import net.mcreator.jujutsucraft.entity.EntityDoorsEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HakariDoorOrientationService {

    private HakariDoorOrientationService() {
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if ((Object) event.getEntity() instanceof EntityDoorsEntity doorsEntity) {
            // Tracking runs before the orientation lock on every tick.
            HakariReserveBallService.updateReserveBallDoorTracking(doorsEntity);
            HakariDoorService.lockDoorOrientation(doorsEntity);
        }
    }
}
