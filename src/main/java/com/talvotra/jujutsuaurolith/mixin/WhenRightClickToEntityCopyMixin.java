package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.WhenRightClickToEntityProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes the player's capability report the copied technique for the duration of the
 * {@code onRightClickEntity} call.
 *
 * At HEAD of {@code onRightClickEntity}: if {@code aurolith:active_copy_technique > 0},
 * saves the capability's CT in a thread-local and sets it to
 * {@code aurolith:active_copy_technique}, so every switch/case inside
 * {@link WhenRightClickToEntityProcedure} sees the copied CT.
 *
 * At RETURN: restores the saved CT value from the thread-local.
 *
 * Only fires for {@link ServerPlayer} entities — mob interactions are unaffected.
 */
@Mixin(value = WhenRightClickToEntityProcedure.class, remap = false)
public class WhenRightClickToEntityCopyMixin {

    // Stores the capability's original CT between HEAD and RETURN.
    private static final ThreadLocal<Double> savedCT = new ThreadLocal<>();

    @Inject(
        method = "onRightClickEntity(Lnet/minecraftforge/event/entity/player/PlayerInteractEvent$EntityInteract;)V",
        at = @At("HEAD")
    )
    private static void aurolith$setCopyCT(PlayerInteractEvent.EntityInteract event, CallbackInfo ci) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        int activeCopy = player.getPersistentData().m_128451_("aurolith:active_copy_technique");
        // Zero or negative leaves the capability alone and saves nothing, so RETURN finds no saved
        // value and does nothing.
        if (activeCopy <= 0) return;

        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
              .ifPresent(cap -> {
                  // Saved before the overwrite so RETURN can restore it. The int copy ID is stored
                  // into the double field.
                  savedCT.set(cap.PlayerCurseTechnique);
                  cap.PlayerCurseTechnique = activeCopy;
                  // Synced on both swap and restore, so the player sees the copied value only
                  // during this call.
                  cap.syncPlayerVariables(player);
              });
    }

    @Inject(
        method = "onRightClickEntity(Lnet/minecraftforge/event/entity/player/PlayerInteractEvent$EntityInteract;)V",
        at = @At("RETURN")
    )
    private static void aurolith$restoreCT(PlayerInteractEvent.EntityInteract event, CallbackInfo ci) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // The saved value is kept per thread, so HEAD and RETURN must run on the same thread to
        // pair up.
        Double saved = savedCT.get();
        if (saved == null) return; // HEAD didn't modify the CT — nothing to restore

        // Cleared before restoring, so a later call without a copy cannot pick up this value.
        savedCT.remove();

        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
              .ifPresent(cap -> {
                  cap.PlayerCurseTechnique = saved;
                  cap.syncPlayerVariables(player);
              });
    }
}
