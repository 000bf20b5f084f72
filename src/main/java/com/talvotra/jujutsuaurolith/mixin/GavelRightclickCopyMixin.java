/*
 * Around each execute of the gavel right-click procedure, a server player whose persistent active
 * copy technique is 27 has PlayerCurseTechnique temporarily set to 27. The HEAD hook saves the old
 * value in a thread-local, sets and syncs it, and the RETURN hook restores, syncs and clears it.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.GavelRightclickedProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the player's active copy technique is 27, sets PlayerCurseTechnique
 * to 27 for the duration of GavelRightclickedProcedure and restores the
 * previous value afterwards.
 */
@Mixin(value = GavelRightclickedProcedure.class, remap = false)
public class GavelRightclickCopyMixin {

    /**
     * Links the HEAD and RETURN hooks of a single execute on the same thread. A null value means
     * the HEAD hook changed nothing and there is nothing to restore.
     */
    private static final ThreadLocal<Double> savedCT = new ThreadLocal<>();

    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"))
    private static void aurolith$setCopyCT(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
        if (!(entity instanceof ServerPlayer player))
            return;
        if (player.getPersistentData().m_128451_("aurolith:active_copy_technique") != 27)
            return;
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(cap -> {
                    // The save happens only inside ifPresent, so without the capability nothing is
                    // stored and the restore hook returns early.
                    savedCT.set(cap.PlayerCurseTechnique);
                    cap.PlayerCurseTechnique = 27.0D;
                    // Syncing makes the client see the temporary technique for the duration of the
                    // procedure.
                    cap.syncPlayerVariables(player);
                });
    }

    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("RETURN"))
    private static void aurolith$restoreCT(LevelAccessor world, double x, double y, double z, Entity entity,
            CallbackInfo ci) {
        if (!(entity instanceof ServerPlayer player))
            return;
        Double saved = savedCT.get();
        if (saved == null)
            return;
        // Cleared before restoring so a later call on this thread cannot restore a stale value.
        // The restore does not check the copy technique again.
        savedCT.remove();
        player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .ifPresent(cap -> {
                    cap.PlayerCurseTechnique = saved;
                    cap.syncPlayerVariables(player);
                });
    }
}
