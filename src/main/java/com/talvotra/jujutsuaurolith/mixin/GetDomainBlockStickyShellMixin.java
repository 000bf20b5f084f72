/*
 * After the domain-block lookup procedure returns, this keeps a snapshot of a closed domain's
 * outside, inside and floor block ids in the entity's persistent data. If a later run leaves the
 * outside or inside blank or air, the snapshot is written back. The snapshot is dropped whenever
 * the entity is not a living entity with the domain expansion effect, so a new domain does not
 * inherit old ids. Entities flagged Failed or Cover are neither captured nor restored, and their
 * snapshot is kept.
 */
package com.talvotra.jujutsuaurolith.mixin;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.GetDomainBlockProcedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GetDomainBlockProcedure.class, remap = false)
public class GetDomainBlockStickyShellMixin {

    /**
     * Snapshot keys, kept apart from the native domain_outside, domain_inside and domain_floor
     * fields so that the native procedure never overwrites them.
     */
    private static final String CLOSED_OUTSIDE_KEY = "aurolithClosedDomainOutside";
    private static final String CLOSED_INSIDE_KEY = "aurolithClosedDomainInside";
    private static final String CLOSED_FLOOR_KEY = "aurolithClosedDomainFloor";

    /**
     * Running at RETURN means the check sees the fields exactly as the procedure just left them,
     * while require = 0 lets loading continue if the target method is not found.
     */
    @Inject(
            method = "execute(Lnet/minecraft/world/entity/Entity;)V",
            at = @At("RETURN"),
            require = 0
    )
    private static void aurolith$preserveClosedDomainShell(Entity entity, CallbackInfo ci) {
        if (entity == null) {
            return;
        }
        if (!(entity instanceof LivingEntity livingEntity)
                || !livingEntity.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())) {
            clearSnapshot(entity);
            return;
        }
        if (entity.getPersistentData().m_128471_("Failed")
                || entity.getPersistentData().m_128471_("Cover")) {
            return;
        }
        String outside = entity.getPersistentData().m_128461_("domain_outside");
        String inside = entity.getPersistentData().m_128461_("domain_inside");
        String floor = entity.getPersistentData().m_128461_("domain_floor");
        // Both outside and inside must be real blocks before anything is captured, while the floor
        // is copied as it is, even when blank.
        if (isClosedShellBlock(outside) && isClosedShellBlock(inside)) {
            entity.getPersistentData().m_128359_(CLOSED_OUTSIDE_KEY, outside);
            entity.getPersistentData().m_128359_(CLOSED_INSIDE_KEY, inside);
            entity.getPersistentData().m_128359_(CLOSED_FLOOR_KEY, floor);
            return;
        }

        String storedOutside = entity.getPersistentData().m_128461_(CLOSED_OUTSIDE_KEY);
        String storedInside = entity.getPersistentData().m_128461_(CLOSED_INSIDE_KEY);
        // Restoring happens only when the stored outside and inside pass the same check; otherwise
        // the fields stay as the procedure set them.
        if (isClosedShellBlock(storedOutside) && isClosedShellBlock(storedInside)) {
            entity.getPersistentData().m_128359_("domain_outside", storedOutside);
            entity.getPersistentData().m_128359_("domain_inside", storedInside);
            entity.getPersistentData().m_128359_("domain_floor", entity.getPersistentData().m_128461_(CLOSED_FLOOR_KEY));
        }
    }

    /**
     * Rejects null, blank and "minecraft:air", so "" and "minecraft:air" return false and
     * "minecraft:stone" returns true.
     */
    private static boolean isClosedShellBlock(String value) {
        return value != null && !value.isBlank() && !"minecraft:air".equals(value);
    }

    private static void clearSnapshot(Entity entity) {
        entity.getPersistentData().m_128473_(CLOSED_OUTSIDE_KEY);
        entity.getPersistentData().m_128473_(CLOSED_INSIDE_KEY);
        entity.getPersistentData().m_128473_(CLOSED_FLOOR_KEY);
    }
}
