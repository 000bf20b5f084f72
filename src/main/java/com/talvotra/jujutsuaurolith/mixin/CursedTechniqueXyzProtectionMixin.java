/*
 * Does two separate jobs around the cursed-technique effect tick procedure. First, while the
 * ticking entity has the domain expansion effect under the alternate sure-hit rule, its x_pos,
 * y_pos and z_pos doubles are saved per thread at HEAD and written back at RETURN, which undoes
 * any change the tick makes to them. Second, another HEAD hook offers each server player's tick to
 * the Bifrost router for three technique ids in turn, and it cancels the host procedure on the
 * first id that is handled.
 */
package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.bifrost.BifrostRouter;
import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import net.mcreator.jujutsucraft.init.JujutsucraftModMobEffects;
import net.mcreator.jujutsucraft.procedures.CursedTechniqueOnPotionActiveTickProcedure;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CursedTechniqueOnPotionActiveTickProcedure.class, remap = false)
public class CursedTechniqueXyzProtectionMixin {

    /**
     * These are thread-local so that each save pairs with the restore on the same calling thread.
     * The initial value of null means nothing was saved.
     */
    @Unique private static final ThreadLocal<Double> SAVED_X = ThreadLocal.withInitial(() -> null);
    @Unique private static final ThreadLocal<Double> SAVED_Y = ThreadLocal.withInitial(() -> null);
    @Unique private static final ThreadLocal<Double> SAVED_Z = ThreadLocal.withInitial(() -> null);


    // Remembers the target position before the tick so it can be put back afterwards.
    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"), require = 0)
    private static void aurolith$saveTargetPos(LevelAccessor world, double x, double y, double z,
                                               Entity entity, CallbackInfo ci) {
        if (entity instanceof LivingEntity li
                && li.m_21023_(JujutsucraftModMobEffects.DOMAIN_EXPANSION.get())
                && AurolithGameRules.alternateSureHit(li.m_9236_())) {
            CompoundTag ent = entity.getPersistentData();
            // A missing or differently typed key is saved as 0.0 and written back as 0.0.
            SAVED_X.set(ent.m_128425_("x_pos", Tag.TAG_DOUBLE) ? ent.m_128459_("x_pos") : 0.0);
            SAVED_Y.set(ent.m_128425_("y_pos", Tag.TAG_DOUBLE) ? ent.m_128459_("y_pos") : 0.0);
            SAVED_Z.set(ent.m_128425_("z_pos", Tag.TAG_DOUBLE) ? ent.m_128459_("z_pos") : 0.0);
        } else {
            // Clearing when the condition fails stops values from an earlier tick being written
            // back on this one.
            SAVED_X.remove(); SAVED_Y.remove(); SAVED_Z.remove();
        }
    }


    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At("RETURN"), require = 0)
    private static void aurolith$restoreTargetPos(LevelAccessor world, double x, double y, double z,
                                                  Entity entity, CallbackInfo ci) {
        // Only X is checked because the three values are set together and removed together.
        Double sx = SAVED_X.get();
        if (sx != null) {
            entity.getPersistentData().m_128347_("x_pos", sx);
            entity.getPersistentData().m_128347_("y_pos", SAVED_Y.get());
            entity.getPersistentData().m_128347_("z_pos", SAVED_Z.get());
            // Removing the values after use makes the next RETURN do nothing unless its own HEAD
            // saved again.
            SAVED_X.remove(); SAVED_Y.remove(); SAVED_Z.remove();
        }
    }

    /** Techniques whose Bifrost skills have no host technique procedure hook of their own. */
    @Unique private static final int[] BIFROST_TECHNIQUES = {10, 15, 29};

    // Routes Wing King (1019), Mahito (1511) and the door counter (2908) each effect tick, as the
    // Kaori bridge does; when one runs, the host's tick is skipped.
    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void aurolith$bifrostRoute(LevelAccessor world, double x, double y, double z,
                                              Entity entity, CallbackInfo ci) {
        // Only server players are routed, and every other entity runs the host tick unchanged.
        if (!(entity instanceof ServerPlayer player))
            return;
        for (int techniqueId : BIFROST_TECHNIQUES) {
            // Ids are tried in array order and the loop stops at the first one that routes, so at
            // most one Bifrost handler runs per tick.
            if (BifrostRouter.route(world, x, y, z, player, techniqueId)) {
                // Cancelling skips the host procedure's own tick for this call.
                ci.cancel();
                return;
            }
        }
    }
}
