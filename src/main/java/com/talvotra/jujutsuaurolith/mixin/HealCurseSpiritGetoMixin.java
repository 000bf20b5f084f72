package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.geto.GetoStorageService;
import com.talvotra.jujutsuaurolith.network.GetoNetwork;

import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.HealCurseSpiritManipulationProcedure;
import net.mcreator.jujutsucraft.procedures.KeyChangeTechniqueOnKeyPressedProcedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = HealCurseSpiritManipulationProcedure.class, remap = false)
public class HealCurseSpiritGetoMixin {

    /**
     * For Geto, this replaces the procedure only on heal ticks. It heals named spirits, repeats
     * the UpdateSkills handling and syncs.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true)
    private static void onExecute(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (!(entity instanceof ServerPlayer player) || world.m_5776_()) return;

        var playerVars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null).orElse(null);
        if (playerVars == null) return;
        if (playerVars.PlayerCurseTechnique != 18 && playerVars.PlayerCurseTechnique2 != 18) return;

        double tick = player.getPersistentData().m_128459_("cnt_cursed_spirit_manipulation");
        // Only exact multiples of 100 (0, 100, 200...) pass. On every other call this sends the
        // summoned spirits' HP and returns before the cancel, so the original procedure runs then.
        if (tick % 100 != 0) {
            GetoNetwork.sendHpSync(player);
            return;
        }

        // Every 100 ticks, heal each damaged named spirit by 5 HP, capped at its max HP.
        List<GetoStorageService.StoredSpirit> named = GetoStorageService.getNamedSpirits(player);
        for (var s : named) {
            if (s.hp() < s.maxHp()) {
                // Example: hp 18 with max 20 gives 20, not 23. Spirits already at max are skipped.
                double healed = Math.min(s.hp() + 5.0, s.maxHp());
                // Writes by slot from the list read above, passing maxHp through unchanged.
                GetoStorageService.updateNamedSpiritHp(player, s.slot(), healed, s.maxHp());
            }
        }

        // Replicate side effects of the original, which is skipped by the cancel.
        if (player.getPersistentData().m_128471_("UpdateSkills")) {
            // The flag is removed before the call, so the technique refresh runs once per set.
            player.getPersistentData().m_128473_("UpdateSkills");
            KeyChangeTechniqueOnKeyPressedProcedure.execute(world, player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
        }
        // Sync runs even when nothing was healed.
        GetoNetwork.syncToPlayer(player);
        ci.cancel();
    }
}
