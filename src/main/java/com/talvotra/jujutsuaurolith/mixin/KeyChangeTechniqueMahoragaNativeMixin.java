/*
 * Intercepts the key press that changes the selected technique: on the server it first lets the
 * add-on's custom cycler take the press, and otherwise it adds three extra Mahoraga moves for
 * technique 16. The hook runs at HEAD of the procedure and reads the player's capability
 * variables. When it handles a slot, it calls TechniqueDecideProcedure with technique 16 and that
 * slot, then cancels. In every other case the original procedure runs as usual.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.cycler.CyclerCustomizationService;
import com.talvotra.jujutsuaurolith.cycler.CyclerKeyChangeGate;
import com.talvotra.jujutsuaurolith.mahoraga.MahoragaReworkService;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.mcreator.jujutsucraft.procedures.TechniqueDecideProcedure;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = KeyChangeTechniqueOnKeyPressedProcedure.class, remap = false)
public class KeyChangeTechniqueMahoragaNativeMixin {
    /**
     * The cycler's own order takes the key first when its gate allows. Its native selection replays
     * this procedure in a bypass, which reaches the three extra select slots for technique 16
     * handled below; they cancel the original procedure. Any other slot, technique or non-player
     * entity falls through unchanged.
     */
    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private static void aurolith$addMahoragaNativeMove(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof Player player)) return;
        JujutsucraftModVariables.PlayerVariables playerVars = entity.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        // A missing capability ends the hook without cancelling, so the original procedure still
        // runs.
        if (playerVars == null) return;
        // Only server players reach the cycler; if the gate passes but handleCustomCycle returns
        // false, control still drops to the technique-16 checks below.
        if (entity instanceof ServerPlayer serverPlayer
                && CyclerKeyChangeGate.shouldHandleCustomCycle(CyclerCustomizationService.shouldBypass(),
                        CyclerCustomizationService.isOverlayVisible(serverPlayer), playerVars.noChangeTechnique)
                && CyclerCustomizationService.handleCustomCycle(world, x, y, z, entity)) {
            ci.cancel();
            return;
        }
        // SecondTechnique picks which stored technique id is active; ids and the slot are doubles,
        // so rounding maps 16.0 or 15.9999 to 16 before comparing.
        double techniqueId = playerVars.SecondTechnique ? playerVars.PlayerCurseTechnique2 : playerVars.PlayerCurseTechnique;
        if ((int) Math.round(techniqueId) != 16) return;
        int selectNumber = (int) Math.round(playerVars.PlayerSelectCurseTechnique);
        if (selectNumber == 10) {
            // The label key follows the wheel state: an enabled wheel gives the remove-wheel text,
            // a disabled one the toggle-wheel text.
            String name = Component.m_237115_(MahoragaReworkService.isWheelEnabled(player) ? "jujutsu.technique.mahoraga_remove_wheel" : "jujutsu.technique.mahoraga_toggle_wheel").getString();
            TechniqueDecideProcedure.execute(entity, false, false, 0, 16, 10, name);
            // Cancelling after the decide call keeps the original procedure from also acting on
            // the same slot.
            ci.cancel();
        } else if (selectNumber == 11) {
            TechniqueDecideProcedure.execute(entity, false, false, 20, 16, 11, Component.m_237115_("jujutsu.technique.mahoraga_toggle_mode").getString());
            ci.cancel();
        } else if (selectNumber == 19 && MahoragaReworkService.hasWorldCuttingSlashAdvancement(player)) {
            TechniqueDecideProcedure.execute(entity, false, false, 500, 16, 19, Component.m_237115_("jujutsu.technique.mahoraga19").getString());
            ci.cancel();
        }
    }
}
