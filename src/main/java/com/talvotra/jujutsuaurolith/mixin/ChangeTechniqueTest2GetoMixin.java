/*
 * Fills a player's persistent data with numbered cursed-spirit entries from Geto storage before
 * the technique-change procedure runs, and removes them again after it returns. Named spirits take
 * the first slots, one each, and then each grouped grade takes one slot holding its count. A
 * marker key, written at HEAD only when storage holds spirits, tells the RETURN step to clear
 * slots 1 to 100 and then the marker itself.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.geto.GetoStorageService;

import java.util.List;

import net.mcreator.jujutsucraft.procedures.ChangeTechniqueTest2Procedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ChangeTechniqueTest2Procedure.class, remap = false)
public class ChangeTechniqueTest2GetoMixin {
 
    @Inject(method = "execute", at = @At("HEAD"))
    private static void beforeExecute(LevelAccessor world, double x, double y, double z, Entity entity,
            double param1, double param2, CallbackInfoReturnable<Boolean> cir) {
        if (entity instanceof ServerPlayer serverPlayer) {
            populateJjcKeysFromNbt(serverPlayer);
            // Without stored spirits no marker is written, so the RETURN step leaves the keys
            // alone.
            if (GetoStorageService.getTotalStoredCount(serverPlayer) > 0) {
                serverPlayer.getPersistentData().m_128347_("_restore_spirits_check_", 0);
            }
        }
    }
 
    @Inject(method = "execute", at = @At("RETURN"))
    private static void afterExecute(LevelAccessor world, double x, double y, double z, Entity entity,
            double param1, double param2, CallbackInfoReturnable<Boolean> cir) {
        if (entity instanceof ServerPlayer serverPlayer) {
            // Only the marker's presence is checked, not its value.
            if (serverPlayer.getPersistentData().m_128441_("_restore_spirits_check_")) {
                clearJjcKeys(serverPlayer);
                serverPlayer.getPersistentData().m_128473_("_restore_spirits_check_");
            }
        }
    }
 
    private static void populateJjcKeysFromNbt(ServerPlayer player) {
        // Slot numbers start at 1 and are shared by both loops, so grouped entries continue after
        // the last named one.
        int slot = 1;
 
        List<GetoStorageService.StoredSpirit> named =
                GetoStorageService.getNamedSpirits(player);
        for (GetoStorageService.StoredSpirit s : named) {
            // Each slot uses three keys: the base key holds the slot number, _name holds the
            // display text and _num holds the count.
            String key = "data_cursed_spirit_manipulation" + slot;
            player.getPersistentData().m_128347_(key, slot);
            player.getPersistentData().m_128359_(key + "_name", s.name());
            player.getPersistentData().m_128347_(key + "_num", 1);
            slot++;
        }
 
        List<GetoStorageService.GroupedSpirit> grouped =
                GetoStorageService.getGroupedSpirits(player);
        for (GetoStorageService.GroupedSpirit g : grouped) {
            String key = "data_cursed_spirit_manipulation" + slot;
            player.getPersistentData().m_128347_(key, slot);
            // For example, a grade named GRADE_2 with a count of 4 gives the label "GRADE 2 x4"
            // and a _num of 4.
            String label = g.grade().name().replace("_", " ") + " x" + g.count();
            player.getPersistentData().m_128359_(key + "_name", label);
            player.getPersistentData().m_128347_(key + "_num", g.count());
            slot++;
        }
 
        // A slot above 1 means at least one entry was written, and slot 1's base key is then set
        // to 1.0 again.
        if (slot > 1) {
            player.getPersistentData().m_128347_("data_cursed_spirit_manipulation1", 1.0);
        }
    }
 
    private static void clearJjcKeys(ServerPlayer player) {
        // A fixed range of 100 slots is cleared, whatever number was written.
        for (int i = 1; i <= 100; i++) {
            String key = "data_cursed_spirit_manipulation" + i;
            player.getPersistentData().m_128473_(key);
            player.getPersistentData().m_128473_(key + "_name");
            player.getPersistentData().m_128473_(key + "_num");
        }
    }
}
