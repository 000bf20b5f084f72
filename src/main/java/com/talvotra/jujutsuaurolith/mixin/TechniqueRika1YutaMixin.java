package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.procedures.TechniqueRika1Procedure;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Aurolith — partial/full summon selection for {@code TechniqueRika1Procedure}.
 *
 * <p>Before the procedure runs, the summon tier staged under the
 * {@code aurolith:pending_summon} PersistentData slot is mapped onto
 * the procedure's {@code cnt3} value:</p>
 * <ul>
 *   <li>{@code "partial"} — cnt3 = 1.</li>
 *   <li>{@code "full"}    — cnt3 = 0.</li>
 * </ul>
 */
@Mixin(value = TechniqueRika1Procedure.class, remap = false)
public class TechniqueRika1YutaMixin {

    @Inject(
            method = "execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"),
            require = 1
    )
    private static void aurolith$overrideCnt3ForManifestation(
            LevelAccessor world, Entity entity, CallbackInfo ci
    ) {
        // Only server players are affected; other entities keep the procedure's own cnt3.
        if (!(entity instanceof ServerPlayer sp)) return;
        var data = sp.getPersistentData();
        String flag = data.m_128461_("aurolith:pending_summon");
        // A missing key reads as an empty string, so with no staged tier cnt3 stays as it was.
        // Values other than partial or full are ignored as well.
        if (flag.isEmpty()) return;

        // Map Aurolith tier → procedure cnt3 case.
        if (flag.equals("partial")) {
            // Written at HEAD so the procedure reads the mapped value on this same call. This
            // method never clears the pending flag.
            data.m_128347_("cnt3", 1);
        } else if (flag.equals("full")) {
            data.m_128347_("cnt3", 0);
        }
    }
}
