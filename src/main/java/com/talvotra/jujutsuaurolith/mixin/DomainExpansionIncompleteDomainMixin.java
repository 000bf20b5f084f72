/*
 * Runs before the barrier-creation procedure, only for server players. On the first call of a
 * cast, it decides whether the domain is incomplete and starts a new Idle Death Gamble session. On
 * every call, it keeps the build window in step with the cnt3 counter. The expiry handler removes
 * the once-per-cast flag, which lets the next cast decide again.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.domain.DomainBuildWindowService;
import com.talvotra.jujutsuaurolith.domain.IncompleteDomainUtil;
import com.talvotra.jujutsuaurolith.hakari.HakariJackpotChanceService;

import net.mcreator.jujutsucraft.procedures.DomainExpansionCreateBarrierProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DomainExpansionCreateBarrierProcedure.class, remap = false)
public class DomainExpansionIncompleteDomainMixin {

    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"), require = 0)
    private static void aurolith$decideIncomplete(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Non-player casters get neither an incomplete-domain decision nor a build window.
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }

        CompoundTag data = entity.getPersistentData();

        // Decide incomplete status once per cast
        if (!data.m_128471_("aurolith:incomplete_decided_this_cast")) {
            // The flag is set before the decision, so later calls in the same cast skip this whole
            // block.
            data.m_128379_("aurolith:incomplete_decided_this_cast", true);
            IncompleteDomainUtil.decideIncompleteDomain(player);
            // A new cast is a new session, so Idle Death Gamble's damage pool starts empty.
            HakariJackpotChanceService.beginIdleDeathGambleSession(player);
        }

        // Build window opens once cnt3 reaches 20 and is cleared otherwise
        double cnt3 = data.m_128459_("cnt3");
        // For example, cnt3 at 19.0 closes an open window, while 20.0 or more opens one. The
        // hasWindow checks keep the start from being marked again on each call.
        if (cnt3 >= 20.0) {
            if (!DomainBuildWindowService.hasWindow(player)) {
                DomainBuildWindowService.markBuildStart(player);
            }
        } else {
            if (DomainBuildWindowService.hasWindow(player)) {
                DomainBuildWindowService.clearBuildWindow(player);
            }
        }
    }
}
