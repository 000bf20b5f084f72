package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.procedures.CursedTechniqueKaoriProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stop the non-functional Kaori clan base skills (7 and 9, i.e. skill ids
 * 4107 and 4109) from running.
 *
 * <p>The base game {@code CursedTechniqueKaoriProcedure.execute(world, entity)}
 * is cancelled at {@code HEAD} for those skills, so none of its logic runs.</p>
 */
@Mixin(value = CursedTechniqueKaoriProcedure.class, remap = false)
public class CursedTechniqueKaoriSkillMixin {

    @Inject(
            method = "execute",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private static void aurolith$cancelKaoriWip(LevelAccessor world, Entity entity, CallbackInfo ci) {
        if (entity == null) {
            return;
        }
        // Skill ids carry a 4100 offset, so 4107 becomes 7 and 4109 becomes 9. Rounding also makes
        // values within 0.5 of those ids match.
        double skill = Math.round(entity.getPersistentData().m_128459_("skill") - 4100.0D);
        if (skill == 7.0D || skill == 9.0D) {
            // Cancelling at HEAD skips the whole procedure. skill itself is not cleared here.
            ci.cancel();
        }
    }
}
