package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.skilltree.SkillTreeService;

import java.util.List;

import net.mcreator.jujutsucraft.entity.CrowEntity;
import net.mcreator.jujutsucraft.procedures.TechniqueBlackBirdProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stamps {@code kronos:technique_origin} on the CrowEntity instances belonging to the caster
 * of Black Bird Strike.
 *
 * <p>Runs at {@code @At("RETURN")} of
 * {@link TechniqueBlackBirdProcedure#execute(LevelAccessor, double, double, double, Entity)}, only when
 * the skill tree is enabled and the caster's {@code cnt2} is 1. Crows are matched by comparing their
 * {@code NameRanged_ranged} NBT with the caster's {@code NameRanged}; dead crows are skipped.
 */
@Mixin(value = TechniqueBlackBirdProcedure.class, remap = false)
public class TechniqueBlackBirdTechniqueOriginMixin {

    /**
     * This key must match the one written by the ranged-ammo mixin for both stamps to be read the
     * same way.
     */
    private static final String TECHNIQUE_ORIGIN_KEY = "kronos:technique_origin";

    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At("RETURN"))
    private static void aurolith$stampTechniqueOriginOnBirdStrikeCrow(
            LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {

        if (entity == null) return;
        // Stamping is server-only; client-side calls return here.
        if (entity.m_9236_().m_5776_()) return;
        if (!SkillTreeService.isEnabled(entity.m_9236_())) {
            return;
        }
        // Only the cnt2 == 1 branch is handled.
        if (entity.getPersistentData().m_128459_("cnt2") != 1.0) return;

        // A crow matches only when its NameRanged_ranged equals this value exactly.
        double nameRanged = entity.getPersistentData().m_128459_("NameRanged");
        Vec3 center = new Vec3(x, y, z);
        // Box of 64 blocks per side centered on the hit point.
        AABB area = AABB.m_165882_(center, 64, 64, 64);
        // The caster itself is excluded by the query. A 64-block side reaches 32 blocks each way
        // from the hit point.
        List<Entity> crows = world.m_6249_(entity, area,
                e -> e instanceof CrowEntity && e.m_6084_()
                        && e.getPersistentData().m_128459_("NameRanged_ranged") == nameRanged);

        // The flag is only ever set to true, so re-stamping a crow on a later cast changes
        // nothing.
        for (Entity crow : crows) {
            crow.getPersistentData().m_128379_(TECHNIQUE_ORIGIN_KEY, true);
        }
    }
}
