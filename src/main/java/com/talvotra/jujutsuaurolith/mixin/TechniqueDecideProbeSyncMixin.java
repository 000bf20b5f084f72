/*
 * Suppresses the client sync of player variables that TechniqueDecideProcedure.execute performs
 * while a cycler probe is running, so values changed during a probe stay on the server. Outside a
 * probe, the sync runs unchanged.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.cycler.CyclerCustomizationService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Prevents server-side cycler probes from syncing player variables to the client.
 */
@Mixin(value = TechniqueDecideProcedure.class, remap = false, priority = 850)
public class TechniqueDecideProbeSyncMixin {

    @Redirect(method = "execute(Lnet/minecraft/world/entity/Entity;ZZDDDLjava/lang/String;)V",
            at = @At(value = "INVOKE",
                     target = "Lnet/mcreator/jujutsucraft/network/JujutsucraftModVariables$PlayerVariables;syncPlayerVariables(Lnet/minecraft/world/entity/Entity;)V"),
            require = 1)
    private static void aurolith$skipProbeSelectionSync(JujutsucraftModVariables.PlayerVariables playerVars,
                                                        Entity entity) {
        // While probing, the sync is skipped entirely. The client keeps its previous values until
        // a later sync.
        if (!CyclerCustomizationService.isProbing()) {
            playerVars.syncPlayerVariables(entity);
        }
    }
}
