/*
 * Forces a release of each hotkey-driven feature for a server player whenever Forge reports a
 * clone or a logout. Held states therefore end with the old entity or the session instead of
 * carrying over. One private helper runs the same release sequence each time.
 */
package com.talvotra.jujutsuaurolith.hotkey;

import com.talvotra.jujutsuaurolith.cycler.CyclerMoveHotkeyService;
import com.talvotra.jujutsuaurolith.domain.DomainHotkeyService;
import com.talvotra.jujutsuaurolith.domain.GenericBarrierService;
import com.talvotra.jujutsuaurolith.rct.HealingOutputHandler;
import com.talvotra.jujutsuaurolith.weapon.WeaponTechniqueImbueService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "jujutsucraft_aurelionite", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HotkeyLifecycleHandler {
    private HotkeyLifecycleHandler() {
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // A clone yields two entities, and both are released, because either one may still carry
        // held flags.
        if (event.getOriginal() instanceof ServerPlayer original) {
            releaseAllHeld(original);
        }

        if (event.getEntity() instanceof ServerPlayer replacement) {
            releaseAllHeld(replacement);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            releaseAllHeld(player);
        }
    }

    private static void releaseAllHeld(ServerPlayer player) {
        CyclerMoveHotkeyService.releaseAllHeld(player);
        // The domain, barrier and healing handlers are each called with both flags false to end
        // any hold.
        DomainHotkeyService.handle(player, false, false);
        GenericBarrierService.handleHotkey(player, false, false);
        HealingOutputHandler.handleHotkey(player, false, false);
        // Weapon imbue is reset through its own clear call rather than a held-flag handler.
        WeaponTechniqueImbueService.clearActivationState(player);
    }
}
