/*
 * Runs after Test2Procedure.execute returns and gives a deferred heal to the player's spirits. It
 * acts only on the server, only for a ServerPlayer, and only when either curse-technique slot
 * holds 18.0. It takes the pending amount from GetoSpiritQuery.consumePendingHeal, then scans the
 * cursed_spirit_manipulation_dimension level. Each living entity there, other than the player,
 * whose "friend_num_worker" equals the player's "friend_num" is healed, capped at its maximum.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.geto.GetoSpiritQuery;

import java.util.List;

import net.mcreator.jujutsucraft.network.JujutsucraftModVariables;
import net.mcreator.jujutsucraft.procedures.Test2Procedure;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Test2Procedure.class, remap = false)
public class Test2SummonMixin {

    /**
     * Injecting at RETURN applies the heal after the procedure has finished its own changes.
     */
    @Inject(method = "execute", at = @At("RETURN"))
    private static void aurolith$applyDeferredHeal(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity == null || world.m_5776_()) return;
        if (!(entity instanceof ServerPlayer player)) return;

        JujutsucraftModVariables.PlayerVariables vars = player.getCapability(JujutsucraftModVariables.PLAYER_VARIABLES_CAPABILITY, null)
                .orElse(null);
        if (vars == null) return;
        // This check comes before consumePendingHeal, so players without technique 18.0 in either
        // slot keep any pending amount.
        if (vars.PlayerCurseTechnique != 18.0 && vars.PlayerCurseTechnique2 != 18.0) return;

        int heal = GetoSpiritQuery.consumePendingHeal(player);
        // A result of zero or below means nothing is pending.
        if (heal <= 0) return;

        if (!(world instanceof ServerLevel serverLevel)) return;
        LevelAccessor dimWorld = serverLevel.m_7654_().m_129880_(
                ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("jujutsucraft:cursed_spirit_manipulation_dimension")));
        if (dimWorld == null) return;

        double friendNum = player.getPersistentData().m_128459_("friend_num");
        // The search box is a single point at (0, 128, 0) expanded by 128, so only entities near
        // the dimension's origin are considered.
        Vec3 center = new Vec3(0, 128, 0);
        // The raw List cast turns the query result into List<Entity> for the loop.
        for (Entity e : (List<Entity>) (List) dimWorld.m_6443_(Entity.class,
                new AABB(center, center).m_82400_(128d), e1 -> true)) {
            if (e instanceof LivingEntity le && e.m_6084_()) {
                if (e.m_7306_(player)) continue;
                // This is an exact double comparison, so a spirit is healed only when its stored
                // worker number is the same value as the player's.
                if (e.getPersistentData().m_128459_("friend_num_worker") == friendNum) {
                    // For example, 15 health plus a heal of 10 against a maximum of 20 gives
                    // min(25, 20) = 20.
                    float newHP = Math.min(le.m_21223_() + heal, le.m_21233_());
                    le.m_21153_(newHP);
                }
            }
        }
    }
}
