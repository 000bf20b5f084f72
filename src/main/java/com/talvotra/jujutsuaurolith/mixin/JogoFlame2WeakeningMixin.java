package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.combat.JogoWeakeningRecoveryService;

import net.mcreator.jujutsucraft.procedures.JogoFlame2Procedure;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After JogoFlame2Procedure runs on the server, applies the burned-out weakening to every
 * living entity (other than the caster) inside a box around the caster sized by "Range".
 */
@Mixin(value = JogoFlame2Procedure.class, remap = false)
public class JogoFlame2WeakeningMixin {

    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;)V",
            at = @At("RETURN"), require = 1)
    private static void aurolith$applyBurnedOutWeakening(LevelAccessor world, Entity entity, CallbackInfo ci) {
        // Runs only on the server, and only with a non-null caster.
        if (entity == null || !(world instanceof Level level) || level.m_5776_()) return;
        // Only once "cnt1" has passed 5.
        if (entity.getPersistentData().m_128459_("cnt1") <= 5) return;
        // Weakening duration derived from the stored "cnt6" and "cnt2" values.
        int duration = JogoWeakeningRecoveryService.burnedOutPerTickTicks(
                entity.getPersistentData().m_128459_("cnt6"),
                (int) entity.getPersistentData().m_128459_("cnt2"));
        // No weakening is applied when the computed duration is zero or negative.
        if (duration <= 0) return;
        double range = entity.getPersistentData().m_128459_("Range");
        // A zero or negative range skips the entity search.
        if (range <= 0) return;
        // Box centred at the caster's mid-height.
        Vec3 center = new Vec3(entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.5, entity.m_20189_());
        // Inflating a zero-size box by range / 2 gives a cube whose side equals range. For
        // example, a range of 8 reaches 4 blocks each way from the centre.
        AABB area = new AABB(center, center).m_82400_(range / 2.0);
        // Only the caster is excluded, by identity. Every other living entity in the box is
        // weakened.
        for (LivingEntity target : world.m_6443_(LivingEntity.class, area, e -> e != entity)) {
            JogoWeakeningRecoveryService.applyBurnedOut(target, duration);
        }
    }
}
