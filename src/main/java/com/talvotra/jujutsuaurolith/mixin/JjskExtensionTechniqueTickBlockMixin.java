package com.talvotra.jujutsuaurolith.mixin;

import com.talvotra.jujutsuaurolith.rule.AurolithGameRules;

import net.mcreator.jujutsucrafts.procedures.ExpansionTechniquePlayerProcedure;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin that, when the jjsk extension technique gamerule is OFF, clears the
 * "ExpansionTechnique" flag and removes the expansion technique effect at the head of
 * ExpansionTechniquePlayerProcedure.execute. The original method is not cancelled.
 *
 * DEFAULT PATH: With the gamerule ON, nothing is changed.
 */
@Mixin(value = ExpansionTechniquePlayerProcedure.class, remap = false)
public class JjskExtensionTechniqueTickBlockMixin {

    /**
     * Resolved from the registry on each call. Nothing is removed unless that effect is
     * registered.
     */
    private static final ResourceLocation EFFECT_EXPANSION_TECHNIQUE =
            ResourceLocation.parse("jujutsucrafts:effect_expansion_technique");

    /**
     * The procedure is not cancelled, so its body runs afterwards and sees the cleared flag.
     */
    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"), require = 1)
    private static void aurolith$forceDisableWhenGameruleOff(LevelAccessor levelAccessor, Entity entity, CallbackInfo ci) {
        // Null or dead entities are left alone.
        if (entity == null || !entity.m_6084_()) return;

        // The gamerule can only be read from a Level. Other accessors change nothing.
        if (!(levelAccessor instanceof Level level)) return;
        if (AurolithGameRules.allowJjskExtensionTechnique(level)) return;  // gamerule ON: nothing to do

        // Gamerule OFF: clear the flag and strip the effect.
        entity.getPersistentData().m_128379_("ExpansionTechnique", false);
        // The flag is cleared for every entity, but the effect can only be removed from living
        // ones.
        if (entity instanceof LivingEntity living) {
            MobEffect et = ForgeRegistries.MOB_EFFECTS.getValue(EFFECT_EXPANSION_TECHNIQUE);
            // If the lookup gives null, only the flag is cleared.
            if (et != null) {
                living.m_21195_(et);
            }
        }
    }
}
